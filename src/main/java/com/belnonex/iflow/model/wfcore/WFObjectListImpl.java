/*
 * Opens a numbered list by building the criteria for its type and user, plus one per caller
 * filter, and creating an element iterator on the type's table with the type's columns, ordered by
 * the first column. getNextBatch then turns each row into a WorkItemImpl, ProcessInstanceImpl,
 * PlanImpl or archived label. Each session's last list type and filters are kept in a static table
 * so LIST_LAST can reopen them. With notification, a daemon thread rereads the whole list through
 * a separate query and reports the differences to the listener.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The numbered lists of plans, process instances and work items, read through the server's
 * element iterators (UserAgent.createElementIterator over a table or view). Each list type
 * gives the rows' table, the criteria for the user, and the kind of object a row becomes;
 * filters (field code, operator, quoted value) add criteria on the row kind's columns.
 * Operators and values are checked here, so no text of the caller reaches the SQL unchecked.
 */
public class WFObjectListImpl implements WFObjectList
{
    /**
     * rowKind maps values 0 to 17; LIST_LAST is only an alias for the session's previous list, and
     * 18 to 21 are rejected as unknown lists.
     */
    public static final int LIST_INSTANCES = 0;
    public static final int LIST_ALL_ACTIVE_PROCESSES = 1;
    public static final int LIST_ALL_INACTIVE_PROCESSES = 2;
    public static final int LIST_MY_PROCESSES = 3;
    public static final int LIST_MY_ACTIVE_PROCESSES = 4;
    public static final int LIST_MY_INACTIVE_PROCESSES = 5;
    public static final int LIST_ALL_WORK_ITEMS = 6;
    public static final int LIST_MY_WORK_ITEMS = 7;
    public static final int LIST_ALL_PLANS = 8;
    public static final int LIST_MY_PLANS = 9;
    public static final int LIST_MY_ACCEPTED_WORK_ITEMS = 10;
    public static final int LIST_WORK_ITEMS = 11;
    public static final int LIST_MY_DECLINED_WORK_ITEMS = 12;
    public static final int LIST_MY_COMPLETED_WORK_ITEMS = 13;
    public static final int LIST_ALL_INACTIVE_WORK_ITEMS = 14;
    public static final int LIST_ARCHIVED_PLANS = 15;
    public static final int LIST_ARCHIVED_PROCESSES = 16;
    public static final int LIST_MY_INACTIVE_PLANS = 17;
    public static final int LIST_LAST = 22;

    /**
     * The row kind picks the table, the columns, the filter fields that apply and the object each
     * row becomes.
     */
    static final int PLAN = 0, PROC = 1, WI = 2, ARCHIVE = 3;

    static final String WI_OBJECTS = "WorkItemListView";
    /**
     * The column order matters: the first column is the sort key and, for plans and instances, the
     * id that toObject reads; archived rows return their second column.
     */
    static final String[] WI_COLUMNS = { "workItemId", "workItemActivityInstanceId", "workItemResponsible",
        "workItemState", "workItemLabel", "processInstanceId", "processInstanceInitiator" };
    static final String[] PLAN_COLUMNS = { "processDefinitionId", "label", "state" };
    static final String[] PROC_COLUMNS = { "processInstanceId", "label", "state" };
    static final String[] ARCHIVE_COLUMNS = { "id", "label" };

    /**
     * Only these operators reach the SQL. A caller's operator is matched ignoring case and
     * surrounding spaces, and the entry from this table is used in its place.
     */
    private static final String[] OPERATORS = { "=", "<>", "!=", "<", "<=", ">", ">=", "LIKE" };
    /**
     * Spliced as SQL text after IN or NOT IN, so it keeps its parentheses.
     */
    private static final String PROC_INACTIVE = "(8, 11)";
    /** Work items to act on: active, accepted, read (not those of a suspended instance, 14). */
    private static final String WI_LIVE = "(3, 8, 15)";
    /**
     * Keyed by the session object and shared by every list of that session; the stored filters
     * Vector is the list's own Vector, so filters added later to it also reach a LIST_LAST reopen.
     */
    private static Hashtable lastList = new Hashtable();

