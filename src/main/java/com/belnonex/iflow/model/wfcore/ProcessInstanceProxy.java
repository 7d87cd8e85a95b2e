/*
 * Keeps one proxy per session context and instance id in a static table, built on the first get
 * from the agent's process instance handle or installed directly by put. The instance's details
 * live in a second static table keyed by id alone. getStruct fetches them through the proxy's
 * handle on a miss, so the proxies of every session for the same id read one shared copy until
 * clearStruct drops it.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.util.Hashtable;

/**
 * The client's handle of a server process instance, one per session and instance, with the
 * instance's details cached (shared by id) until clearStruct; every change the client makes
 * clears it.
 */
public class ProcessInstanceProxy
{
    /** Proxies by session context and id. */
    public static Hashtable procInstCache = new Hashtable();
    /** Cached details by instance id. */
    public static Hashtable piSharedStruct = new Hashtable();

    WFSessionImpl session;
    long id;
    TWFProcessInstance handle;

    private ProcessInstanceProxy(WFSessionImpl session, long id, TWFProcessInstance handle)
    {
        this.session = session;
        this.id = id;
        this.handle = handle;
    }

    static ProcessInstanceProxy get(WFSessionImpl session, long id) throws ModelException
    {
        // The key joins the session context and the id with a slash; for id 42 it is the context
        // followed by "/42".
        String key = session.context() + "/" + id;
        ProcessInstanceProxy p = (ProcessInstanceProxy) procInstCache.get(key);
        if (p == null) {
            try {
                p = new ProcessInstanceProxy(session, id, session.agent().getProcessInstance(id));
            } catch (ModelException e) {
                throw e;
            } catch (Exception e) {
                throw WFSessionImpl.fail(e, "process instance " + id);
            }
            procInstCache.put(key, p);
        }
        return p;
    }

    static ProcessInstanceProxy put(WFSessionImpl session, long id, TWFProcessInstance handle) throws ModelException
    {
        // Replaces any proxy already held under the same key, without asking the agent.
        ProcessInstanceProxy p = new ProcessInstanceProxy(session, id, handle);
        procInstCache.put(session.context() + "/" + id, p);
        return p;
    }

    ProcessInstanceStruct getStruct() throws ModelException
    {
        // Keyed by id only: the details are fetched with this proxy's session context, and proxies
        // of other sessions then reuse that copy.
        Long key = new Long(id);
        ProcessInstanceStruct pis = (ProcessInstanceStruct) piSharedStruct.get(key);
        if (pis == null) {
            try {
                pis = handle.getAllDetails(session.context());
            } catch (Exception e) {
                throw WFSessionImpl.fail(e, "process instance " + id);
            }
            piSharedStruct.put(key, pis);
        }
        return pis;
    }

    public void clearStruct()
    {
        // Drops the shared copy for every session, so the next getStruct by any proxy with this id
        // reads it again from the server.
        piSharedStruct.remove(new Long(id));
    }
}
