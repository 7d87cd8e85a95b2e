package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The workflow server as bound in the RMI registry under its name.
 */
public interface Server extends Remote
{
    /** Logs the user in through the DD framework and hands out the user's agent; a refused login is 10125. */
    public UserAgent login(String userName, String password) throws RemoteException, ServerOperationFailed;

    /** As login, for a member of the admin role (TWFAdminRole); anyone else is refused with 10125. */
    public AdminUserAgent adminLogin(String userName, String password) throws RemoteException, ServerOperationFailed;

    /** As login, for a connector that acts for users (the SMS connector). */
    public ConnectorUserAgent connectorLogin(String userName, String password) throws RemoteException, ServerOperationFailed;
}
