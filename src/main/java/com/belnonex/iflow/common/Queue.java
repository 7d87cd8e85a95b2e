package com.belnonex.iflow.common;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

/**
 * A thread-safe FIFO queue. remove() waits while the queue is empty, so the dispatcher threads
 * that loop on it sleep until an item is appended or prepended.
 */
public class Queue {

    private final LinkedList items = new LinkedList();

    public synchronized void append(Object o) {
        items.addLast(o);
        notifyAll();
    }

    /** Puts the item ahead of those already waiting. */
    public synchronized void prepend(Object o) {
        items.addFirst(o);
        notifyAll();
    }

    /** The oldest item, waiting for one while the queue is empty; null when the wait is interrupted. */
    public synchronized Object remove() {
        while (items.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return items.removeFirst();
    }

    public synchronized int size() {
        return items.size();
    }

    /** A snapshot of the items, oldest first. */
    public synchronized Enumeration elements() {
        return new Vector(items).elements();
    }
}
