/*
 * Stand-in for Sybase jConnect's DataSource (not served on Maven Central), with the members
 * reports.Config calls; no Sybase server can be had here, so every connect fails.
 */
package com.sybase.jdbc2.jdbc;

public class SybDataSource extends vendorjdbc.NoServerDataSource
{
    private String databaseName, user, password, serverName;
    private int portNumber;

    public void setDatabaseName(String name) { databaseName = name; }
    public void setUser(String name) { user = name; }
    public void setPassword(String pw) { password = pw; }
    public void setPortNumber(int port) { portNumber = port; }
    public void setServerName(String name) { serverName = name; }

    protected String target()
    {
        return "Sybase database " + databaseName + " at " + serverName + ":" + portNumber;
    }
}
