package com.ralremex.eventlog;

/**
 * This exception means there was a problem connecting to the server.
 * It does not mean there was a problem writing to the server.
 *
 */
public class EventLogConnectionException extends java.lang.Exception {
	
	/**
	 * Constructor
	 */
	public EventLogConnectionException() {}
	
	/**
	 * Constructor
	 */
	public EventLogConnectionException(String message) {
		super(message);
	}
}
