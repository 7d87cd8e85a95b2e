package com.belnonex.iflow.common;

/**
 * The position of a walk through a DoublyLinkedList. The position is the header (before the
 * first element), an element, or past the last element; retrieve() gives null except on an
 * element.
 */
public class DoublyLinkedListItr {

    private final DoublyLinkedList list;
    private DoublyLinkedList.Node current;

    public DoublyLinkedListItr(DoublyLinkedList list) {
        this.list = list;
        this.current = list.header;
    }

    public boolean isEmpty() {
        return list.header.next == null;
    }

    /** Moves to the first element and returns it (null when the list is empty). */
    public Object first() {
        current = list.header.next;
        return current == null ? null : current.element;
    }

    public Object retrieve() {
        return (current == null || current == list.header) ? null : current.element;
    }

    public void advance() {
        if (current != null)
            current = current.next;
    }

    /** Steps back; from past the end this is the last element, from the first the header. */
    public void retreat() {
        if (current == null)
            current = last();
        else if (current != list.header)
            current = current.prev;
    }

    /** Inserts x after the element y (at the front when y is null) and moves to it. */
    public void insertAfter(Object x, Object y) {
        DoublyLinkedList.Node p = y == null ? list.header : find(y);
        if (p == null)
            throw new IllegalArgumentException("not in list: " + y);
        link(x, p);
    }

    /** Inserts x before the element y and moves to it. */
    public void insertBefore(Object x, Object y) {
        DoublyLinkedList.Node p = find(y);
        if (p == null)
            throw new IllegalArgumentException("not in list: " + y);
        link(x, p.prev);
    }

    public void remove(Object x) {
        DoublyLinkedList.Node p = find(x);
        if (p == null)
            return;
        p.prev.next = p.next;
        if (p.next != null)
            p.next.prev = p.prev;
        if (current == p)
            current = p.prev;
    }

    public boolean isFirst(Object x) {
        return list.header.next != null && list.header.next.element.equals(x);
    }

    public boolean isLast(Object x) {
        DoublyLinkedList.Node last = last();
        return last != null && last.element.equals(x);
    }

    private void link(Object x, DoublyLinkedList.Node after) {
        DoublyLinkedList.Node n = new DoublyLinkedList.Node(x);
        n.prev = after;
        n.next = after.next;
        if (after.next != null)
            after.next.prev = n;
        after.next = n;
        current = n;
    }

    private DoublyLinkedList.Node find(Object x) {
        for (DoublyLinkedList.Node p = list.header.next; p != null; p = p.next)
            if (p.element.equals(x))
                return p;
        return null;
    }

    private DoublyLinkedList.Node last() {
        DoublyLinkedList.Node p = list.header;
        while (p.next != null)
            p = p.next;
        return p == list.header ? null : p;
    }
}
