/*
 * Passes the event XML to the session agent's processTriggerEvent and splits the fired events into
 * started process ids and choices made, keeping their order. When the call fails with anything
 * other than a ModelException, the failure comes back inside the TriggerResult instead of being
 * thrown.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import com.belnonex.iflow.server.impl.serverimpl.TriggerHandler;
import java.util.Vector;

/**
 * Sends an event XML to the server's trigger handler and sorts what the scripts did into a
 * TriggerResult: processes started, choices made, or the failure.
 */
public class TriggerClient
{
    public static TriggerResult process(String eventXml, WFSession session) throws ModelException
    {
        TriggerFiredEvent[] fired;
        try {
            fired = ((WFSessionImpl) session).agent().processTriggerEvent(eventXml);
        } catch (ModelException e) {
            // A ModelException is thrown on to the caller; only other exceptions become a failure
            // result.
            throw e;
        } catch (Exception e) {
            // The failure result has no ids and no choices, and holds the wrapped exception plus
            // the flag TriggerHandler.eventNotLoaded gives for it.
            return new TriggerResult(new long[0], new TriggerResult.TriggerChoiceMade[0],
                new Exception[] { WFSessionImpl.fail(e, "processTriggerEvent") }, TriggerHandler.eventNotLoaded(e));
        }
        Vector started = new Vector();
        Vector choices = new Vector();
        // A null array from the agent is read as no events, giving an empty result.
        for (int i = 0; fired != null && i < fired.length; i++) {
            // An activity instance id of -1 marks a started process; any other value is a choice
            // made at that activity instance.
            if (fired[i].activityInstanceId == -1)
                started.addElement(new Long(fired[i].processInstanceId));
            else
                choices.addElement(new TriggerResult.TriggerChoiceMade(fired[i].processInstanceId,
                    fired[i].activityInstanceId, fired[i].choice));
        }
        // The Long objects are unboxed into a primitive array in the order the events came.
        long[] ids = new long[started.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((Long) started.elementAt(i)).longValue();
        TriggerResult.TriggerChoiceMade[] made = new TriggerResult.TriggerChoiceMade[choices.size()];
        choices.copyInto(made);
        return new TriggerResult(ids, made, new Exception[0]);
    }
}
