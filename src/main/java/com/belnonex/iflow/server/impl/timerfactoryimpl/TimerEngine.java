package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.DoublyLinkedList;
import com.belnonex.iflow.common.DoublyLinkedListItr;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages the timers and the corresponding queue of created timers.
 */

public class TimerEngine implements TimerEngineIntf, Serializable {

    /**
     * Keyed by a Long of the TimerTypeEnum value; see loadTimerTypes.
     */
    public Hashtable timerTypes;
    
    transient public ServerEnvServices svcs;
	public DoublyLinkedList dll;
	public DoublyLinkedListItr dllItr;
	transient public Thread timerThread;
    private DebugLog dLog;
	private TimedEvent currentTimer;
	private long memorySummaryNest = 0;
	
	/**
	 * Constructor of the class
	 * @param svcs
	 */
	public TimerEngine(ServerEnvServices svcs) {
		this.svcs = svcs;
		dLog = new DebugLog("TimerEngine");
		dll = new DoublyLinkedList();
		dllItr = new DoublyLinkedListItr(dll);
		this.timerTypes = new Hashtable();
		loadTimerTypes();
	}

	/**
	 * Public method to allocate a DB Connection
	 * @return DbConnection
	 * @throws ServerOperationFailed
	 * @see com.belnonex.iflow.common.exceptions.ServerOperationFailed
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection
	 */
	public DbConnection getDBConnection() throws ServerOperationFailed {		
		DbConnection con;
		try {
			con = ServerEnvServices.dbAdapter.getConnection();

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(14700, e);
		    dLog.prn(0, "getDBConnection: "+sof.getMessage());
		    throw sof;
		}

		return con;
	}
	
	/**
	 * Public method to release a DB Connection
	 * @param dbConn
	 * @throws ServerOperationFailed
	 * @see com.belnonex.iflow.common.exceptions.ServerOperationFailed
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection
	 */
	public void releaseDBConnection(DbConnection dbConn) throws ServerOperationFailed {	
		try {
			ServerEnvServices.dbAdapter.releaseConnection(dbConn);
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(14713, e);
		    dLog.prn(0, "releaseDBConnection: "+sof.getMessage());
		    throw sof;
		}
	}
	
