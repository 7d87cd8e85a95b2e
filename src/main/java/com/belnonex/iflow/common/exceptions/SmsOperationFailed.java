/*
 * Checked IflowException subclass whose constructors each forward unchanged to the base class.
 */
package com.belnonex.iflow.common.exceptions;

public class SmsOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public SmsOperationFailed(int errorCode) {
        super(errorCode);
    }

    /**
     * A detail given without parameters fills the first place of the code's message text in
     * getMessage.
     */
    public SmsOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public SmsOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public SmsOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    public SmsOperationFailed(Throwable cause) {
        super(cause);
    }
}
