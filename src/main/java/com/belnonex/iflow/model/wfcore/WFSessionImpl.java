/*
 * Connects a client to the workflow server over RMI and keeps one logged-in agent and its client
 * context for later calls. logIn resolves the Server through the registry, logs in as a user or an
 * admin according to the constructor flag, and stores the agent and its context. Later server
 * calls go through agent() or adminAgent(), which throw ERR_NOT_LOGGED_IN before logIn or after
 * logOut. fail turns other exceptions from server calls into ModelExceptions with code ERR_SERVER.
 * Deleting or publishing a plan, or deleting an instance, also drops that object's entry from the
 * ProcessDefinitionProxy or ProcessInstanceProxy shared maps.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.model.util.Env;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.server.intf.AdminUserAgent;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.UserAgent;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

/**
 * A session with the workflow server over RMI. The server is found in the RMI registry named by
 * java.naming.provider.url (rmi://host:port); logIn takes the server's bound name or
 * "<host>Flow", the workflow server of that host. A user session logs in through
 * Server.login, an admin session through Server.adminLogin.
 */
public class WFSessionImpl implements WFAdminSession
{
    /**
     * Codes this class and WorkItemImpl give to ModelException: 11200 for any failed server call
     * wrapped by fail, 11201 when no agent is held or it is not an AdminUserAgent, and 11202 when
     * no server or work item is found.
     */
    public static final int ERR_SERVER = 11200;
    public static final int ERR_NOT_LOGGED_IN = 11201;
    public static final int ERR_NOT_FOUND = 11202;
    public static final int ERR_XPDL = 11203;
    public static final int ERR_LIST = 11204;

    Properties props = new Properties();
    boolean admin;
    String userName;
    String namingContext;
    /**
     * Null until logIn gets past the login call, and again after logOut; agent() and adminAgent()
     * check it before each server call.
     */
    UserAgent agent;
    /**
     * Client context from the agent, passed to instance and work item calls through context();
     * cleared together with agent.
     */
    String context;

    public WFSessionImpl(boolean admin)
    {
        this.admin = admin;
    }

    /** Settings from the system properties. */
    public void initForApplication() throws ModelException
    {
        props = new Properties();
        // Copies the system properties as they are now, so later System.setProperty calls are not
        // seen.
        props.putAll(System.getProperties());
    }

    public void initForApplication(Object app, Properties props) throws ModelException
    {
        // The given Properties is kept, not copied, so entries the caller adds before logIn still
        // count; null gives empty settings.
        this.props = props == null ? new Properties() : props;
    }

    /** Kept for the CORBA-era clients; RMI needs no naming context. */
    public void setNamingContext(String namingContext)
    {
        this.namingContext = namingContext;
    }

