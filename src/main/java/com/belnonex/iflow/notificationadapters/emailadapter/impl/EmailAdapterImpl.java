/*
 * Acts as the producer side of the adapter: sendEmail appends to msgQueue, and the thread started
 * by startEmailDispatcher removes and sends the messages.
 */
package com.belnonex.iflow.notificationadapters.emailadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;

/**
 * Queues the messages handed in; the dispatcher thread sends them.
 */
public class EmailAdapterImpl implements EmailAdapter {

	/**
	 * EmailDispatcher reads this queue directly; each call to startEmailDispatcher adds one more
	 * consumer thread on it.
	 */
	public Queue msgQueue = new Queue();
	public static DebugLog dLog = new DebugLog("EmailAdapterImpl");

	public void startEmailDispatcher() {
		new Thread(new EmailDispatcher(this)).start();
	}

	/**
	 * Returns as soon as the message is queued; send errors are logged by the dispatcher and not
	 * reported to the caller.
	 */
	public void sendEmail(EmailMessage messageStruct) {
		if (DebugLog.TRACE_INF)
			dLog.prn("sendEmail");
		msgQueue.append(messageStruct);
	}
}
