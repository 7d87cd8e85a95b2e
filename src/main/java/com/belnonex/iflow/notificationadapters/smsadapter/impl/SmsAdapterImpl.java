/*
 * Accepts SMS requests on the server side. sendSMS only appends the message to msgQueue and
 * returns, and a thread started by startSmsDispatcher takes messages from that queue and sends
 * them. Queued messages are therefore sent only once startSmsDispatcher has run. isReady reports a
 * static flag that every instance shares.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;
import com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter;

import java.io.IOException;
import java.rmi.RemoteException;

public class SmsAdapterImpl
	implements SmsAdapter {

	public static boolean SMTPAdapterReady = false;
		
	public Queue msgQueue= new Queue();
	public static DebugLog dLog=new DebugLog("SmsAdapterImpl");
	public SmsAdapterImpl(String name,
			String iniFile) throws IOException{
	}
	
	public void startSmsDispatcher() throws IOException, SmsOperationFailed {
		// Each call starts another dispatcher thread, and all of them read the same queue.
		Thread smsdispatcher=new Thread(new SmsDispatcher(this));
		smsdispatcher.start();
	}

	public void sendSMS(SmsMessage messageStruct) throws RemoteException
					,SmsOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("sendSMS");
		msgQueue.append(messageStruct);
	}

	public boolean isReady()throws RemoteException,SmsOperationFailed {
		return SMTPAdapterReady;
	}

	public void setDebugLevel(int d,String tracePoint,String aName) throws RemoteException{
		DebugLog.setDebugLevel(d, tracePoint,aName);
		dLog.prn(-1,"setDebugLevel: "+ d+" "+tracePoint);	
	}
}
