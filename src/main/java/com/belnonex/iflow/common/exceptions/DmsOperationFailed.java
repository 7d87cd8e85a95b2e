/*
 * IflowException subclass adding nothing; its constructors pass code, detail and cause straight to
 * the base class.
 */
package com.belnonex.iflow.common.exceptions;

public class DmsOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    /**
     * With only a code the detail stays null, so the message is the code's text filled with any
     * parameters set later through setParam.
     */
    public DmsOperationFailed(int errorCode) {
        super(errorCode);
    }

    public DmsOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public DmsOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DmsOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    public DmsOperationFailed(Throwable cause) {
        super(cause);
    }
}
