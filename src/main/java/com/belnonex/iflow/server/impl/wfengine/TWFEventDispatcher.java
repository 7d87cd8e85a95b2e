/*
 * Runs a worker loop that takes per-instance event buckets from the flow engine's shared queue and
 * enacts their events one at a time. For each event it loads the process instance and its
 * definition, locks the instance, hands the event to the engine's single process type, unlocks it,
 * and routes the resulting enactment, value-model, timer and notification events through post. A
 * bucket is worked until it empties or its count of non-edit events reaches the configured quota;
 * at the quota it goes back on the queue, otherwise its table entry is dropped. A special load
 * event instead refills buckets from stored pending history and timer records.
 */
package com.belnonex.iflow.server.impl.wfengine;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Takes process event buckets from the flow engine's queue and enacts their events.
 */
public class TWFEventDispatcher extends Thread
{

    private DebugLog dLog;

    private ServerEnvServices svcs;

    /**
     * Index into the engine's DispatchStart, DispatchEnd and DispatchSize arrays, so it must be
     * below the dispatcher thread count those arrays were sized with in FlowEngine.start.
     */
    private int threadNumber = 0;

    public TWFEventDispatcher(ServerEnvServices svcs, int threadNum)
    {

        dLog = new DebugLog("TWFEventDispatcher");
        if (DebugLog.TRACE_INF) dLog.prn("TWFEventDispatcher()");

        this.svcs = svcs;

        this.threadNumber = threadNum;
    }

