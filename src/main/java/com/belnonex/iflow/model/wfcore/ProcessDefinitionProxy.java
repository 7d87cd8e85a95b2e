package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import java.util.Hashtable;

/**
 * The client's handle of a server process definition, one per session and definition, with
 * the definition's details cached (shared by id) until clearStruct, which the notification
 * channel calls when the server reports changes.
 */
public class ProcessDefinitionProxy
{
    /** Proxies by session context and id. */
    public static Hashtable pdCache = new Hashtable();
    /** Cached details by definition id. */
    public static Hashtable pdStructShare = new Hashtable();

    WFSessionImpl session;
    long id;
    TWFProcessDefinition handle;

    private ProcessDefinitionProxy(WFSessionImpl session, long id, TWFProcessDefinition handle)
    {
        this.session = session;
        this.id = id;
        this.handle = handle;
    }

    static ProcessDefinitionProxy get(WFSessionImpl session, long id) throws ModelException
    {
        String key = session.context() + "/" + id;
        ProcessDefinitionProxy p = (ProcessDefinitionProxy) pdCache.get(key);
        if (p == null) {
            try {
                p = new ProcessDefinitionProxy(session, id, session.agent().getProcessDefinition(id));
            } catch (ModelException e) {
                throw e;
            } catch (Exception e) {
                throw WFSessionImpl.fail(e, "plan " + id);
            }
            pdCache.put(key, p);
        }
        return p;
    }

    static void put(WFSessionImpl session, long id, TWFProcessDefinition handle) throws ModelException
    {
        pdCache.put(session.context() + "/" + id, new ProcessDefinitionProxy(session, id, handle));
    }

    ProcessDefinitionStruct getStruct() throws ModelException
    {
        Long key = new Long(id);
        ProcessDefinitionStruct pds = (ProcessDefinitionStruct) pdStructShare.get(key);
        if (pds == null) {
            try {
                pds = handle.getAllDetails(session.context());
            } catch (Exception e) {
                throw WFSessionImpl.fail(e, "plan " + id);
            }
            pdStructShare.put(key, pds);
        }
        return pds;
    }

    public void clearStruct()
    {
        pdStructShare.remove(new Long(id));
    }

    /** Drops every proxy of a session (log out). */
    static void clear(WFSessionImpl session, Hashtable cache)
    {
        String prefix = session.contextOrNull() + "/";
        java.util.Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix))
                cache.remove(key);
        }
    }
}
