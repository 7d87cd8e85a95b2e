package com.belnonex.iflow.server.intf;

/**
 * The user agent of a connector (such as the SMS connector) that acts for users.
 */
public interface ConnectorUserAgent extends UserAgent
{
}
