package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import java.util.Hashtable;

/**
 * Hands out new database ids per object type. Ids are reserved from the database in blocks
 * through <code>DbAdapter.getMaxId</code>, so a restart never repeats one.
 */
public class ObjectIDFactory
{
    private static final short BLOCK_SIZE = 100;

    private DbAdapter dbAdapter;
    private Hashtable nextIds = new Hashtable();
    private Hashtable lastIds = new Hashtable();
    private DebugLog dLog = new DebugLog("ObjectIDFactory");

    public ObjectIDFactory(DbAdapter dbAdapter)
    {
        this.dbAdapter = dbAdapter;
    }

    public synchronized long getDBObjectID(DbObjectTypeEnum type) throws ServerOperationFailed
    {
        Long next = (Long) nextIds.get(type);
        Long last = (Long) lastIds.get(type);
        if (next == null || next.longValue() > last.longValue()) {
            long first;
            try {
                // getMaxId reserves BLOCK_SIZE ids and returns the first of the block
                first = dbAdapter.getMaxId(type, BLOCK_SIZE);
            } catch (Exception e) {
                dLog.prn(0, "getDBObjectID: " + e);
                throw new ServerOperationFailed(10000, e);
            }
            next = new Long(first);
            last = new Long(first + BLOCK_SIZE - 1);
            lastIds.put(type, last);
        }
        nextIds.put(type, new Long(next.longValue() + 1));
        return next.longValue();
    }
}
