/*
 * Checked exception built on IflowException; each constructor delegates unchanged, so message
 * building is entirely the base class's.
 */
package com.belnonex.iflow.common.exceptions;

public class EmailOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public EmailOperationFailed(int errorCode) {
        super(errorCode);
    }

    public EmailOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    /**
     * The cause is kept as the exception's cause, and its string also becomes the detail shown
     * after the code's text.
     */
    public EmailOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public EmailOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    public EmailOperationFailed(Throwable cause) {
        super(cause);
    }
}
