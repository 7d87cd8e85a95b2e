/*
 * Represents one work item with fields read from a WorkItemListView row and forwards its actions
 * to its process instance's server handle. reload looks the item up by id; when the list no longer
 * has it, reload looks in History for a MakeChoice event whose eventType ends in ":<id>" and marks
 * the item COMPLETED. Actions pass the session's context, so the session must be logged in, and
 * after each successful call they clear the instance proxy's cached struct. startSubProcess sends
 * the plan id from setSubPlanId and the mappings from addDataMappingElement, so both go before it.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import java.util.Date;
import java.util.Vector;

/**
 * A work item, read as a row of the work item list (WorkItemListView); its operations go to
 * its process instance (accept, decline, makeChoice on the arrow of the choice's label,
 * subProcessWorkItem). The server deletes a work item when its activity completes; one whose
 * choice the history holds ("<choice>:<work item id>") is then COMPLETED.
 */
public class WorkItemImpl implements WorkItem
{
    WFSessionImpl session;
    long id, activityInstanceId, processInstanceId;
    String responsible, label, initiator;
    int state;
    /**
     * Stays -1 until setSubPlanId; startSubProcess sends it either way.
     */
    long subPlanId = -1;
    /**
     * Filled by addDataMappingElement and never cleared, so a second startSubProcess sends the
     * same mappings again.
     */
    Vector mappings = new Vector();

    public WorkItemImpl(long id, WFSession session) throws ModelException
    {
        // Only a WFSessionImpl is accepted; any other session fails the cast.
        this.session = (WFSessionImpl) session;
        this.id = id;
        // Throws ERR_NOT_FOUND when neither the work item list nor the history has this id.
        reload();
    }

    WorkItemImpl(WFSessionImpl session, ValueElement[] row)
    {
        this.session = session;
        set(row);
    }

    private void set(ValueElement[] row)
    {
        // Reads columns by position: 0 id, 1 activity instance, 2 responsible, 3 state, 4 label, 5
        // process instance, 6 initiator; a non-numeric id column throws NumberFormatException.
        id = Long.parseLong(row[0].value);
        activityInstanceId = Long.parseLong(row[1].value);
        responsible = row[2].value;
        state = clientState(Integer.parseInt(row[3].value));
        label = row[4].value;
        processInstanceId = Long.parseLong(row[5].value);
        initiator = row[6].value;
    }

    private void reload() throws ModelException
    {
        CriteriaStruct c = new CriteriaStruct();
        c.field = "workItemId";
        c.sqlOperator = "=";
        c.value = Long.toString(id);
        ValueElement[][] rows = WFObjectListImpl.query(session, WFObjectListImpl.WI_OBJECTS,
            WFObjectListImpl.WI_COLUMNS, new CriteriaStruct[] { c });
        if (rows.length > 0) {
            set(rows[0]);
            return;
        }
        CriteriaStruct code = new CriteriaStruct();
        code.field = "eventCode";
        code.sqlOperator = "=";
        code.value = Integer.toString(HistoryEventCodeEnum.MakeChoice.value());
        c = new CriteriaStruct();
        c.field = "eventType";
        c.sqlOperator = "LIKE";
        // The pattern carries its own quotes and matches an eventType that ends in ":" plus the
        // id. Example: id 57 gives '%:57', which matches "approve:57" but not "approve:157".
        c.value = "'%:" + id + "'";
        rows = WFObjectListImpl.query(session, "History",
            new String[] { "historyId", "consumerId", "responsible", "processInstanceId" }, new CriteriaStruct[] { code, c });
        if (rows.length == 0)
            throw new ModelException(WFSessionImpl.ERR_NOT_FOUND, "no work item " + id);
        // Only the first history row is used; label and initiator are not set here, so for an item
        // built by id they stay null.
        activityInstanceId = Long.parseLong(rows[0][1].value);
        responsible = rows[0][2].value;
        processInstanceId = Long.parseLong(rows[0][3].value);
        state = COMPLETED;
    }

    /** The API's code of a server work item state: a vote cast is COMPLETED. */
    static int clientState(int serverState)
    {
        // Two server states are mapped, and any other server code is returned unchanged as the API
        // state.
        if (serverState == WorkItemStatesEnum.WaitingForSubProcess.value())
            return WAITING_FOR_SUB_PROCESS;
        if (serverState == WorkItemStatesEnum.Voted.value())
            return COMPLETED;
        return serverState;
    }

