package com.belnonex.iflow.server.impl.common;

import java.util.StringTokenizer;

/**
 * Reads the data item names of a Java action's argument list.
 */
public class RulesParser
{
    /** The comma-separated names, trimmed. */
    public static String[] getUdaNames(String list)
    {
        StringTokenizer st = new StringTokenizer(list, ",");
        String[] names = new String[st.countTokens()];
        for (int i = 0; i < names.length; i++) names[i] = st.nextToken().trim();
        return names;
    }
}
