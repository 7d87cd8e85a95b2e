/*
 * Keeps one logged-in client's session. The constructor stores the user name, the shared
 * ServerEnvServices and the client id, and most other calls delegate to svcs, TransportFactory or
 * the static ServerEnvServices.dbAdapter. Nearly every public operation first runs checkLoggedIn.
 * That call marks pulse and refuses work once logout has set userName to null. pulse is the state
 * shared with outside callers: isAlive reads it, and setPulse is the only shown way to clear it.
 * logout must be the last call, since afterwards every checked operation fails with 10112.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.server.intf.UserAgent;

import java.lang.reflect.Field;
import java.rmi.RemoteException;

/**
 * A logged-in client's agent: hands out the definitions, instances and lists the client works
 * on, each reached with the client's context. Every call counts as the client's heartbeat.
 */
public class UserAgentImpl implements UserAgent
{
    /**
     * Transient, so it is not written when the agent is serialized. Nearly every operation
     * dereferences it.
     */
    protected transient ServerEnvServices svcs;
    /**
     * Also serves as the login flag. logout sets it to null, and checkLoggedIn and logout test for
     * null.
     */
    protected String userName;
    protected long clientId;
    /**
     * Starts true, so a new agent reads as alive. checkLoggedIn and getClientContext set it back
     * to true, and only setPulse can make it false.
     */
    protected boolean pulse = true;
    protected DebugLog dLog = new DebugLog("UserAgentImpl");

    /**
     * The password is neither stored nor checked here.
     */
    public UserAgentImpl(String name, String password, ServerEnvServices svcs, long clientId)
    {
        this.userName = name;
        this.svcs = svcs;
        this.clientId = clientId;
    }

    public long getClientId()
    {
        return clientId;
    }

    public String getUserName()
    {
        return userName;
    }

    public boolean isAlive()
    {
        return pulse;
    }

    public void setPulse(boolean pulse)
    {
        this.pulse = pulse;
    }

    /** Releases the client's elements and forgets its context; later calls fail with 10112. */
    public void logout()
    {
        if (DebugLog.TRACE_INF) dLog.prn("logout(" + userName + ")");
        // Makes a second logout a no-op, because userName is already null after the first.
        if (userName == null)
            return;
        // A failure while releasing resources is only logged, so svcs.au.logout and the clearing
        // of userName still happen.
        try {
            svcs.lc.releaseUserAgentResources(this);
        } catch (Exception e) {
            dLog.prn(1, "logout: " + e);
        }
        svcs.au.logout(clientId);
        // Set after svcs.au.logout, and from here on checkLoggedIn throws 10112.
        userName = null;
        TransportFactory.destroyUserAgent(this);
    }

    public String getClientContext()
    {
        // Marks the heartbeat without checking login, so it still reaches svcs.au after logout.
        pulse = true;
        return svcs.au.getClientContext(clientId);
    }

    public long getNewObjectId(DbObjectTypeEnum type) throws ServerOperationFailed
    {
        checkLoggedIn();
        return svcs.dbObjectIDFactory.getDBObjectID(type);
    }

