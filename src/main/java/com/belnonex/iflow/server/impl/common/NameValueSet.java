/*
 * Holds named typed values in a Hashtable keyed by name, each wrapped as a NameValueStruct around
 * a ValueElement of value and type, and converts whole sets to and from XML through
 * PrivateDataXML. add and the three-argument modify replace any entry of the same name, while the
 * two-argument modify changes only the value of an existing entry in place and keeps its type.
 */
package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named typed values (data items, attachments) by name; stored as XML in the database.
 */
public class NameValueSet implements Serializable
{
    public Hashtable nameValues = new Hashtable();

    public NameValueSet()
    {
    }

    public void add(String name, String value, int type)
    {
        nameValues.put(name, new NameValueStruct(name, new ValueElement(value, type)));
    }

    public NameValueStruct get(String name)
    {
        return (NameValueStruct) nameValues.get(name);
    }

    public NameValueStruct[] getAll()
    {
        // The array is sized from the table before enumerating, and its order follows the
        // Hashtable's enumeration, not the order of insertion.
        NameValueStruct[] all = new NameValueStruct[nameValues.size()];
        int i = 0;
        for (Enumeration e = nameValues.elements(); e.hasMoreElements();)
            all[i++] = (NameValueStruct) e.nextElement();
        return all;
    }

    /** Sets the value of a named entry; an entry not there yet is added as a string. */
    public void modify(String name, String value)
    {
        NameValueStruct nv = get(name);
        if (nv == null) add(name, value, 1);
        else nv.ve.value = value;
    }

    public void modify(String name, String value, int type)
    {
        add(name, value, type);
    }

    public void delete(String name)
    {
        nameValues.remove(name);
    }

    public Object getCloneObject()
    {
        // Each entry is rebuilt through add as a new NameValueStruct and ValueElement, so a later
        // modify on the copy changes its own value objects and leaves the original's entries as
        // they were.
        NameValueSet copy = new NameValueSet();
        for (Enumeration e = nameValues.elements(); e.hasMoreElements();) {
            NameValueStruct nv = (NameValueStruct) e.nextElement();
            copy.add(nv.name, nv.ve.value, nv.ve.type);
        }
        return copy;
    }

    public static String convertToXML(NameValueSet nvs) throws PrivateDataException
    {
        return PrivateDataXML.toXML(nvs);
    }

    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }

    public static NameValueSet convertFromByteArray(byte[] bytes) throws PrivateDataException
    {
        try {
            // The bytes are read as UTF-8 and the XML must describe a NameValueSet; any other
            // object fails the cast with a ClassCastException, which is not wrapped in
            // PrivateDataException.
            return (NameValueSet) convertFromXML(new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new PrivateDataException(10431, e);
        }
    }
}