    WFSessionImpl session;
    Vector filters = new Vector();
    /**
     * Stays -1 until a list opens; rowKind rejects -1, so reading rows or calling
     * getNextBatch(long, int) before any open fails with an unknown-list error.
     */
    int listType = -1;
    TWFElementIterator iterator;
    ListenerThread listener;
    /** The objects read when the list was opened with notification, not yet handed out. */
    Vector opened = new Vector();

    public WFObjectListImpl(WFSession session)
    {
        this.session = (WFSessionImpl) session;
    }

    /** The kind of row a list type reads. */
    static int rowKind(int listType) throws ModelException
    {
        switch (listType) {
        case LIST_INSTANCES: case LIST_ALL_ACTIVE_PROCESSES: case LIST_ALL_INACTIVE_PROCESSES:
        case LIST_MY_PROCESSES: case LIST_MY_ACTIVE_PROCESSES: case LIST_MY_INACTIVE_PROCESSES:
            return PROC;
        case LIST_ALL_WORK_ITEMS: case LIST_MY_WORK_ITEMS: case LIST_MY_ACCEPTED_WORK_ITEMS: case LIST_WORK_ITEMS:
        case LIST_MY_DECLINED_WORK_ITEMS: case LIST_MY_COMPLETED_WORK_ITEMS: case LIST_ALL_INACTIVE_WORK_ITEMS:
            return WI;
        case LIST_ALL_PLANS: case LIST_MY_PLANS: case LIST_MY_INACTIVE_PLANS:
            return PLAN;
        case LIST_ARCHIVED_PLANS: case LIST_ARCHIVED_PROCESSES:
            return ARCHIVE;
        default:
            throw new ModelException(WFSessionImpl.ERR_LIST, "unknown list " + listType);
        }
    }

    public static String objects(int listType) throws ModelException
    {
        // The completed and inactive work item lists read a separate view; every other work item
        // list reads WI_OBJECTS.
        switch (rowKind(listType)) {
        case PROC: return "ProcessInstance";
        case WI: return listType == LIST_MY_COMPLETED_WORK_ITEMS || listType == LIST_ALL_INACTIVE_WORK_ITEMS
                ? "CompletedWorkItemListView" : WI_OBJECTS;
        case PLAN: return "ProcessDefinition";
        default: return listType == LIST_ARCHIVED_PLANS ? "ArchivedProcessDefinition" : "ArchivedProcessInstance";
        }
    }

    static String[] columns(int listType) throws ModelException
    {
        switch (rowKind(listType)) {
        case PROC: return PROC_COLUMNS;
        case WI: return WI_COLUMNS;
        case PLAN: return PLAN_COLUMNS;
        default: return ARCHIVE_COLUMNS;
        }
    }

    private static CriteriaStruct crit(String field, String op, String value)
    {
        CriteriaStruct c = new CriteriaStruct();
        c.field = field;
        c.sqlOperator = op;
        c.value = value;
        return c;
    }

    /** The user's instances: those they started and those they own (as a trigger's, started by iflowTrigger). */
    private static CriteriaStruct mine(String me)
    {
        // The user is already quoted by criteria, so for user O'Neil both subqueries compare with
        // 'O''Neil'.
        return crit("processInstanceId", "IN", "(SELECT processInstanceId FROM ProcessInstance WHERE initiator = " + me
                + " UNION SELECT processInstanceId FROM ProcessInstanceOwner WHERE owner = " + me + ")");
    }

