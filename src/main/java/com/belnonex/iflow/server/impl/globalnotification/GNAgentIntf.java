/*
 * Declares the two agent entry points: queueing notification events and starting dispatch threads.
 */
package com.belnonex.iflow.server.impl.globalnotification;

import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;

public interface GNAgentIntf {

	public void push(NotificationInfo evt);
	public void startGNDispatcherThreads();

}
