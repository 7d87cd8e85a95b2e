package com.belnonex.iflow.common.exceptions;

import com.belnonex.iflow.common.ErrorMessage;

/**
 * Base of the product's checked exceptions: an error code from the error-message file, the
 * parameters that fill its text, and an optional detail text or cause.
 */
public class IflowException extends Exception {

    private static final long serialVersionUID = 1L;

    protected int errorCode;
    protected Object[] params = new Object[0];
    protected String detail;

    public IflowException(int errorCode) {
        this.errorCode = errorCode;
    }

    public IflowException(int errorCode, String detail) {
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public IflowException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.detail = String.valueOf(cause);
    }

    public IflowException(int errorCode, Throwable cause, String detail) {
        super(cause);
        this.errorCode = errorCode;
        this.detail = detail + ": " + cause;
    }

    public IflowException(Throwable cause) {
        this(cause instanceof IflowException ? ((IflowException) cause).errorCode : 0, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setParam(int index, Object value) {
        if (index >= params.length) {
            Object[] grown = new Object[index + 1];
            System.arraycopy(params, 0, grown, 0, params.length);
            params = grown;
        }
        params[index] = value;
    }

    public void setParam(int index, int value) {
        setParam(index, (Object) String.valueOf(value));
    }

    public void setParam(int index, long value) {
        setParam(index, (Object) String.valueOf(value));
    }

    /**
     * The code's text with the parameters filled in, then the detail, if any. With no parameter
     * set, the detail fills the text's first place.
     */
    public String getMessage() {
        if (params.length == 0 && detail != null)
            return ErrorMessage.format(errorCode, detail);
        String text = ErrorMessage.format(errorCode, params);
        return detail == null ? text : text + " " + detail;
    }

    public String toString() {
        return getClass().getName() + ": " + getMessage();
    }
}
