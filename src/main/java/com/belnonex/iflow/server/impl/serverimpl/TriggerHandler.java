package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.filelistener.FileHandlerIntf;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.JavaScriptUtil;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.common.SrvrUtils;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;

import java.util.Vector;

/**
 * Runs the active trigger scripts of every process definition and of its activities (the
 * activity's id as adid) on an event (XML text or a file the file listener hands in): for each
 * trigger, its conditions script with the event as eventData, then, unless that gives "false",
 * its actions script, whose pi/piObj objects start instances and make choices. Events the
 * scripts' changes produce are posted.
 */
public class TriggerHandler implements TriggerFiredListener, FileHandlerIntf
{
    private static final String TRIGGER_CONTEXT = "iflowTrigger";
    /** The code of the failure to load the event into the scripts' eventData. */
    private static final int EVENT_NOT_LOADED = 10431;

    private ServerEnvServices svcs;
    private DebugLog dLog = new DebugLog("TriggerHandler");
    private Vector fired = new Vector();

    public TriggerHandler(ServerEnvServices svcs)
    {
        this.svcs = svcs;
    }

    /** What the triggers did with the event; one TriggerFiredEvent per start or choice. */
    public synchronized TriggerFiredEvent[] processEvent(String eventFileName, String eventXml) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("processEvent(" + eventFileName + ")");
        fired.removeAllElements();
        String context = svcs.au.getServerInternalContext(TRIGGER_CONTEXT);
        long[] procDefIds = SrvrUtils.getAllProcessDefinitionIds();
        for (int i = 0; procDefIds != null && i < procDefIds.length; i++) {
            Vector triggers = new Vector();
            try {
                TWFProcessDefinition procDef = (TWFProcessDefinition) svcs.lc.getTWFElement(
                        TWFElementTypeEnum.ProcessDefinitionElement, procDefIds[i], null);
                add(triggers, procDef.getActiveTriggerDefinitions(context));
                ActivityDefinitionStruct[] acts = procDef.getAllDetails(context).activityDefinitions;
                for (int a = 0; acts != null && a < acts.length; a++)
                    add(triggers, procDef.getActiveTriggerDefinitions(acts[a], context));
            } catch (Exception e) {
                dLog.prn(1, "processEvent: definition " + procDefIds[i] + ": " + e);
                continue;
            }
            for (int t = 0; t < triggers.size(); t++) {
                TriggerDefinitionStruct trigger = (TriggerDefinitionStruct) triggers.elementAt(t);
                JavaScriptUtil jsu;
                try {
                    jsu = new JavaScriptUtil(eventFileName, eventXml, this);
                } catch (ServerOperationFailed sof) {
                    throw new ServerOperationFailed(EVENT_NOT_LOADED, sof);
                }
                jsu.setIdsForTrigger(procDefIds[i], trigger.activityDefinitionId);
                String condition = jsu.evaluateScript(trigger.conditions, trigger.label + " conditions");
                if (!"false".equalsIgnoreCase(condition == null ? "" : condition.trim()))
                    jsu.evaluateScript(trigger.actions, trigger.label + " actions");
            }
        }
        TriggerFiredEvent[] result = new TriggerFiredEvent[fired.size()];
        fired.copyInto(result);
        return result;
    }

    /** Whether processEvent failed because the event could not be loaded (a TriggerResult's event-parse error). */
    public static boolean eventNotLoaded(Exception e)
    {
        return e instanceof ServerOperationFailed && ((ServerOperationFailed) e).getErrorCode() == EVENT_NOT_LOADED;
    }

    private static void add(Vector triggers, TriggerDefinitionStruct[] more)
    {
        if (more != null)
            triggers.addAll(java.util.Arrays.asList(more));
    }

    /** The file listener's entry: the triggers on the event in the file. */
    public TriggerResult processFile(String fileName)
    {
        try {
            TriggerFiredEvent[] events = processEvent(fileName, null);
            Vector started = new Vector();
            Vector choices = new Vector();
            for (int i = 0; i < events.length; i++) {
                if (events[i].choice == null)
                    started.addElement(events[i]);
                else
                    choices.addElement(new TriggerResult.TriggerChoiceMade(events[i].processInstanceId,
                            events[i].activityInstanceId, events[i].choice));
            }
            long[] ids = new long[started.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = ((TriggerFiredEvent) started.elementAt(i)).processInstanceId;
            TriggerResult.TriggerChoiceMade[] made = new TriggerResult.TriggerChoiceMade[choices.size()];
            choices.copyInto(made);
            return new TriggerResult(ids, made, new Exception[0]);
        } catch (Exception e) {
            dLog.prn(0, "processFile(" + fileName + "): " + e);
            return new TriggerResult(new long[0], new TriggerResult.TriggerChoiceMade[0], new Exception[] { e }, eventNotLoaded(e));
        }
    }

    public void processStarted(TriggerFiredEvent evt)
    {
        fired.addElement(evt);
    }

    public void choiceMade(TriggerFiredEvent evt)
    {
        fired.addElement(evt);
    }

    /** Posts the enactment and analytics events and pushes the notifications. */
    public void updateEventVector(Vector ntfx, Vector enact, Vector vme, Vector sqntfx)
    {
        for (int i = 0; enact != null && i < enact.size(); i++)
            svcs.fe.postEvent((TWFEvent) enact.elementAt(i));
        for (int i = 0; vme != null && i < vme.size(); i++)
            svcs.fe.postVMEvent((VMEvent) vme.elementAt(i));
        push(ntfx);
        push(sqntfx);
    }

    private void push(Vector notifications)
    {
        for (int i = 0; notifications != null && i < notifications.size(); i++) {
            try {
                svcs.nm.push((NotificationInfo) notifications.elementAt(i));
            } catch (Exception e) {
                dLog.prn(0, "updateEventVector: " + e);
            }
        }
    }
}
