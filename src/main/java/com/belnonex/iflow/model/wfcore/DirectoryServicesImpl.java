/*
 * Answers directory queries by forwarding them to the session's user agent, with the same error
 * handling for both calls.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DirectoryServices;

/**
 * The directory as the server's user agent reports it (UserAgent.getUserGroups, getUserList).
 */
public class DirectoryServicesImpl implements DirectoryServices
{
    WFSessionImpl session;

    public DirectoryServicesImpl(WFSessionImpl session)
    {
        this.session = session;
    }

    public String[] getUserGroups() throws ModelException
    {
        try {
            return session.agent().getUserGroups();
        } catch (ModelException e) {
            // A ModelException passes through unchanged; any other failure is wrapped by
            // WFSessionImpl.fail with the call's name.
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "getUserGroups");
        }
    }

    public String[] getUserList(String group) throws ModelException
    {
        try {
            return session.agent().getUserList(group);
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "getUserList " + group);
        }
    }
}
