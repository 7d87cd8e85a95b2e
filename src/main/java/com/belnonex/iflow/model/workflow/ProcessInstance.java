/*
 * Declares the client view of a process instance on the server: start, abort, suspend and resume,
 * and access to its plan, parent, data items, attachments, node instances, timers and history.
 * Most methods can throw ModelException; getId, getName and getNodeInstances do not.
 */
package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.ModelException;
import java.util.Properties;

/**
 * A process instance on the server. States: 0 open, 3 created, 7 running, 8 closed,
 * 11 aborted, 12 suspended.
 */
public interface ProcessInstance extends DataAccessor
{
    /**
     * getState returns one of these codes; the gaps between them, such as 1, 2 or 4 to 6, have no
     * name here.
     */
    public static final int OPEN = 0;
    public static final int CREATED = 3;
    public static final int RUNNING = 7;
    public static final int CLOSED = 8;
    public static final int ABORTED = 11;
    public static final int SUSPENDED = 12;

    public void start() throws ModelException;

    public void abort() throws ModelException;

    public void suspend() throws ModelException;

    public void resume() throws ModelException;

    public long getId();

    public String getName();

    public String getDescription() throws ModelException;

    public int getState() throws ModelException;

    public Plan getPlan() throws ModelException;

    public long getParentProcessId() throws ModelException;

    /**
     * The structural edit calls come as a start and commit pair around changes to the instance's
     * structure.
     */
    public void startStructuralEdit() throws ModelException;

    public void commitStructuralEdit() throws ModelException;

    public void addDataItem(String name, String type, String value) throws ModelException;

    /**
     * Sets several data items in one call from the name and value pairs of a Properties table.
     */
    public void setDataItemValues(Properties values) throws ModelException;

    public DataItem getDataItem(String name) throws ModelException;

    public String getDataItemValue(String name) throws ModelException;

    public void addAttachment(String name, String path) throws ModelException;

    public AttachmentRef getAttachment(String name) throws ModelException;

    public AttachmentRef[] getAttachments() throws ModelException;

    public NodeInstance[] getNodeInstances();

    public TimerStatus[] getStatusOfTimers() throws ModelException;

    /**
     * fields is an array of field codes chosen by the caller, and the result comes back as an
     * IflowEnumeration.
     */
    public IflowEnumeration getHistory(int[] fields) throws ModelException;
}
