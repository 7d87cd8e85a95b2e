/*
 * Remote interface through which clients send an SmsMessage, ask whether the adapter is ready and
 * change its debug logging; each method can throw RemoteException.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.intf;

import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface SmsAdapter extends Remote {

    public abstract void sendSMS(SmsMessage pVoiceMsg)
    throws RemoteException, SmsOperationFailed;
    
    public abstract boolean isReady()
    throws RemoteException, SmsOperationFailed;

    public void setDebugLevel(int pLevel, String pLogId, String pLogDir)
    throws RemoteException;

}