	/**
	 * Public method to post an event to the timer queue
	 * @param newTimer
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
  	public synchronized void postEvent(TimedEvent newTimer) throws RemoteException, ServerOperationFailed {
		if (DebugLog.TRACE_INF) dLog.prn("postEvent(newTimer)");
	  	// Keeps the queue sorted by ascending realTimeInMillis, and each delta is the gap to its
	  	// predecessor. A new time equal to an existing one goes before it, because the scan
	  	// advances only on strictly greater.
	  	try {
	  		
	  	    long dur = 0;		
	  	    dllItr.first();
	  	    if (!dllItr.isEmpty()) {
	  	    	while (true) {
	  	    		TimedEvent next_timer	= (TimedEvent)dllItr.retrieve();
	  	    		if (next_timer == null) {
	  	    			// Ran past the end, so the new entry is appended after the last one and
	  	    			// measured from it.
	  	    			dllItr.retreat();
	  	    			TimedEvent prev_timer = (TimedEvent)dllItr.retrieve();
	  	    			newTimer.deltaTimeInMillis = newTimer.realTimeInMillis - prev_timer.realTimeInMillis;
	  	    			dllItr.insertAfter(newTimer, prev_timer);
	  	    			break;
	  	    		} else {
		  	    		if (newTimer.realTimeInMillis > next_timer.realTimeInMillis) {
		  	    			dllItr.advance();
	  	    			} else {
	  	    				// Step back to read the predecessor, then forward again to the
	  	    				// insertion point.
	  	    				dllItr.retreat();
			  	    		TimedEvent prev_timer = (TimedEvent)dllItr.retrieve();
			  	    		// A new head has no predecessor, so its delta is left as the caller
			  	    		// set it.
			  	    		if (prev_timer != null) {
			  	    			newTimer.deltaTimeInMillis = newTimer.realTimeInMillis - prev_timer.realTimeInMillis;	
			  	    		}
			  	    		dllItr.advance();
			  	    		// The successor is now measured from the new entry. For example, with
			  	    		// entries at 100 and 300, inserting 200 gives the new entry a delta of
			  	    		// 100 and the successor a delta of 100.
			  	    		next_timer.deltaTimeInMillis = next_timer.realTimeInMillis- newTimer.realTimeInMillis;
		  	    			
			  	    		dllItr.insertBefore(newTimer, next_timer);
			  	    		// A new head is earlier than the one the dispatcher is sleeping
			  	    		// toward, so its sleep is cut short.
			  	    		if (dllItr.isFirst(newTimer))
				  	    			timerThread.interrupt();
			  	    		break;
	  	    			}
	  	    		}
	  	    	}
	  	    } else {
	  	    	dllItr.insertAfter(newTimer, null);
	  	    	timerThread.interrupt();
	  	    }
	  	    
	  	    // Wakes a thread waiting in retrieveEvent or removeEvent on an empty queue.
	  	    notify();
	  	} catch (Exception e) {
	  	ServerOperationFailed sof = new ServerOperationFailed(10456, e);
	  	dLog.prn(0, "postEvent: "+sof.getMessage());
	  	throw sof;
	  	}
  	}


  	/**
  	* Public method to create a timer instance in the database.
  	* An existing DB connection has to be passed as a parameter.
  	* @param newTimer
  	* @param dbConnection
  	* @throws ServerOperationFailed
  	* @see com.belnonex.iflow.dbadapter.intf.DbConnection
  	* @see com.belnonex.iflow.common.exceptions.ServerOperationFailed
  	*/
	public void createTimerInstance(TimedEvent newTimer, DbConnection dbConnection) throws ServerOperationFailed{
		if (DebugLog.TRACE_INF) dLog.prn("createTimerInstance(newTimer, dbConnection)");

		// The DB struct is refreshed from the event before writing. A null connection writes
		// nothing and raises no error.
		newTimer.updateDBObject();

		if (dbConnection != null) {		
			try {
				dbConnection.createTimerInstance(newTimer.timerInstanceStruct);
			} catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(10446, e);
				dLog.prn(0, "createTimerInstance: "+sof.getMessage());
				throw sof;
			}
		}
	}

	
  	/**
  	 * Method to start the internal timer thread
  	 */
	public void startTimerThread() {
		// Must run before postEvent, which interrupts timerThread.
		Runnable timerDispatcher = new TimedEventDispatcher(this.svcs);
		this.timerThread     = new Thread(timerDispatcher);
		this.timerThread.start();	
	}


  	/**
  	* Adds the built-in timer types to the timerTypes table, keyed by timer type id.
  	*/
	public void loadTimerTypes() {
		// put replaces any entry with the same key, so repeated calls do not add duplicates.
		timerTypes.put(new Long(TimerTypeEnum.ServerTimer.value()), new ServerTimerType(this.svcs));
		timerTypes.put(new Long(TimerTypeEnum.ProcessTimer.value()), new ProcessTimerType(this.svcs));
		timerTypes.put(new Long(TimerTypeEnum.ActivityTimer.value()), new ActivityTimerType(this.svcs));
	}
	
	
	/**
	 * Public method to remove a delivered scheduled event from timeEvent queue
	 * @param timer
	 * @throws IflowException
	 * @see com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent
	 * @see com.belnonex.iflow.common.server.privatedata.timers.Timer
	 * @see com.belnonex.iflow.common.exceptions.IflowException
	 */
	public synchronized void removeEvent(TimedEvent timer) throws IflowException {
		// Blocks until postEvent adds an entry and notifies.
		while (dllItr.isEmpty()) {
			try {
				this.wait();
				} catch (InterruptedException e) {
					dLog.prn(0, "removeEvent: "+e);
				}
			}
		    dllItr.remove(timer);
		    
	}
	
	
	/**
	 * retrieves the next scheduled event from time event queue. Waits while
	 * the queue is empty.
	 * @return event
	 * @see com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent
	 */
	public synchronized TimedEvent retrieveEvent() {		
		currentTimer = new TimedEvent();
		while (dllItr.isEmpty()) {
			try {
				this.wait();
				} catch (InterruptedException e) {
					if (DebugLog.TRACE_INF) dLog.prn("retrieveEvent: "+e);
				}
			}						
		// Returns the head without removing it; the dispatcher removes it with removeEvent once it
		// is due.
		dllItr.first();
		currentTimer = (TimedEvent)dllItr.retrieve();	  		  		      	  
		return currentTimer;
	}


  
    /**
     * Method to get an enumeration with all scheduled events within the time event queue.
     * @return <code>Enumeration</code>, the enumeration with timer events
     * @see com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent
     */    
    public synchronized Enumeration getAllTimedEvents() {
      // Returns null rather than an empty enumeration when the queue is empty.
      Enumeration enumeration = null;
      Vector vec = new Vector();
		if (!dllItr.isEmpty()) {
		  	dllItr.first();
	        TimedEvent one;
	        do {
	        	one = (TimedEvent)dllItr.retrieve();
	        	vec.addElement(one);
	        	dllItr.advance();
	        } while (!dllItr.isLast(one));
        }    	  
      if (vec.size() > 0) {
        enumeration = vec.elements();
      }
      return enumeration;
    }
    
    

   
    /**
     * Method to get an enumeration with all scheduled events of the activity instance within the timer event queue.
     * @param actId
     * @return <code>Enumeration</code>, the enumeration with timer events
     * @see com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent
     */    
    public synchronized Enumeration getAllActivityTimedEvents(long actId) {
      Enumeration enumeration = null;
      Vector vec = new Vector();

      // Collects only ActivityTimer events whose producerId equals actId. actId <= 0 always gives
      // null.
      if (dllItr.first() != null) {
	      	if (actId > 0) {
				TimedEvent one;
				do {
					one = (TimedEvent)dllItr.retrieve();
					if (one.producerId == actId)
						if (one.eventCode == TimerTypeEnum.ActivityTimer.value())
							vec.addElement(dllItr.retrieve());
					dllItr.advance();
				} while (!dllItr.isLast(one));
			}
      }    	  
      if (vec.size() > 0) {
        enumeration = vec.elements();
      }
      return enumeration;
    }


}
