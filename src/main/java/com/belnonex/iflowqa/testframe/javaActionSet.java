package com.belnonex.iflowqa.testframe;

/**
 * The Java actions APITest's plan runs on the server: each takes its UDA's value and returns the
 * value APITest then expects in that UDA, showing that the action ran at that point of the flow.
 */
public class javaActionSet
{
    public String getPlanInitJAS(String value)           { return "ProcessInitialized"; }
    public String getActPrologueJAS(String value)        { return "ActivityInitialized"; }
    public String getActEpilogueJAS(String value)        { return "ActivityCompleted"; }
    public String getActRoleJAS(String value)            { return "RoleChanged"; }
    public String getConditionPrologueJAS(String value)  { return "ConditionNodeInitalized"; }
    public String getConditionEpilogueJAS(String value)  { return "ConditionNodeEvaluated"; }
    public String getOrEpilogueJAS(String value)         { return "OrNodeEvaluated"; }
    public String getAndEpilogueJAS(String value)        { return "AndNodeEvaluated"; }
    public String getDelayPrologueJAS(String value)      { return "DelayNodeInitialized"; }
    public String getDelayEpilogueJAS(String value)      { return "DelayNodeEvaluated"; }
    public String getTimerJAS(String value)              { return "TimerExecuted"; }
    public String getSubprocessPrologueJAS(String value) { return "SubprocessNodeInitalized"; }
    public String getSubprocessEpilogueJAS(String value) { return "SubprocessNodeCompleted"; }
}
