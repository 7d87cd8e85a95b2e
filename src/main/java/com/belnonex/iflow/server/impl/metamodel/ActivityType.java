/*
 * Abstract base for the activity node kinds of a process model. It holds each node's descriptive
 * flags and the shared server services, and it provides a common check of a node's definition that
 * subclasses reuse. Subclasses supply the event handler that runs the node and report their meta
 * type and type codes. The subclasses shown return a fixed ActivityTypeEnum and derive getType
 * from it.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;

import java.rmi.RemoteException;

public abstract class ActivityType implements WFElement
{
    protected String name;
    protected int    type;
    protected String description;
    protected boolean hasWorkItem;
    protected boolean hasBodyScript;
    protected boolean hasEpilogScript;
    /**
     * Server services passed in by the constructor; subclasses reach the element lookup through
     * svcs.lc when they handle events.
     */
    protected ServerEnvServices svcs;

    /**
     * Logger private to this class; each subclass creates its own under its own name.
     */
    private DebugLog dLog;

    public abstract ActivityTypeEnum getActivityType();

    public ActivityType(String name,
                         int type,
                         String description,
                         boolean hasWorkItem,
                         boolean hasBodyScript,
                         boolean hasEpilogScript,
                         ServerEnvServices svcs)
    {
        this.name = name;
        this.type = type;
        this.description = description;
        this.hasWorkItem = hasWorkItem;
        this.hasBodyScript = hasBodyScript;
        this.hasEpilogScript = hasEpilogScript;
        this.svcs = svcs;
        dLog = new DebugLog("ActivityType");
    }


    /**
     * Checks one activity definition of procDefStruct, found by actDefId, and the arrows that
     * touch it. Every problem is added to one message, and code 11009 is thrown if any was found,
     * so the method only ever returns true.
     */
    public boolean validateDefinition(ProcessDefinitionStruct procDefStruct,
                                    long actDefId)
            throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn(new StringBuffer().append("validateDefinition(actDefId = ").append(actDefId).append(" )").toString());

        String validateMsg = new String();
        boolean validationPassed = true;
        String actLabel = " ";
        // These stay 0 and a blank label if actDefId is not among the definitions, so an unknown
        // id is then judged by the arrow rule for type id 0.
        long actTypeId = 0;

        for ( int i = 0, count = procDefStruct.activityDefinitions.length; i < count; i++ ) {
            if ( procDefStruct.activityDefinitions[i].activityDefinitionId == actDefId ) {
                actTypeId = procDefStruct.activityDefinitions[i].activityTypeId;
                actLabel = procDefStruct.activityDefinitions[i].label;
                validateMsg += ("Activity labeled '"+procDefStruct.activityDefinitions[i].label+"': ");
                if ( procDefStruct.activityDefinitions[i].label.trim().length() == 0 ) {
                    validateMsg += "Activity node name cannot be blank. ";
                    validationPassed = false;
                }
                // A role is required only for activity type ids 2 and 10, and only when both role
                // and roleScript are blank after trimming.
                if ( (procDefStruct.activityDefinitions[i].role.trim().length() == 0 && procDefStruct.activityDefinitions[i].roleScript.trim().length() == 0) && (procDefStruct.activityDefinitions[i].activityTypeId == 2 || procDefStruct.activityDefinitions[i].activityTypeId == 10) ) {
                    validateMsg += "Role name cannot be blank. ";
                    validationPassed = false;
                }
                // Only the first definition with this id is checked.
                break;
            }
        }

        boolean srcEndFound = false;
        boolean targetEndFound = false;
        for ( int i = 0, count = procDefStruct.arrowDefinitions.length; i < count; i++ ) {
            // An arrow whose source and target are both this activity sets only srcEndFound,
            // because the target test sits in the else branch.
            if ( actDefId == procDefStruct.arrowDefinitions[i].srcActivityDefinitionId ) {
                srcEndFound = true;
            }
            else
            if ( actDefId == procDefStruct.arrowDefinitions[i].targetActivityDefinitionId ) {
                targetEndFound = true;
            }
        }

        // Type id 0 passes with only an outgoing arrow and type id 1 with only an incoming one;
        // every other type needs both. For example, type id 5 with only outgoing arrows gets the
        // 'No arrow found' message.
        if ( !((actTypeId == 0 && srcEndFound) || (actTypeId == 1 && targetEndFound) || (srcEndFound && targetEndFound)) ) {
            validateMsg += ("No arrow found connected to/from '"+actLabel+"' node. ");
            validationPassed = false;
        }

        if ( !validationPassed  ) {
            ServerOperationFailed sof = new ServerOperationFailed(11009, validateMsg);
            dLog.prn(0, new StringBuffer().append("validateDefinition: ").append(sof).toString());
            throw sof;
        }

        return(validationPassed);
    }

    public abstract EventSet handleEvent( TWFEvent event, DbConnection dbConnection )
        throws ServerOperationFailed, RemoteException;

    public abstract int getMetaType();

    public abstract int getType();
}
