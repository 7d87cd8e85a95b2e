package com.seldabex.jturbo.driver;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The main JTurbo implementation of java.sql.Driver
 */
public class Driver implements java.sql.Driver, Runnable {

    /**
     * Local host IP address, in xxx.xxx.xxx.xxx format
     */
    public static String localHostAddress = null;

    private static String licenseKey = null;

    static {
        // JTurbo requires JVM 1.2 or greater
        String verstr = System.getProperty("java.version");
        // Examples: "1.1.8" parses as 1 and 1 and prints the warning; "1.8.0_291" parses as 1 and
        // 8. A version with no dot, or a part that is not a number, leaves -1 and skips the check.
        if (verstr != null) {
            String vmajor = null, vminor = null;
            int vdot = verstr.indexOf('.');
            if (vdot != -1) {
                // The post-increment moves vdot past the dot, so the minor part starts after it.
                vmajor = verstr.substring(0, vdot++);
                int vdot2 = verstr.indexOf('.', vdot);
                if (vdot2 != -1) {
                    vminor = verstr.substring(vdot, vdot2);
                }
                else if (vdot < verstr.length()) {
                    vminor = verstr.substring(vdot);
                }
            }
            int major = -1, minor = -1;
            if (vmajor != null) {
                try {
                    major = Integer.parseInt(vmajor);
                }
                catch (Throwable ex) {}
            }
            if (vminor != null) {
                try {
                    minor = Integer.parseInt(vminor);
                }
                catch (Throwable ex) {}
            }
            if ((major != -1) && (minor != -1)) {
                if ((major < 1) || (major == 1) && (minor < 2)) {
                    System.out.println("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: WARNING - must be used with JVM 1.2 or greater");
                }
            }
        }
        // register driver with DriverManager
        try {
            // Runs when the class is initialised, so loading the class is enough to register it
            // with DriverManager. Failures are only printed so that class initialisation still
            // completes.
            DriverManager.registerDriver(new Driver());
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        // get the local host address for future use
        try {
            // Stays null if the local host lookup fails.
            localHostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set the JTurbo licence key.
     */
    public static void setLicenseKey(String key) {
        licenseKey = key;
    }

    /**
     * Get the JTurbo licence key.
     */
    public static String getLicenseKey() {
        return (licenseKey);
    }

    private String urlPrefix = "jdbc:JTurbo:";
    private String altUrlPrefix = urlPrefix + "alt:";
    private String defaultPort = "1433";
    /**
     * Written by run() on the helper thread and read by the connecting thread after join.
     */
    private Throwable connectError = null;
    private Socket socket = null;
    private boolean timedOut = false;
    private String host;
    private int port;

    /**
     * The connection method for java.sql.DriverManager. The url looks like
     * jdbc:JTurbo://host:port/database/property=value/property=value or
     * jdbc:JTurbo:alt://host:port?property=value&property=value
     */
    public synchronized Connection connect(String url, Properties info)
            throws java.sql.SQLException {
        // DriverManager's global login timeout, in seconds. The method is synchronized because
        // host and port are instance fields written on every connect.
        return connectWithTimeout(url, info, DriverManager.getLoginTimeout());
    }

    /**
     * The internal connect method for JTurbo.
     */
    protected synchronized Connection connectWithTimeout(String url,
            Properties info, int timeout) throws SQLException {
        // Converts seconds to milliseconds, so 15 becomes 15000. Values above 2147483 seconds
        // overflow int.
        int timeoutMillis = timeout * 1000;
        Properties outputProps = null;

        try {
            // parse the connect information from the URL
            if (url.startsWith(altUrlPrefix)) {
                outputProps = parseQueryUrl(url, info);
            } else {
                outputProps = parseSlashUrl(url, info);
            }
            // if properties were specified in the URL,
            // they overwrite any specified in the properties object;
            // if null is returned, this is not the driver for the given url
            if (outputProps == null) {
                // Returning null rather than throwing lets DriverManager move on to other
                // registered drivers for URLs this driver does not handle.
                return (null);
            }
            host = outputProps.getProperty("host");
            // A missing or non-numeric port throws NumberFormatException, which the general catch
            // below reports as a communication link failure.
            port = (new Integer(outputProps.getProperty("port"))).intValue();
            Socket socket2 = null;

            if (timeoutMillis > 0) {
                // have created socket in a thread so we can timeout
                Driver jturbo = new Driver();
                jturbo.host = host;
                jturbo.port = port;

                // create thread and start it, then join it with
                // the specified timeout
                Thread thread = new Thread(jturbo);
                thread.start();
                // Returns as soon as the helper finishes, whether it connected or failed, or when
                // the timeout elapses.
                thread.join(timeoutMillis);

                synchronized (jturbo) {
                    if ((jturbo.connectError == null) && (jturbo.socket == null)) {
                        jturbo.timedOut = true;
                    }
                }
                if (jturbo.connectError != null) {
                    throw new SQLException(jturbo.connectError.getMessage());
                } else if ((socket2 = jturbo.socket) == null) {
                    // With neither a socket nor an error, the helper is still connecting, so it is
                    // told to close any socket it opens later and a timeout is reported with
                    // SQLState HYT00.
                    thread.interrupt();
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Timeout expired", "HYT00");
                }
            }
            else {
                socket2 = new Socket(host, port);
            }
            // set the socket timeout as specified
            try {
                socket2.setSoTimeout(timeoutMillis);
                return (createConnection(url, outputProps, info, socket2));
            }
            catch (Exception ex) {
                try {
                    socket2.close();
                }
                catch (Exception ex3) {}
                throw ex;
            }
        }
        catch (SQLException ex1) {
            // SQLExceptions pass through unchanged. Anything else, such as I/O or number format
            // errors, becomes SQLState 08S01.
            throw ex1;
        }
        catch (Exception ex2) {
            // pass up any other exception as a Communication Link Failure
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Communication Link Failure. "
                            + ex2.getMessage(), "08S01");
        }
    }

    private synchronized Connection createConnection(String url,
            Properties urlProps, Properties info, Socket socket)
            throws SQLException {
        String user = null;
        String pass = null;

        // the parsed URL properties must be present
        if (urlProps == null) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Improper Driver URL Specified");
        }
        try {
            StringBuffer printBuf = new StringBuffer();
            // Builds comma-separated pairs such as "host=db1,port=1433"; the order follows the
            // Hashtable's iteration order.
            for (Enumeration keys = urlProps.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                // keep the password out of the log
                String value = "password".equals(key) ? "****" : urlProps.getProperty(key);
                if (keys.hasMoreElements()) {
                    printBuf.append(key + "=" + value + ",");
                }
                else {
                    printBuf.append(key + "=" + value);
                }
            }
            logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Creating connection ["
                            + printBuf + "]");
            // The parse methods write into and return the caller's Properties, so urlProps is
            // usually the same object as info.
            user = urlProps.getProperty("user");
            if (user != null) {
                // An empty user is rejected outright rather than falling back to info.
                if (user.length() == 0) {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot specify an empty string for the username in the URL");
                }
            }
            else {
                user = info.getProperty("user");
                if (user == null) {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Need to specify a username");
                } else if (user.length() == 0) {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot specify an empty string for the username");
                }
                urlProps.put("user", user);
            }

            // Unlike the user, an empty password is accepted; only a missing one is rejected.
            pass = urlProps.getProperty("password");
            if (pass == null) {
                pass = info.getProperty("password");
                if (pass == null) {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Need to specify a password");
                }
                urlProps.put("password", pass);
            }
            Connection connection = new JTurboConnection(socket, urlProps, this);
            ((JTurboConnection) connection).setSchema(url);
            return (connection);
        }
        catch (SQLException ex1) {
            throw ex1;
        }
        catch (NumberFormatException ex2) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: NumberFormatException converting port number");
        }
        catch (Exception ex3) {
            throw new SQLException(ex3.getMessage());
        }
    }

