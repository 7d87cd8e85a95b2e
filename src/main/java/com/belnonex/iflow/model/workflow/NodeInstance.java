package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A node of a running process instance (activity instance). States: 0 initial, 3 running,
 * 4 inactive, 5 closed, 11 aborted, 16 waiting on a sub-process.
 */
public interface NodeInstance
{
    public long getNodeId();

    public long getNodeInstanceId();

    public String getName();

    public String getDesc();

    public int getType();

    public int getState();

    public String getRole();

    public ProcessInstance getProcessInstance();

    public ConditionSpec getConditionSpec();

    public DataItemMappingElement[] getDataMappingElements();

    public FormRef[] getForms();

    public ArrowInstance[] getOutgoingArrowInstances();

    public JavaActionSet getPrologueJavaActionSet();

    public JavaActionSet getRoleJavaActionSet();

    public TimerStatus[] getStatusOfTimers() throws ModelException;

    public TimerDef[] getTimers();

    public VotingRule getVotingRule(String choice);
}
