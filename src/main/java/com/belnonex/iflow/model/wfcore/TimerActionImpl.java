/*
 * Holds one timer action as a type code plus the fields of every action kind, and maps it both
 * ways to the server's timer task spec objects. toTaskSpec reads only the fields its type needs.
 * fromTaskSpec picks the type from the spec's class and copies back that spec's fields. Each
 * spec's fields are copied as they are, with no check or conversion.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.timers.CompleteTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.EscalateTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ExecuteJavaActionSetTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ScriptTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.model.workflow.TimerAction;

/**
 * A timer action; it becomes one task spec of the server's timer private data.
 */
public class TimerActionImpl implements TimerAction
{
    /**
     * One of the action constants of TimerAction; it decides which spec class toTaskSpec builds
     * and which fields it reads.
     */
    int type;
    String scriptAction, javaActionSet, escalateActionGroupList, escalateActionNameList;
    /**
     * Fields not used by the current type are kept but never written into a spec.
     */
    String mailFrom, mailTo, mailCc, mailBcc, mailSubject, mailBody;

    /**
     * All text fields start null; a spec built before they are set carries nulls.
     */
    public TimerActionImpl(int type)
    {
        this.type = type;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getScriptAction() { return scriptAction; }
    public void setScriptAction(String script) { scriptAction = script; }
    public String getJavaActionSet() { return javaActionSet; }
    public void setJavaActionSet(String setName) { javaActionSet = setName; }
    public String getEscalateActionGroupList() { return escalateActionGroupList; }
    public void setEscalateActionGroupList(String list) { escalateActionGroupList = list; }
    public String getEscalateActionNameList() { return escalateActionNameList; }
    public void setEscalateActionNameList(String list) { escalateActionNameList = list; }
    public String getSendMailActionFrom() { return mailFrom; }
    public void setSendMailActionFrom(String dataItem) { mailFrom = dataItem; }
    public String getSendMailActionTo() { return mailTo; }
    public void setSendMailActionTo(String dataItem) { mailTo = dataItem; }
    public String getSendMailActionCc() { return mailCc; }
    public void setSendMailActionCc(String dataItem) { mailCc = dataItem; }
    public String getSendMailActionBcc() { return mailBcc; }
    public void setSendMailActionBcc(String dataItem) { mailBcc = dataItem; }
    public String getSendMailActionSubject() { return mailSubject; }
    public void setSendMailActionSubject(String dataItem) { mailSubject = dataItem; }
    public String getSendMailActionBody() { return mailBody; }
    public void setSendMailActionBody(String dataItem) { mailBody = dataItem; }

    /**
     * Builds a new spec on each call. The default branch covers SEND_MAIL and also any type code
     * not matched above, so an unknown type turns into a mail spec carrying the six mail fields.
     */
    Object toTaskSpec()
    {
        switch (type) {
        case SCRIPT:
            ScriptTimerTaskSpec s = new ScriptTimerTaskSpec();
            s.scriptField = scriptAction;
            return s;
        case ESCALATE:
            EscalateTimerTaskSpec e = new EscalateTimerTaskSpec();
            e.nameListField = escalateActionNameList;
            e.groupListField = escalateActionGroupList;
            return e;
        case COMPLETE:
            // A complete spec carries no fields, so this action's text fields are not used.
            return new CompleteTimerTaskSpec();
        case JAVA_ACTION_SET:
            ExecuteJavaActionSetTimerTaskSpec j = new ExecuteJavaActionSetTimerTaskSpec();
            j.javaActionSetField = javaActionSet;
            return j;
        default:
            SendMailTimerTaskSpec m = new SendMailTimerTaskSpec();
            m.mailFromField = mailFrom;
            m.mailToField = mailTo;
            m.ccToField = mailCc;
            m.bccToField = mailBcc;
            m.mailSubjectField = mailSubject;
            m.mailBodyField = mailBody;
            return m;
        }
    }

    /**
     * Reverses toTaskSpec: the spec's runtime class picks the type, and only that spec's fields
     * are copied, leaving every other field null.
     */
    static TimerActionImpl fromTaskSpec(Object spec)
    {
        if (spec instanceof ScriptTimerTaskSpec) {
            TimerActionImpl a = new TimerActionImpl(SCRIPT);
            a.scriptAction = ((ScriptTimerTaskSpec) spec).scriptField;
            return a;
        }
        if (spec instanceof EscalateTimerTaskSpec) {
            TimerActionImpl a = new TimerActionImpl(ESCALATE);
            a.escalateActionNameList = ((EscalateTimerTaskSpec) spec).nameListField;
            a.escalateActionGroupList = ((EscalateTimerTaskSpec) spec).groupListField;
            return a;
        }
        if (spec instanceof ExecuteJavaActionSetTimerTaskSpec) {
            TimerActionImpl a = new TimerActionImpl(JAVA_ACTION_SET);
            a.javaActionSet = ((ExecuteJavaActionSetTimerTaskSpec) spec).javaActionSetField;
            return a;
        }
        if (spec instanceof SendMailTimerTaskSpec) {
            SendMailTimerTaskSpec m = (SendMailTimerTaskSpec) spec;
            TimerActionImpl a = new TimerActionImpl(SEND_MAIL);
            a.mailFrom = m.mailFromField;
            a.mailTo = m.mailToField;
            a.mailCc = m.ccToField;
            a.mailBcc = m.bccToField;
            a.mailSubject = m.mailSubjectField;
            a.mailBody = m.mailBodyField;
            return a;
        }
        // Reached by CompleteTimerTaskSpec, which has no fields, and by any other object,
        // including null, which becomes a SEND_MAIL action with every mail field null.
        return new TimerActionImpl(spec instanceof CompleteTimerTaskSpec ? COMPLETE : SEND_MAIL);
    }
}
