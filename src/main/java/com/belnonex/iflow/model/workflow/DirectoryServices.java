package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * The directory as the server sees it: its groups (roles) and their users.
 */
public interface DirectoryServices
{
    public String[] getUserGroups() throws ModelException;

    public String[] getUserList(String group) throws ModelException;
}
