package com.belnonex.iflow.server.impl.wfengine;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.Twf30;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Holds the per process instance event buckets and starts the dispatcher threads.
 */
public class FlowEngine implements Serializable
{
    /**
     * Shared queue of ProcessEventBucket objects. postEvent appends a bucket only when it creates
     * it, and dispatchers re-append it only after hitting the per-bucket limit.
     */
    public Queue eventQueue;

    public Queue cvQueue;

    /**
     * Maps a Long process instance id to that instance's current bucket, so later events join that
     * bucket instead of queuing a second one.
     */
    public Hashtable bucketTable;

    public transient ServerEnvServices svcs;
    DebugLog dLog;
    /**
     * Per-dispatcher counters indexed by thread number, from 0 to vTWFServerDispatcherThreads - 1.
     * Each dispatcher writes only its own slot.
     */
    public int[] DispatchStart;

    public int[] DispatchEnd;

    public int[] DispatchSize;

    private ProcessType theOnlyProcessType;

    private long memorySummaryNest = 0L;

    public void postEvent(TWFEvent event)
    {
        if (DebugLog.TRACE_INF) dLog.prn("postEvent()");

        ProcessEventBucket peb = null;
        // A new bucket is queued once and registered in the table. An existing bucket only gains
        // the event, because it is already queued or being dispatched.
        if (bucketTable.containsKey(new Long(event.processInstanceId)))
        {
            peb = (ProcessEventBucket) bucketTable.get(new Long(event.processInstanceId));
            // Edit events go to the front so they are handled before events already waiting for
            // the instance.
            if (event.isEdit)
                peb.prependToEventQueue(event);
            else
                peb.appendToEventQueue(event);
        }
        else
        {
            peb = new ProcessEventBucket(event.processInstanceId);
            peb.appendToEventQueue(event);
            bucketTable.put(new Long(event.processInstanceId), peb);
            eventQueue.append(peb);
        }
    }

    public void postVMEvent(VMEvent event)
    {
        if (DebugLog.TRACE_INF) dLog.prn("postEvent(VMEvent)");
        // cvQueue exists only if an analytics server name was set when the constructor ran.
        // Otherwise value model events are dropped here.
        if (cvQueue != null) // this will be done on the condition if value model is enabled at server side
            cvQueue.append(event);
    }

    /**
     * Constructor
     * 
     * @param svs
     *            instance of Server env services
     * 
     */
    public FlowEngine(ServerEnvServices svs)
    {
        dLog = new DebugLog("FlowEngine");
        if (DebugLog.TRACE_INF) dLog.prn("FlowEngine()");
        eventQueue = new Queue();
        if(SystemEnvironment.vAnalyticsServerName!=null)// this will be done on the condition if value model is enabled at server side
            cvQueue = new Queue();
        bucketTable = new Hashtable();
        svcs = svs;
        theOnlyProcessType = new Twf30("TWF30", 0, "TWF30", true, true, true, svcs);
    }

    /**
     * Creates and starts the event dispatcher threads.
     */
    public void start()
    {
        //Create dispatch data structure
        DispatchStart = new int[SystemEnvironment.vTWFServerDispatcherThreads];
        // The counter arrays must exist before any dispatcher starts, since dispatchers update
        // them for every bucket.
        DispatchEnd = new int[SystemEnvironment.vTWFServerDispatcherThreads];
        DispatchSize = new int[SystemEnvironment.vTWFServerDispatcherThreads];
        for (int i = 0; i < SystemEnvironment.vTWFServerDispatcherThreads; i++)
        {
            if (DebugLog.TRACE_INF) dLog.prn("Creating Event Dispatcher Thread #" + i);
            // i becomes the dispatcher's thread number and its index into the Dispatch arrays.
            Thread evtDisp = new Thread(new TWFEventDispatcher(svcs, i));
            evtDisp.start();
        }
    }

    
    public void startVMThreads()
        {
            if(SystemEnvironment.vAnalyticsServerName!=null)
            {
                Thread vmevtDisp = new Thread(new VMEventDispatcher(svcs, 1));// only one thread on value model
                vmevtDisp.start();
            }
            else
                dLog.prn(-1, ErrorMessage.getErrorString(21000));
        }

    /**
     * Gets the ProcessType object; a single process type is used for every id.
     * 
     * @param pti process type id
     * @return ProcessType the process type object
     *  
     */
    public ProcessType getProcessTypeObject(long pti)
    {
        return theOnlyProcessType;
    }

    /**
     * True while a bucket for the instance is registered, including while a dispatcher is working
     * through it.
     */
    public boolean hasOutStandingEvents(long processInstanceId)
    {
        return bucketTable.containsKey(new Long(processInstanceId));
    }
}
