/*
 * IflowException subclass without its own state; every constructor forwards to the matching base
 * constructor.
 */
package com.belnonex.iflow.common.exceptions;

public class JSExtensionException extends IflowException {

    private static final long serialVersionUID = 1L;

    public JSExtensionException(int errorCode) {
        super(errorCode);
    }

    public JSExtensionException(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public JSExtensionException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public JSExtensionException(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    /**
     * With only a cause, the code is reused from an IflowException cause, else set to 0, and the
     * cause's text is the detail.
     */
    public JSExtensionException(Throwable cause) {
        super(cause);
    }
}
