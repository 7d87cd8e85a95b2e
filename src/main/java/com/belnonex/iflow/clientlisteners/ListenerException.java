package com.belnonex.iflow.clientlisteners;

/**
 * A client listener's failure: its configuration, the request it was handed, or the workflow
 * server call it made.
 */
public class ListenerException extends Exception {

    public ListenerException(String message) {
        super(message);
    }
}
