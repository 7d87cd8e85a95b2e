package com.belnonex.iflow.model.workflow;

import java.util.Hashtable;

/**
 * A trigger of a plan: its data map, each data item that its actions script sets from the event
 * to the XPath it reads there.
 */
public class TriggerDef
{
    private Hashtable dataMap;

    public TriggerDef(Hashtable dataMap)
    {
        this.dataMap = dataMap;
    }

    public Hashtable getDataMap() { return dataMap; }
}
