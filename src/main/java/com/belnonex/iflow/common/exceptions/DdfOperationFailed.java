/*
 * IflowException subclass with no fields of its own; each constructor forwards its arguments to
 * the base constructor of the same shape.
 */
package com.belnonex.iflow.common.exceptions;

public class DdfOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public DdfOperationFailed(int errorCode) {
        super(errorCode);
    }

    public DdfOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public DdfOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * The base class stores the detail as the given text, then ": ", then the cause's string.
     */
    public DdfOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    public DdfOperationFailed(Throwable cause) {
        super(cause);
    }
}
