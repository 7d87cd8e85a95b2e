/*
 * Declares the remote process-definition calls. All three throw RemoteException and
 * ServerOperationFailed, and getAllDetails comes in two forms, with and without a client context.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The process definition operations that the JS extension objects use; the remote process
 * definition extends it.
 */
public interface BaseProcessDefinitionIntf extends Remote
{
    public ProcessDefinitionStruct getAllDetails() throws RemoteException, ServerOperationFailed;

    /**
     * Starts an instance from three arrays: the attribute elements, name-value data set entries
     * and name-value attachments. It returns the base instance interface.
     */
    public BaseProcessInstanceIntf startNewProcessWithData(ProcessInstanceAVLElement avl[], NameValueStruct[] dataSetAvl, NameValueStruct[] attachments, String clientContext) throws RemoteException, ServerOperationFailed;

    public ProcessDefinitionStruct getAllDetails(String clientContext) throws RemoteException, ServerOperationFailed;
}
