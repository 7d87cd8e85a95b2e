package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Abstract class from which different process types are derived.
 *
 */

public abstract class ProcessType implements WFElement
{
    /**
     * Shared server services passed in by the server. Subclasses use them to reach elements and
     * ids.
     */
    protected ServerEnvServices svcs;
    protected String name;
    protected int type;
    protected String description;
    /**
     * These flags only record what the definition declares. This class never reads them itself.
     */
    protected boolean hasInitScript;
    protected boolean hasCommitScript;
    protected boolean hasProcessOwnerScript;
    /**
     * The constructor does not set these tables. They stay null unless a subclass fills them.
     */
    protected Hashtable activityTypes;
    protected Hashtable arrowTypes;

    /**
     * Each concrete process type returns its own process type code here.
     */
    public abstract int getProcessType();

    /**
     * Constructor
     *
     * @param name name of the process type
     * @param type type defined statically
     * @param description description for the process type
     * @param hasInitScript true if the process type has an init script associated
     *        in its definition.
     * @param hasCommitScript true if the process type has an commit script associated
     *        in its definition.
     * @param hasProcessOwnerScript true if the process type has an process owner script associated
     *        in its definition.
     * @param svcs reference to the ServerEnvServices set by the server
     */

    public ProcessType(String name,
                       int type,
                       String description,
                       boolean hasInitScript,
                       boolean hasCommitScript,
                       boolean hasProcessOwnerScript,
                       ServerEnvServices svcs)
    {
        this.name = name;
        this.type = type;
        this.description = description;
        this.hasInitScript = hasInitScript;
        this.hasCommitScript = hasCommitScript;
        this.hasProcessOwnerScript = hasProcessOwnerScript;
        // The services reference is stored as given, so all types built with it share one
        // instance.
        this.svcs = svcs;
    }

    /**
     * Validates the process definition struct associated with a process definition.
     *
     * @return String result of the validation
     */

    public abstract String validateDefinition(ProcessDefinitionStruct procDefStruct)throws ServerOperationFailed;

    /**
     * Applies queued edit events to the instance with the given id, using the transaction and
     * connection supplied by the caller.
     */
    public abstract void handleEditEvents(long id, Queue editEvents, ProcessInstanceTxn procInstTxn, DbConnection dbConnection)throws ServerOperationFailed ;

    /**
     * Terminates the process instance.
     *
     * @param event event to be handled.
     * @param remark reason for the termination.
     */

    public abstract void terminate(TWFEvent event,String remark)
        throws ServerOperationFailed;

    /**
     * Creates the VMEvent for an activity.
     *
     * @param event    reference to the successfully created TWFEvent
     * @param avlSet   AVLElement set containing globals available to the activity
     * @param aDefId   activity definition id of the activity
     * @param actDefStruct base activity definition struct containing all information
     *                     about the activity
     * @return VMEvent
     */

    public abstract VMEvent createVMEvent(TWFEvent event, AVLElement [] avlSet, long aDefId,ActivityDefinitionStruct actDefStruct)
        throws ServerOperationFailed, RemoteException;

    /**
     * Handles an event.<br>
     *
     * @param event TWFEvent that has to be handled
     *
     * @param mode mode flag passed by the caller
     *
     * @return EventSet EventSet containing event set and notifications
     * @throws RemoteException
     *
     * @exception ServerOperationFailed if any of the methods call fails
     */

    public abstract EventSet handleEvent(TWFEvent event, DbConnection dbConnection, boolean mode)
                                                throws ServerOperationFailed, RemoteException;

    /**
     * Gets the exposed fields of a process instance
     *
     * @param procInst process instance from which the fields are to be extracted.
     * @param procDef  process definition, containing the definition of the exposed fields.
     * @return AVLElement array of the exposed fields
     * @throws ServerOperationFailed
     * @throws RemoteException
     */

    public abstract AVLElement [] getExposedFields(
       TWFProcessInstance procInst,TWFProcessDefinition procDef)
           throws ServerOperationFailed, RemoteException;

    /**
     * Type of this element, as a WFElement.
     */
    public abstract int getType();

    /**
     * Metatype of this element, as one of the WFElement metatype constants.
     */
    public abstract int getMetaType();

    /**
     * Handle an Event for Instances that have already been registered.
     *
     * @param event TWFEvent
     * @return EventSet EventSet
     * @throws ServerOperationFailed
     * @throws RemoteException
     */

    public abstract EventSet handleEvent(TWFEvent event, DbConnection dbConnection)
        throws ServerOperationFailed, RemoteException;
}
