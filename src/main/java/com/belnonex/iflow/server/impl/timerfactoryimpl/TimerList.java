package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DoublyLinkedList;
import com.belnonex.iflow.common.DoublyLinkedListItr;
import com.belnonex.iflow.common.exceptions.IflowException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Timer queue kept in a doubly linked list, with adding
 * and deleting of entries.
 */

public class TimerList {

	
	/**
	 * Here each delta is relative to the previous entry, so an entry's position is the running sum
	 * of deltas. For example, deltas 100 and 200 put entries at 100 and 300.
	 */
	public DoublyLinkedList dll;
	public DoublyLinkedListItr dllItr;
	public Thread timerThread;

	
	
	/**
	 * Constructor of the class
	 * @param timerThread
	 */
	public TimerList(Thread timerThread) {

		this.dll = new DoublyLinkedList();
		this.dllItr = new DoublyLinkedListItr(dll);
		this.timerThread = timerThread;
	}




	
	/**
	 * Public method to insert an event to the timer queue
	 * @param timer
	 * @throws IflowException
	 */
  	public synchronized void insert(TimedEvent timer) throws IflowException {
  			
  	    // Running sum of deltas, which is the position of the entry last read.
  	    long dur = 0;		
  	    
  	    dllItr.first();
  	    if (!dllItr.isEmpty()) {
  	    	TimedEvent t;
  	    	// Search in the queue the correct position
  	    	for(;;) {
  	    		t = (TimedEvent)dllItr.retrieve();
  	    		if (t == null) {
	  	    		// End of queue is reached, insert after the last entry
  	    			dllItr.retreat();
  	    			// At the end, dur equals the last entry's position.
  	    			timer.deltaTimeInMillis = timer.realTimeInMillis - dur;
  	    			dllItr.insertAfter(timer, (TimedEvent)dllItr.retrieve());
	  	    		return;
  	    		}
  	    		// Add time difference
  	    		dur = dur + t.deltaTimeInMillis;
  	    		// Equal positions insert before the existing entry.
  	    		if (timer.realTimeInMillis <= dur) {
  	    			// Insert before this timer 
					break;
  	    		}
  	    		// just advance to the next entry
  	    		dllItr.advance();
  	    	}
  	    		
  	    	// Measured from the predecessor's position. For example, inserting 250 into entries at
  	    	// 100 and 300 gives 250 - 100 = 150, and the following delta becomes 200 - 150 = 50.
  	    	timer.deltaTimeInMillis = timer.realTimeInMillis - (dur - t.deltaTimeInMillis);
  	    	TimedEvent next = (TimedEvent)dllItr.retrieve(); 
  	    	dllItr.retreat();
  	    	TimedEvent prev = (TimedEvent)dllItr.retrieve(); 
  	    	dllItr.advance();
  	    
  	    	if (dllItr.isFirst(prev))
	    			timerThread.interrupt();
  	    	// Now reset also the deltaTime of the following entry
  	    	next.deltaTimeInMillis = next.deltaTimeInMillis - timer.deltaTimeInMillis;
  	    	dllItr.insertBefore(timer, t);
  	    	return;
	  	}
  	    // Insert first element on a empty queue
  	    timer.deltaTimeInMillis = timer.realTimeInMillis;
  	    dllItr.insertAfter(timer, null);
  	}


  	/**
	 * Public method to remove an entry from the double linked list
	 * @param timer
	 * @throws IflowException
	 */
	public synchronized void remove(TimedEvent timer) throws IflowException {
		// Blocks while the queue is empty.
		while (dllItr.isEmpty()) {
			try {
				this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		    // Hand the removed delta on to the following entry so its position stays the same.
		    dllItr.first();
		    TimedEvent t = (TimedEvent)dllItr.retrieve();
		    while (t != null && t != timer) {
		    	dllItr.advance();
		    	t = (TimedEvent)dllItr.retrieve();
		    }
		    if (t != null) {
		    	dllItr.advance();
		    	TimedEvent next = (TimedEvent)dllItr.retrieve();
		    	if (next != null)
		    		next.deltaTimeInMillis = next.deltaTimeInMillis + timer.deltaTimeInMillis;
		    }
		    dllItr.remove(timer);
		    
	}


	/**
	 * retrieves the first entry within the double linked list!
	 * @return event
	 */
	public synchronized TimedEvent retrieve() {		
		// Returns the head without removing it.
		TimedEvent timer = new TimedEvent();
		dllItr.first();
		timer = (TimedEvent)dllItr.retrieve();
	  	return timer;
	}

	
	/**
	 * Method to get an enumeration with all scheduled events within the time event queue.
	 * @return <code>Enumeration</code>, the enumeration with timer events
	 * @see com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent
	 */    
	public synchronized Enumeration getAllTimedEvents() {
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
    	    

}