    private ProcessInstanceProxy pi() throws ModelException
    {
        // Asks ProcessInstanceProxy.get for the proxy on each call.
        return ProcessInstanceProxy.get(session, processInstanceId);
    }

    public long getId() { return id; }

    public String getName() { return label; }

    public int getState() throws ModelException
    {
        // Reloads on every call, so the state is current and the other fields are refreshed too.
        reload();
        return state;
    }

    private ArrowInstanceStruct[] choiceArrows() throws ModelException
    {
        try {
            ArrowInstanceStruct[] a = pi().handle.getChoiceArrowInstances(activityInstanceId, session.context());
            // A null answer from the server becomes an empty array.
            return a == null ? new ArrowInstanceStruct[0] : a;
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "choices of work item " + id);
        }
    }

    public String[] getChoices() throws ModelException
    {
        ArrowInstanceStruct[] a = choiceArrows();
        String[] list = new String[a.length];
        for (int i = 0; i < a.length; i++)
            list[i] = a[i].label;
        return list;
    }

    public void makeChoice(String choice) throws ModelException
    {
        ArrowInstanceStruct[] a = choiceArrows();
        // The first arrow whose label equals choice is used; with no match, the loop ends and
        // ERR_NOT_FOUND is thrown.
        for (int i = 0; i < a.length; i++)
            if (a[i].label.equals(choice)) {
                try {
                    pi().handle.makeChoice(id, a[i].arrowInstanceId, session.context(), 0);
                    pi().clearStruct();
                    return;
                } catch (ModelException e) {
                    throw e;
                } catch (Exception e) {
                    throw WFSessionImpl.fail(e, "makeChoice " + choice + " on work item " + id);
                }
            }
        throw new ModelException(WFSessionImpl.ERR_NOT_FOUND, "work item " + id + " has no choice " + choice);
    }

    public void accept() throws ModelException
    {
        try {
            pi().handle.acceptWorkItem(id, session.context());
            pi().clearStruct();
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "accept work item " + id);
        }
    }

    public void decline() throws ModelException
    {
        try {
            pi().handle.declineWorkItem(id, session.context());
            pi().clearStruct();
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "decline work item " + id);
        }
    }

    public String getAssignee() { return responsible; }

    public String getInitiator() throws ModelException { return initiator; }

    public long getProcessInstanceId() { return processInstanceId; }

    public Date getDueDate() throws ModelException
    {
        // Null when the instance has no node instance for this work item.
        NodeInstanceImpl ni = (NodeInstanceImpl) getNodeInstance();
        return ni == null ? null : ni.getDueDate();
    }

    public DataItem[] getDataItems() throws ModelException
    {
        // Builds a new ProcessInstanceImpl on each call.
        return new ProcessInstanceImpl(processInstanceId, session).getDataItems();
    }

    public NodeInstance getNodeInstance() throws ModelException
    {
        // A node instance matches when its id equals this work item's activity instance id.
        NodeInstance[] list = new ProcessInstanceImpl(processInstanceId, session).getNodeInstances();
        for (int i = 0; i < list.length; i++)
            if (list[i].getNodeInstanceId() == activityInstanceId)
                return list[i];
        return null;
    }

    public void setSubPlanId(long planId) { subPlanId = planId; }

    /** Starts an instance of the sub-plan set by setSubPlanId for this work item; returns its id. */
    public long startSubProcess() throws ModelException
    {
        MapElement[] map = new MapElement[mappings.size()];
        for (int i = 0; i < map.length; i++) {
            DataItemMappingElement m = (DataItemMappingElement) mappings.elementAt(i);
            map[i] = new MapElement();
            map[i].sourceDataSetElementName = m.getParentDataItemName();
            map[i].targetDataSetElementName = m.getChildDataItemName();
            // Bit 1 of direction maps from parent to child and bit 2 from child to parent.
            // Example: direction 3 sets both, and 0 sets neither.
            map[i].fromSource = (m.getDirection() & 1) != 0;
            map[i].fromTarget = (m.getDirection() & 2) != 0;
        }
        try {
            // Returns the id the server gives for the new child instance.
            long child = pi().handle.subProcessWorkItem(subPlanId, activityInstanceId, map, session.context());
            pi().clearStruct();
            return child;
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "startSubProcess of work item " + id);
        }
    }

    public void addDataMappingElement(String parentDataItem, String childDataItem, int direction)
    {
        mappings.addElement(new DataItemMappingElement(parentDataItem, childDataItem, direction));
    }
}
