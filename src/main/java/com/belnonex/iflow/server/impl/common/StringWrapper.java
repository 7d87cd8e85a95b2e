package com.belnonex.iflow.server.impl.common;

/**
 * A string handed back through a parameter (the voting choice a complete task made).
 */
public class StringWrapper
{
    private String value;

    public void setString(String value)
    {
        this.value = value;
    }

    public String getString()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
