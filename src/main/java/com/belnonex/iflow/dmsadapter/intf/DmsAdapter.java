package com.belnonex.iflow.dmsadapter.intf;

import com.belnonex.iflow.common.exceptions.DmsOperationFailed;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the DMS adapter: documents in the folder tree of the DMS roots. Paths are
 * server paths ('\' or '/') inside the folder that holds a DMSRoot entry.
 */
public interface DmsAdapter extends Remote {

    /**
     * Returns a non-zero session id for a good user name and password, 0 for a bad one.
     */
    public long login(String userName, String password)
    throws RemoteException, DmsOperationFailed;

    /**
     * The names of the documents and folders in a folder.
     */
    public String[] getFolderContents(long sessionId, String folderPath)
    throws RemoteException, DmsOperationFailed;

    /**
     * The content of a document.
     */
    public byte[] checkOut(long sessionId, String docPath)
    throws RemoteException, DmsOperationFailed;

    /**
     * Stores a document, creating its folders; an existing document is replaced.
     */
    public void checkInNew(long sessionId, String docPath, byte[] content)
    throws RemoteException, DmsOperationFailed;
}
