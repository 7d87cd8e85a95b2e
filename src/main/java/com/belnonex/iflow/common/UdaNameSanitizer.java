package com.belnonex.iflow.common;

import java.util.Hashtable;

/**
 * Turns user-defined attribute names into names usable as script identifiers and XML ids:
 * every character other than a letter, digit or '_' becomes '_', and a leading digit gets a '_'
 * in front.
 */
public class UdaNameSanitizer {

    public static String getSanitizedString(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0)))
            sb.insert(0, '_');
        return sb.toString();
    }

    /** Sanitized name to original name, for each of the names. */
    public static Hashtable getReverseLookup(String[] names) {
        Hashtable map = new Hashtable();
        for (String n : names)
            map.put(getSanitizedString(n), n);
        return map;
    }
}