    /**
     * Stores the definition as a draft and records it as the latest version of its label, in the
     * version row that sub-process nodes and publishing look the label up by.
     */
    public TWFProcessDefinition createProcessDefinition(ProcessDefinitionStruct pds) throws ServerOperationFailed
    {
        checkLoggedIn();
        // Calling getClientContext here also sets pulse. The definition object exists before its
        // version row is written, and if that write fails the caller gets 10400 instead of
        // procDef.
        TWFProcessDefinition procDef = TransportFactory.createProcessDefinition(pds, ProcessDefinitionStatesEnum.Draft.value(),
                getClientContext(), -1, userName);
        DbConnection db = null;
        try {
            db = ServerEnvServices.dbAdapter.getConnection();
            ProcessDefinitionVersionStruct ver = null;
            try {
                // A DbOperationFailed from this lookup is taken to mean no row exists yet, so ver
                // stays null. Any other exception reaches the outer catch.
                ver = db.getProcessDefinitionVersionStruct(pds.label);
            } catch (DbOperationFailed none) {
                // the first definition of this label
            }
            if (ver == null) {
                // The first row for a label records the given major and minor version and id as
                // the latest, with -1L in its second field.
                db.createProcessDefinitionVersion(new ProcessDefinitionVersionStruct(pds.label, -1L, pds.majorVersion,
                        pds.minorVersion, pds.processDefinitionId), pds.label);
            } else if (pds.majorVersion > ver.latestMajorVersion
                    || (pds.majorVersion == ver.latestMajorVersion && pds.minorVersion > ver.latestMinorVersion)) {
                // Only a strictly newer version replaces the row. For example, with 2.3 stored, an
                // incoming 2.5 or 3.0 updates it, while 2.3 or 1.9 leaves it pointing at the older
                // definition id.
                ver.latestMajorVersion = pds.majorVersion;
                ver.latestMinorVersion = pds.minorVersion;
                ver.latestProcessDefinitionId = pds.processDefinitionId;
                db.updateProcessDefinitionVersion(ver, pds.label);
            }
        } catch (Exception e) {
            // Every exception, runtime ones included, is wrapped as 10400 with the cause kept.
            throw new ServerOperationFailed(10400, e);
        } finally {
            if (db != null) {
                try {
                    // Runs in finally so the connection is returned on success and on failure. A
                    // release error is only logged, so it cannot replace the result or the 10400.
                    ServerEnvServices.dbAdapter.releaseConnection(db);
                } catch (Exception e) {
                    dLog.prn(1, "releaseConnection: " + e);
                }
            }
        }
        return procDef;
    }

    public TWFProcessDefinition getProcessDefinition(long procDefId) throws ServerOperationFailed
    {
        checkLoggedIn();
        // Passes this agent so the element is reached with its context. The cast assumes the
        // element type matches the requested enum.
        return (TWFProcessDefinition) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, procDefId, this);
    }

    public TWFProcessInstance getProcessInstance(long procInstId) throws ServerOperationFailed
    {
        checkLoggedIn();
        return (TWFProcessInstance) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, procInstId, this);
    }

    public TWFElementIterator createElementIterator(String objects, CriteriaStruct[] criteria, String[] projection,
            OrderByStruct[] orderBy) throws ServerOperationFailed
    {
        checkLoggedIn();
        // Each iterator gets its own new TWFFilter.
        return TransportFactory.createElementIterator(objects, criteria, projection, orderBy, new TWFFilter());
    }

    public void closeElementIterator(TWFElementIterator iterator)
    {
        // Has no login check and does not touch pulse, so iterators can still be closed after
        // logout.
        TransportFactory.destroyElementIterator(iterator);
    }

    public String[] getUserList(String roleName) throws ServerOperationFailed
    {
        checkLoggedIn();
        try {
            return svcs.dirSession.getUserList(roleName);
        } catch (Exception e) {
            throw new ServerOperationFailed(10125, e);
        }
    }

    public String[] getUserGroups() throws ServerOperationFailed
    {
        checkLoggedIn();
        try {
            return svcs.dirSession.getUserGroups();
        } catch (Exception e) {
            throw new ServerOperationFailed(10123, e);
        }
    }

    public String getServerOption(String name) throws ServerOperationFailed
    {
        checkLoggedIn();
        try {
            // The option name is prefixed with "v", so the name "X" reads the public field vX.
            // getField finds only public fields, inherited ones included.
            Field f = SystemEnvironment.class.getField("v" + name);
            // Passing null reads a static field. For an instance field it throws, and that
            // surfaces as 10121.
            Object value = f.get(null);
            return value == null ? null : value.toString();
        } catch (NoSuchFieldException e) {
            // An unknown option returns null, the same as an option whose value is null.
            return null;
        } catch (Exception e) {
            throw new ServerOperationFailed(10121, e);
        }
    }

    public TriggerFiredEvent[] processTriggerEvent(String eventXml) throws ServerOperationFailed
    {
        checkLoggedIn();
        // The first argument passed to processEvent is always null here.
        return svcs.trgrHandler.processEvent(null, eventXml);
    }

    /** Marks the heartbeat; a logged-out agent is refused with 10112. */
    protected void checkLoggedIn() throws ServerOperationFailed
    {
        // pulse is set before the check, so even a refused call counts as a heartbeat.
        pulse = true;
        if (userName == null)
            throw new ServerOperationFailed(10112, "logged out");
    }
}
