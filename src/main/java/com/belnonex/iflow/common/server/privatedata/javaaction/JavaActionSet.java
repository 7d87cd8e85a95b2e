/*
 * Holds a named, ordered array of Java actions and converts whole sets to and from XML through
 * PrivateDataXML. convertFromXML returns Object, so callers cast the result themselves.
 */
package com.belnonex.iflow.common.server.privatedata.javaaction;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import java.io.Serializable;

/**
 * A named set of Java actions, run in order by the Java action engine.
 */
public class JavaActionSet implements Serializable
{
    public String actionSetName;
    public String actionSetDescription;
    /**
     * Starts as an empty array rather than null, so getJavaActionsArray on a new set returns
     * length zero.
     */
    public JavaAction[] javaActions = new JavaAction[0];

    public String getActionSetName()
    {
        return actionSetName;
    }

    public JavaAction[] getJavaActionsArray()
    {
        return javaActions;
    }

    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }

    public static String convertToXML(JavaActionSet set) throws PrivateDataException
    {
        return PrivateDataXML.toXML(set);
    }
}
