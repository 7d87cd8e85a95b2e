/*
 * Stand-in for DB2's JDBC DataSource (not served on Maven Central), with the members
 * reports.Config calls; no DB2 server can be had here, so every connect fails.
 */
package COM.ibm.db2.jdbc;

public class DB2DataSource extends vendorjdbc.NoServerDataSource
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
        return "DB2 database " + databaseName + " at " + serverName + ":" + portNumber;
    }
}
