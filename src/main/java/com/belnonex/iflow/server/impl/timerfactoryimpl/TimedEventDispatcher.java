/*
 * Runs the timer thread's loop, which reads the head of the timer engine's queue and sleeps until
 * that event is due. It then removes the event, turns it into a timer workflow event, records it
 * as history, marks the timer instance handled and posts it to the flow engine.
 * TimerEngine.postEvent interrupts this thread when a new event becomes the head, which cuts the
 * sleep short so the loop rereads the queue.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;

import java.util.Date;

public class TimedEventDispatcher implements Runnable {

private DebugLog dLog;
private ServerEnvServices svcs;
public TWFEvent flowEvt;
public TimedEvent currTimerEvent;

	public TimedEventDispatcher(ServerEnvServices svcs) {
		this.svcs = svcs;
		dLog = new DebugLog("TimedEventDispatcher");
	}

	public void run() {

		if (DebugLog.TRACE_INF) dLog.prn("run()");
		TimedEvent evt = new TimedEvent();
		while (true) {
			
			// Blocks while the queue is empty and returns the head without removing it.
			evt = svcs.te.retrieveEvent();      				
			currTimerEvent = evt;
			Date now = new Date();
			
			if (evt == null) continue;
			long currentTime = now.getTime();
			
			if (evt.realTimeInMillis <= currentTime) {
				try {
				svcs.te.removeEvent(evt);
				} catch (Exception e) {
					dLog.prn(0, "run: " + e);
					// When removal fails the event is not dispatched, and the loop rereads the
					// head.
					continue;
				}

				flowEvt = new TWFEvent();
   
				try {
					flowEvt.historyId = svcs.dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
				} catch (Exception e) {
					dLog.prn(0, "run: " + e);
					// A failed id lookup leaves -1 as the history id, but dispatch goes on.
					flowEvt.historyId = -1;
				}				
				flowEvt.eventType = "__TimerEvent";
				flowEvt.eventCode = WFElement.DEFAULT_EVENT_CODE;
				flowEvt.eventData = WFElement.DEFAULT_BINARY_DATA;				
				flowEvt.timeStamp = (new Date()).getTime();
				flowEvt.responsible = (new Long(evt.producerId)).toString();
				
				flowEvt.producerType = WFElement.METATYPE_TIMERTYPE;				
				flowEvt.producerId = evt.timerInstanceId;
				// Event codes other than activity or process timers leave consumerType at its
				// default.
				if (evt.eventCode == TimerTypeEnum.ActivityTimer.value()) {
					flowEvt.consumerType = WFElement.METATYPE_ACTIVITY;
				} else if (evt.eventCode == TimerTypeEnum.ProcessTimer.value()) {
					flowEvt.consumerType = WFElement.METATYPE_PROCESS;
				}
				flowEvt.consumerId = evt.producerId;
				flowEvt.isHandled = 0;
				flowEvt.processInstanceId = evt.processInstanceId;				
				flowEvt.updateDBObj();					
					
				//insert history object into database and set handled flag of timer instance to 1 (is already handled)
				DbConnection dbconn = null;
				try {
					dbconn = svcs.te.getDBConnection();
					if (dbconn != null) {
						dbconn.createHistory(flowEvt.getDBObj());
						dbconn.updatePFisHandled(DbObjectTypeEnum.TimerInstance, evt.timerInstanceId, 1);
					}
				} catch (Exception e) {
					dLog.prn(0, "run: " + e);
				} finally {
					// The connection is released even when a write fails.
					try {
						svcs.te.releaseDBConnection(dbconn);
						dbconn = null;
					} catch (Exception e) {
						dLog.prn(0, "run: " + e);
					}
				}

				//inform Flow Engine
				svcs.fe.postEvent(flowEvt);

			} else {
				try {
					// For example, an event due at 5000 with current time 4000 sleeps 1000 ms; an
					// interrupt ends the sleep early.
					long sleepTime = evt.realTimeInMillis-currentTime;
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					if (DebugLog.TRACE_INF) dLog.prn("run: " + e);
				}
			}
		}
	}
}
