/*
 * Declares a user's work item on an activity instance: its state, choices, accept and decline,
 * assignee, initiator, due date and data items. Next to startSubProcess it has setters for a
 * sub-plan id and for data mappings. Calls that reach the server can throw ModelException.
 */
package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import java.util.Date;

/**
 * A work item of a user on an activity. States: 3 active, 4 inactive, 5 assigned,
 * 6 declined, 7 unassigned, 8 accepted, 11/12 waiting for a (sub-)process, 14 suspended,
 * 15 read, -1 completed.
 */
public interface WorkItem
{
    /**
     * Only some states in the type comment have constants: 5, 7 and 11 have none, and COMPLETED is
     * negative, so do not assume that states are non-negative.
     */
    public static final int ACTIVE = 3;
    public static final int INACTIVE = 4;
    public static final int DECLINED = 6;
    public static final int ACCEPTED = 8;
    public static final int WAITING_FOR_SUB_PROCESS = 12;
    public static final int SUSPENDED = 14;
    public static final int READ = 15;
    public static final int COMPLETED = -1;

    public long getId();

    public String getName();

    public int getState() throws ModelException;

    public String[] getChoices() throws ModelException;

    public void makeChoice(String choice) throws ModelException;

    public void accept() throws ModelException;

    public void decline() throws ModelException;

    public String getAssignee();

    public String getInitiator() throws ModelException;

    public long getProcessInstanceId();

    public Date getDueDate() throws ModelException;

    public DataItem[] getDataItems() throws ModelException;

    public NodeInstance getNodeInstance() throws ModelException;

    public void setSubPlanId(long planId);

    public long startSubProcess() throws ModelException;

    /**
     * direction takes the DataItemMappingElement codes 1, 2 or 3.
     */
    public void addDataMappingElement(String parentDataItem, String childDataItem, int direction);
}
