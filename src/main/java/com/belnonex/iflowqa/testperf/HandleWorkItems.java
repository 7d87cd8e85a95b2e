/*
 * Drives one simulated user through a work-item load test: it fills a local queue of work items
 * from a workflow object list, then repeatedly takes the item at the head, makes its first
 * available choice, and times the call. The class is also registered as the list's listener, so
 * objectAdded and objectRemoved callbacks keep the queue in step while doActivity consumes it;
 * these callbacks and moveToEnd are synchronized on the instance. startExecuting runs one full
 * pass and returns the running total of handled items, which carries over between passes.
 */
package com.belnonex.iflowqa.testperf;

import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.util.Vector;

public class HandleWorkItems implements WFObjectListListener {

    private WFSession _wfsession;
    private String _userName;
    private long _thinkTime; 
    private long _totalWorkItem; 
    private int _activityCount; 
    /**
     * Local queue of pending work items; the head is always the next item tried, and failed items
     * are rotated to the tail.
     */
    private Vector _myWIList = new Vector();
    private WFObjectList wfObjectList = null;
    private Object[] myInitWIObjList = null;
    private LogHandler _lh;

    public HandleWorkItems(String userName, WFSession wfsession, LogHandler lh
        , long thinkTime, long totalWorkItem, int activityCount) {

        this._userName = userName;
        this._wfsession = wfsession;
        this._lh = lh;
        this._thinkTime = thinkTime;
        this._activityCount = activityCount;
        this._totalWorkItem = totalWorkItem;

    } /* constructor */


    /**
     * Returns the cumulative count, so a caller invoking this repeatedly sees the total handled
     * across all passes.
     */
    public int startExecuting() {

      doActivity();
      return this._activityCount;

    } 

    /**
     * Clears the queue before reopening the list so items from an earlier pass are not queued
     * twice; on any failure wfObjectList is set to null, which doActivity treats as a signal to do
     * nothing.
     */
    public void initMyWIList() {
        try {
            this._myWIList.removeAllElements();
            wfObjectList = WFObjectFactory.getWFObjectList(_wfsession); 
            // Registering this object before reading the current contents lets later additions
            // arrive through objectAdded while the snapshot below seeds the queue.
            wfObjectList.openListWithNotification(11, this);
            myInitWIObjList = wfObjectList.getAllObjects();

            for (int index = 0; index < myInitWIObjList.length; index++) {
               objectAdded(myInitWIObjList[index]);
            }

        } catch (Exception e) {
            this._lh.print(e.toString());
            e.printStackTrace();
            wfObjectList = null;
        }
    }

    public void doActivity() {

        String[] choiceActivity = null;
        String str_choice = null;
        WorkItem wi = null;
        int counter=0;

        float resp_tot = 0;
        float resp_max = 0;
        // Starts high so the first measured time (anything under 999 seconds) replaces it.
        float resp_min = (float)999.0;
        float resp_sum = 0;

        initMyWIList();
        if (wfObjectList == null) {
            return;
        }

        // counter only grows on a successful choice, so failures and empty polls do not count
        // toward _totalWorkItem; with an empty queue the loop just sleeps and waits for listener
        // callbacks to add items.
        while (counter < this._totalWorkItem) {
            if ((this._myWIList.size()) > 0) {
                try {
                    wi = (WorkItem) this._myWIList.firstElement();
                    long resp_strt = System.currentTimeMillis();
                    choiceActivity = wi.getChoices();
                    str_choice = choiceActivity[0];
                    wi.makeChoice(str_choice);
                    counter++;
                    long resp_stop = System.currentTimeMillis();
                    // Converts the elapsed milliseconds to seconds, e.g. 1250 ms gives 1.25.
                    resp_tot = (float)(resp_stop - resp_strt) / (float)1000.0;
                    this._lh.print(this._userName + " workitem " 
                                    + (this._activityCount + counter) 
                                    + " pid=" + wi.getProcessInstanceId() 
                                    + " handled -\t"  + resp_tot + " sec.");
                    resp_sum = resp_sum+resp_tot;

                    if (resp_tot < resp_min) {
                        resp_min = resp_tot;
                    }
                    if (resp_tot > resp_max) {
                        resp_max = resp_tot;
                    }
                    // Without this, firstElement would return the same item on the next pass. When
                    // an exception is thrown, the item is moved to the end of the list and tried again later.
                    objectRemoved(wi);
                } catch (ModelException me) {

                  this._lh.print(this._userName + " " + "pid " 
                                 + wi.getProcessInstanceId() + " " 
                                 + me.toString());

                  me.printStackTrace();
                  moveToEnd(wi);

                } catch (Exception e) {
                  e.printStackTrace();
                  moveToEnd(wi);
                }
            }
            try {
                // _thinkTime is in seconds; a value of 2 pauses 2000 ms between attempts,
                // including after an empty poll.
                Thread.sleep(this._thinkTime * 1000); 
            } catch(Exception e) {
                e.printStackTrace();
            }

        }

        try {
            // Unregisters this listener so no further callbacks modify the queue after the pass
            // ends.
            wfObjectList.closeListWithNotification(this); 
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Used as the numbering offset in the per-item log line, e.g. 10 earlier items plus
        // counter 1 logs "workitem 11".
        this._activityCount = this._activityCount + counter;

        this._lh.print(this._userName + " " +  counter 
            + " workitems have been handled" 
            + " - Avg response time: " + (resp_sum/(float)counter)  + " sec."
            + ", Min response time: " + resp_min + " sec."
            + ", Max response time: " + resp_max + " sec.");

    } 

    public synchronized void objectAdded(Object wi) {

        this._myWIList.addElement(wi);

    } 

    public synchronized void objectModified(Object wi) {
    } 

    public synchronized void objectRemoved(Object wi) {

        this._myWIList.removeElement(wi);

    } 

    /**
     * Only re-appends if the item was still queued, so an item already removed by a listener
     * callback is not brought back.
     */
    private synchronized void moveToEnd(Object wi) {
        if (this._myWIList.removeElement(wi)) {
            this._myWIList.addElement(wi);
        }
    }

} /* HandleWorkItems */
