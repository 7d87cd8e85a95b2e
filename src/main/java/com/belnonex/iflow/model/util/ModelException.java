package com.belnonex.iflow.model.util;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.IflowException;

/**
 * The checked exception of the client API: an error code and its text. A server failure keeps
 * the server's code and message, its text read from the error-message file that the client
 * library carries on its class path.
 */
public class ModelException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected int errorCode;

    static {
        ErrorMessage.loadResource("/com/belnonex/iflow/model/ErrorMessages.properties");
    }

    public ModelException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ModelException(Throwable cause, int errorCode, String message)
    {
        super(message + ": " + (cause instanceof IflowException ? cause.getMessage() : String.valueOf(cause)), cause);
        this.errorCode = (cause instanceof IflowException) ? ((IflowException) cause).getErrorCode() : errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
