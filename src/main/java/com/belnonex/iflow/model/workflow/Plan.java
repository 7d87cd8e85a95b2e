package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process definition (plan): its nodes, arrows, data items, scripts and Java action sets. A
 * plan is built or read from XPDL locally and stored on the server by createProcessDef.
 */
public interface Plan
{
    /** Plan states as the server keeps them. */
    public static final int DRAFT = 0;
    public static final int PUBLISHED = 1;
    public static final int PRIVATE = 2;
    public static final int OBSOLETE = 3;
    public static final int DELETED = 4;

    public void setWFSession(WFSession session);

    public void startEdit() throws ModelException;

    public void commitEdit() throws ModelException;

    public void convertFromXPDL(InputStream in) throws ModelException;

    public void convertToXPDL(OutputStream out) throws ModelException;

    public Plan createProcessDef() throws ModelException;

    public ProcessInstance createProcessInstance() throws ModelException;

    public long getId();

    public String getName();

    public int getState();

    public void setName(String name);

    public void setTitle(String title);

    public void setDesc(String desc);

    public void setInitScript(String script);

    public void setPlanIdentifier(String identifier);

    public Node addNode(String name, int type);

    public Node getNode(long nodeId);

    public Node[] getNodes();

    public void addArrow(String name, long type, Node from, Node to);

    public DataItemRef addDataItemRef(String name, String type);

    public DataItemRef addDataItemRef(String name, String type, String value);

    public DataItemRef getDataItemRef(String name);

    public DataItemRef[] getDataItemRefs();

    public JavaActionSet getInitJavaActionSet();

    public void setInitJavaActionSet(JavaActionSet set);

    public JavaActionSet getCommitJavaActionSet();

    public void setCommitJavaActionSet(JavaActionSet set);

    public TriggerDef[] getTriggers();

    /** The process timers: they run from the start of an instance, as a node's from its activation. */
    public void addTimer(TimerDef timer);

    public void removeTimer(TimerDef timer);

    public TimerDef[] getTimers();
}
