package com.belnonex.iflow.server.impl.wfengine;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;

import java.io.Serializable;

/**
 * This class acts as a container of TWFEvents per process instance. Used by the
 * bucketted event queue model
 */
public class ProcessEventBucket implements Serializable
{
    /**
     * Id of the process instance
     */
    public long processId;

    /**
     * FIFO order, except that edit events are prepended.
     */
    public Queue evtQueue;

    public ProcessEventBucket(long id)
    {
        processId = id;
        evtQueue = new Queue();
    } 

    public void appendToEventQueue(TWFEvent event)
    {
        evtQueue.append(event);
    }

    public boolean isEventQueueEmpty()
    {
        if (evtQueue.size() == 0)
            return true;
        else
            return false;
    }

    public TWFEvent removeFromEventQueue()
    {
        return (TWFEvent) evtQueue.remove();
    }

    /**
     * Used for edit events so they are handled ahead of the events already queued.
     */
    public void prependToEventQueue(TWFEvent event)
    {
        evtQueue.prepend(event);
    }

}
