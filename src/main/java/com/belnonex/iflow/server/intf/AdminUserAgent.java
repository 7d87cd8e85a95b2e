package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import java.rmi.RemoteException;

/**
 * The user agent of a client logged in with the admin role.
 */
public interface AdminUserAgent extends UserAgent
{

    /**
     * Deletes the definition with this id and its instances (dbConnection.deleteProcessDefinition).
     */
    public void deleteProcessDefinition(long procDefId) throws RemoteException, ServerOperationFailed;

    /**
     * Deletes the process instance with this id (dbConnection.deleteProcessInstance).
     */
    public void deleteProcessInstance(long procInstId) throws RemoteException, ServerOperationFailed;

    /**
     * Publishes a draft definition: TWFProcessDefinitionImpl.validateProcessDefinition, then
     * state Published (switchAccessController and the stored state), and it becomes the
     * published version of its label (ProcessDefinitionVersion).
     */
    public void publishProcessDefinition(long procDefId) throws RemoteException, ServerOperationFailed;

    /**
     * Copies the definition of this label (version "major.minor" versionFrom, or the latest when
     * null) to a new draft with the next version number, parentVersion and this comment; returns
     * its id.
     */
    public long createProcessDefinitionVersion(String label, String comment, String versionFrom) throws RemoteException, ServerOperationFailed;

    /**
     * The versions of the definitions with this label (dbConnection.getProcDefVersionHistory).
     */
    public ProcDefVersionHistoryStruct[] getProcessDefinitionVersionHistory(String label) throws RemoteException, ServerOperationFailed;

    /**
     * Logs out every other logged-in user agent (Authenticator.getAllUserAgents, logout).
     */
    public void logoutAllUsers() throws RemoteException, ServerOperationFailed;
}
