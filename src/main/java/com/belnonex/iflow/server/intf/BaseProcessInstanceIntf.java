/*
 * Declares the remote calls on one process instance: its details, data set, attachments, owners,
 * activity assignees and choice routing. Some calls carry a clientContext and some overloads omit
 * it, as with getProcessDataSetElements. The plain getters for name, title, description, priority,
 * definition id, initiator and element id throw only RemoteException. All other methods can also
 * fail with ServerOperationFailed. The data set can be read as AVLElement or as name-value pairs,
 * while single values are read and written as strings.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The process instance operations that scripts and the JS extension objects use; the remote
 * process instance extends it.
 */
public interface BaseProcessInstanceIntf extends Remote
{
    public boolean isLockedForEdit(String clientContext) throws RemoteException, ServerOperationFailed;

    public ProcessInstanceStruct getAllDetails(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Returns the arrow instances of one activity, addressed by its id.
     */
    public ArrowInstanceStruct[] getChoiceArrowInstances(long activityId, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Records a choice by arrow id. It also takes the work item id and the activity instance id,
     * the latter distinct from the activity id used in getChoiceArrowInstances.
     */
    public void connectormakeChoice(long workItemId, long activityInstanceId, long arrowId, String clientContext) throws RemoteException, ServerOperationFailed;

    public String getOneProcessDataSetElement(String attribName) throws java.rmi.RemoteException, ServerOperationFailed;

    public NameValueStruct [] getAttachments(String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    /**
     * An attachment is added under a name with a path, and deleted by that name.
     */
    public void addAttachment(String attachmentName, String attachmentPath, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    public void deleteAttachment(String attachmentName,String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    /**
     * Takes a ProcessEditStruct with the client context and returns the instance details as a
     * ProcessInstanceStruct.
     */
    public ProcessInstanceStruct commitEditForEnactment(String clientContext, ProcessEditStruct pes) throws RemoteException, ServerOperationFailed;

    public long getTWFElementId() throws RemoteException;

    public AVLElement[] getAllProcessDataSetElements(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Returns only the named attributes. The overload below has the same lookup without a client
     * context.
     */
    public NameValueStruct[] getProcessDataSetElements(String[] attributeNameList, String clientContext) throws RemoteException, ServerOperationFailed;

    public NameValueStruct[] getProcessDataSetElements(String[] attributeNameList) throws RemoteException, ServerOperationFailed;

    public String[] getOwners() throws RemoteException, ServerOperationFailed;

    /**
     * setOwners and setProcessOwners both take an array of user names.
     */
    public void setOwners(String[] users) throws RemoteException, ServerOperationFailed;

    public String[] getMembers(String roleName) throws RemoteException, ServerOperationFailed;

    public String[] getActivityAssignees(long activityId) throws RemoteException, ServerOperationFailed;

    public String getActivityActor(long activityId) throws RemoteException, ServerOperationFailed;

    public String getActivityName(long activityId) throws RemoteException, ServerOperationFailed;

    public void setOneProcessDataSetElement(String attribName, String attribValue) throws RemoteException, ServerOperationFailed;

    /**
     * This overload also passes the attribute type as a string. The two-argument form passes only
     * name and value.
     */
    public void setOneProcessDataSetElement(String attribName, String attribType, String attribValue) throws RemoteException, ServerOperationFailed;

    public ProcessDefinitionStruct getProcessDefinitionDetails() throws RemoteException, ServerOperationFailed;

    public void sendEmail(EmailMessage emailMsgStruct) throws RemoteException, ServerOperationFailed;

    public void setProcessOwners(String[] users) throws RemoteException, ServerOperationFailed;

    /**
     * Sets assignees for one activity, addressed by id, from an array of user names.
     */
    public void setActivityInterSctionAssignees(long activityId, String[] assignees) throws RemoteException, ServerOperationFailed;

    public void setProcessName(String name) throws RemoteException, ServerOperationFailed;

    public void setProcessTitle(String title) throws RemoteException, ServerOperationFailed;

    public void setProcessDescription(String description) throws RemoteException, ServerOperationFailed;

    public void setProcessPriority(int priority) throws RemoteException, ServerOperationFailed;

    public String getProcessName() throws RemoteException;

    public String getProcessTitle() throws RemoteException;

    public String getProcessDescription() throws RemoteException;

    public int getProcessPriority() throws RemoteException;

    public long getProcessDefinitionId() throws RemoteException;

    public String getProcessInitiator() throws RemoteException;
}
