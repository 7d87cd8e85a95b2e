package com.belnonex.iflow.model.util;

/**
 * A failure inside the client library itself (JMS, notification channel), not of a server call.
 */
public class WFInternalException extends ModelException
{
    private static final long serialVersionUID = 1L;

    public WFInternalException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public WFInternalException(int errorCode, Throwable cause)
    {
        super(cause, errorCode, "internal error");
    }
}
