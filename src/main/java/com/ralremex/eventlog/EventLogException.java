package com.ralremex.eventlog;

/**
 * This exception means there was a problem writing to the server.
 * It does not mean there was a problem connecting to the server.
 *
 */
public class EventLogException extends java.lang.Exception {
	
	/**
	 * Constructor
	 */
	public EventLogException() {}
	
	/**
	 * Constructor
	 */
	public EventLogException(String message) {
		super(message);
	}
}
