package com.belnonex.iflow.model.util;

import com.belnonex.iflow.common.DebugLog;

/**
 * The client library's log: lines go to the product's DebugLog at the given level.
 */
public class Log
{
    private static DebugLog dLog = new DebugLog("iFlowClient");

    public static void println(int level, String text)
    {
        dLog.prn(level, text);
    }

    public static void printStack(int level, Throwable t)
    {
        dLog.prn(level, String.valueOf(t), t);
    }
}
