/*
 * Checked exception extending IflowException; the constructors only delegate, so code, parameters
 * and detail work as in the base class.
 */
package com.belnonex.iflow.common.exceptions;

public class ScriptOperationFailed extends IflowException {

    private static final long serialVersionUID = 1L;

    public ScriptOperationFailed(int errorCode) {
        super(errorCode);
    }

    public ScriptOperationFailed(int errorCode, String detail) {
        super(errorCode, detail);
    }

    public ScriptOperationFailed(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * The resulting detail is the given text joined to the cause's string by ": ".
     */
    public ScriptOperationFailed(int errorCode, Throwable cause, String detail) {
        super(errorCode, cause, detail);
    }

    public ScriptOperationFailed(Throwable cause) {
        super(cause);
    }
}