    /**
     * The criteria of a list for a user, then one per filter. Each filter is
     * {Integer field, String operator, String value} as addFilter took it.
     */
    public static CriteriaStruct[] criteria(int listType, String user, Vector filters) throws ModelException
    {
        Vector v = new Vector();
        // The user name is quoted once here and reused by every criterion that names the user.
        String me = quote(user);
        switch (listType) {
        case LIST_ALL_ACTIVE_PROCESSES: v.addElement(crit("state", "NOT IN", PROC_INACTIVE)); break;
        case LIST_ALL_INACTIVE_PROCESSES: v.addElement(crit("state", "IN", PROC_INACTIVE)); break;
        case LIST_MY_PROCESSES: v.addElement(mine(me)); break;
        case LIST_MY_ACTIVE_PROCESSES:
            v.addElement(mine(me));
            v.addElement(crit("state", "NOT IN", PROC_INACTIVE));
            break;
        case LIST_MY_INACTIVE_PROCESSES:
            v.addElement(mine(me));
            v.addElement(crit("state", "IN", PROC_INACTIVE));
            break;
        case LIST_ALL_WORK_ITEMS: v.addElement(crit("workItemState", "IN", WI_LIVE)); break;
        case LIST_MY_WORK_ITEMS: case LIST_WORK_ITEMS:
            v.addElement(crit("workItemResponsible", "=", me));
            v.addElement(crit("workItemState", "IN", WI_LIVE));
            break;
        case LIST_MY_ACCEPTED_WORK_ITEMS:
            v.addElement(crit("workItemResponsible", "=", me));
            v.addElement(crit("workItemState", "=", "8"));
            break;
        case LIST_MY_DECLINED_WORK_ITEMS:
            v.addElement(crit("workItemResponsible", "=", me));
            v.addElement(crit("workItemState", "=", "6"));
            break;
        case LIST_MY_COMPLETED_WORK_ITEMS:
            v.addElement(crit("workItemResponsible", "=", me));
            v.addElement(crit("workItemState", "=", "4"));
            break;
        case LIST_ALL_INACTIVE_WORK_ITEMS: v.addElement(crit("workItemState", "=", "4")); break;
        case LIST_MY_PLANS: // my own plans, drafts too, and every published plan, which anyone may start
            v.addElement(crit("processDefinitionId", "IN",
                "(SELECT processDefinitionId FROM ProcessDefinition WHERE owner = " + me + " OR state = 1)"));
            break;
        case LIST_MY_INACTIVE_PLANS:
            v.addElement(crit("owner", "=", me));
            v.addElement(crit("state", "<>", "1"));
            break;
        // LIST_INSTANCES, LIST_ALL_PLANS and both archive lists add no criterion; the rowKind call
        // only rejects unknown types before any filter is read.
        default:
            rowKind(listType);
        }
        // Filters come after the list's own criteria, each one checked and rebuilt by filter
        // against the list's row kind.
        for (int i = 0; i < filters.size(); i++) {
            Object[] f = (Object[]) filters.elementAt(i);
            v.addElement(filter(rowKind(listType), ((Integer) f[0]).intValue(), (String) f[1], (String) f[2]));
        }
        CriteriaStruct[] list = new CriteriaStruct[v.size()];
        v.copyInto(list);
        return list;
    }

    /**
     * One filter as a criterion on the row kind: 0 plan id, 2 plan name (plans), 5 process id,
     * 11 plan name (instances, work items), 13 parent process id, 34 due date in milliseconds
     * (work items).
     */
    static CriteriaStruct filter(int kind, int field, String op, String value) throws ModelException
    {
        // The table's entries are all different, so at most one matches. For example, " like "
        // maps to LIKE, while "; DROP" matches none and is rejected.
        String sqlOp = null;
        for (int i = 0; i < OPERATORS.length; i++)
            if (OPERATORS[i].equalsIgnoreCase(op.trim()))
                sqlOp = OPERATORS[i];
        if (sqlOp == null)
            throw new ModelException(WFSessionImpl.ERR_LIST, "operator not allowed: " + op);
        // For example, with an instance list, field 11, operator LIKE and value 'Order%', the
        // criterion is processDefinitionId IN (SELECT processDefinitionId FROM ProcessDefinition
        // WHERE label LIKE 'Order%').
        String text = unquote(value);
        switch (field) {
        case 0:
            if (kind != ARCHIVE)
                return crit("processDefinitionId", sqlOp, number(text));
            break;
        case 2:
            if (kind == PLAN)
                return crit("label", sqlOp, quote(text));
            break;
        case 5:
            if (kind == PROC || kind == WI)
                return crit("processInstanceId", sqlOp, number(text));
            break;
        case 11:
            if (kind == WI)
                return crit("processDefinitionLabel", sqlOp, quote(text));
            if (kind == PROC)
                return crit("processDefinitionId", "IN",
                    "(SELECT processDefinitionId FROM ProcessDefinition WHERE label " + sqlOp + " " + quote(text) + ")");
            break;
        case 13:
            if (kind == PROC)
                return crit("parentId", sqlOp, number(text));
            if (kind == WI)
                return crit("processInstanceId", "IN",
                    "(SELECT processInstanceId FROM ProcessInstance WHERE parentId " + sqlOp + " " + number(text) + ")");
            break;
        case 34:
            if (kind == WI) {
                // number checks the text first; the milliseconds are formatted in the JVM's
                // default time zone, so 0 becomes 1970-01-01 00:00:00.000 when that zone is UTC.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(Long.parseLong(number(text))));
                return crit("workItemActivityInstanceId", "IN",
                    "(SELECT activityInstanceId FROM ActivityInstance WHERE dueDateExpireTime " + sqlOp + " '" + time + "')");
            }
            break;
        default:
        }
        // Reached both for an unknown field code and for a known field that does not apply to this
        // row kind.
        throw new ModelException(WFSessionImpl.ERR_LIST, "filter field " + field + " does not apply to this list");
    }

