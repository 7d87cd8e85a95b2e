/*
 * Wraps one server process instance for a client session: each constructor finds or registers the
 * proxy and calls load, which fills pis and the dataItems vector from the server. State actions,
 * attachment adds and successful commits clear the proxy's cached details afterwards. Two edit
 * protocols share the editing flag: startEdit and commitEdit take the enactment lock and send only
 * modified items, while startStructuralEdit and commitStructuralEdit send the whole data set as
 * XML inside a ProcessEditStruct. While editing is true, refresh skips load so local changes are
 * not overwritten by server values. History, timers and attachments are read straight from the
 * server handle.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A process instance on the server (TWFProcessInstance). Its details and data items are read
 * when it is made, by startEdit, and again on each read of its data items or node instances
 * outside an edit, so a read shows the server's values after the process moved on; changed
 * data items are written by commitEdit (editForEnactment, setProcessDataSetElements,
 * commitEditForEnactment).
 */
public class ProcessInstanceImpl implements ProcessInstance
{
    /** History field codes, in the column order of TWFProcessInstance.getHistory. */
    static final int[] HISTORY_FIELDS = { 30, 31, 32, 40, 34, 35, 36, 37, 38, 39, 41 };

    WFSessionImpl session;
    ProcessInstanceProxy proxy;
    ProcessInstanceStruct pis;
    /**
     * Local DataItemRefImpl copies; load replaces the contents, and both commits read them,
     * commitEdit only those whose modified flag is set.
     */
    Vector dataItems = new Vector();
    /**
     * Made by getPlan from pis.processDefinitionId on first use and then kept, even if pis is
     * reloaded later.
     */
    PlanImpl plan;
    /** Between startEdit and commitEdit the data items read are the ones being changed. */
    boolean editing;
    /** This client holds the instance's enactment edit lock; an attachment waits for commitEdit. */
    private boolean locked, attached;

    /**
     * Finds or creates the proxy for id in this session, then loads details and data items; a
     * session that is not a WFSessionImpl fails the cast with ClassCastException.
     */
    public ProcessInstanceImpl(long id, WFSession session) throws ModelException
    {
        this.session = (WFSessionImpl) session;
        proxy = ProcessInstanceProxy.get(this.session, id);
        load();
    }