    public void logIn(String serverName, String userName, String password) throws ModelException
    {
        try {
            Server server = resolveServer(props.getProperty("java.naming.provider.url", "rmi://localhost:1099"), serverName);
            // The admin flag from the constructor picks the login call; userName changes only once
            // both login and getClientContext succeed.
            agent = admin ? server.adminLogin(userName, password) : server.login(userName, password);
            context = agent.getClientContext();
            this.userName = userName;
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "logIn " + userName);
        }
    }

    /**
     * The server bound under serverName in the registry of the URL, or, for "<host>Flow" or a
     * name not bound, the one workflow server bound in the registry of that host. Its
     * "Version=..,Build=.." binding fills Env.
     */
    static Server resolveServer(String url, String serverName) throws Exception
    {
        // A URL without a host uses localhost, and one without a port uses 1099, the RMI registry
        // default.
        URI uri = new URI(url);
        String host = uri.getHost() == null ? "localhost" : uri.getHost();
        int port = uri.getPort() < 0 ? 1099 : uri.getPort();
        Registry reg = LocateRegistry.getRegistry(host, port);
        String[] names = reg.list();
        String found = null;
        // An exact name match in the registry of the URL wins over any fallback below.
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(serverName))
                found = names[i];
        // For a "<host>Flow" name with no exact match, the registry on that host at the same port
        // is listed instead. Example: serverName "alphaFlow" with URL host localhost gives h =
        // "alpha", so alpha's registry is searched; if h equals the URL host, ignoring case, the
        // first registry is kept.
        if (found == null && serverName != null && serverName.endsWith("Flow")) {
            String h = serverName.substring(0, serverName.length() - 4);
            if (h.length() > 0 && !h.equalsIgnoreCase(host)) {
                reg = LocateRegistry.getRegistry(h, port);
                names = reg.list();
            }
        }
        // Takes the first binding that is not a version entry and whose stub is a Server; a lookup
        // that throws is skipped so the scan goes on.
        for (int i = 0; i < names.length && found == null; i++) {
            try {
                if (names[i].indexOf("Version=") < 0 && reg.lookup(names[i]) instanceof Server)
                    found = names[i];
            } catch (Exception e) {
                // a binding of another kind whose classes this client lacks
            }
        }
        if (found == null)
            throw new ModelException(ERR_NOT_FOUND, "no workflow server " + serverName + " at " + url);
        // Version bindings are named found + "Version=" + version, optionally with ",Build=" +
        // build. Example: "alphaFlowVersion=3.1,Build=42" with found "alphaFlow" skips the 8
        // characters of "Version=", leaving "3.1,Build=42"; b is 3, so vVersion is "3.1", and b +
        // 7 skips ",Build=", so vBuild is "42". Without ",Build=", vBuild is "". If no such
        // binding exists, Env keeps its earlier values.
        for (int i = 0; i < names.length; i++)
            if (names[i].startsWith(found + "Version=")) {
                String v = names[i].substring(found.length() + 8);
                int b = v.indexOf(",Build=");
                Env.vVersion = b < 0 ? v : v.substring(0, b);
                Env.vBuild = b < 0 ? "" : v.substring(b + 7);
            }
        return (Server) reg.lookup(found);
    }

    public void logOut() throws ModelException
    {
        // Not logged in means nothing to do, and no error is raised.
        if (agent == null)
            return;
        try {
            // Clears this session's entries in the plan cache and the instance cache, both through
            // ProcessDefinitionProxy.clear, before the server logout.
            ProcessDefinitionProxy.clear(this, ProcessDefinitionProxy.pdCache);
            ProcessDefinitionProxy.clear(this, ProcessInstanceProxy.procInstCache);
            agent.logout();
        } catch (Exception e) {
            throw fail(e, "logOut");
        } finally {
            // Runs even when clearing or the logout throws, so the session is logged out locally
            // either way; userName is kept.
            agent = null;
            context = null;
        }
    }

    public String getUserName()
    {
        return userName;
    }

    public String getServerOption(String name) throws ModelException
    {
        try {
            return agent().getServerOption(name);
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "getServerOption " + name);
        }
    }

    UserAgent agent() throws ModelException
    {
        if (agent == null)
            throw new ModelException(ERR_NOT_LOGGED_IN, "not logged in");
        return agent;
    }

    AdminUserAgent adminAgent() throws ModelException
    {
        // agent() goes first, so a missing login reports "not logged in"; a user agent gets the
        // same code 11201 with the administrator message.
        if (!(agent() instanceof AdminUserAgent))
            throw new ModelException(ERR_NOT_LOGGED_IN, "not logged in as administrator");
        return (AdminUserAgent) agent;
    }

    String context() throws ModelException
    {
        // Called only for its not-logged-in check.
        agent();
        return context;
    }

    String contextOrNull()
    {
        // Returns null instead of throwing when no one is logged in.
        return context;
    }

    long newId(DbObjectTypeEnum type) throws ModelException
    {
        try {
            return agent().getNewObjectId(type);
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "new id");
        }
    }

    /**
     * A failed server call as a ModelException: the server's code and text, or 11200.
     */
    static ModelException fail(Exception e, String what)
    {
        if (e instanceof ModelException)
            return (ModelException) e;
        Throwable cause = e;
        // RMI wraps a server-side exception in ServerException; when the wrapped cause is an
        // IflowException, that cause is what the ModelException carries.
        if (e instanceof java.rmi.ServerException && e.getCause() instanceof IflowException)
            cause = e.getCause();
        return new ModelException(cause, ERR_SERVER, what);
    }

    public void deletePlan(long planId) throws ModelException
    {
        try {
            adminAgent().deleteProcessDefinition(planId);
            // After a successful delete, the plan's shared struct is dropped so no proxy reuses
            // it; the key is boxed as a Long to match the map's key.
            ProcessDefinitionProxy.pdStructShare.remove(new Long(planId));
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "deletePlan " + planId);
        }
    }

    public void deleteProcessInstance(long procInstId) throws ModelException
    {
        try {
            adminAgent().deleteProcessInstance(procInstId);
            // After a successful delete, the instance's shared struct is dropped, keyed by the
            // boxed id.
            ProcessInstanceProxy.piSharedStruct.remove(new Long(procInstId));
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "deleteProcessInstance " + procInstId);
        }
    }

    public void publishPlan(long planId) throws ModelException
    {
        try {
            adminAgent().publishProcessDefinition(planId);
            // Publishing changes the plan's state, so a cached struct would show the old one.
            ProcessDefinitionProxy.pdStructShare.remove(new Long(planId));
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "publishPlan " + planId);
        }
    }

    /** Stores a plan given as XPDL. */
    public Plan createPlanFromXML(String xml) throws ModelException
    {
        PlanImpl p = new PlanImpl();
        // The session is set before conversion and before createProcessDef, which stores the plan.
        p.setWFSession(this);
        p.convertFromXPDL(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return p.createProcessDef();
    }

    /** A stored plan as XPDL. */
    public String savePlanToXML(long planId) throws ModelException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PlanImpl(planId, this).convertToXPDL(out);
        // Decodes as UTF-8, the same encoding createPlanFromXML uses, so the output can be stored
        // again unchanged.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public Plan createPlanVersion(String planName, String comment) throws ModelException
    {
        // The cast picks the String overload; a bare null would match both the Plan and the String
        // overloads.
        return createPlanVersion(planName, comment, (String) null);
    }

    /**
     * Stores a copy of the given plan, with new ids, as a new major version of planName with no
     * parent version; the given plan stays as it was.
     */
    public Plan createPlanVersion(String planName, String comment, Plan plan) throws ModelException
    {
        // Fetched first; it needs an admin login, so a user session fails before anything is
        // copied.
        PlanVersionHistoryElement[] hist = getPlanVersionHistory(planName);
        // The given plan is bound to this session as well, before its struct is read.
        plan.setWFSession(this);
        PlanImpl p = new PlanImpl();
        p.setWFSession(this);
        // Copying through the struct and renew leaves the given plan untouched.
        p.fromStruct(((PlanImpl) plan).toStruct());
        p.renew();
        p.name = planName;
        p.versionComment = comment;
        p.state = Plan.DRAFT;
        p.majorVersion = 1;
        p.minorVersion = 0;
        p.parentVersion = null;
        // Ends one above the highest major version in the history, or at 1 when there is none.
        // Example: majors 1, 3, 2 move majorVersion from 1 to 2, then to 4; 2 is below 4, so the
        // result is 4.
        for (int i = 0; i < hist.length; i++)
            if (hist[i].getMajorVersion() >= p.majorVersion)
                p.majorVersion = hist[i].getMajorVersion() + 1;
        return p.createProcessDef();
    }

    public Plan createPlanVersion(String planName, String comment, String versionFrom) throws ModelException
    {
        try {
            // The server creates the version; PlanImpl then loads the plan under the id it
            // returns.
            return new PlanImpl(adminAgent().createProcessDefinitionVersion(planName, comment, versionFrom), this);
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "createPlanVersion " + planName);
        }
    }

    public PlanVersionHistoryElement[] getPlanVersionHistory(String planName) throws ModelException
    {
        try {
            ProcDefVersionHistoryStruct[] h = adminAgent().getProcessDefinitionVersionHistory(planName);
            // A null history becomes an empty array.
            PlanVersionHistoryElement[] list = new PlanVersionHistoryElement[h == null ? 0 : h.length];
            for (int i = 0; i < list.length; i++)
                list[i] = new PlanVersionHistoryElement(h[i]);
            return list;
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "getPlanVersionHistory " + planName);
        }
    }

    /**
     * Hands a work item of assignee on to newAssignee (the instance's reassign of the work
     * item's activity instance).
     */
    public void reassign(String assignee, String newAssignee, long procInstId, long workItemId, boolean changeOwner) throws ModelException
    {
        // Loading the work item supplies its activity instance id, also for a completed item found
        // through the history.
        WorkItemImpl wi = new WorkItemImpl(workItemId, this);
        ProcessInstanceProxy p = ProcessInstanceProxy.get(this, procInstId);
        try {
            // The new assignee comes before the old one in this call; clearStruct afterwards makes
            // the instance reread its state.
            p.handle.reassign(context(), wi.activityInstanceId, newAssignee, assignee, changeOwner);
            p.clearStruct();
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "reassign " + workItemId);
        }
    }

    public void logoutAllUsers() throws ModelException
    {
        try {
            // Needs an admin login.
            adminAgent().logoutAllUsers();
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, "logoutAllUsers");
        }
    }
}
