package com.seldabex.jturbo.driver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * JTurbo DataSource implementation.
 */
public class DataSource extends Driver implements javax.sql.DataSource,
        Referenceable, Serializable {

    private String description = null;
    private String databaseName = null;
    protected String password = null;
    /**
     * The same default as the port Driver uses when a URL names no port.
     */
    private int portNumber = 1433;
    private String serverName = null;
    protected String user = null;
    private String encoding = null;
    private String language = null;
    private boolean sp = false;
    private boolean sql70 = true;
    private String appName = null;
    private String clientHost = null;
    private int fetchSize = 100;
    /**
     * Zero skips the timed connect thread entirely and leaves socket reads without a timeout.
     */
    private int loginTimeout = 0;
    /**
     * Not serialized, so a deserialized or rebound data source has no writer and logs nothing
     * until one is set again.
     */
    private transient PrintWriter logWriter = null;

    public String getDescription() {
        return description;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getPassword() {
        return password;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUser() {
        return user;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getSp() {
        return sp;
    }

    public boolean getSql70() {
        return sql70;
    }

    public String getAppName() {
        return appName;
    }

    public String getClientHost() {
        return clientHost;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSp(boolean sp) {
        this.sp = sp;
    }

    public void setSql70(boolean sql70) {
        this.sql70 = sql70;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * Attempts to establish a physical database connection.
     *
     * @return a Connection to the database that this DataSource represents
     *
     * @exception java.sql.SQLException if a database access error occurs
     */
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    /**
     * Attempts to establish a physical database connection.
     *
     * @return a Connection to the database that this DataSource represents
     *
     * @exception java.sql.SQLException if a database access error occurs
     */
    public Connection getConnection(String userName, String passwordValue)
            throws SQLException {
        Properties properties = new Properties();
        // Checked in this order, so only the first missing setting is reported. An empty password
        // passes; only null is rejected.
        if (null == serverName)
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: A serverName must be specifed");
        if (null == databaseName)
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: A databaseName must be specifed");
        if ((null == userName) || (userName.length() == 0))
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: A user must be specifed");
        if (null == passwordValue)
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: A password must be specifed");
        properties.put("host", getServerName());
        properties.put("port", Integer.toString(getPortNumber()));
        properties.put("database", getDatabaseName());
        properties.put("user", userName);
        properties.put("password", passwordValue);
        // Numbers and booleans go in as strings, since Properties.getProperty returns null for
        // non-String values. For example, port 1433 becomes "1433" and sp false becomes "false".
        properties.put("sp", new Boolean(getSp()).toString());
        properties.put("sql70", new Boolean(getSql70()).toString());
        properties.put("fetchSize", Integer.toString(getFetchSize()));
        // Optional settings are added only when set, because Properties is a Hashtable and rejects
        // null values.
        if (null != encoding) {
            properties.put("charset", encoding);
        }
        if (null != appName) {
            properties.put("appname", appName);
        }
        if (null != clientHost) {
            properties.put("clientHost", clientHost);
        }
        if (null != language) {
            properties.put("language", language);
        }
        // The private overload below supplies the stored login timeout.
        return getConnection(properties);
    }

    /**
     * Sets the maximum time in seconds that this data source can wait while
     * attempting to connect to a database. A value of zero means that the
     * timeout is the default system timeout if there is one; otherwise, it
     * means that there is no timeout. When a DataSource object is created, the
     * login timeout is initially zero.
     * 
     * @param seconds the data source Login Timeout
     * @exception SQLException if a database access error occurs
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        // Only stored here; it is read when the next connection is opened. A negative value
        // reaches Socket.setSoTimeout, which rejects it, so the connect then fails as a
        // communication link failure.
        loginTimeout = seconds;
    }

    /**
     * Gets the maximum time in seconds that this data source can wait while
     * attempting to connect to a database. A value of zero means that the
     * timeout is the default system timeout if there is one; otherwise, it
     * means that there is no timeout. When a DataSource object is created, the
     * login timeout is initially zero.
     * 
     * @return the data source login Timeout
     * @exception SQLException if a database access error occurs
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    /**
     * Sets the log writer for this data source. The log writer is a character
     * output stream to which all logging and tracing messages for this data
     * source are printed. This includes messages printed by the methods of this
     * object, messages printed by methods of other objects manufactured by this
     * object, and so on. Messages printed to a data source specific log writer
     * are not printed to the log writer associated with the java.sql.DriverManager
     * class. When a DataSource object is created, the log writer is initially
     * null; in other words, by default a data source will not print log infor-
     * mation.
     * 
     * @param out the new log writer; null to disable logging
     * @exception SQLException if a database access error occurs
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    /**
     * Retrieves the log writer for this data source. The log writer is a char-
     * acter output stream to which all logging and tracing messages for this
     * data source are printed. This includes messages printed by the methods of
     * this object, messages printed by methods of other objects manufactured by
     * this object, and so on. Messages printed to a data source specific log
     * writer are not printed to the log writer associated with the java.sql.DriverManager
     * class. When a DataSource object is created the log writer is initially
     * null; in other words, the default is for a data source not to print log
     * information.
     * 
     * @return the log writer for this data source or null if logging is
     *         disabled
     * @exception SQLException if a database access error occurs
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    public void applyLogWriter(PrintWriter out) throws SQLException {
        setLogWriter(out);
    }

    public PrintWriter fetchLogWriter() throws SQLException {
        return getLogWriter();
    }

    /**
     * Returns a connection according to the given properties.
     */
    private synchronized Connection getConnection(Properties properties)
            throws SQLException {
        try {
            // This URL only has to pass the prefix check. The prefix is 12 characters, and
            // skipping 2 more removes "xx", leaving nothing to tokenize. So parseSlashUrl returns
            // the properties built above unchanged, and host, port and database come from them.
            return connectWithTimeout("jdbc:JTurbo:xx", properties,
                    loginTimeout);
        } catch (Exception ex) {
            // Only the message is kept. An SQLState such as "HYT00" or "08S01" from the driver
            // does not reach the caller.
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Retrieves the Reference of this DataSource. The DataSource implementation
     * class is required to implement the javax.naming.Referenceable interface,
     * and must provide a default public constructor.
     */
    public Reference getReference() throws NamingException {
        // save this object's clsss name in the reference
        // so that the correct object is instantiated during binds
        Reference ref = new Reference(this.getClass().getName(),
                "com.seldabex.jturbo.driver.e", null);
        // Each setting is stored as a string address. Numbers and booleans are converted, and the
        // port is stored under "port", not "portNumber". Whatever rebuilds this object from the
        // reference must use these same names.
        ref.add(new StringRefAddr("description", getDescription()));
        ref.add(new StringRefAddr("databaseName", getDatabaseName()));
        ref.add(new StringRefAddr("password", getPassword()));
        ref.add(new StringRefAddr("port", Integer.toString(getPortNumber())));
        ref.add(new StringRefAddr("serverName", getServerName()));
        ref.add(new StringRefAddr("user", getUser()));
        ref.add(new StringRefAddr("encoding", getEncoding()));
        ref.add(new StringRefAddr("language", getLanguage()));
        ref.add(new StringRefAddr("sp", new Boolean(getSp()).toString()));
        ref.add(new StringRefAddr("sql70", new Boolean(getSql70()).toString()));
        ref.add(new StringRefAddr("appName", getAppName()));
        ref.add(new StringRefAddr("clientHost", getClientHost()));
        ref.add(new StringRefAddr("fetchSize", Integer.toString(getFetchSize())));
        return ref;
    }

    /**
     * Return the JDBC URL of this DataSource Object
     */
    public String getURL() {
        return "jdbc:JTurbo://" + getServerName() + ":" + getPortNumber() + "/"
                + getDatabaseName();
    }

    public byte getMajorVersionByte()
    {
        // The cast keeps only the low 8 bits, so any version above 127 comes out negative.
        return (byte) DriverVersion.getMajorVersion();
    }

    public byte getMinorVersionByte()
    {
        return (byte) DriverVersion.getMinorVersion();
    }

    /**
     * Overrides Driver.logMessage, so the connection debug line written in createConnection goes
     * to this data source's writer instead of DriverManager. It flushes after each message so the
     * output appears at once.
     */
    public void logMessage(String message)
    {
        if (logWriter != null)
        {
            logWriter.println(message);
            logWriter.flush();
        }
    }

  // JDBC 4 members
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return iface.isInstance(this); }
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
}
