/*
 * Hands out rows of a table or view in pages through getNextN, opening and releasing a database
 * connection for each read. Without an order, the position between calls is lastId, parsed from
 * the first column of the last row handed out, and each call reads up to n rows after it. With an
 * order, the first call reads the rows once into ordered, and later calls slice that array at the
 * cursor next. setObjectId only sets the id shown in trace output.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.TWFElementIterator;

/**
 * A list of rows of a table or view, read through DbConnection.getIteratorValues. Without an
 * order the rows are read in blocks after the last id (first column) handed out; with an
 * order they are read once and handed out in that order.
 */
public class TWFElementIteratorImpl implements TWFElementIterator
{
    private DebugLog dLog = new DebugLog("TWFElementIteratorImpl");
    private transient ServerEnvServices svcs;
    private String objects;
    private CriteriaStruct[] criteria;
    private String[] fields;
    private OrderByStruct[] orderBy;
    private long objectId;
    /**
     * Start position for unordered reads, passed as the after argument on the first call.
     */
    private long lastId = -1;
    /**
     * Stays null until the first ordered call, then is kept for the iterator's life and never read
     * again.
     */
    private IteratorElement[] ordered;
    /**
     * Index in ordered of the first row not yet handed out.
     */
    private int next = 0;

    public TWFElementIteratorImpl(String objects, CriteriaStruct[] selectConditions, String[] projectionFieldNames,
            OrderByStruct[] orderByFieldNames, ServerEnvServices svcs, TWFFilter filter)
    {
        this.objects = objects;
        this.criteria = selectConditions;
        this.fields = projectionFieldNames;
        this.orderBy = orderByFieldNames;
        this.svcs = svcs;
    }

    public void setObjectId(long id)
    {
        objectId = id;
    }

    /** Up to n further rows; an empty array at the end of the list. */
    public synchronized IteratorElement[] getNextN(int n) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("getNextN(" + n + ") of iterator " + objectId + " on " + objects);
        // Decided on each call, and an empty orderBy array counts as no order.
        boolean inOrder = orderBy != null && orderBy.length > 0;
        if (inOrder && ordered == null)
            ordered = toElements(read(-1, 0));
        if (inOrder) {
            // Clamps the page to the rows left. With 10 rows, next 8 and n 5, count is min(5, 2) =
            // 2. Once next reaches 10, count is 0 and an empty array is returned. A negative n
            // also gives 0.
            int count = Math.max(0, Math.min(n, ordered.length - next));
            IteratorElement[] part = new IteratorElement[count];
            System.arraycopy(ordered, next, part, 0, count);
            next += count;
            return part;
        }
        IteratorElement[] part = toElements(read(lastId, n));
        // An empty page leaves lastId as it was, so calls after the end keep asking for rows after
        // the same id.
        if (part.length > 0)
            lastId = Long.parseLong(part[part.length - 1].values[0].value);
        return part;
    }

    /**
     * Any failure to connect or read becomes ServerOperationFailed 10543 and is logged. The
     * finally block releases the connection. A failed release is only logged, so it neither hides
     * the rows nor replaces the thrown error.
     */
    private IteratorSet read(long after, int howMany) throws ServerOperationFailed
    {
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
            return db.getIteratorValues(objects, fields, after, howMany, orderBy, criteria);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10543, e);
            dLog.prn(0, "getNextN: " + sof);
            throw sof;
        } finally {
            if (db != null) {
                try {
                    ServerEnvServices.dbAdapter.releaseConnection(db);
                } catch (Exception e) {
                    dLog.prn(1, "releaseConnection: " + e);
                }
            }
        }
    }

    /**
     * One IteratorElement per row, in the order the set holds them.
     */
    private static IteratorElement[] toElements(IteratorSet set)
    {
        IteratorElement[] elements = new IteratorElement[set.rows.length];
        for (int i = 0; i < elements.length; i++)
            elements[i] = new IteratorElement(set.rows[i]);
        return elements;
    }
}
