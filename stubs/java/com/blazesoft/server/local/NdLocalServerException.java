/* Stand-in for the Blaze Advisor local server's start-up exception (see NdLocalServer). */
package com.blazesoft.server.local;

public class NdLocalServerException extends Exception {
	public NdLocalServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
