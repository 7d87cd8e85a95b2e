/*
 * Declares the remote operations a SOAP client calls against the workflow server: listing
 * templates, processes and work items, starting a process, reading a work item's choices and
 * submitting one, reading and changing a process's data items, and fetching attachments and the
 * states of plans, processes and work items.
 */
package com.belnonex.iflow.webservices;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * The SOAP web services (namespace urn:ifws) that IFWebServicesImpl offers through Axis. Every
 * operation takes the user's name and password and logs in for that one call.
 */
public interface IFWebServices extends java.rmi.Remote
{
    /**
     * Each method declares RemoteException, as java.rmi.Remote requires of every method of a
     * remote interface.
     */
    public ObjList[] getMyTemplateList(String user, String pw) throws RemoteException;

    public long startProcess(String user, String pw, long planID) throws RemoteException;

    public ObjList[] getMyProcessList(String user, String pw) throws RemoteException;

    public ObjList[] getMyWorkItemList(String user, String pw) throws RemoteException;

    public String[] getWorkItemChoices(String user, String pw, long workItemID) throws RemoteException;

    public boolean submitWorkItem(String user, String pw, long workItemID, String choice) throws RemoteException;

    /**
     * Returns the process's items as UdaStruct beans, whose name, type and value are all strings.
     */
    public UdaStruct[] getUserData(String user, String pw, long processID) throws RemoteException;

    public boolean addUserDataItem(String user, String pw, long processID, String name, String type, String value) throws RemoteException;

    public boolean modifyUserDataItem(String user, String pw, long processID, String name, String value) throws RemoteException;

    public String[] getAttachmentList(String user, String pw, long processID) throws RemoteException;

    /**
     * The javax.activation DataHandler carries the attachment's content along with its MIME type.
     */
    public DataHandler getAttachment(String user, String pw, long processID, String name) throws RemoteException;

    public String getTemplateState(String user, String pw, long planID) throws RemoteException;

    public String getProcessState(String user, String pw, long processID) throws RemoteException;

    public String getWorkItemState(String user, String pw, long workItemID) throws RemoteException;
}
