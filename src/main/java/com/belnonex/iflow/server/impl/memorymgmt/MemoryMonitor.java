package com.belnonex.iflow.server.impl.memorymgmt;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.server.intf.UserAgent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *  Thread to monitor the memory management in the server.
 *
 **/
public class MemoryMonitor extends Thread {
	
	private DebugLog dLog;
	private ServerEnvServices svcs;
	private DbAdapter dbAdapter;
	private Long[] memoryBuffer = null;
	private int neededGCcount = 0;
	// thresholds, in percent of the working memory, that separate the memory levels
	private int [] zoneSize = { 10, 30, 90 };
	private int thread =0;
	// client session heart beat interval in minutes
	private int noPulse= 5;
	private int threadsActive = 0;
	private int bucketSize = 0;
	private Hashtable userList;
    // user names of the clients that reference process instances kept in memory
    private Hashtable activeUsers;
	private Runtime rt = Runtime.getRuntime();
	private int[] notifySave;
	private int[] dispatchSave;
	private long memoryAmountAtThreshold1;
	private long memoryAmountAtThreshold2;
	private long memoryAmountAtThreshold3;
	private long memoryAmountAtThreshold4;
    private long houseKeepingMemorySize;
	private long maxMemorySize;

	public MemoryMonitor(ServerEnvServices svcs) {
        dLog = new DebugLog("MemoryMonitor");
		this.svcs = svcs;
		this.notifySave = new int[SystemEnvironment.vTWFServerNotificationDispatcherThreads];
		this.dispatchSave = new int[SystemEnvironment.vTWFServerDispatcherThreads];
		this.dbAdapter = ServerEnvServices.dbAdapter;
		// get config file values, set defaults if not set explicitly
		StringTokenizer strTok = new StringTokenizer(SystemEnvironment.vTWFServerMemoryZoneSizes, ",");
		int i = 0;
		// At most three tokens are read. A token that fails to parse keeps its default, and
		// missing tokens leave the later defaults in place.
		while (strTok.hasMoreElements() && (i < 3 )) {
			try {
				zoneSize[i] = Integer.parseInt(strTok.nextToken().trim());
			} catch (Exception e) {
				dLog.prn(0,"MemoryMonitor: "+ e);
			}
			i++;
		}
		// The zone percentages must rise strictly. If any pair does not, all three fall back to
		// 10, 30 and 90 together, not just the bad one.
		if ((zoneSize[0] >= zoneSize[1]) || (zoneSize[1] >= zoneSize[2])) {
			zoneSize= new int [] {10,30,90};
			dLog.prn(0,10083, SystemEnvironment.vTWFServerMemoryZoneSizes);
		}
        maxMemorySize= SystemEnvironment.vTWFServerMaxMemorySize * (1024*1024);
        if (maxMemorySize <= 0) { 
        	// a 32 MB workingspace is minimum
            maxMemorySize = 33554432;
            dLog.prn(0, 10084, ""+SystemEnvironment.vTWFServerMaxMemorySize);
        }
        houseKeepingMemorySize= SystemEnvironment.vTWFServerHouseKeepingMemorySize * (1024*1024);
        if (houseKeepingMemorySize <= 0) {
        	// default to a tenth of the maximum memory
            houseKeepingMemorySize = maxMemorySize/10;
            ServerOperationFailed sof = new ServerOperationFailed(10085);
		    sof.setParam(0, SystemEnvironment.vTWFServerHouseKeepingMemorySize);
		    sof.setParam(1, megaByte(houseKeepingMemorySize));
            dLog.prn(0, "MemoryMonitor: "+sof.getMessage());
        }
        // the fixed houseKeepingMemorySize is subtructed first (houseKeepingMemorySize) and then
        // the percentage used for the different threshold/zone sizes is calculated
        // on the resulting (maxMemorySize-houseKeepingMemorySize) workingspace
        long workingMemSize = maxMemorySize - houseKeepingMemorySize;
        // Example: with the 32 MB minimum and the default housekeeping size of 3.2 MB, the working
        // space is 28.8 MB. The thresholds then come out at about 2.88, 8.64 and 25.92 MB.
        memoryAmountAtThreshold1 = (long)(workingMemSize * (zoneSize[0]/100f));
        memoryAmountAtThreshold2 = (long)(workingMemSize * (zoneSize[1]/100f));
        memoryAmountAtThreshold3 = (long)(workingMemSize * (zoneSize[2]/100f));
        memoryAmountAtThreshold4 = workingMemSize;
	}

