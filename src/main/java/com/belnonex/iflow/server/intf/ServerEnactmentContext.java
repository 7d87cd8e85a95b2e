/*
 * Declares the remote scripting context for the current process instance and activity. Lists
 * travel as string arrays and ids as longs. Most methods declare a plain Exception, but the five
 * process getters for name, title, description, priority and owners declare only RemoteException.
 * splitString and joinString convert between a comma list and an array. evaluateScript runs a
 * named script and returns its result as a string.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server enactment context that scripts see as <code>sec</code>: the current process
 * instance and activity, their data, attachments, assignees and mail.
 */
public interface ServerEnactmentContext extends Remote
{
    public String getActor() throws Exception;

    /**
     * The id is a long here, unlike the string form in IflowEnactmentContextIntf.
     */
    public long getCurrentProcessId() throws Exception;

    public String getProcessName() throws RemoteException;

    public String getProcessTitle() throws RemoteException;

    public String getProcessDescription() throws RemoteException;

    public int getProcessPriority() throws RemoteException;

    public String[] getProcessOwners() throws RemoteException;

    public void setProcessName(String name) throws Exception;

    public void setProcessTitle(String title) throws Exception;

    public void setProcessDescription(String description) throws Exception;

    public void setProcessPriority(int priority) throws Exception;

    public void setProcessOwners(String[] users) throws Exception;

    public void setOwners(String[] users) throws Exception;

    public String getProcessAttribute(String name) throws Exception;

    /**
     * The type is given as a string here and as an int by getProcessAttributeType.
     */
    public String getProcessAttributeStringType(String udaName) throws Exception;

    public int getProcessAttributeType(String udaName) throws Exception;

    public NameValueStruct[] getProcessDataSetElements(String[] udaNames) throws Exception;

    public AVLElement[] getAllProcessAttributes() throws Exception;

    /**
     * Takes only name and value, with no type argument.
     */
    public void setProcessAttribute(String name, String value) throws Exception;

    public String[] getAllAttributeNames() throws Exception;

    public String getProcessInitiator() throws Exception;

    public String getAttachment(String attachmentName) throws Exception;

    public String[] getAllAttachmentNames() throws Exception;

    public void addAttachment(String attachmentName, String attachmentPath) throws Exception;

    public void deleteAttachment(String attachmentName) throws Exception;

    public String[] getGroupMembers(String groupName) throws Exception;

    public long getCurrentActivityId() throws Exception;

    /**
     * Takes no activity id, so it works on the current activity only.
     */
    public String[] getActivityAssignees() throws Exception;

    public void setActivityAssignees(String[] assignees) throws Exception;

    public String getActivityName() throws Exception;

    public String getProcessDefinitionId() throws Exception;

    public String getProcessDefinitionName() throws Exception;

    public String[] getChoices() throws Exception;

    public void sendEmail(String to, String from, String cc, String bcc, String subject, String body) throws Exception;

    /**
     * The same as the six-argument form, with a mime type added.
     */
    public void sendEmail(String to, String from, String cc, String bcc, String subject, String body, String mimeType) throws Exception;

    public String evaluateScript(String script, String name) throws Exception;

    /**
     * Splits one comma list into an array. joinString builds a single string from an array.
     */
    public String[] splitString(String commaList) throws Exception;

    public String joinString(String[] stringArray) throws Exception;
}
