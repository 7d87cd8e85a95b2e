/*
 * Periodically scans history records in state 0 and reposts those that have sat idle for longer
 * than idleTime. Each run takes a database connection, reads the records and keeps the stale ones.
 * It turns them into TWFEvents and posts them through svcs.fe, then releases the connection in a
 * finally block. startTimer must be called once to start the schedule on its own Timer thread.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class EnactmentTimerTask extends TimerTask implements Serializable{
	private DebugLog dLog=null;
	private Timer timer;
	private ServerEnvServices svcs = null;
	//Check the time task every 15 minutes
	public static long delayTime = 15*60*1000;
	//check the expire or archive the event after the idle time of 10 minutes
	public static long idleTime = 10*60*1000;

	public EnactmentTimerTask(ServerEnvServices svcs){
		dLog=new DebugLog("EnactmentTimerTask");
		this.svcs=svcs;
		if (DebugLog.TRACE_INF) dLog.prn("EnactmentTimerTask()");
	}

	public void run(){
		if (DebugLog.TRACE_INF) dLog.prn("run()");
		DbConnection dbConn = null;
		try{
			dbConn = ServerEnvServices.dbAdapter.getConnection();
			// Reads every history record in state 0, passing -1 as the second argument.
			HistoryStruct[] his = dbConn.getHistoryByState(new int[]{0},-1);
			if(his!=null && his.length >0){
				long ct = System.currentTimeMillis();
				Vector expiredHist = new Vector();
				for(int i=0;i<his.length;i++){
					// Example: a record stamped 660000 ms before ct is reposted because 660000 >
					// 600000. A record exactly 10 minutes old is not, since the test is strict.
					if(ct - his[i].timestamp > idleTime){
						expiredHist.addElement(his[i]);
						if (DebugLog.TRACE_INF) dLog.prn("run() Posting The Event back as it is idle for:"
														 +(ct - his[i].timestamp)+" msec HistoryId:"+his[i].historyId+" CurrentTime:"+ct+" historyTimeStamp:"+his[i].timestamp);
					}
				}
				//convert to events and fire all the events.
				if(expiredHist.size() > 0){
					 // Reuses his to hold only the expired records, in their original order.
					 his = new HistoryStruct[expiredHist.size()]; 
					 expiredHist.copyInto(his);
					 TWFEvent[] eventToPost = 	convertToEvents(his);
					 postEvents(eventToPost);
				}
			}
		}
		catch(Exception e){
			// Failures are logged and not rethrown, so an exception never leaves run and cannot
			// end the Timer thread that repeats this task.
			dLog.prn(0,e);
		}
		finally{
			try{
				if(dbConn != null)ServerEnvServices.dbAdapter.releaseConnection(dbConn);
			}
			catch(Exception e){
				dLog.prn(0,e);
			}
		}
	}

	public void startTimer() {
		if (DebugLog.TRACE_INF) dLog.prn("startTimer()");
		timer = new Timer();
		// The first run comes 10 minutes after the call, then every 15 minutes. A TimerTask can be
		// scheduled only once, so calling this twice on one instance makes Timer throw
		// IllegalStateException.
		timer.scheduleAtFixedRate(this,idleTime,delayTime);
	}

	private TWFEvent[] convertToEvents(HistoryStruct[] hist) {
		if (DebugLog.TRACE_INF) dLog.prn("convertToEvents()");
		 TWFEvent[] events=null;
		if((hist!=null)&&(hist.length>0)){
			final int numEvents=hist.length;
			events=new TWFEvent[numEvents];
			HistoryStruct hs=null;

			for(int i=0;i<numEvents;i++){
				hs=hist[i];		
				events[i] = new TWFEvent(hs);
			}
			return events;
		}
		return events;
	}

	private void postEvents(TWFEvent[] events)throws ServerOperationFailed{
		if (DebugLog.TRACE_INF) dLog.prn("postEvents()");
		if((events!=null)&&(events.length>0)){
			for(int i=0;i<events.length;i++){
				// Events are posted in order. The first failure skips the remaining events and
				// propagates to run, which logs it.
				svcs.fe.postEvent(events[i]);
			}
		}
	}
}
