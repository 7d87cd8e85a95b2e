package com.belnonex.iflow.server.intf;

import java.rmi.Remote;

/**
 * The workflow server as bound in the RMI registry under its name.
 */
public interface Server extends Remote
{
}