    /**
     * For a handle the server already returned: registers it under the element id the handle
     * reports, then loads.
     */
    ProcessInstanceImpl(TWFProcessInstance handle, WFSessionImpl session) throws ModelException
    {
        this.session = session;
        try {
            proxy = ProcessInstanceProxy.put(session, handle.getTWFElementId(), handle);
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "process instance");
        }
        load();
    }

    private void load() throws ModelException
    {
        // clearStruct comes before getStruct so pis is read again rather than taken from details
        // held from an earlier read.
        proxy.clearStruct();
        pis = proxy.getStruct();
        try {
            AVLElement[] avl = proxy.handle.getAllProcessDataSetElements(session.context());
            // The vector is emptied only after the server call returns, so a failing call leaves
            // the previous items; a reload drops any unsaved modified flags.
            dataItems.removeAllElements();
            // A null array from the server gives an empty list; server type codes become type
            // names through typeName.
            for (int i = 0; avl != null && i < avl.length; i++)
                dataItems.addElement(new DataItemRefImpl(avl[i].name, DataItemRefImpl.typeName(avl[i].ve.type), avl[i].ve.value));
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "data items of " + proxy.id);
        }
    }

    /** Reads the details and data items again, unless an edit is open. */
    private void refresh() throws ModelException
    {
        if (!editing)
            load();
    }

    /**
     * Appends the instance id to the action, e.g. "start 42".
     */
    private ModelException fail(Exception e, String what)
    {
        return WFSessionImpl.fail(e, what + " " + proxy.id);
    }

    /**
     * On success the cached details are cleared so the next getDescription sees the new state; on
     * failure they are left as they were.
     */
    public void start() throws ModelException
    {
        try {
            proxy.handle.start(session.context());
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "start");
        }
    }

    public void abort() throws ModelException
    {
        try {
            proxy.handle.abort(session.context());
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "abort");
        }
    }

    public void suspend() throws ModelException
    {
        try {
            proxy.handle.suspend(session.context());
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "suspend");
        }
    }

    public void resume() throws ModelException
    {
        try {
            proxy.handle.resume(session.context());
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "resume");
        }
    }

    public long getId() { return proxy.id; }

    /**
     * Uses pis as last loaded, with no server read.
     */
    public String getName() { return pis.label; }

    public String getDescription() throws ModelException
    {
        // Unlike getName, goes through the proxy's struct, which may hold details fetched after
        // pis.
        return proxy.getStruct().description;
    }

    public int getState() throws ModelException
    {
        // Always clears and rereads, so the state follows the server, and updates pis, which
        // getName and getPlan use.
        proxy.clearStruct();
        pis = proxy.getStruct();
        return pis.state;
    }

    public Plan getPlan() throws ModelException
    {
        if (plan == null)
            plan = new PlanImpl(pis.processDefinitionId, session);
        return plan;
    }

    public long getParentProcessId() throws ModelException
    {
        return proxy.getStruct().parentId;
    }

    /** Locks the instance for enactment edits (data items, attachments) unless this client holds it. */
    public void startEdit() throws ModelException
    {
        // A startEdit not yet committed leaves locked true, so repeated calls request the lock
        // only once.
        if (!locked) {
            try {
                proxy.handle.editForEnactment(session.context());
            } catch (Exception e) {
                throw fail(e, "startEdit");
            }
            locked = true;
        }
        // Reloads after locking so the items edited are the server's values under the lock;
        // unsaved local changes are discarded.
        load();
        // Set after load, so a failing load leaves editing false.
        editing = true;
    }

    /** Writes the data items changed and the attachments added since startEdit, and unlocks. */
    public void commitEdit() throws ModelException
    {
        Vector changed = new Vector();
        for (int i = 0; i < dataItems.size(); i++) {
            DataItemRefImpl d = (DataItemRefImpl) dataItems.elementAt(i);
            if (d.modified) {
                NameValueStruct nv = new NameValueStruct();
                nv.name = d.name;
                nv.ve = new ValueElement(d.value, DataItemRefImpl.typeCode(d.type));
                changed.addElement(nv);
            }
        }
        // Cleared before any server call, so even a failed commit lets later reads reload.
        editing = false;
        // No modified items and no lock means no server call at all; with a lock but no changes
        // the code goes on to release the lock.
        if (changed.size() == 0 && !locked)
            return;
        NameValueStruct[] list = new NameValueStruct[changed.size()];
        changed.copyInto(list);
        try {
            // Items marked modified without startEdit (for example by addDataItem) take the lock
            // here for the write.
            if (!locked)
                proxy.handle.editForEnactment(session.context());
            // Cleared before the write because each path below ends the edit by a commit or a
            // cancel.
            locked = false;
            try {
                if (list.length > 0)
                    proxy.handle.setProcessDataSetElements(list, session.context());
            } catch (Exception e) {
                // A failed write cancels the edit and rethrows to the outer handler; modified
                // flags stay set, so a retry sends them again.
                proxy.handle.cancelEditForEnactment(session.context());
                throw e;
            }
            // With no items and no attachment the lock is only cancelled, otherwise the edit is
            // committed. Example: startEdit, addAttachment, commitEdit commits; startEdit then
            // commitEdit cancels.
            if (list.length == 0 && !attached)
                proxy.handle.cancelEditForEnactment(session.context());
            else
                proxy.handle.commitEditForEnactment(session.context(), null);
            attached = false;
            // Flags are reset only after the commit or cancel returned without error.
            for (int i = 0; i < dataItems.size(); i++)
                ((DataItemRefImpl) dataItems.elementAt(i)).modified = false;
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "commitEdit");
        }
    }

    /** Locks the instance for an edit of its data set (TWFProcessInstance.edit). */
    public void startStructuralEdit() throws ModelException
    {
        try {
            // Passes false to edit; locked is not touched, so this protocol runs apart from the
            // enactment lock.
            proxy.handle.edit(session.context(), false);
        } catch (Exception e) {
            throw fail(e, "startStructuralEdit");
        }
        // Reloads after locking so the data set written back starts from the server's items.
        load();
        editing = true;
    }

    /** Writes the whole data set, with the data items added since startStructuralEdit. */
    public void commitStructuralEdit() throws ModelException
    {
        // Cleared first, so later reads reload even if the commit fails.
        editing = false;
        try {
            try {
                // Every local item is written, not only modified ones, so the set sent is the
                // whole list, including items from addDataItem.
                NameValueSet nvs = new NameValueSet();
                for (int i = 0; i < dataItems.size(); i++) {
                    DataItemRefImpl d = (DataItemRefImpl) dataItems.elementAt(i);
                    nvs.add(d.name, d.value, DataItemRefImpl.typeCode(d.type));
                }
                ProcessEditStruct pes = new ProcessEditStruct();
                // Rereads the details from the handle and replaces only the data set bytes, as
                // UTF-8 XML; a missing data set struct is created first.
                pes.procInstStruct = proxy.handle.getAllDetails(session.context());
                if (pes.procInstStruct.dataSet == null)
                    pes.procInstStruct.dataSet = new DataSetInstanceStruct();
                pes.procInstStruct.dataSet.value = NameValueSet.convertToXML(nvs).getBytes(StandardCharsets.UTF_8);
                pes.dataSetModified = true;
                proxy.handle.commit(pes, session.context());
            } catch (Exception e) {
                // On any failure the structural edit is cancelled, with false, and the error
                // rethrown to the outer handler, which labels it commitStructuralEdit.
                proxy.handle.cancel(session.context(), false);
                throw e;
            }
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "commitStructuralEdit");
        }
    }

    /** Adds a data item; it is written by commitStructuralEdit. */
    public void addDataItem(String name, String type, String value) throws ModelException
    {
        // Appended locally with no server call and no name check; a duplicate name becomes a
        // second entry, and getDataItem returns the first match.
        DataItemRefImpl d = new DataItemRefImpl(name, type, value);
        d.modified = true;
        dataItems.addElement(d);
    }

    public DataItemRef[] getDataItems()
    {
        try {
            // A failed reload is only logged, and the previous local list is returned instead.
            refresh();
        } catch (ModelException e) {
            Log.println(1, "data items of process instance " + proxy.id + ": " + e.getMessage());
        }
        DataItemRef[] list = new DataItemRef[dataItems.size()];
        dataItems.copyInto(list);
        return list;
    }

    /** Sets the named data items to the given values and writes them. */
    public void setDataItemValues(Properties values) throws ModelException
    {
        // startEdit loads fresh items and sets editing, so getDataItem below searches them without
        // reloading.
        startEdit();
        try {
            Enumeration names = values.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                DataItemRef d = (DataItemRef) getDataItem(name);
                // An unknown name stops the whole call before commitEdit, so none of the values
                // are written.
                if (d == null)
                    throw new ModelException(WFSessionImpl.ERR_NOT_FOUND, "no data item " + name);
                d.setValue(values.getProperty(name));
            }
        } catch (ModelException e) {
            // On failure the edit is ended and the lock cancelled; a failing cancel is only logged
            // so the original error is the one thrown.
            editing = false;
            if (locked) {
                try {
                    proxy.handle.cancelEditForEnactment(session.context());
                } catch (Exception c) {
                    Log.println(1, "cancel edit of process instance " + proxy.id + ": " + c.getMessage());
                }
                locked = false;
                attached = false;
            }
            throw e;
        }
        commitEdit();
    }

    public DataItem getDataItem(String name) throws ModelException
    {
        // Skipped during an edit, so the search sees the items being changed.
        refresh();
        // Linear search by exact name; the first match wins, null when none.
        for (int i = 0; i < dataItems.size(); i++)
            if (((DataItem) dataItems.elementAt(i)).getName().equals(name))
                return (DataItem) dataItems.elementAt(i);
        return null;
    }

    public String getDataItemValue(String name) throws ModelException
    {
        DataItem d = getDataItem(name);
        // Null both for a missing item and for an item whose value is null.
        return d == null ? null : d.getValue();
    }

    public void addAttachment(String name, String path) throws ModelException
    {
        try {
            proxy.handle.addAttachment(name, path, session.context());
            // Makes the next commitEdit commit rather than cancel the enactment edit, even with no
            // data changes.
            attached = true;
            proxy.clearStruct();
        } catch (Exception e) {
            throw fail(e, "addAttachment");
        }
    }

    public AttachmentRef getAttachment(String name) throws ModelException
    {
        AttachmentRef[] list = getAttachments();
        for (int i = 0; i < list.length; i++)
            if (list[i].getName().equals(name))
                return list[i];
        return null;
    }

    public AttachmentRef[] getAttachments() throws ModelException
    {
        try {
            NameValueStruct[] nv = proxy.handle.getAttachments(session.context());
            // A null array from the server gives an empty result.
            AttachmentRef[] list = new AttachmentRef[nv == null ? 0 : nv.length];
            for (int i = 0; i < list.length; i++)
                list[i] = new AttachmentRef(nv[i].name, nv[i].ve == null ? null : nv[i].ve.value);
            return list;
        } catch (Exception e) {
            throw fail(e, "getAttachments");
        }
    }

    public NodeInstance[] getNodeInstances()
    {
        try {
            // Always rereads; on failure it logs and builds node instances from the pis it already
            // had.
            proxy.clearStruct();
            pis = proxy.getStruct();
        } catch (ModelException e) {
            Log.println(1, "node instances of process instance " + proxy.id + ": " + e.getMessage());
        }
        // Null activities give an empty array; each node instance is given this process instance.
        ActivityInstanceStruct[] ais = pis.activities == null ? new ActivityInstanceStruct[0] : pis.activities;
        NodeInstance[] list = new NodeInstance[ais.length];
        for (int i = 0; i < ais.length; i++)
            list[i] = new NodeInstanceImpl(this, ais[i]);
        return list;
    }

    /** The plan of this instance, or null (logged) when it cannot be read. */
    PlanImpl planOrNull()
    {
        try {
            // getPlan only ever returns a PlanImpl here, so the cast holds.
            return (PlanImpl) getPlan();
        } catch (ModelException e) {
            Log.println(1, "plan of process instance " + proxy.id + ": " + e.getMessage());
            return null;
        }
    }

    public TimerStatus[] getStatusOfTimers() throws ModelException
    {
        try {
            return timerStatus(proxy.handle.getProcessTimers(session.context()));
        } catch (Exception e) {
            throw fail(e, "getStatusOfTimers");
        }
    }

    static TimerStatus[] timerStatus(TimerStatusAtt[] atts)
    {
        // A null array gives an empty result; each element keeps its order.
        TimerStatus[] list = new TimerStatus[atts == null ? 0 : atts.length];
        for (int i = 0; i < list.length; i++)
            list[i] = new TimerStatus(atts[i].timerInstanceId, atts[i].timerDefinitionId, atts[i].label, atts[i].expirationTime);
        return list;
    }

    /**
     * The instance's history rows, oldest first, each a Hashtable of the asked field codes
     * (30 id, 31 time, 32 event type, 34 producer type, 35 producer id, 36 consumer type,
     * 37 consumer id, 38 process instance id, 39 handled state, 40 responsible, 41 event data)
     * to their values (Long, or String for 32, 40, 41).
     */
    public IflowEnumeration getHistory(int[] fields) throws ModelException
    {
        Vector rows = new Vector();
        TWFElementIterator it = null;
        try {
            it = proxy.handle.getHistory(session.context());
            IteratorElement[] batch;
            // Reads batches of up to 100 rows until the iterator returns null or an empty batch.
            while ((batch = it.getNextN(100)) != null && batch.length > 0) {
                for (int r = 0; r < batch.length; r++) {
                    Hashtable row = new Hashtable();
                    // Column c holds field HISTORY_FIELDS[c]; e.g. c = 3 is code 40 and c = 4 is
                    // code 34. Columns past the row's values are skipped.
                    for (int c = 0; c < HISTORY_FIELDS.length && c < batch[r].values.length; c++) {
                        int code = HISTORY_FIELDS[c];
                        if (!asked(fields, code))
                            continue;
                        // Codes 32, 40 and 41 stay strings; the rest are parsed as long, with null
                        // or empty giving 0, and a non-numeric value throws NumberFormatException,
                        // failing the whole call.
                        String v = batch[r].values[c].value;
                        if (code == 32 || code == 40 || code == 41)
                            row.put(new Integer(code), v);
                        else
                            row.put(new Integer(code), new Long(v == null || v.length() == 0 ? 0L : Long.parseLong(v)));
                    }
                    rows.addElement(row);
                }
            }
        } catch (Exception e) {
            throw fail(e, "getHistory");
        } finally {
            // Runs on success and on failure, so the iterator is handed to close in both cases.
            WFObjectListImpl.close(session, it);
        }
        return new IflowEnumeration(rows);
    }

    private static boolean asked(int[] fields, int code)
    {
        // A null field list asks for every field.
        if (fields == null)
            return true;
        for (int i = 0; i < fields.length; i++)
            if (fields[i] == code)
                return true;
        return false;
    }
}
