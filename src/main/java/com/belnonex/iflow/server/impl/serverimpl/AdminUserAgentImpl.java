/*
 * Adds administrative operations to the ordinary user agent: deleting definitions and instances,
 * publishing, copying a definition into a new version, reading version history and logging other
 * clients out. Each database-backed operation checks the login, borrows a connection from the
 * shared adapter and returns it through release in a finally block, so an exception does not keep
 * the connection. failed turns any other exception into a ServerOperationFailed carrying the
 * operation's code, and passes one that is already a ServerOperationFailed through unchanged.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.TWFProcessDefinitionImpl;
import com.belnonex.iflow.server.intf.AdminUserAgent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.UserAgent;

import java.rmi.MarshalledObject;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The agent of a client logged in with the admin role (ServerImpl.adminLogin checks the role):
 * publishes, versions and deletes definitions, deletes instances and logs users out.
 */
public class AdminUserAgentImpl extends UserAgentImpl implements AdminUserAgent
{
    public AdminUserAgentImpl(String name, String password, ServerEnvServices svcs, long clientId)
    {
        super(name, password, svcs, clientId);
        // Gives this agent's log lines this class's name.
        dLog = new DebugLog("AdminUserAgentImpl");
    }

    public void deleteProcessDefinition(long procDefId) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
            // The row is deleted before the element is removed from the life cycle controller. If
            // the database call throws, the controller keeps the element and the caller gets
            // 10400.
            db.deleteProcessDefinition(procDefId);
            svcs.lc.removeTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, procDefId);
        } catch (Exception e) {
            throw failed(10400, "deleteProcessDefinition", e);
        } finally {
            release(db);
        }
    }

    public void deleteProcessInstance(long procInstId) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
            db.deleteProcessInstance(procInstId);
            // Same order as for definitions. A failed database delete leaves the instance in the
            // controller and reports 10401.
            svcs.lc.removeTWFElement(TWFElementTypeEnum.ProcessInstanceElement, procInstId);
        } catch (Exception e) {
            throw failed(10401, "deleteProcessInstance", e);
        } finally {
            release(db);
        }
    }

    /**
     * Validates the definition through its process type (10416 when it is not valid), stores it
     * as Published, switches its access controller and makes it the published version of its
     * label.
     */
    public void publishProcessDefinition(long procDefId) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        try {
            // Validation runs on the full details before a connection is taken. An invalid
            // definition therefore fails with 10416 and leaves the database untouched. failed
            // passes that exception through with the validator's message intact.
            TWFProcessDefinition procDef = getProcessDefinition(procDefId);
            ProcessDefinitionStruct pds = procDef.getAllDetails(getClientContext());
            String invalid = TWFProcessDefinitionImpl.validateProcessDefinition(svcs, pds);
            if (invalid != null && invalid.length() > 0)
                throw new ServerOperationFailed(10416, invalid);
            db = ServerEnvServices.dbAdapter.getConnection();
            // The database row is updated before the access controller switches. If the update
            // throws, the definition keeps its old controller.
            pds.state = ProcessDefinitionStatesEnum.Published.value();
            svcs.updateProcessDefinition(pds, db);
            procDef.switchAccessController(ProcessDefinitionStatesEnum.Published.value());
            ProcessDefinitionVersionStruct pdVer = null;
            try {
                pdVer = db.getProcessDefinitionVersionStruct(pds.label);
            } catch (DbOperationFailed none) {
                // a label without version rows: nothing to mark as published
            }
            // pdVer stays null both when the lookup threw and when it returned null. In either
            // case only the definition itself is published.
            if (pdVer != null) {
                pdVer.publishedProcessDefinitionId = procDefId;
                db.updateProcessDefinitionVersion(pdVer, pds.label);
            }
        } catch (Exception e) {
            throw failed(10416, "publishProcessDefinition", e);
        } finally {
            release(db);
        }
    }

    /**
     * Copies the definition of label at versionFrom ("major.minor"; empty: the latest version)
     * into a new draft, the next minor version after the label's latest, whose parent is the
     * copied version. The copy and its nodes, arrows, timers and triggers get new ids (triggers
     * have no id counter of their own and take ids of the activity-definition counter).
     */
    public long createProcessDefinitionVersion(String label, String comment, String versionFrom) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        ProcessDefinitionVersionStruct ver;
        ProcessDefinitionStruct pds;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
            ver = db.getProcessDefinitionVersionStruct(label);
            // With a null or blank versionFrom the copy starts from the label's latest definition.
            long fromId = ver.latestProcessDefinitionId;
            if (versionFrom != null && versionFrom.trim().length() > 0) {
                // versionFrom "2.3" gives dot 1, major 2 and minor 3. A string without a dot makes
                // substring(0, -1) throw, which is reported as 10400.
                int dot = versionFrom.indexOf('.');
                fromId = db.getProcessDefinitionForVersion(label, Integer.parseInt(versionFrom.substring(0, dot).trim()),
                        Integer.parseInt(versionFrom.substring(dot + 1).trim())).processDefinitionId;
            }
            // Sending the details through MarshalledObject and back yields a deep copy by
            // serialization. Renumbering the copy below therefore leaves the loaded definition's
            // struct as it was.
            pds = (ProcessDefinitionStruct) new MarshalledObject(getProcessDefinition(fromId).getAllDetails(getClientContext())).get();
        } catch (Exception e) {
            throw failed(10400, "createProcessDefinitionVersion", e);
        } finally {
            release(db);
        }
        // From here on exceptions are no longer wrapped by failed. The connection was already
        // released above.
        long pdId = getNewObjectId(DbObjectTypeEnum.ProcessType);
        // Maps each old activity-definition id to its new one so that arrows and process-level
        // triggers can be rewired. For example, if node 17 becomes 5021, an arrow 17→18 becomes
        // 5021→(new id of 18).
        Hashtable nodeIds = new Hashtable();
        for (ActivityDefinitionStruct a : pds.activityDefinitions) {
            long id = getNewObjectId(DbObjectTypeEnum.ActivityDefinition);
            nodeIds.put(new Long(a.activityDefinitionId), new Long(id));
            a.activityDefinitionId = id;
            a.processDefinitionId = pdId;
            for (ActivityTimerDefinitionStruct t : a.timerDefinitions) {
                t.timerDefinitionId = getNewObjectId(DbObjectTypeEnum.ActivityTimer);
                t.activityDefinitionId = id;
            }
            for (TriggerDefinitionStruct t : a.triggerDefinitions) {
                // Activity triggers draw from the ActivityDefinition counter, like the nodes
                // themselves, and point to the node's new id.
                t.id = getNewObjectId(DbObjectTypeEnum.ActivityDefinition);
                t.processDefinitionId = pdId;
                t.activityDefinitionId = id;
            }
        }
        for (ArrowDefinitionStruct a : pds.arrowDefinitions) {
            a.arrowDefinitionId = getNewObjectId(DbObjectTypeEnum.ArrowDefinition);
            a.processDefinitionId = pdId;
            // Both ends of every arrow must be copied nodes. Otherwise the map returns null and
            // the unboxing throws.
            a.srcActivityDefinitionId = ((Long) nodeIds.get(new Long(a.srcActivityDefinitionId))).longValue();
            a.targetActivityDefinitionId = ((Long) nodeIds.get(new Long(a.targetActivityDefinitionId))).longValue();
        }
        for (ProcessTimerDefinitionStruct t : pds.timerDefinitions) {
            t.timerDefinitionId = getNewObjectId(DbObjectTypeEnum.ProcessTimer);
            t.processDefinitionId = pdId;
        }
        for (TriggerDefinitionStruct t : pds.triggerDefinitions) {
            t.id = getNewObjectId(DbObjectTypeEnum.ActivityDefinition);
            t.processDefinitionId = pdId;
            // A process-level trigger whose activity is not among the copied nodes keeps its
            // activityDefinitionId unchanged.
            if (nodeIds.containsKey(new Long(t.activityDefinitionId)))
                t.activityDefinitionId = ((Long) nodeIds.get(new Long(t.activityDefinitionId))).longValue();
        }
        pds.processDefinitionId = pdId;
        pds.dataset.definitionId = pdId;
        // The parent is read from the source's numbers before they are overwritten. Copying 1.2
        // while the label's latest is 1.5 gives parent "1.2" and new version 1.6.
        pds.parentVersion = pds.majorVersion + "." + pds.minorVersion;
        pds.majorVersion = ver.latestMajorVersion;
        pds.minorVersion = ver.latestMinorVersion + 1;
        // A null comment is stored as an empty string.
        pds.versionComment = comment == null ? "" : comment;
        pds.creationTime = System.currentTimeMillis();
        // The copy is stored through the inherited createProcessDefinition, and the caller gets
        // the new definition id.
        createProcessDefinition(pds);
        return pdId;
    }

    public ProcDefVersionHistoryStruct[] getProcessDefinitionVersionHistory(String label) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
            // Returning from inside try still runs finally, so the connection is released after
            // the history is read.
            return db.getProcDefVersionHistory(label);
        } catch (Exception e) {
            throw failed(10400, "getProcessDefinitionVersionHistory", e);
        } finally {
            release(db);
        }
    }

    public void logoutAllUsers() throws ServerOperationFailed
    {
        checkLoggedIn();
        // getAllUserAgents returns a clone. Logouts that remove entries from the authenticator
        // therefore do not disturb this enumeration.
        Hashtable all = svcs.au.getAllUserAgents();
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            UserAgent ua = (UserAgent) e.nextElement();
            // The calling admin's own agent is skipped. A failing logout is logged at level 1, and
            // the loop goes on to the rest.
            if (ua != this) {
                try {
                    ua.logout();
                } catch (Exception ex) {
                    dLog.prn(1, "logoutAllUsers: " + ex);
                }
            }
        }
    }

    private ServerOperationFailed failed(int code, String where, Exception e)
    {
        // Passing an existing ServerOperationFailed through keeps its original code, such as 10416
        // from validation.
        if (e instanceof ServerOperationFailed)
            return (ServerOperationFailed) e;
        ServerOperationFailed sof = new ServerOperationFailed(code, e);
        // Only newly wrapped failures are logged here, at level 0.
        dLog.prn(0, where + ": " + sof);
        return sof;
    }

    private void release(DbConnection db)
    {
        if (db != null) {
            // A failure to release is only logged at level 1. It does not replace the operation's
            // result or its own exception.
            try {
                ServerEnvServices.dbAdapter.releaseConnection(db);
            } catch (Exception e) {
                dLog.prn(1, "releaseConnection: " + e);
            }
        }
    }
}
