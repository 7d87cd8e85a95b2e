package com.belnonex.iflow.model.workflow;

import java.util.Hashtable;

/**
 * A trigger of a plan: its label, state, scripts and data (label, description, state,
 * scripts, hint) as a map.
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
