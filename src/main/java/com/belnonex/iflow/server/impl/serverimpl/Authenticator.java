package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.UserAgent;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Logs users in through the DD framework and keeps their user agents. Each logged-in client
 * gets a client context: a token that the client hands back with every call and that names
 * its user agent. The server's own requests use internal contexts "@" + name.
 */
public class Authenticator
{
    public static final int USER = 0;
    public static final int ADMIN = 1;
    public static final int CONNECTOR = 2;

    private ServerEnvServices svcs;
    private DebugLog dLog = new DebugLog("Authenticator");
    private SecureRandom random = new SecureRandom();
    /** client id (Long) to user agent */
    private Hashtable userAgents = new Hashtable();
    /** client context to client id (Long) */
    private Hashtable contexts = new Hashtable();
    /** client id (Long) to client context */
    private Hashtable contextOfClient = new Hashtable();
    /** client id (Long) to login name */
    private Hashtable names = new Hashtable();

    public Authenticator(ServerEnvServices svcs)
    {
        this.svcs = svcs;
    }

    /**
     * Logs the user in through the DD framework and creates the user agent of the kind asked
     * for; a refused login is 10125.
     */
    public UserAgent login(String name, String password, int kind) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("login(" + name + ")");
        long clientId;
        try {
            clientId = svcs.ddFramework.login(name, password);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10125, e);
            dLog.prn(0, "login: " + sof);
            throw sof;
        }
        if (clientId == 0) {
            ServerOperationFailed sof = new ServerOperationFailed(10125, name);
            dLog.prn(0, "login: " + sof);
            throw sof;
        }
        UserAgent ua;
        if (kind == ADMIN)
            ua = TransportFactory.createAdminUserAgent(name, password, clientId);
        else if (kind == CONNECTOR)
            ua = TransportFactory.createConnectorUserAgent(name, password, clientId);
        else
            ua = TransportFactory.createUserAgent(name, password, clientId);
        String context = clientId + ":" + Long.toHexString(random.nextLong());
        synchronized (this) {
            Long id = new Long(clientId);
            String old = (String) contextOfClient.get(id);
            if (old != null)
                contexts.remove(old);
            userAgents.put(id, ua);
            contexts.put(context, id);
            contextOfClient.put(id, context);
            names.put(id, name);
        }
        return ua;
    }

    /** Forgets the client; its context is no longer logged on. */
    public synchronized void logout(long clientId)
    {
        Long id = new Long(clientId);
        String context = (String) contextOfClient.remove(id);
        if (context != null)
            contexts.remove(context);
        userAgents.remove(id);
        names.remove(id);
    }

    public synchronized String getClientContext(long clientId)
    {
        return (String) contextOfClient.get(new Long(clientId));
    }

    /**
     * The login name of the context's client, the name of an internal context, or null. An
     * action agent's context is its name ("@.."), which its work items list as their responsible.
     */
    public synchronized String getClientLoginNameFromContext(String context)
    {
        if (context == null)
            return null;
        if (context.startsWith("@"))
            return svcs.agentMngr != null && svcs.agentMngr.isActionAgent(context) ? context : context.substring(1);
        Long id = (Long) contexts.get(context);
        return id == null ? null : (String) names.get(id);
    }

    /** "name,clientId" of a logged-on context; "," when it is not logged on. */
    public synchronized String getClientNameIdSetFromContext(String context)
    {
        Long id = context == null ? null : (Long) contexts.get(context);
        if (id == null)
            return ",";
        return names.get(id) + "," + id;
    }

    /**
     * Given an internal context, returns it; given a client's context (logged on or not), null;
     * given any other name, the server's internal context for that name.
     */
    public synchronized String getServerInternalContext(String nameOrContext)
    {
        if (nameOrContext == null)
            return null;
        if (nameOrContext.startsWith("@"))
            return nameOrContext;
        if (contexts.get(nameOrContext) != null || nameOrContext.indexOf(':') >= 0)
            return null;
        return "@" + nameOrContext;
    }

    /** The user agent of a logged-on context; null for internal or unknown contexts. */
    public synchronized UserAgent getUserAgentFromContext(String context)
    {
        Long id = context == null ? null : (Long) contexts.get(context);
        return id == null ? null : (UserAgent) userAgents.get(id);
    }

    public synchronized UserAgent getClient(long clientId) throws ServerOperationFailed
    {
        return (UserAgent) userAgents.get(new Long(clientId));
    }

    /** A copy of client id (Long) to user agent. */
    public synchronized Hashtable getAllUserAgents()
    {
        return (Hashtable) userAgents.clone();
    }
}
