/*
 * IflowException subtype that only delegates to the base constructors; PrivateDataException
 * extends it, so catching this type also catches private data failures.
 */
package com.belnonex.iflow.common.exceptions;

public class ServerOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public ServerOperationFailed(int errorCode) {
        super(errorCode);
    }

    public ServerOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public ServerOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ServerOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    /**
     * The error code is copied from the cause when that cause is an IflowException, otherwise it
     * is 0.
     */
    public ServerOperationFailed(Throwable cause) {
        super(cause);
    }
}
