/*
 * Records which incoming arrows of an and-join have fired, as a Vector of Long ids, and tells
 * whether a given set of arrows is complete. The state is stored between steps through
 * PrivateDataXML, which writes and reads the ids back as Longs.
 */
package com.belnonex.iflow.common.server.privatedata.instancepd;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import java.io.Serializable;
import java.util.Vector;

/**
 * The private data of an and-join instance: the ids of the incoming arrows that have fired.
 */
public class AndJoinIPD implements Serializable
{
    public Vector handled = new Vector();

    public AndJoinIPD()
    {
    }

    /**
     * Duplicates are ignored, so recording an arrow twice has no effect.
     */
    public void addHandled(long arrowId)
    {
        Long id = new Long(arrowId);
        if (!handled.contains(id)) handled.addElement(id);
    }

    /**
     * Returns true when every id in arrowIds has been recorded; for example, handled {3, 7} with
     * {3, 7} gives true and with {3, 9} gives false, and an empty array gives true.
     */
    public boolean isAllHandled(long[] arrowIds)
    {
        for (int i = 0; i < arrowIds.length; i++)
            if (!handled.contains(new Long(arrowIds[i]))) return false;
        return true;
    }

    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }

    public static String convertToXML(AndJoinIPD pd) throws PrivateDataException
    {
        return PrivateDataXML.toXML(pd);
    }
}