	public void run() {
		// The frequencies are configured in milliseconds but the loop ticks once a minute, so they
		// are turned into whole minutes. The monitoring frequency is raised to 1 minute if it is
		// shorter than that.
		int memMonFreq = SystemEnvironment.vTWFServerMemoryMonitoringFrequency / 60000;
		if (memMonFreq < 1) {
			memMonFreq= 1;
			dLog.prn(0, 10086, ""+ SystemEnvironment.vTWFServerMemoryMonitoringFrequency);
		}

		int garColFreq = SystemEnvironment.vTWFServerGarbageCollectionFrequency / 60000;
		if (garColFreq < 1) {
			// A garbage collection frequency under one minute is replaced by 5 minutes, not 1.
			garColFreq= 5;
			dLog.prn(0, 10087, ""+ SystemEnvironment.vTWFServerGarbageCollectionFrequency);
		}

		// The heartbeat check never runs more often than every 5 minutes.
		noPulse= Math.max(5, SystemEnvironment.vTWFServerClientSessionHeartBeat);
		if (noPulse != SystemEnvironment.vTWFServerClientSessionHeartBeat) {
			dLog.prn(0, 10088, ""+ SystemEnvironment.vTWFServerClientSessionHeartBeat);
		}

		dLog.prn(-1, 10170);
		dLog.prn(-1, 10171, noPulse + " Minutes");
		dLog.prn(-1, 10172, memMonFreq + " Minutes");
		dLog.prn(-1, 10173, garColFreq + " Minutes");
		dLog.prn(-1, 10174, SystemEnvironment.vTWFServerStartMemorySize + " MB");
		dLog.prn(-1, 10175, megaByte(memoryAmountAtThreshold1) + " ["+ zoneSize[0] +"%]");
		dLog.prn(-1, 10176, megaByte(memoryAmountAtThreshold2) + " ["+ zoneSize[1] +"%]");
		dLog.prn(-1, 10177, megaByte(memoryAmountAtThreshold3) + " ["+ zoneSize[2] +"%]");
		dLog.prn(-1, 10178, megaByte(houseKeepingMemorySize));
		dLog.prn(-1, 10179, megaByte(maxMemorySize));

		long timeInterval = 0;
		// runs until the minute counter overflows
		while (++timeInterval > 0) {
			// one min between each run
			// this is a low-footprint sleep that just sleeps
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				dLog.prn(0,"MemoryMonitor: " + e);
			}
			userList = svcs.au.getAllUserAgents();
			// With no user agents registered, nothing runs, including a garbage collection
			// requested through notifyToExpectGC.
			if (userList.size() > 0) {
				if ((timeInterval % noPulse) == 0) {
					checkPulses();
				}
				if ((timeInterval % memMonFreq) == 0) {
					checkMemory();
				}
				// purge the garbage collector at the configured frequency
				// and in emergency-cases when requested
				if (((timeInterval % garColFreq) == 0)||(neededGCcount > 0)) {
					// The reserve buffer is dropped first so that the collection can reclaim it as
					// well.
					if (memoryBuffer != null) {
						memoryBuffer = null;
					}
					long currentFreeMem = rt.freeMemory();;
					rt.gc();
					// This is the memory freed by the collection. It can be negative, which is why
					// the log clamps it to 0.
					currentFreeMem = rt.freeMemory() - currentFreeMem;
					neededGCcount = 0;
					dLog.prn(1,10180, megaByte(Math.max(0, currentFreeMem)));
				}
			}
		}
	}


	/**
	 *    Routine used to peridically check whether the shells that currently are out there are still alive.
	 */
	void checkPulses() {
		try {
			UserAgent ua;
			String userName;
			Enumeration clientIds = userList.keys();
			while (clientIds.hasMoreElements()) {
				ua = (UserAgent)userList.get(clientIds.nextElement());
				// A live agent has its pulse cleared, so it has to signal again before the next
				// check. An agent that is not alive is logged out.
				if (ua.isAlive()) {
					ua.setPulse(false);
				} else {
					// make sure we have a valid username (if not we must already have tried to logout)
					userName = ua.getUserName();
					// A null user name means the agent was already logged out, so no second logout
					// is attempted.
					if (userName != null) {
						ua.getClientId();
						ua.logout();
						dLog.prn(1,10181, userName);
					}
				}
			}
		} catch (Exception e) {
			dLog.prn(0,"checkPulses: " + e);
		}
		}
	

	public void checkMemory() {
		Enumeration pilist;
		TWFProcessInstance twfPI;
		
		long currentFreeMem = rt.freeMemory();
		long currentTotalMem = rt.totalMemory();
		// freeMem is what can still be used up to maxMemorySize: the heap not yet allocated plus
		// the free part of the allocated heap.
		long freeMem = maxMemorySize - currentTotalMem + currentFreeMem;
		long usedMem = currentTotalMem - currentFreeMem;
        // Housekeeping memory is added here because every threshold below is compared with
        // houseKeepingMemorySize added to it.
        long reservedMem= usedMem + houseKeepingMemorySize;
        dLog.prn(1, 10182);
		dLog.prn(1, 10183, megaByte(usedMem));
        dLog.prn(1, 10184, megaByte(currentFreeMem));
		dLog.prn(1, 10185, megaByte(freeMem));

		threadsActive = bucketSize = 0;
		for (thread = 0; thread < svcs.fe.DispatchStart.length; thread++) {
			dispatchSave[thread] = svcs.fe.DispatchStart[thread];
			// A dispatcher thread counts as active while its start counter is ahead of its end
			// counter.
			if (svcs.fe.DispatchStart[thread] > svcs.fe.DispatchEnd[thread]) {
				bucketSize = Math.max(bucketSize, svcs.fe.DispatchSize[thread]);
				threadsActive++;
			}
		}
		dLog.prn(1, 10186, "" + svcs.fe.eventQueue.size());
		dLog.prn(1, 10187,  ""+bucketSize);
		dLog.prn(1, 10188, svcs.fe.DispatchStart.length + ", Active = "+ threadsActive);

		if (SystemEnvironment.vTWFServerProactiveNotification) {
			threadsActive = 0;
			for (thread = 0; thread < svcs.ne.NotifyStart.length; thread++) {
				if (svcs.ne.NotifyStart[thread] > svcs.ne.NotifyEnd[thread]) {
					threadsActive++;
				}
				notifySave[thread] = svcs.ne.NotifyStart[thread];
			}
			dLog.prn(1, 10189, "" +svcs.ne.notificationObjectQueue.size());
			dLog.prn(1, 10190, svcs.ne.NotifyStart.length + ", Active = "+ threadsActive);
		}
		try {
			int connActive = dbAdapter.getActive();
			int connTotal = connActive + dbAdapter.getAvail();

			dLog.prn(1, 10191, connTotal + ", Active = " + connActive);
		} catch (Exception e) {
			dLog.prn(0,"checkMemory: " + e);
		}
		dLog.prn(1, 10192, "" + svcs.lc.procInsts.size());

        // calculate the memory level from the reserved memory
        if (reservedMem <= memoryAmountAtThreshold1+houseKeepingMemorySize) {
            // below the first threshold, nothing to purge
            dLog.prn(1,10193);
            dLog.prn(1,10194, ""+ userList.size());
            dLog.prn(1, 10182);

            // Level 0 returns before the purge loop, so nothing is freed below the first
            // threshold.
            svcs.lc.currentMemLevel= LifeCycleController.MEMORY_THRESHOLD_0;
            return;
        }
        if (reservedMem > memoryAmountAtThreshold4+houseKeepingMemorySize) {
            svcs.lc.currentMemLevel = LifeCycleController.MEMORY_THRESHOLD_4;
		} else if (reservedMem > memoryAmountAtThreshold3 + houseKeepingMemorySize) {
			svcs.lc.currentMemLevel = LifeCycleController.MEMORY_THRESHOLD_3;
		} else if (reservedMem > memoryAmountAtThreshold2 + houseKeepingMemorySize){
			svcs.lc.currentMemLevel = LifeCycleController.MEMORY_THRESHOLD_2;
		} else if (reservedMem > memoryAmountAtThreshold1 + houseKeepingMemorySize) {
			svcs.lc.currentMemLevel = LifeCycleController.MEMORY_THRESHOLD_1;
		}

		// Try to free some memory.
		dLog.prn(1, 10195, ""+ svcs.lc.currentMemLevel);
		pilist = svcs.lc.procInsts.elements();
		LCCElement lccElem= null;
		boolean canBePurged = false;
		int purgeCnt = 0;
		activeUsers= new Hashtable();
		while (pilist.hasMoreElements()) {
			lccElem= (LCCElement)pilist.nextElement();
			canBePurged = false;
			int procInstState= -1;
			twfPI= null;
			try {
				twfPI= (TWFProcessInstance)lccElem.twfElement;
				if (twfPI != null) {
					procInstState= (int)twfPI.getState();
				}
			} catch (Exception e) {
				dLog.prn(0,"checkMemory: " + e);
			}
			// This only logs. An element with no readable state keeps -1 and goes through the
			// default branch.
			if ((twfPI == null) || (lccElem.referenceCount < 0) || (procInstState < 0)) {
				dLog.prn(0, 10409);
			}
			// Finished instances in states 8 to 11 may be purged at any level from 1 up. At level
			// 4 their client references are removed first, so the reference count reaches zero.
			// Other instances are purged only from level 2 up, and only when the dispatcher holds
			// no outstanding events for them.
			switch(procInstState) {
			// finished process instance states
			case 8:
			case 9:
			case 10:
			case 11:
				canBePurged= true;
				if (svcs.lc.currentMemLevel >= LifeCycleController.MEMORY_THRESHOLD_4) {
					removeAllReferences(lccElem);
				}
				break;
			default:
				try {
					if (svcs.lc.currentMemLevel >= LifeCycleController.MEMORY_THRESHOLD_2) {
						if (!svcs.fe.hasOutStandingEvents(lccElem.twfElement.getTWFElementId())) {
							canBePurged = true;
						}
					}
				} catch (Exception e) {
					dLog.prn(0,"checkMemory: " + e);
				}
			}						
			// Elements still referenced by a client are never purged, whatever their state.
			if (canBePurged && (lccElem.referenceCount <= 0)) {
				purgeCnt++;
				try {
					// The instance is fetched again through the life cycle controller, and it is
					// removed and destroyed only if that fetch returns one.
					twfPI= (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, lccElem.twfElement.getTWFElementId(), null);
					if (twfPI != null) {
						try {
					 		// Removal from the map comes before destruction, so a failing destroy
					 		// still leaves the entry removed.
					 		svcs.lc.procInsts.remove(new Long(lccElem.twfElement.getTWFElementId()));
							TransportFactory.destroyProcessInstance(twfPI);
						} catch(Exception e) {
							dLog.prn(0,"checkMemory: " + e);
						}
					}
				} catch (Exception e) {
					dLog.prn(0,"checkMemory: " + e);
					twfPI=null;
				}
				lccElem= null;
			} else {
				// the process instance stays in memory, count the users referencing it
				cntActiveUsers(lccElem);
			}
		}
		dLog.prn(1, 10196, ""+purgeCnt);
		dLog.prn(1,10194, userList.size() + ", With Active Processes = "+ activeUsers.size());
		dLog.prn(1, 10182);
		activeUsers= null;
	}

		
	/**
	 * Receiving an out of memory error on any thread will raise this signal. The error is
	 * logged and a garbage collection is requested for the next run.
	 */
    public void notifyForOutOfMemoryError() {
		dLog.prn(0,10197);
		notifyToExpectGC();
	}

		
	/**
	 * If the garbage collector was triggered significantly by the activities of the agent
	 * then this routine can be triddered to purge the garbage collector on the next regular
	 * run.
	 */
	public void notifyToExpectGC() {
		// Any positive count forces a collection on the next minute tick, independent of the
		// configured frequency.
		neededGCcount++;
        if (memoryBuffer == null) {
            try {
                // This reserve of 1024 references is given up just before the next collection. If
                // even this allocation fails, the error is only logged.
                memoryBuffer= new Long[1024];
            } catch (OutOfMemoryError e) {
                dLog.prn(0,10197);
            }
        }
	}

	/**
	 * The value is rounded to two decimals by adding 0.005 and cutting the string off. Example:
	 * 1572864 bytes gives 1.5, then "1.505", then "1.50 MB".
	 */
	private String megaByte(float value) {
		value= value / (1024*1024);
		String val= String.valueOf(value + 0.005);
		int point= val.indexOf(".");
		if (point > 0) {
			val= val.substring(0,point+3);
		}
		return val + " MB";
	}

    /**
     * Records the user names of the clients referencing the given element.
     * This is purely done for reporting purpose only.
     * 
     * @param lccElem element kept in memory by the life cycle controller.
     */
    private void cntActiveUsers(LCCElement lccElem) {
        try {
            // An exception stops the recording of the element's remaining clients. It is traced
            // only.
            for (int i = 0;i<lccElem.userAgents.size();i++) {
                Long clientId= (Long)lccElem.userAgents.elementAt(i);
                // Keys are user names, so a user with several clients is counted once.
                activeUsers.put( new String(svcs.au.getClient(clientId.longValue()).getUserName()), clientId);
            }
        } catch (Exception e) {
            if (DebugLog.TRACE_INF) {
                dLog.prn("cntActiveUsers: " + e);
            }
        }
    }

	
	/**
	 * Remove this element from its clients' held resources and reset its reference count.
	 * 
	 * @param cpe  element kept in memory by the life cycle controller
	 */
    
	public void removeAllReferences(LCCElement cpe) {
	    if (DebugLog.TRACE_INF) {
	        dLog.prn("removeAllReferences()");
	    }
	    // After a removal, i is decremented so the element that moved into slot i is not skipped.
	    // Entries whose user has no held-resources record stay in the vector.
	    for (int i = 0; i < cpe.userAgents.size(); i++){
	        Long ua = (Long)cpe.userAgents.elementAt(i);
	        UserAgent ClientAgent = null;
	        String userName = null;
	        try { 
	            ClientAgent = svcs.au.getClient(ua.longValue());
	        } catch (ServerOperationFailed e) {
	            if (DebugLog.TRACE_INF) {
	                dLog.prn("cntActiveUsers: " + e);
	            }
	            // A client that cannot be looked up is skipped and keeps its entry, but the
	            // reference count is still reset below.
	            continue;
	        }
	        try {
	            userName = ClientAgent.getUserName();
	            ResourcesInUse ris = null;
	            if ((ris = (ResourcesInUse) svcs.lc.userHeldResources.get(userName)) == null) 
	                dLog.prn(0, 10198, userName);
	            else {
	                ris.delUARef(ua.longValue(), cpe);
	                cpe.userAgents.removeElementAt(i);
	                i--;
	            }
	        } catch (Exception e) {
	            dLog.prn(0,"removeAllReferences: " + e);
	        }
	    }
	    cpe.referenceCount = 0;
	}
}
