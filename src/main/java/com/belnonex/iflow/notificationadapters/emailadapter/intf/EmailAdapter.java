package com.belnonex.iflow.notificationadapters.emailadapter.intf;

import com.belnonex.iflow.common.exceptions.EmailOperationFailed;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the e-mail adapter, the twin of the SMS adapter.
 */
public interface EmailAdapter extends Remote {

    /**
     * Queues a message; the adapter's dispatcher sends it by SMTP.
     */
    public void sendEmail(EmailMessage messageStruct)
    throws RemoteException, EmailOperationFailed;
}
