/*
 * Keeps one NameValueSet per long id in a Hashtable under a Long key; adding under an id already
 * there replaces the earlier set, and an unknown id gives null.
 */
package com.belnonex.iflow.server.impl.common;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * NameValueSets by id (the attachments of each activity instance).
 */
public class IdNameValueSet implements Serializable
{
    private Hashtable sets = new Hashtable();

    public IdNameValueSet()
    {
    }

    public void addNameValueSet(long id, NameValueSet nvs)
    {
        sets.put(new Long(id), nvs);
    }

    public NameValueSet getNameValueSet(long id)
    {
        return (NameValueSet) sets.get(new Long(id));
    }
}
