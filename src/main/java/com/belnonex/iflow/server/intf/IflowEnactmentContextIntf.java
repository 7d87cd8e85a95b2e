/*
 * Declares what scripts and Java actions call on the current process instance and activity. Unlike
 * the remote interfaces, lists travel as single strings and ids come back as strings.
 * getCurrentProcessId, getCurrentActivityId, getCurrentActivityName, getCurrentActionType,
 * getProcessDefinitionName, getProcessDefinitionIdentifier and getProcessId throw no checked
 * exception. Every other method declares RemoteException and ServerOperationFailed even though the
 * interface is not Remote. Most setters return a boolean instead of nothing.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import java.rmi.RemoteException;

/**
 * The enactment context that scripts and Java actions use for the current process instance
 * and activity (<code>uda</code> and the older script API).
 */
public interface IflowEnactmentContextIntf
{
    public String getCurrentProcessId();

    public String getCurrentActivityId();

    public String getCurrentActivityName();

    public int getCurrentActionType();

    public String getProcessDefinitionName();

    public String getProcessDefinitionIdentifier();

    /**
     * Owners, members and assignees are exchanged as one string here, not as arrays.
     */
    public String getOwners() throws RemoteException, ServerOperationFailed;

    public boolean setOwners(String users) throws RemoteException, ServerOperationFailed;

    public String getInitiator() throws RemoteException, ServerOperationFailed;

    public String getMembers(String roleName) throws RemoteException, ServerOperationFailed;

    public boolean setActivityAssignees(String assignees) throws RemoteException, ServerOperationFailed;

    /**
     * The activity is addressed by an id passed as a string.
     */
    public String getActivityAssignees(String activityId) throws RemoteException, ServerOperationFailed;

    /**
     * Set takes a type string, while the get below returns only the value. getProcessAttributeType
     * reports the type as an int.
     */
    public boolean setProcessAttribute(String name, String type, String value) throws RemoteException, ServerOperationFailed;

    public String getProcessAttribute(String name) throws RemoteException, ServerOperationFailed;

    public int getProcessPriority() throws RemoteException, ServerOperationFailed;

    public boolean setProcessPriority(int priority) throws RemoteException, ServerOperationFailed;

    public String getProcessTitle() throws RemoteException, ServerOperationFailed;

    public boolean setProcessTitle(String title) throws RemoteException, ServerOperationFailed;

    public boolean deleteAttachment(String attachmentName) throws RemoteException, ServerOperationFailed;

    public String getProcessOwners() throws RemoteException, ServerOperationFailed;

    public String getProcessInitiator() throws RemoteException, ServerOperationFailed;

    public String getProcessDescription() throws RemoteException, ServerOperationFailed;

    public String getProcessName() throws RemoteException, ServerOperationFailed;

    public boolean setProcessName(String name) throws RemoteException, ServerOperationFailed;

    public boolean setProcessDescription(String description) throws RemoteException, ServerOperationFailed;

    /**
     * Returns a boolean, like the other mutators here.
     */
    public boolean addAttachment(String attachmentName, String attachmentPath) throws RemoteException, ServerOperationFailed;

    public String getGroupMembers(String groupName) throws RemoteException, ServerOperationFailed;

    public String getProcessId();

    public String getActivityActor(String activityId) throws RemoteException, ServerOperationFailed;

    public boolean setProcessOwners(String users) throws RemoteException, ServerOperationFailed;

    /**
     * The choices come back as an array, one of the few list results not packed into a single
     * string.
     */
    public String[] getChoices() throws RemoteException, ServerOperationFailed;

    public String[] getAllAttachmentNames() throws RemoteException, ServerOperationFailed;

    public String getAttachment(String attachmentName) throws RemoteException, ServerOperationFailed;

    public int getProcessAttributeType(String udaName) throws RemoteException, ServerOperationFailed;

    /**
     * Unlike getProcessDefinitionIdentifier above, this call can throw.
     */
    public String getProcessDefinitionId() throws RemoteException, ServerOperationFailed;

    public AVLElement[] getAllProcessAttributes() throws RemoteException, ServerOperationFailed;

    public boolean sendEmail(String to, String from, String cc, String bcc, String subject, String body, String mimeType) throws RemoteException, ServerOperationFailed;

    /**
     * The same as the seven-argument form, but without a mime type.
     */
    public boolean sendEmail(String to, String from, String cc, String bcc, String subject,String body) throws RemoteException, ServerOperationFailed;

    public String getServerOption(String parmName) throws RemoteException, ServerOperationFailed;
}
