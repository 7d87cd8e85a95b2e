package com.belnonex.iflow.common;

/**
 * A doubly linked list with a header node, walked and changed through DoublyLinkedListItr.
 */
public class DoublyLinkedList {

    static class Node {
        Object element;
        Node prev;
        Node next;

        Node(Object element) {
            this.element = element;
        }
    }

    final Node header = new Node(null);
}
