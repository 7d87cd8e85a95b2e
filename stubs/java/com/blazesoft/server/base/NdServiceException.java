/* Stand-in for the Blaze Advisor rule server's exception of this name (see NdStatelessServer). */
package com.blazesoft.server.base;

public class NdServiceException extends Exception {
	public NdServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
