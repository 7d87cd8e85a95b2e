package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

/**
 * Server utilities.
 */
public class SrvrUtils
{
    private static DebugLog dLog = new DebugLog("SrvrUtils");

    /**
     * Return the clientID for a context; the context itself is used as the clientID.
     */
    public static String getClientIDFromContext(String clientContext)
    {
        if (DebugLog.TRACE_INF) dLog.prn("getClientIDFromContext(clientContext)");

        // The context string is returned unchanged. A null context gives a null client id, and
        // equal contexts always map to the same client.
        return clientContext;
    }

    /**
     * Get defined ProcessDefinition IDs.
     * Returns null if the IDs could not be read.
    */
    public static long[] getAllProcessDefinitionIds()
    {
        DbConnection i_db = null;
        long[] ids = null;

        try
        {
            i_db = ServerEnvServices.dbAdapter.getConnection();
            ids = i_db.getAllProcessDefinitionIds();
        }
        catch (Exception e)
        {
            // Any failure while reading leaves ids null, and that null is what the caller gets.
            dLog.prn(e);
        }
        finally
        {
            if (i_db != null)
            {
                try
                {
                    // A failure to release is only logged under 10200's sibling code 14715 and
                    // does not change the returned ids.
                    ServerEnvServices.dbAdapter.releaseConnection(i_db);
                    i_db = null;
                }
                catch (Exception e)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(14715, e);
                    dLog.prn(0, "getAllProcessDefinitionIds: "+sof.getMessage());
                }
            }
        }
        return ids;
    }

}
