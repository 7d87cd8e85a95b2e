/*
 * Exception type whose five constructors each hand their arguments unchanged to the matching
 * IflowException constructor; it adds no state of its own.
 */
package com.belnonex.iflow.common.exceptions;

public class DbOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public DbOperationFailed(int errorCode) {
        super(errorCode);
    }

    public DbOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public DbOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DbOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    /**
     * The error code is taken from the cause when the cause is an IflowException, and is 0
     * otherwise.
     */
    public DbOperationFailed(Throwable cause) {
        super(cause);
    }
}
