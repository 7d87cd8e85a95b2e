package com.belnonex.iflowqa.testframe;

/**
 * The QA tools' exception: a message saying which step failed, wrapping the exception that made
 * it fail.
 */
public class ExceptionWrapper extends Exception
{
    public ExceptionWrapper(String message, Throwable cause)
    {
        super(message, cause);
    }
}
