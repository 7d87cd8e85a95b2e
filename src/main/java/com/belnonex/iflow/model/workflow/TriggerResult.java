package com.belnonex.iflow.model.workflow;

/**
 * What the server's trigger scripts did with an event: the process instances they started,
 * the choices they made, or the failure.
 */
public class TriggerResult
{
    /**
     * A choice a trigger script made on an activity instance.
     */
    public static class TriggerChoiceMade
    {
        private long processInstanceId;
        private long activityInstanceId;
        private String choiceMade;

        public TriggerChoiceMade(long processInstanceId, long activityInstanceId, String choiceMade)
        {
            this.processInstanceId = processInstanceId;
            this.activityInstanceId = activityInstanceId;
            this.choiceMade = choiceMade;
        }

        public long getProcessInstanceId() { return processInstanceId; }

        public long getActivityInstanceId() { return activityInstanceId; }

        public String getChoiceMade() { return choiceMade; }
    }

    private long[] started;
    private TriggerChoiceMade[] choices;
    private Exception[] exceptions;

    public TriggerResult(long[] started, TriggerChoiceMade[] choices, Exception[] exceptions)
    {
        this.started = started;
        this.choices = choices;
        this.exceptions = exceptions;
    }

    private boolean eventParseError;

    /** As above; eventParseError tells that the event itself could not be loaded (the file listener logs it). */
    public TriggerResult(long[] started, TriggerChoiceMade[] choices, Exception[] exceptions, boolean eventParseError)
    {
        this(started, choices, exceptions);
        this.eventParseError = eventParseError;
    }

    public boolean wasEventParseError() { return eventParseError; }

    public boolean wasTriggerEvaluationError() { return exceptions.length > 0 && !eventParseError; }

    public boolean succeeded() { return exceptions.length == 0; }

    public Exception[] getExceptions() { return exceptions; }

    public long[] getStartedProcessInstanceIds() { return started; }

    public TriggerChoiceMade[] getChoicesMade() { return choices; }
}