    /** The text of a value given as 'text' (quotes doubled inside) or bare. */
    static String unquote(String value) throws ModelException
    {
        // Examples: 'it''s' gives it's; 'it's' is rejected, because a lone quote stays after
        // removing the doubled ones; '' gives an empty text; a bare abc gives abc; a null value
        // gives an empty text.
        String v = value == null ? "" : value.trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            String inner = v.substring(1, v.length() - 1);
            if (inner.replace("''", "").indexOf('\'') >= 0)
                throw new ModelException(WFSessionImpl.ERR_LIST, "bad filter value: " + value);
            return inner.replace("''", "'");
        }
        // A bare value may not hold any quote, so the only way to pass one is doubled inside a
        // quoted value.
        if (v.indexOf('\'') >= 0)
            throw new ModelException(WFSessionImpl.ERR_LIST, "bad filter value: " + value);
        return v;
    }

    static String quote(String text)
    {
        // Doubles every quote so the text stays one SQL string literal; null becomes the empty
        // literal ''.
        return "'" + (text == null ? "" : text.replace("'", "''")) + "'";
    }

    static String number(String text) throws ModelException
    {
        try {
            // Re-prints the parsed value, so " 007 " becomes 7; text out of long range or not
            // numeric throws NumberFormatException and is rejected.
            return Long.toString(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            throw new ModelException(WFSessionImpl.ERR_LIST, "not a number: " + text);
        }
    }

    public void addFilter(int field, String operator, String value) throws ModelException
    {
        // Stored unchecked; a bad filter only fails when a list opens, and it stays in the Vector,
        // so every later open of this list fails too.
        filters.addElement(new Object[] { new Integer(field), operator, value });
    }

    public void openList(int listType) throws ModelException
    {
        openBatchedList(listType);
    }

    public void openBatchedList(int listType) throws ModelException
    {
        // Any previous iterator and any objects not yet handed out are dropped first, even when
        // the open below fails.
        closeIterator();
        // LIST_LAST takes both the type and the filters Vector saved by the session's last
        // successful open, replacing this list's own filters.
        if (listType == LIST_LAST) {
            Object[] last = (Object[]) lastList.get(session);
            if (last == null)
                throw new ModelException(WFSessionImpl.ERR_LIST, "no list opened before");
            listType = ((Integer) last[0]).intValue();
            filters = (Vector) last[1];
        }
        CriteriaStruct[] crit = criteria(listType, session.getUserName(), filters);
        try {
            String[] cols = columns(listType);
            iterator = session.agent().createElementIterator(objects(listType), crit, cols,
                new OrderByStruct[] { new OrderByStruct(cols[0], true) });
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "openList " + listType);
        }
        // The type and the saved last list change only after the iterator was created.
        this.listType = listType;
        lastList.put(session, new Object[] { new Integer(listType), filters });
    }

    public Object[] getAllObjects() throws ModelException
    {
        Vector all = new Vector();
        Object[] batch;
        // Objects read at open for notification come first, then the iterator in batches of 100
        // until getNextBatch returns null.
        while ((batch = getNextBatch(100)) != null)
            for (int i = 0; i < batch.length; i++)
                all.addElement(batch[i]);
        return all.toArray();
    }

    /** The next objects of the open list; null once all were read. */
    public Object[] getNextBatch(int count) throws ModelException
    {
        // Objects kept from a notification open are handed out before any row of the iterator, up
        // to count at a time.
        if (opened.size() > 0) {
            Object[] list = new Object[Math.min(count, opened.size())];
            for (int i = 0; i < list.length; i++)
                list[i] = opened.remove(0);
            return list;
        }
        if (iterator == null)
            throw new ModelException(WFSessionImpl.ERR_LIST, "list not open");
        IteratorElement[] rows;
        try {
            rows = iterator.getNextN(count);
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "getNextBatch");
        }
        // Both null and an empty batch from the server mark the end of the list.
        if (rows == null || rows.length == 0)
            return null;
        Object[] list = new Object[rows.length];
        for (int i = 0; i < rows.length; i++)
            list[i] = toObject(rows[i].values);
        return list;
    }

    /**
     * Skips to the start'th object (0 = the first) and reads count objects from there; an empty
     * array when none is there (yet), as the suites that poll a list for a work item read it.
     */
    public Object[] getNextBatch(long start, int count) throws ModelException
    {
        // Reopens the list each call, so start counts from a fresh read. For example, start 250
        // and count 10 skip batches of 100, 100 and 50, then read 10.
        openBatchedList(listType);
        for (long skipped = 0; skipped < start; ) {
            Object[] b = getNextBatch((int) Math.min(100, start - skipped));
            if (b == null)
                return new Object[0];
            skipped += b.length;
        }
        Object[] b = getNextBatch(count);
        return b == null ? new Object[0] : b;
    }

    private Object toObject(ValueElement[] row) throws ModelException
    {
        // Plans and instances are built from the id in column 0; an archived row gives its label,
        // column 1, as a String.
        switch (rowKind(listType)) {
        case WI: return new WorkItemImpl(session, row);
        case PROC: return new ProcessInstanceImpl(Long.parseLong(row[0].value), session);
        case PLAN: return new PlanImpl(Long.parseLong(row[0].value), session);
        default: return row[1].value;
        }
    }

    public void closeList() throws ModelException
    {
        closeIterator();
    }

    private void closeIterator()
    {
        // Clearing opened here means a reopen never hands out objects left over from an earlier
        // notification open.
        opened.removeAllElements();
        close(session, iterator);
        iterator = null;
    }

    static void close(WFSessionImpl session, TWFElementIterator it)
    {
        // A failure to close is only logged, so closing a list never throws.
        if (it == null)
            return;
        try {
            session.agent().closeElementIterator(it);
        } catch (Exception e) {
            Log.println(2, "closeElementIterator: " + e);
        }
    }

    /** All rows of a table or view that match the criteria. */
    static ValueElement[][] query(WFSessionImpl session, String objects, String[] columns, CriteriaStruct[] crit) throws ModelException
    {
        TWFElementIterator it = null;
        Vector rows = new Vector();
        try {
            // The rows come unordered; the iterator is closed in the finally block whether reading
            // succeeds or fails.
            it = session.agent().createElementIterator(objects, crit, columns, new OrderByStruct[0]);
            IteratorElement[] batch;
            // Stops on a null or empty batch, like getNextBatch.
            while ((batch = it.getNextN(100)) != null && batch.length > 0)
                for (int i = 0; i < batch.length; i++)
                    rows.addElement(batch[i].values);
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, objects);
        } finally {
            close(session, it);
        }
        ValueElement[][] list = new ValueElement[rows.size()][];
        rows.copyInto(list);
        return list;
    }

    /**
     * Opens the list and tells the listener of every later change: objects added, removed or
     * changed in state. The caller reads the objects the list held when it opened (those the
     * listener compares with first). The list is read again on each notification the server
     * publishes on the JMS topic (settings JmsNamingProvider, JmsNamingProviderURL, JmsFactory,
     * JmsTopic of the session), and every two seconds without one.
     */
    public void openListWithNotification(int listType, WFObjectListListener l) throws ModelException
    {
        // Any earlier listener and iterator are stopped first; the full read below fills opened,
        // so the caller's next getNextBatch calls hand out exactly the objects the listener starts
        // comparing with.
        closeListWithNotification(l);
        openBatchedList(listType);
        Hashtable first = new Hashtable();
        Object[] all = getAllObjects();
        for (int i = 0; i < all.length; i++) {
            first.put(key(all[i]), all[i]);
            opened.addElement(all[i]);
        }
        listener = new ListenerThread(l, first);
        // JMS is used only when both JmsTopic and JmsFactory are set; otherwise the thread rereads
        // the list every two seconds.
        if (session.props.getProperty("JmsTopic") != null && session.props.getProperty("JmsFactory") != null)
            listener.jms = new JmsNtfxAdapterEE(session.props, session.props.getProperty("JmsTopic"), listener.events);
        listener.start();
    }

    public void closeListWithNotification(WFObjectListListener l) throws ModelException
    {
        if (listener != null) {
            // Clearing the flag and interrupting wakes the thread from its sleep so it ends
            // promptly.
            listener.running = false;
            listener.interrupt();
            if (listener.jms != null)
                listener.jms.closeConnection();
            listener = null;
        }
        closeIterator();
    }

    /** The list's objects by id as the server holds them now, read apart from the open list. */
    private Hashtable snapshot() throws ModelException
    {
        Hashtable map = new Hashtable();
        // A separate query with the current criteria, so the iterator of the open list is not
        // moved.
        ValueElement[][] rows = query(session, objects(listType), columns(listType),
            criteria(listType, session.getUserName(), filters));
        for (int i = 0; i < rows.length; i++) {
            Object o = toObject(rows[i]);
            map.put(key(o), o);
        }
        return map;
    }

    private static Object key(Object o)
    {
        // Objects are keyed by their numeric id; an archived label is its own key, so archived
        // rows with the same label count as one.
        if (o instanceof WorkItemImpl) return new Long(((WorkItemImpl) o).id);
        if (o instanceof ProcessInstanceImpl) return new Long(((ProcessInstanceImpl) o).getId());
        if (o instanceof PlanImpl) return new Long(((PlanImpl) o).getId());
        return o;
    }

    private static int state(Object o)
    {
        if (o instanceof WorkItemImpl) return ((WorkItemImpl) o).state;
        if (o instanceof ProcessInstanceImpl) return ((ProcessInstanceImpl) o).pis.state;
        if (o instanceof PlanImpl) return ((PlanImpl) o).state;
        // Archived labels always give 0, so they are reported only as added or removed, never as
        // modified.
        return 0;
    }

    /**
     * Reads the list again after each notification (or two seconds) and reports the changes.
     */
    class ListenerThread extends Thread
    {
        WFObjectListListener l;
        Hashtable last;
        /**
         * The JMS adapter is given this queue; the thread only checks it for entries and empties
         * it.
         */
        Queue events = new Queue();
        JmsNtfxAdapterEE jms;
        /**
         * Volatile so the stop flag set by closeListWithNotification is seen by this thread.
         */
        volatile boolean running = true;

        ListenerThread(WFObjectListListener l, Hashtable first)
        {
            this.l = l;
            this.last = first;
            // A daemon thread, so a listener left running does not keep the JVM alive.
            setDaemon(true);
        }

        public void run()
        {
            while (running) {
                try {
                    // Waits up to 20 × 100 ms = 2 s, ending early when a notification arrives or
                    // the listener is stopped.
                    for (int i = 0; i < 20 && events.size() == 0 && running; i++)
                        Thread.sleep(100);
                    // All queued notifications are dropped together, so several at once cause a
                    // single reread.
                    while (events.size() > 0)
                        events.remove();
                    if (!running)
                        break;
                    Hashtable now = snapshot();
                    java.util.Enumeration keys = now.keys();
                    while (keys.hasMoreElements()) {
                        Object k = keys.nextElement();
                        Object before = last.get(k);
                        // A new id is reported as added, a changed state as modified; an unchanged
                        // entry keeps the object the listener already had, so the same instance
                        // stays in place across rounds.
                        if (before == null)
                            l.objectAdded(now.get(k));
                        else if (state(before) != state(now.get(k)))
                            l.objectModified(now.get(k));
                        else
                            now.put(k, before);
                    }
                    // Ids held in the last round but missing now are reported as removed, with the
                    // object the listener saw before.
                    keys = last.keys();
                    while (keys.hasMoreElements()) {
                        Object k = keys.nextElement();
                        if (!now.containsKey(k))
                            l.objectRemoved(last.get(k));
                    }
                    // The current snapshot becomes the base for the next comparison only after all
                    // changes were reported.
                    last = now;
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Any other failure is only logged; the loop then waits and tries again with
                    // the same base.
                    Log.println(1, "list notification: " + e);
                }
            }
        }
    }
}
