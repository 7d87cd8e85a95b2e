package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfcore.DMSImpl;
import com.belnonex.iflow.model.wfcore.DirectoryServicesImpl;
import com.belnonex.iflow.model.wfcore.JavaActionSetImpl;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.ProcessInstanceImpl;
import com.belnonex.iflow.model.wfcore.TimerActionImpl;
import com.belnonex.iflow.model.wfcore.TimerDefImpl;
import com.belnonex.iflow.model.wfcore.TriggerClient;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;

/**
 * The entry point of the client API: sessions, plans, instances, lists and the parts a plan is
 * built of.
 */
public class WFObjectFactory
{
    public static WFSession getWFSession()
    {
        return new WFSessionImpl(false);
    }

    public static WFAdminSession getWFAdminSession()
    {
        return new WFSessionImpl(true);
    }

    /** A new, empty plan; give it a session before storing it. */
    public static Plan getPlan()
    {
        return new PlanImpl();
    }

    public static Plan getPlan(long planId, WFSession session) throws ModelException
    {
        return new PlanImpl(planId, session);
    }

    public static ProcessInstance getProcessInstance(long procInstId, WFSession session) throws ModelException
    {
        return new ProcessInstanceImpl(procInstId, session);
    }

    /** A new (not yet started) instance of a stored plan. */
    public static ProcessInstance createProcessInstance(long planId, WFSession session) throws ModelException
    {
        return new PlanImpl(planId, session).createProcessInstance();
    }

    public static WFObjectList getWFObjectList(WFSession session)
    {
        return new WFObjectListImpl(session);
    }

    public static JavaActionSet getJavaActionSet()
    {
        return new JavaActionSetImpl();
    }

    public static TimerDef getTimerDef()
    {
        return new TimerDefImpl(0);
    }

    /** A timer of the given time type (0 relative, 1 absolute, 2 periodic, 3/4 business). */
    public static TimerDef getTimerDef(int type)
    {
        return new TimerDefImpl(type);
    }

    public static TimerAction getTimerAction()
    {
        return new TimerActionImpl(TimerAction.SCRIPT);
    }

    public static TimerAction getTimerAction(int type)
    {
        return new TimerActionImpl(type);
    }

    /** Hands an event XML to the server's trigger scripts. */
    public static TriggerResult processTriggerEvent(String eventXml, WFSession session) throws ModelException
    {
        return TriggerClient.process(eventXml, session);
    }

    /** The server's directory; the user and password are those of the session. */
    public static DirectoryServices getDirectoryServices(WFSession session, String user, String password)
    {
        return new DirectoryServicesImpl((WFSessionImpl) session);
    }

    public static DMS getDMS(WFSession session, String user, String password) throws ModelException
    {
        return new DMSImpl((WFSessionImpl) session, user, password);
    }

    public static DocRepository getDocRepository(DMS dms)
    {
        return (DMSImpl) dms;
    }
}
