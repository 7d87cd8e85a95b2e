/*
 * Base class for timer types that holds the server services and a debug log for subclasses. It
 * gives null-returning defaults for timer resolution and a lookup of the business calendar name in
 * an attribute list.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.Timer;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;

public abstract class TimerType {
	protected DebugLog dLog;
	public ServerEnvServices svcs;

	public TimerType(ServerEnvServices svcs) {
		this.svcs = svcs;
	}

	public TimedEvent resolveTimerTime(Timer timerObj, NameValueStruct[] avl) {		
		return null;
	}
	
	public TimedEvent resolveTimerTask(Timer timerObj, NameValueStruct[] avl, TWFEvent event) throws ServerOperationFailed{
		return null;
	}
	
	
	/**
	 * Returns the value of the first attribute whose name equals udaName, or "" when none does.
	 */
	protected String getCalendarName(NameValueStruct[] avl, String udaName) {
		String calName = "";
		for (int i=0; i<avl.length; i++) {
			if (avl[i].name.equals(udaName)) {
				calName = avl[i].ve.value;
				break;
			}
		}
		return calName;
	}
}
