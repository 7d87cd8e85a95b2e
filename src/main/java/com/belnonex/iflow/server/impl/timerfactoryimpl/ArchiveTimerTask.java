package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer task that posts an archive event after a fixed delay.
 */
public class ArchiveTimerTask extends TimerTask {
	/**
	 * A new instance must be created per archive, because a TimerTask that has been scheduled or
	 * cancelled cannot be scheduled again.
	 */
	private DebugLog dLog = new DebugLog("ArchiveTimerTask");
	private ServerEnvServices svcs = null;  // the environment services
	private Timer timer;
	private TWFEvent evt = null;
	private static final long waitInmSec = 30000;//Delay before the archive event is posted

	/**
	 * Standard constructor
	 *  @param evt the archive event to post
	 *  @param _svcs TWFL environment services
	 */
	public ArchiveTimerTask(TWFEvent evt, ServerEnvServices _svcs) {
		this.evt = evt;
		this.svcs = _svcs;
	}

	public void run() {
		if (DebugLog.TRACE_INF) 
			dLog.prn("Posting Archive event(procInstId = " + evt.processInstanceId + " )");
		try {
			svcs.fe.postEvent(evt);
		} 
		catch(Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10407,"deleteProcessInstance: "+e);
			dLog.prn(0, "deleteProcessInstance: "+sof.getMessage());
		}
		finally {
			// Cancelling both the task and its own Timer ends the timer thread after the single
			// post, even if posting failed. run relies on startTimer having set timer.
			this.cancel();
			timer.cancel();
			dLog = null;
		}
	}

	public void startTimer() {
		if (DebugLog.TRACE_INF) 
			dLog.prn("startTimer(procInstId:"+evt.processInstanceId+")");
		timer = new Timer();
		// One-shot schedule that fires once, 30000 ms (30 seconds) after the call.
		timer.schedule(this,waitInmSec);
	}
}
