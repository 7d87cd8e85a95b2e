package com.belnonex.iflow.common.server.archiving;

import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import java.io.Serializable;

/**
 * What an archived process instance keeps: the instance, its definition, its history and the
 * timer events still pending when it was archived.
 */
public class ArchivedProcInstStruct implements Serializable
{
    public ProcessInstanceStruct processInstance;
    public ProcessDefinitionStruct processDefinition;
    public HistoryStruct[] history;
    public TimedEvent[] unHandledTimerEvents;

    public ArchivedProcInstStruct()
    {
    }

    public ArchivedProcInstStruct(ProcessInstanceStruct pis, ProcessDefinitionStruct pds,
                                  HistoryStruct[] historySet, TimedEvent[] timerEvents)
    {
        processInstance = pis;
        processDefinition = pds;
        history = historySet;
        unHandledTimerEvents = timerEvents;
    }
}