    public void run()
    {
        if (DebugLog.TRACE_INF) dLog.prn("run()");

        int eventsProcessed = 0;
        ProcessEventBucket peb = null;

        // The outer loop restarts the inner one after any exception reaches the catch below, so
        // the thread keeps serving buckets for as long as it runs.
        while (true)
        {
            try
            {
                while (true)
                {
                    // A null result is skipped and the inner loop asks the queue again.
                    peb = (ProcessEventBucket) svcs.fe.eventQueue.remove();

                    if (peb != null)
                    {
                        if (DebugLog.TRACE_INF) dLog.prn("Event Bucket: " + peb.processId);

                        eventsProcessed = 0;
                        // Paired with the DispatchEnd increment made when the bucket is finished
                        // or when an exception requeues it.
                        svcs.fe.DispatchStart[threadNumber]++;

                        // Taken before any event is handled, because events that enactment posts
                        // back for this same instance are appended to this bucket while it is
                        // being worked.
                        int evtQueueSize = peb.evtQueue.size();

                        // With a quota of 10 and 25 queued non-edit events, this stops after 10
                        // and the bucket is requeued below holding the other 15.
                        while (!peb.isEventQueueEmpty()
                            && eventsProcessed < SystemEnvironment.vTWFServerEventsHandledPerBucket)
                        {
                            TWFEvent evt = peb.removeFromEventQueue();
                            if (DebugLog.TRACE_INF) dLog.prn("Event type: " + evt.eventType);

                            //This is the special logic to load un-handled events.
                            if (evt.historyId == -1 && evt.eventType.equals("_LoadAllUnHandleEvents"))
                            {
                                // This will pick up all the pending events from the database
                                // and will add them into corresponding buckets
                                svcs.fe.bucketTable.remove(Long.valueOf(peb.processId));
                                // The bucket's table entry was removed first, so events reloaded
                                // for this instance start a new bucket instead of joining this
                                // one.
                                loadUnhandledEvents();
                                // Ends work on this bucket; the quota check after the loop then
                                // decides between requeue and removal as for any other bucket.
                                break;
                            }

                            TWFProcessInstance procInst = null;
                            try
                            {
                                procInst = (TWFProcessInstance) svcs.lc
                                    .getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,
                                        evt.processInstanceId, null);
                            }
                            catch (ServerOperationFailed sof)
                            {
                                dLog.prn(0, 10456, sof);
                                dLog.prnEx(sof, "run");
                            }
                            // An instance that failed to load or was not found means the event is
                            // discarded without counting toward the quota.
                            if (procInst == null)
                            {
                                continue;
                            }
                            // Obtain ProcessDefinition object using the procInst
                            TWFProcessDefinition procDef = null;
                            if ((procDef = procInst.getProcessDefinition()) == null)
                            {
                                dLog.prn(0, 10078);
                            }
                            if (procDef == null)
                            {
                                continue;
                            }
                            // The enactment transaction must be a ProcessDefinitionTxn; when its
                            // struct is null the event is consumed without enactment and without
                            // being counted.
                            ProcessDefinitionStruct pds = ((ProcessDefinitionTxn) procDef
                                .getTxnForEnactment()).procDefStruct;
                            if(pds != null)
                            {
                            
                            // The process type id is fixed to 0
                            ProcessType procType = svcs.fe.getProcessTypeObject(0L);
                            if (procType == null)
                            {
                                dLog.prn(0, 10012);
                            }

                            // Tells the finally block whether unlockForEnactment is owed for this
                            // event.
                            boolean procInstLocked = false;
                            EventSet enactmentResult = null;
                            
                            try
                            {
                                /**
                                 * Acquire lock on process instance
                                 */
                                procInstLocked = procInst.lockForEnactment();
                                                            
                                // While another thread holds the lock, the event is reposted after
                                // a one second pause; because this bucket's table entry still
                                // exists, postEvent puts it back into this same bucket (front for
                                // edits, back otherwise), so it is retried about once a second
                                // without counting toward the quota.
                                if (!procInstLocked)
                                {
                                        if (DebugLog.TRACE_INF)
                                            dLog.prn(10043, "event type : " + evt.eventType + 
                                                    " processInstance Id : " + evt.processInstanceId);
                                        
                                    /*
                                     * handle this event after sometime to let
                                     * other thread complete its processing
                                     */
                                    try
                                    {
                                        Thread.sleep(1000);
                                    }
                                    catch (Exception e)
                                    {}
                                    svcs.fe.postEvent(evt);
                                    continue;
                                }
                                

                                /*
                                 * Delegate the enactment to the procType
                                 */
                                enactmentResult = procType.handleEvent(evt, null, true);

                                /**
                                 * An archived process instance is not unlocked
                                 */
                                if ("__Archive".equals(evt.eventType))
                                {
                                    // Clearing the flag makes the finally block skip unlocking for
                                    // an archive event.
                                    procInstLocked = false;
                                }
                            }
                            catch (ServerOperationFailed sof)
                            {
                                dLog.prn(0, 10456, sof);
                                dLog.prnEx(sof, "run");
                            }
                            finally
                            {
                                /**
                                 * Unlocking process instance
                                 */
                                if (procInstLocked)
                                {
                                    try
                                    {
                                        procInst.unlockForEnactment();
                                    }
                                    catch (ServerOperationFailed sof)
                                    {
                                        dLog.prn(0, 10004);
                                        dLog.prnEx(sof, "run");
                                    }
                                }
                                // Runs in finally, so it is reached even when handleEvent threw or
                                // the lock was refused; enactmentResult is then null and post
                                // returns at once. An exception from post leaves the inner loop
                                // and makes the outer catch requeue the bucket.
                                post(enactmentResult);
                            }
                            // Edit events do not count toward the quota, so the edits in a bucket
                            // never push it back onto the queue.
                            if (!evt.isEdit)
                            {
                                eventsProcessed++;
                            }
                            
                        }
                        }

                        // At the quota the bucket is requeued and keeps its table entry, so new
                        // events for the instance still join it; if it was exactly drained, the
                        // next dispatcher finds it empty, processes nothing and removes it here.
                        if (eventsProcessed >= SystemEnvironment.vTWFServerEventsHandledPerBucket)
                        {
                            svcs.fe.eventQueue.append(peb);
                        }
                        else
                        {
                            // Without an entry, the next postEvent for this instance creates a
                            // fresh bucket and queues it.
                            svcs.fe.bucketTable.remove(Long.valueOf(peb.processId));
                        }

                        // Records the larger of the starting size and the count handled; starting
                        // with 2 events and receiving 3 more during enactment, with a quota of 10,
                        // gives 5.
                        if (eventsProcessed > evtQueueSize)
                        {
                            svcs.fe.DispatchSize[threadNumber] = eventsProcessed;
                        }
                        else
                        {
                            svcs.fe.DispatchSize[threadNumber] = evtQueueSize;
                        }

                        svcs.fe.DispatchEnd[threadNumber]++;
                        // Cleared so the exception handler cannot requeue a bucket that is already
                        // finished.
                        peb = null;
                    }
                }
            }
            catch (Exception e)
            {
                dLog.prn(0, 10456, e);
                dLog.prnEx(e, "run");
                // A bucket caught mid-work goes back on the queue with its remaining events, and
                // the end counter is bumped to balance the start counter.
                if (peb != null)
                {
                    svcs.fe.eventQueue.append(peb);
                    svcs.fe.DispatchEnd[threadNumber]++;
                    peb = null;
                }
            }
        }
    }

    /**
     * Sends enactment events back to the flow engine, where postEvent buckets them by instance id,
     * value-model events to its value-model queue, timed events to the timer engine and
     * notifications to the notification manager. It returns its argument unchanged, or null when
     * given null.
     */
    private EventSet post(EventSet enactmentResult) throws ServerOperationFailed, RemoteException
    {

        if (enactmentResult == null)
            return null;

        Vector enctmentEvents = enactmentResult.getEnactmentEvents();
        Vector vmEvents=enactmentResult.getVmEvents();
        Vector ntfxEvents = enactmentResult.getNotificationEvents();
        Vector timedeEvents = enactmentResult.getTimedEvents();

        if (enctmentEvents.size() > 0)
        {
            for (int i = 0; i < enctmentEvents.size(); i++)
            {
                svcs.fe.postEvent((TWFEvent) enctmentEvents.elementAt(i));
            }
        }
        
        if(vmEvents.size()>0)
        {
            for (int i = 0; i < vmEvents.size(); i++)
            {
                svcs.fe.postVMEvent((VMEvent)vmEvents.elementAt(i));
            }
        }

        if (timedeEvents.size() > 0)
        {
            for (int i = 0; i < timedeEvents.size(); i++)
            {
                svcs.te.postEvent((TimedEvent) timedeEvents.elementAt(i));
            }
        }

        if (ntfxEvents.size() > 0)
        {
            for (int i = 0; i < ntfxEvents.size(); i++)
            {
                svcs.nm.push((NotificationInfo) ntfxEvents.elementAt(i));
            }
            return enactmentResult;
        }
        else
            return enactmentResult;
    }

    /**
     * Loads enactment events and then timer events in two separate try blocks, so a failure in the
     * first is logged and the second still runs. One connection is shared by both steps and
     * released either after the timer step or, if still held, in the finally block.
     */
    private void loadUnhandledEvents() throws RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("loadUnhandledEvents");
        DbConnection dbConnection = null;
        try
        {
            // This is to load Enactment Events
            try
            {
                dbConnection = ServerEnvServices.dbAdapter.getConnection();
                int[] states = new int[1];
                states[0] = 0;
                HistoryStruct[] his = dbConnection.getHistoryByState(states, -1);
                postEvents(his);
            } catch (Exception e)
            {
                dLog
                    .prn(0,
                        "loadUnhandledEvents() -- Failed to load Enactment Events: " + e);
            }

            // This is to load Timer Events
            try
            {
                // Reuses the connection from the first step, or obtains one if getting it there
                // failed.
                if (dbConnection == null)
                    dbConnection = ServerEnvServices.dbAdapter.getConnection();
                int[] states = new int[1];
                states[0] = 0;
                TimerInstanceStruct[] tis = dbConnection.getTimerInstanceByState(states, -1);
                postTimerEvents(tis);
                // Cleared after release so the finally block does not release the same connection
                // again.
                ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                dbConnection = null;
            } catch (Exception e)
            {
                dLog.prn(0,
                    "loadUnhandledEvents() -- Failed to load Timer Events: " + e);
            }
        } catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "Failed to load. loadUnhandledEvents: "
                + sof.getMessage());
            throw sof;
        } finally
        {
            if (dbConnection != null)
            {
                try
                {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                } catch (Exception e2)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10434, e2);
                    dLog.prn(0, "loadUnhandledEvents: " + sof.getMessage());
                }

            }

        }
    }

    /**
     * Each stored history record becomes a TWFEvent and goes through postEvent, which groups
     * events into buckets by instance id; a null array posts nothing.
     */
    private void postEvents(HistoryStruct[] hist) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("postEvents()");
        if (hist == null)
            return;

        for (int i = 0; i < hist.length; i++)
        {
            svcs.fe.postEvent(new TWFEvent(hist[i]));
        }
    }

    /**
     * Each stored timer record becomes a TimedEvent for the timer engine; a null array posts
     * nothing.
     */
    private void postTimerEvents(TimerInstanceStruct[] tis) throws RemoteException,
        ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("postTimerEvents()");
        if (tis == null)
            return;

        for (int i = 0; i < tis.length; i++)
        {
            svcs.te.postEvent(new TimedEvent(tis[i]));
        }
    }

    private void EventHandler(TWFEvent evt, TWFProcessInstance procInst)
    {
    }
}
