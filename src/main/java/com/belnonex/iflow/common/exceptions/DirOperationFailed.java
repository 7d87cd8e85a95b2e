/*
 * Checked IflowException subtype whose constructors only delegate, so error code, detail and cause
 * follow the base class rules.
 */
package com.belnonex.iflow.common.exceptions;

public class DirOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public DirOperationFailed(int errorCode) {
        super(errorCode);
    }

    public DirOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    /**
     * Here the detail becomes the cause's own string, which is "null" when the cause is null.
     */
    public DirOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DirOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    public DirOperationFailed(Throwable cause) {
        super(cause);
    }
}
