package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A logged-in client's agent on the server. The memory monitor checks its heartbeat
 * (isAlive, then setPulse(false)) and logs out agents whose client stopped calling.
 */
public interface UserAgent extends Remote
{
    public long getClientId() throws RemoteException;

    public String getUserName() throws RemoteException;

    public boolean isAlive() throws RemoteException;

    public void setPulse(boolean pulse) throws RemoteException;

    public void logout() throws RemoteException;

    /**
     * The clientContext string this agent's client passes to TWFProcessDefinition and
     * TWFProcessInstance calls; the server's Authenticator maps it back to this agent and user.
     */
    public String getClientContext() throws RemoteException;

    /**
     * A new database id of the given kind, from the server's ObjectIDFactory.getDBObjectID.
     */
    public long getNewObjectId(DbObjectTypeEnum type) throws RemoteException, ServerOperationFailed;

    /**
     * Stores a new draft definition whose ids (definition, activities, arrows, timers) the
     * client took from getNewObjectId: TransportFactory.createProcessDefinition(pds, Draft,
     * clientContext, -1, user name).
     */
    public TWFProcessDefinition createProcessDefinition(ProcessDefinitionStruct pds) throws RemoteException, ServerOperationFailed;

    /**
     * The stored definition with this id (TransportFactory.getProcessDefinition).
     */
    public TWFProcessDefinition getProcessDefinition(long procDefId) throws RemoteException, ServerOperationFailed;

    /**
     * The process instance with this id (TransportFactory.getProcessInstance).
     */
    public TWFProcessInstance getProcessInstance(long procInstId) throws RemoteException, ServerOperationFailed;

    /**
     * An iterator over the rows of a table or view (objects) that match all criteria, with the
     * projected columns in order: TransportFactory.createElementIterator(objects, criteria,
     * projection, orderBy, new TWFFilter()).
     */
    public TWFElementIterator createElementIterator(String objects, CriteriaStruct[] criteria, String[] projection, OrderByStruct[] orderBy) throws RemoteException, ServerOperationFailed;

    /**
     * Releases an iterator the client no longer reads (TransportFactory.destroyElementIterator).
     */
    public void closeElementIterator(TWFElementIterator iterator) throws RemoteException;

    /**
     * The users of a role from the server's directory (svcs.dirSession.getUserList).
     */
    public String[] getUserList(String roleName) throws RemoteException, ServerOperationFailed;

    /**
     * The names of all groups (roles) in the server's directory.
     */
    public String[] getUserGroups() throws RemoteException, ServerOperationFailed;

    /**
     * The value of the server setting with this twf.ini key (SystemEnvironment field without
     * its leading v), or null when there is none.
     */
    public String getServerOption(String name) throws RemoteException, ServerOperationFailed;

    /**
     * Hands an event XML to the server's trigger handler, which runs the matching active
     * trigger scripts; returns one TriggerFiredEvent per process started or choice made. A
     * script failure fails with ServerOperationFailed.
     */
    public TriggerFiredEvent[] processTriggerEvent(String eventXml) throws RemoteException, ServerOperationFailed;
}
