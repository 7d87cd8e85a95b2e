package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The data item values of a definition: its own (nvset) and those of each activity
 * definition (activityValues, by activity definition id).
 */
public class DataSetValues implements Serializable
{
    public long id;
    public String kind;
    public NameValueSet nvset = new NameValueSet();
    public Hashtable activityValues = new Hashtable();

    DataSetValues()
    {
    }

    public DataSetValues(long id, String kind)
    {
        this.id = id;
        this.kind = kind;
    }

    public static String convertToXML(DataSetValues dsv) throws PrivateDataException
    {
        return PrivateDataXML.toXML(dsv);
    }

    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }
}
