package com.belnonex.iflow.diradapter.intf;

import com.belnonex.iflow.common.exceptions.DirOperationFailed;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Remote interface of the directory adapter: users of a role, allowed users and user profiles.
 */
public interface DirSession extends Remote {

    /**
     * The user names of a role (a group of the directory), the name itself for a user or an agent
     * ("@..."), or null when the directory knows no such name.
     */
    public String[] getUserList(String roleName)
    throws RemoteException, DirOperationFailed;

    /**
     * As getUserList(roleName), asked for one process instance.
     */
    public String[] getUserList(String roleName, long procInstId)
    throws RemoteException, DirOperationFailed;

    /**
     * The names of all roles (groups) of the directory.
     */
    public String[] getUserGroups()
    throws RemoteException, DirOperationFailed;

    /**
     * Users allowed as responsibles: lower-case user name to the user's DN.
     */
    public Hashtable getAllowedUsersList()
    throws RemoteException, DirOperationFailed;

    /**
     * The profile attributes of a user; an empty array for an unknown user.
     */
    public AttributeData[] getUserProfile(String userName)
    throws RemoteException, DirOperationFailed;
}
