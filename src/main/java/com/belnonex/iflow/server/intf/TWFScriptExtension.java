/*
 * Gives scripts a flat, string- and int-based entry point to the server: they can build a process
 * definition, read and write instance data, and send email. Definitions are addressed by an int
 * procDefId, while instances and activities are addressed by String ids. Most operations report
 * success as a boolean and failure through ServerOperationFailed. Lists such as owners and members
 * come back as a single String, except getChoices and getAllAttachmentNames, which return arrays.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The script extension host that the JS extension calls forward to: plan building and
 * process instance data by id, for scripts run outside the server.
 */
public interface TWFScriptExtension extends Remote
{
    /**
     * The definition-building calls (startProcessDefinition, addActivityDefinition,
     * addArrowDefinition, the data-set adders and this one) take procDefId as an int, whereas
     * TWFProcessDefinition uses long ids. Ids outside the int range therefore cannot be passed
     * through this interface.
     */
    public boolean endProcessDefinition(int procDefId) throws RemoteException, ServerOperationFailed;

    /**
     * Owners are passed and returned as one String rather than an array.
     */
    public String getOwners(String procId) throws RemoteException, ServerOperationFailed;

    public boolean setOwners(String procId, String users) throws RemoteException, ServerOperationFailed;

    /**
     * The data-set type is given as an int code.
     */
    public boolean addProcessDataSet(int procDefId, String name, int type) throws RemoteException, ServerOperationFailed;

    public boolean addActivityDataSet(int procDefId, int activityDefinitionId, String name, int type) throws RemoteException, ServerOperationFailed;

    public String getInitiator(String procId) throws RemoteException, ServerOperationFailed;

    public String getMembers(String procId, String roleName) throws RemoteException, ServerOperationFailed;

    /**
     * Assignees are passed as a single String. The same applies to setOwners and setProcessOwners.
     */
    public boolean setActivityAssignees(String procId, String activityId, String assignees) throws RemoteException, ServerOperationFailed;

    public String getActivityAssignees(String procId, String activityId) throws RemoteException, ServerOperationFailed;

    /**
     * All ids here are caller-chosen ints. The four String script arguments sit next to each
     * other, so swapping two still compiles. x1, y1, x2 and y2 are the arrow's two end points.
     */
    public boolean addArrowDefinition(int procDefId, int arrowDefinitionId, int arrowTypeId, String label, String viewerScript, String serverScript, String timerScript, String description, int srcActivityDefinitionId, int targetActivityDefinitionId, String event, int x1, int y1, int x2, int y2) throws RemoteException, ServerOperationFailed;

    /**
     * The many adjacent String arguments, from role through workAssignmentScript, can be swapped
     * without a compile error. x and y place the activity.
     */
    public boolean addActivityDefinition(int procDefId, int activityDefinitionId, int activityTypeId, String label, int subProcessDefinitionId, String role, String roleScript, String bodyScript, String epilogueScript, String workAssignmentScript, int x, int y, String formPath, String privateData, String description) throws RemoteException, ServerOperationFailed;

    public boolean startProcessDefinition(int procDefId, int processTypeId, String label, String initScript, String commitScript, String processOwnerScript, String owner, String title, String description, String processOwnerRole, String templateIdentifier, String formPath) throws RemoteException, ServerOperationFailed;

    /**
     * Attribute type and value are both passed as Strings. getProcessAttributeType returns the
     * type as an int instead.
     */
    public boolean setProcessAttribute(String procId, String name, String type, String value) throws RemoteException, ServerOperationFailed;

    public boolean sendEmail(String to, String from, String cc, String bcc, String subject, String body) throws RemoteException, ServerOperationFailed;

    public String getProcessAttribute(String procId, String name) throws RemoteException, ServerOperationFailed;

    /**
     * Priority is read and written as an int.
     */
    public int getProcessPriority(String procId) throws RemoteException, ServerOperationFailed;

    public boolean setProcessPriority(String procId, int priority) throws RemoteException, ServerOperationFailed;

    public String getActor(String procId) throws RemoteException, ServerOperationFailed;

    public String getActivityName(String procId, String activityId) throws RemoteException, ServerOperationFailed;

    public String getProcessTitle(String procId) throws RemoteException, ServerOperationFailed;

    public boolean setProcessTitle(String procId, String title) throws RemoteException, ServerOperationFailed;

    public String getProcessName(String procId) throws RemoteException, ServerOperationFailed;

    public boolean setProcessName(String procId, String label) throws RemoteException, ServerOperationFailed;

    public boolean deleteAttachment(String procId, String attachmentName) throws RemoteException, ServerOperationFailed;

    public String getProcessOwners(String procId) throws RemoteException, ServerOperationFailed;

    public String getProcessInitiator(String procId) throws RemoteException, ServerOperationFailed;

    public String getProcessDescription(String procId) throws RemoteException, ServerOperationFailed;

    public boolean setProcessDescription(String procId, String description) throws RemoteException, ServerOperationFailed;

    public boolean addAttachment(String procId, String attachmentName,String attachmentPath) throws RemoteException, ServerOperationFailed;

    public String getGroupMembers(String procId, String groupName) throws RemoteException, ServerOperationFailed;

    public String getActivityActor(String procId, String activityId) throws RemoteException, ServerOperationFailed;

    public boolean setProcessOwners(String procId, String users) throws RemoteException, ServerOperationFailed;

    /**
     * Returns an array, unlike most multi-valued getters here.
     */
    public String[] getChoices(String procId, String activityId) throws RemoteException, ServerOperationFailed;

    public String getAttachment(String procId, String attachmentName) throws RemoteException, ServerOperationFailed;

    public String[] getAllAttachmentNames(String procId) throws RemoteException, ServerOperationFailed;

    /**
     * The attribute is named udaName here, and the type comes back as an int code.
     */
    public int getProcessAttributeType(String procId, String udaName) throws RemoteException, ServerOperationFailed;
}
