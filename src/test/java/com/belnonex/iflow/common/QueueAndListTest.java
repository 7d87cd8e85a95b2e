/*
 * Checks the common Queue for head insertion and blocking removal, and checks walking, inserting
 * and removing on a DoublyLinkedList through DoublyLinkedListItr.
 */
package com.belnonex.iflow.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QueueAndListTest {

    @Test
    void queueKeepsOrderAndPrependGoesFirst() throws Exception {
        Queue q = new Queue();
        q.append("b");
        q.append("c");
        q.prepend("a");
        assertEquals(3, q.size());
        assertEquals("a", q.remove());
        assertEquals("b", q.remove());

        Queue empty = new Queue();
        // The producer may run before or after remove is called; the result is "late" either way
        // only because remove on an empty queue waits for an append.
        Thread producer = new Thread(() -> empty.append("late"));
        producer.start();
        assertEquals("late", empty.remove());
        producer.join();
    }

    /** The walk the timer engine does to keep its events sorted. */
    @Test
    void iteratorWalksAndInsertsAroundElements() {
        DoublyLinkedListItr itr = new DoublyLinkedListItr(new DoublyLinkedList());
        assertNull(itr.first());
        assertTrue(itr.isEmpty());
        // With a null anchor on an empty list, the item becomes the only element; the inserts
        // below give a, m, z.
        itr.insertAfter("m", null);
        itr.insertAfter("z", "m");
        itr.insertBefore("a", "m");
        assertTrue(itr.isFirst("a"));
        assertTrue(itr.isLast("z"));

        itr.first();
        itr.advance();
        itr.advance();
        itr.advance();
        assertNull(itr.retrieve());          // past the end
        itr.retreat();
        assertEquals("z", itr.retrieve());   // back from the end is the last
        itr.first();
        // Stepping back from the first leaves a position with no item, and advance from there
        // reaches the first again.
        itr.retreat();
        assertNull(itr.retrieve());          // the first has no predecessor
        itr.advance();
        assertEquals("a", itr.retrieve());

        itr.remove("m");
        itr.first();
        itr.advance();
        assertEquals("z", itr.retrieve());
    }
}
