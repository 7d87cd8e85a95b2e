package com.belnonex.iflow.server.impl.serverimpl;

import java.util.EventListener;
import java.util.Vector;

/**
 * Told by the trigger script objects (pi, piObj) what the script did, and handed the events
 * the script's changes produced so that they are posted.
 */
public interface TriggerFiredListener extends EventListener
{
    public void processStarted(TriggerFiredEvent evt);

    public void choiceMade(TriggerFiredEvent evt);

    public void updateEventVector(Vector ntfx, Vector enact, Vector vme, Vector sqntfx);
}