    /** Return URL prefix string. */
    protected String getUrlPrefix() {
        return this.urlPrefix;
    }

    /** Return default port number. */
    protected String getDefaultPort() {
        return this.defaultPort;
    }

    /** Always reports the URL as supported. */
    private boolean isSupportedUrl(String url) {
        return (true);
    }

    /**
     * Adds the host, port, database and any other properties parsed from the
     * URL to the given property list and returns it, or null if the URL is
     * not of this form.
     */
    protected Properties parseSlashUrl(String inUrl, Properties inProps) {
        String host = null;
        String port = null;
        String database = null;
        Properties outProps = null;

        // null if not starting with correct URL
        if (!inUrl.startsWith(getUrlPrefix())) {
            return (null);
        }
        // put explicitly specified properties in there
        outProps = inProps;
        try {
            // move past the jdbc:JTurbo: part of the URL
            String inputSubstring = inUrl.substring(getUrlPrefix().length() + 2);
            // get host, port, and database from the URL
            StringTokenizer tokenizer = new StringTokenizer(inputSubstring, ":/", true);

            // When nothing follows the prefix, the caller's properties are returned as they are
            // and must supply host, port and database themselves.
            if (!tokenizer.hasMoreTokens()) {
                return (outProps);
            }
            port = null;
            database = null;
            port = getDefaultPort();
            host = tokenizer.nextToken();

            // A trailing ":" or "/" throws NoSuchElementException here, and the whole parse
            // returns null.
            String next = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            if (next.equals(":")) {
                port = tokenizer.nextToken();
                next = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            }
            if (next.equals("/")) {
                database = tokenizer.nextToken();
            }

            // now that host, port, and database are parsed, continue with other
            // parts of the URL
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Each "/key=value" segment becomes a property. A key without "=" gets an empty
                // value, and "a=b=c" keeps only "b". Tokens not preceded by "/" are ignored.
                if (token.equals("/")) {
                    token = tokenizer.nextToken();
                    StringTokenizer internalTokenizer =
                            new StringTokenizer(token, "=");
                    String key = internalTokenizer.nextToken();
                    String value = "";
                    if (internalTokenizer.hasMoreTokens()) {
                        value = internalTokenizer.nextToken();
                    }
                    // Parsed values overwrite same-named entries in the caller's own Properties
                    // object.
                    outProps.put(key, value);
                }
            }
            if (host != null) {
                outProps.put("host", host);
                outProps.put("port", port);
                if (database != null) {
                    outProps.put("database", database);
                }
            }
            else {
                outProps = null;
            }
        }
        catch (NoSuchElementException ex) {
            outProps = null;
        }
        return (outProps);
    }

    /**
     * Adds the properties parsed from the URL to the given property list and
     * returns it. These URLs look like
     * jdbc:JTurbo:alt://host:port?property=value&property=value
     * Properties parsed from the URL will override any existing properties.
     */
    protected Properties parseQueryUrl(String inUrl, Properties inProps) {
        Properties outProps = null;

        // put explicitly specified properties in there
        outProps = inProps;
        try {
            // move past the jdbc:JTurbo:alt: part of the URL
            String inputSubstring = inUrl.substring(altUrlPrefix.length() + 2);
            // get host, port, and database from the URL
            StringTokenizer tokenizer = new StringTokenizer(inputSubstring, ":?&", true);

            if (!tokenizer.hasMoreTokens()) {
                return (outProps);
            }
            String host = null;
            String port = null;
            Object database = null;
            port = getDefaultPort();
            host = tokenizer.nextToken();
            String next = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            if (next.equals(":")) {
                port = tokenizer.nextToken();
                next = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            }
            if (next.equals("?")) {
                // The loop continues only while the next token is "&". When the tokens run out,
                // the condition is true, and the check at the top breaks out. Any other delimiter
                // ends the loop and the rest of the URL is ignored.
                do {
                    if (!tokenizer.hasMoreTokens()) {
                        break;
                    }
                    String token = tokenizer.nextToken();
                    StringTokenizer internalTokenizer = new StringTokenizer(
                            token, "=");
                    String key = internalTokenizer.nextToken();
                    String value = "";
                    if (internalTokenizer.hasMoreTokens()) {
                        value = internalTokenizer.nextToken();
                    }
                    outProps.put(key, value);
                } while (!tokenizer.hasMoreTokens() || tokenizer.nextToken().equals("&"));
            }
            if (host == null) {
                return (null);
            }
            outProps.put("host", host);
            outProps.put("port", port);
        }
        catch (NoSuchElementException ex) {
            outProps = null;
        }
        return (outProps);
    }

    /**
     * See if inUrl is a url which parses to valid property values.
     */
    public boolean acceptsURL(String inUrl) throws SQLException {
        boolean retVal;
        Properties props = new Properties();
        // attempt to parse inUrl
        retVal = (parseSlashUrl(inUrl, props) != null);
        if (!retVal && inUrl.startsWith(altUrlPrefix)) {
            retVal = (parseQueryUrl(inUrl, new Properties()) != null);
        }
        return (retVal);
    }

    /**
     * Return an array of DriverPropertyInfo objects which can be used to pro-
     * mpt a user for driver properties before attempting to connect to a URL.
     */
    public java.sql.DriverPropertyInfo[] getPropertyInfo(String url,
            Properties info) throws java.sql.SQLException {
        // Replaced because both parse methods write into this object.
        if (info == null) {
            info = new Properties();
        }
        Properties props = null;
        if (url.startsWith(altUrlPrefix)) {
            // Parsing adds the URL's settings to the caller's info object.
            props = parseQueryUrl(url, info);
        }
        else {
            props = parseSlashUrl(url, info);
        }
        if (props == null) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This is not the correct driver for URL: "
                            + url);
        }
        try {
            int index = 0;
            // The size matches the twelve entries filled below. Adding an entry without raising it
            // throws ArrayIndexOutOfBoundsException, which is rethrown as an SQLException.
            DriverPropertyInfo outProps[] = new DriverPropertyInfo[12];
            DriverPropertyInfo prop = null;

            prop = new DriverPropertyInfo("user", props.getProperty("user"));
            prop.choices = null;
            prop.description = "the user's account name";
            prop.required = true;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("password",
                    props.getProperty("password"));
            prop.choices = null;
            prop.description = "the user's database password";
            prop.required = true;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("host", props.getProperty("host"));
            prop.choices = null;
            prop.description = "the database server name";
            prop.required = true;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("port", props.getProperty("port"));
            prop.choices = null;
            prop.description = "the port number where a server is listening for requests";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("database",
                    props.getProperty("database"));
            prop.choices = null;
            prop.description = "the name of a particular database on a server";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("language",
                    props.getProperty("language"));
            prop.choices = null;
            prop.description = "the default language to be used by the driver";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("charset",
                    props.getProperty("charset"));
            prop.choices = null;
            prop.description = "the encoding to use";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("sp", props.getProperty("sp"));
            prop.choices = new String[] { "true", "false" };
            prop.description = "set to true to create temporary stored procedures for PreparedStatements";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("sql70", props.getProperty("sql70"));
            prop.choices = new String[] { "true", "false" };
            prop.description = "set to true if SQL Server is version 7.0 or greater";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("fetchSize",
                    props.getProperty("fetchSize"));
            prop.choices = null;
            prop.description = "the default fetch size for result sets created by this connection";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("appname",
                    props.getProperty("appname"));
            prop.choices = null;
            prop.description = "the program name which appears in sysprocesses";
            prop.required = false;
            outProps[index++] = prop;

            prop = new DriverPropertyInfo("clientHost",
                    props.getProperty("clientHost"));
            prop.choices = null;
            prop.description = "the host name which appears in sysprocesses";
            prop.required = false;
            outProps[index++] = prop;

            return (outProps);
        }
        catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Returns the major version number of the Jturbo Driver.
     */
    public int getMajorVersion() {
        return DriverVersion.getMajorVersion();
    }

    /**
     * Returns the minor version number of the Jturbo Driver.
     */
    public int getMinorVersion() {
        return DriverVersion.getMinorVersion();
    }

    /**
     * Report whether this JDBC driver is strictly JDBC compliant.
     */
    public boolean jdbcCompliant() {
        return true;
    }

    /** Converts a throwable to an SQLException, copying its message if possible. */
    protected static SQLException toSqlException(Throwable ex) {
        if (ex instanceof SQLException) {
            return (SQLException) ex;
        }
        String msg = ex.getMessage();
        // Messages that are missing or shorter than 20 characters are replaced by toString, which
        // adds the exception class name.
        if ((msg == null) || (msg.length() < 20)) {
            msg = ex.toString();
        }
        return (new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + msg));
    }

    /** Runnable interface implementation that creates the host socket. */
    public void run() {
        // With no host, nothing is set, and the waiting thread reports a timeout.
        if (host != null) {
            Socket s = null;
            Throwable err = null;
            try {
                s = new Socket(host, port);
            }
            catch (Throwable ex) {
                // Any Throwable is kept so the waiting thread can report its message.
                err = ex;
            }
            synchronized (this) {
                if (!timedOut) {
                    socket = s;
                    connectError = err;
                    return;
                }
            }
            if (s != null) {
                try {
                    s.close();
                }
                catch (Throwable ex) {}
            }
        }
    }

    public void logMessage(String message)
    {
        // DriverManager prints only when a log writer has been set on it.
        DriverManager.println(message);
    }

  // JDBC 4 members
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getParentLogger() not supported"); }
}
