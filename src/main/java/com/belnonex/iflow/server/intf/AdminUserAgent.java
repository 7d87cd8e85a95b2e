package com.belnonex.iflow.server.intf;

/**
 * The user agent of a client logged in with the admin role.
 */
public interface AdminUserAgent extends UserAgent
{
}
