package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.TWFProcessDefinitionImpl;
import com.belnonex.iflow.server.intf.AdminUserAgent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.UserAgent;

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
        dLog = new DebugLog("AdminUserAgentImpl");
    }

    public void deleteProcessDefinition(long procDefId) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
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
            TWFProcessDefinition procDef = getProcessDefinition(procDefId);
            ProcessDefinitionStruct pds = procDef.getAllDetails(getClientContext());
            String invalid = TWFProcessDefinitionImpl.validateProcessDefinition(svcs, pds);
            if (invalid != null && invalid.length() > 0)
                throw new ServerOperationFailed(10416, invalid);
            db = ServerEnvServices.dbAdapter.getConnection();
            pds.state = ProcessDefinitionStatesEnum.Published.value();
            svcs.updateProcessDefinition(pds, db);
            procDef.switchAccessController(ProcessDefinitionStatesEnum.Published.value());
            ProcessDefinitionVersionStruct pdVer = null;
            try {
                pdVer = db.getProcessDefinitionVersionStruct(pds.label);
            } catch (DbOperationFailed none) {
                // a label without version rows: nothing to mark as published
            }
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

    /** Copying a definition to a new version is not offered by this server: 10066. */
    public long createProcessDefinitionVersion(String label, String comment, String versionFrom) throws ServerOperationFailed
    {
        checkLoggedIn();
        throw new ServerOperationFailed(10066, "createProcessDefinitionVersion");
    }

    public ProcDefVersionHistoryStruct[] getProcessDefinitionVersionHistory(String label) throws ServerOperationFailed
    {
        checkLoggedIn();
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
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
        Hashtable all = svcs.au.getAllUserAgents();
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            UserAgent ua = (UserAgent) e.nextElement();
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
        if (e instanceof ServerOperationFailed)
            return (ServerOperationFailed) e;
        ServerOperationFailed sof = new ServerOperationFailed(code, e);
        dLog.prn(0, where + ": " + sof);
        return sof;
    }

    private void release(DbConnection db)
    {
        if (db != null) {
            try {
                ServerEnvServices.dbAdapter.releaseConnection(db);
            } catch (Exception e) {
                dLog.prn(1, "releaseConnection: " + e);
            }
        }
    }
}
