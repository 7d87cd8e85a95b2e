package com.belnonex.iflow.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class Util {

    /** The names joined with commas; null for null. */
    public static String convertToCommaString(String[] names) {
        if (names == null)
            return null;
        return String.join(",", names);
    }

    /** The comma-separated names, trimmed, empty ones left out; null for null. */
    public static String[] convertToStringArray(String commaString) {
        if (commaString == null)
            return null;
        java.util.Vector v = new java.util.Vector();
        StringTokenizer st = new StringTokenizer(commaString, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0)
                v.addElement(s);
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * A trigger fires when it is enabled (state 1) and its process definition is a draft (0) or
     * published (1), the states a server request may start an instance of; the trigger type does
     * not change this.
     */
    public static boolean isTriggerActive(int triggerState, int triggerType, int procDefState) {
        return triggerState == 1 && (procDefState == 0 || procDefState == 1);
    }

    /** The exception with its stack trace. */
    public static String stringify(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
