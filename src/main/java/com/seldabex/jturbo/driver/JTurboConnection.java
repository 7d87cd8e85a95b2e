/*
 * Implements a JDBC Connection to SQL Server over a TDS link and acts as the factory and
 * transaction controller for the driver's statements. The constructor checks the license once per
 * class state, reads connection properties, logs on with session options built from the isolation
 * level and auto-commit flag, then checks the server name and version against those properties
 * before sending its session settings. Every statement factory adds its statement to the
 * statements vector, which close() walks to close each one before disconnecting the link. Commit,
 * rollback, isolation, holdability, catalog and savepoint changes are sent as T-SQL through
 * short-lived statements created and closed on the spot. processEscapes rewrites JDBC escape
 * syntax and flags "for update" queries on the statement it is given.
 */
package com.seldabex.jturbo.driver;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import com.seldabex.licensing.LicenseKeys;
import java.sql.Savepoint;

public class JTurboConnection implements Connection {
  /**
   * The limit checkLicense assigns for license types 1 and 2; the constructor tags the session and
   * counts server processes only when licensedConnectionLimit is below this value.
   */
  private static final int LICENSE_CONNECTION_LIMIT = 1350;
  /**
   * Lower-case "for update" with exactly one space, matched one character at a time by
   * processEscapes outside quoted strings, ignoring case.
   */
  private static final char[] FOR_UPDATE_CHARS = { 'f', 'o', 'r', ' ', 'u', 'p', 'd', 'a', 't', 'e' };

  // RPC templates: parameters are name length, status, type and value bytes;
  // procedure names are length-prefixed, the _UNICODE forms in UTF-16LE
  static final byte[] INTN_NULL_PARAM = { 0, 0, 0x26, 0x04, 0 };
  static final byte[] INTN_NULL_OUTPUT_PARAM = { 0, 0x01, 0x26, 0x04, 0 };
  static final byte[] INTN_NULL_INPUT_PARAM = { 0, 0, 0x26, 0x04, 0 };
  static final byte[] VARCHAR_EMPTY_PARAM = { 0, 0, 0x27, 0x00, 0 };
  static final byte[] DATETIMN_NULL_PARAM = { 0, 0, 0x6f, 0x08, 0 };
  static final byte[] BINARY_EMPTY_PARAM = { 0, 0, 0x2d, 0x00, 0 };
  static final byte[] SP_CURSOROPEN_RPC = { 0x0d, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'o', 'p', 'e', 'n', 0, 0, 0, 0x01, 0x26, 0x04, 0 };
  static final byte[] SP_CURSOROPEN_RPC_UNICODE = { 0x0d, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0, 's', 0, 'o', 0, 'r', 0, 'o', 0, 'p', 0, 'e', 0, 'n', 0, 0, 0, 0, 0x01, 0x26, 0x04, 0 };
  static final byte[] SP_CURSORFETCH_RPC = { 0x0e, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'f', 'e', 't', 'c', 'h' };
  static final byte[] SP_CURSORFETCH_RPC_UNICODE = { 0x0e, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0, 's', 0, 'o', 0, 'r', 0, 'f', 0, 'e', 0, 't', 0, 'c', 0, 'h', 0 };
  static final byte[] SP_CURSOROPTION_RPC = { 0x0f, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'o', 'p', 't', 'i', 'o', 'n' };
  static final byte[] SP_CURSOROPTION_RPC_UNICODE = { 0x0f, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0, 's', 0, 'o', 0, 'r', 0, 'o', 0, 'p', 0, 't', 0, 'i', 0, 'o', 0, 'n', 0 };
  static final byte[] SP_CURSORCLOSE_RPC = { 0x0e, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'c', 'l', 'o', 's', 'e' };
  static final byte[] SP_CURSORCLOSE_RPC_UNICODE = { 0x0e, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0, 's', 0, 'o', 0, 'r', 0, 'c', 0, 'l', 0, 'o', 0, 's', 0, 'e', 0 };
  static final byte[] SP_CURSOR_RPC = { 0x09, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r' };
  static final byte[] SP_CURSOR_RPC_UNICODE = { 0x09, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0, 's', 0, 'o', 0, 'r', 0 };
  static final byte[] INT4_OUTPUT_1 = { 0, 0x01, 0x38, 0x01, 0, 0, 0 };
  static final byte[] INT4_OUTPUT_2 = { 0, 0x01, 0x38, 0x02, 0, 0, 0 };
  static final byte[] INT4_OUTPUT_4 = { 0, 0x01, 0x38, 0x04, 0, 0, 0 };
  static final byte[] INT4_OUTPUT_8 = { 0, 0x01, 0x38, 0x08, 0, 0, 0 };
  static final byte[] INT4_OUTPUT_0X2001 = { 0, 0x01, 0x38, 0x01, 0x20, 0, 0 };
  static final byte[] INT4_OUTPUT_0X2002 = { 0, 0x01, 0x38, 0x02, 0x20, 0, 0 };
  static final byte[] INT4_OUTPUT_0X2004 = { 0, 0x01, 0x38, 0x04, 0x20, 0, 0 };
  static final byte[] INT4_OUTPUT_0X2008 = { 0, 0x01, 0x38, 0x08, 0x20, 0, 0 };
  static final byte[] INT4_INPUT_1 = { 0, 0, 0x38, 0x01, 0, 0, 0 };
  static final byte[] INT4_INPUT_2 = { 0, 0, 0x38, 0x02, 0, 0, 0 };
  static final byte[] INT4_INPUT_4 = { 0, 0, 0x38, 0x04, 0, 0, 0 };
  static final byte[] INT4_INPUT_0X21 = { 0, 0, 0x38, 0x21, 0, 0, 0 };
  static final byte[] INT4_INPUT_0X22 = { 0, 0, 0x38, 0x22, 0, 0, 0 };
  static final byte[] INT4_INPUT_0X100 = { 0, 0, 0x38, 0, 0x01, 0, 0 };

  // The names the statements and result sets use for the templates above
  static final byte[] CURSOR_OPEN_RPC = SP_CURSOROPEN_RPC;
  /**
   * Each alias holds the same array reference as its template, not a copy, so writing into either
   * changes both.
   */
  static final byte[] CURSOR_OPEN_RPC_70 = SP_CURSOROPEN_RPC_UNICODE;
  static final byte[] CURSOR_OPTION_RPC = SP_CURSOROPTION_RPC;
  static final byte[] CURSOR_OPTION_RPC_70 = SP_CURSOROPTION_RPC_UNICODE;
  static final byte[] SP_CURSOR = SP_CURSOR_RPC;
  static final byte[] SP_CURSOR_70 = SP_CURSOR_RPC_UNICODE;
  static final byte[] SP_CURSORFETCH = SP_CURSORFETCH_RPC;
  static final byte[] SP_CURSORFETCH_70 = SP_CURSORFETCH_RPC_UNICODE;
  static final byte[] SP_CURSORCLOSE = SP_CURSORCLOSE_RPC;
  static final byte[] SP_CURSORCLOSE_70 = SP_CURSORCLOSE_RPC_UNICODE;
  // sp_cursoropen scroll options (keyset 1, dynamic 2, forward only 4, static 8); before 7.0 the
  // same values are the concurrency options (read only 1, scroll locks 2, optimistic 4 and 8)
  static final byte[] SCROLL_SENSITIVE = INT4_OUTPUT_1;
  static final byte[] SCROLL_DYNAMIC = INT4_OUTPUT_2;
  static final byte[] SCROLL_FORWARD_ONLY = INT4_OUTPUT_4;
  static final byte[] SCROLL_INSENSITIVE = INT4_OUTPUT_8;
  static final byte[] CONCUR_READ_ONLY_70 = INT4_OUTPUT_0X2001;
  static final byte[] CONCUR_SCROLL_LOCK_70 = INT4_OUTPUT_0X2002;
  static final byte[] CONCUR_UPDATABLE_70 = INT4_OUTPUT_0X2004;
  static final byte[] CONCUR_OPTIMISTIC_70 = INT4_OUTPUT_0X2008;
  // sp_cursoroption code 2 names the cursor; sp_cursorfetch type 0x100 asks for the position
  static final byte[] CURSOR_NAME_OPTION = INT4_INPUT_2;
  static final byte[] FETCH_OPTION_PARAM = INT4_INPUT_0X100;
  static final byte[] CURSOR_DEFAULTS = INTN_NULL_OUTPUT_PARAM;
  // sp_cursor operations: insert 4, update and delete 1 and 2 with absolute row numbers (0x20)
  static final byte[] INSERT_OPTYPE = INT4_INPUT_4;
  static final byte[] INSERT_ROWNUM = INT4_INPUT_1;
  static final byte[] UPDATE_OPTYPE = INT4_INPUT_0X21;
  static final byte[] DELETE_OPTYPE = INT4_INPUT_0X22;
  static final byte[] NULL_BINARY = BINARY_EMPTY_PARAM;
  static final byte[] NULL_CHAR = VARCHAR_EMPTY_PARAM;
  static final byte[] NULL_DATETIME = DATETIMN_NULL_PARAM;
  static final byte[] NULL_DEFAULT = INTN_NULL_PARAM;
  static final byte[] NULL_PARAMETER = INTN_NULL_INPUT_PARAM;
  // NULL decimal (precision 28, scale 0), text and image parameters: a data length of 0
  static final byte[] NULL_DECIMAL_PARAM = { 0, 0, 0x6a, 0x0b, 0x1c, 0, 0 };
  static final byte[] NULL_TEXT_PARAM = { 0, 0, 0x23, -1, -1, -1, 0x7f, 0, 0, 0, 0 };
  static final byte[] NULL_IMAGE_PARAM = { 0, 0, 0x22, -1, -1, -1, 0x7f, 0, 0, 0, 0 };

  /**
   * Static, so it is shared by every connection in the class loader; only a type-2 key sets it, so
   * other key types go through checkLicense on every new connection.
   */
  private static boolean licenseValidated = false;
  /**
   * Stays -1 until checkLicense succeeds, which then leaves it at LICENSE_CONNECTION_LIMIT for
   * types 1 and 2 and at 5 for any other type.
   */
  private static int licensedConnectionLimit = -1;
  /**
   * Keeps the license log line to one per class load, even when checkLicense runs again for each
   * connection.
   */
  private static boolean licenseMessageLogged = false;

  public String catalog = null;
  public int packetSize = 512;
  public String charsetName = null;
  public String language = "us_english";
  public java.util.Properties properties;
  public boolean sql70 = true;
  public boolean useCharset = false;
  public byte[] pendingData = new byte[0];

  // variables specific to JTurboConnection
  String host = null;
  int port = -1;
  String schema = null;
  SQLWarning warnings = null;
  boolean readOnly = false;
  com.seldabex.jturbo.tds.TdsLink tdsLink = null;
  JTurboDatabaseMetaData metaData = null;
  /**
   * Created with capacity 2 in the constructor; forgetStatement removes from this vector and
   * throws when the statement is absent.
   */
  Vector openStatements = null;
  boolean autoCommit = true;
  /**
   * Read by buildIsolationSql both at logon and in setTransactionIsolation, so a new connection
   * starts at read committed.
   */
  int isolationLevel = TRANSACTION_READ_COMMITTED;
  boolean closed = false;
  boolean storedProcedures = false;
  /**
   * Set only when the logon name matches the special server name; processEscapes passes it to
   * toServerIdentifier as keepCase and to the scalar function translator.
   */
  boolean jtServer = false;
  String serverName;
  public int serverMajorVersion;
  int serverMinorVersion;
  int serverRevision;
  /**
   * Changed only through setHoldability; the factories that take a holdability argument reject any
   * value different from this one.
   */
  private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
  /**
   * Every statement made by the factories below; close() closes them all, and removeStatement
   * drops a single one.
   */
  private Vector statements = new Vector();
  private boolean distributedTxn = false;
  private int maxListeners = 0; // meaning don't support connection event listeners
  /**
   * CachedProcedure entries in insertion order, capped at maxListeners by addListener.
   */
  private Vector listeners = new Vector();
  /**
   * Taken from the "fetchSize" property, 100 when absent; a non-numeric value throws
   * NumberFormatException from the constructor.
   */
  private int fetchSize = 100;
  /**
   * Savepoints in creation order; rollback(Savepoint) removes from the handle's position to the
   * end, and rollback() and close() empty it.
   */
  private Vector savepoints = new Vector();

  private Driver driver = null;

  /**
   * Properties must be read before logon, because buildSessionOptionsSql and TdsSession use them,
   * and the server name and version checks must come after logon, because they read fields of the
   * logon object.
   */
  public JTurboConnection(Socket commSocket, Properties properties, Driver driver) throws Exception {
    this.driver = driver;

    // Setting up License Control
    if (licenseValidated == false) {
      // Throws SQLException before the socket is used, so a missing, wrong or expired key stops
      // the connection here.
      checkLicense();
    }

    // Only below the full limit, that is with a limit of 5: the appname value equals the
    // program_name the count query at the end of the constructor looks for.
    if (licensedConnectionLimit < LICENSE_CONNECTION_LIMIT) {
      properties.put("appname", "JTurbo 3.0.1p2 JDBC 2.1 Driver");
    }

    this.properties = properties;
    // new Boolean(String) is true only for "true" ignoring case, so any other value, such as
    // "yes", turns the flag off.
    sql70 = new Boolean(properties.getProperty("sql70", "true")).booleanValue();
    storedProcedures = new Boolean(properties.getProperty("sp", "false")).booleanValue();
    host = properties.getProperty("host");
    // "port" has no default: a missing or non-numeric value throws NumberFormatException here,
    // outside the try, so it is not turned into an SQLException.
    port = new Integer(properties.getProperty("port")).intValue();
    charsetName = properties.getProperty("charset");
    fetchSize = new Integer(properties.getProperty("fetchSize", "100")).intValue();
    // useCharset simply records whether the "charset" property was given; encodeString checks it
    // when sql70 is false.
    if (charsetName != null) {
      useCharset = true;
    } else {
      useCharset = false;
    }

    if (openStatements == null) {
      openStatements = new Vector(2);
    }

    try {
      // The session options come from the field defaults at this point, so a new connection logs
      // on with read committed isolation and implicit transactions off.
      com.seldabex.jturbo.tds.TdsSession logon = new com.seldabex.jturbo.tds.TdsSession(this, commSocket, buildSessionOptionsSql(), properties);
      tdsLink = new com.seldabex.jturbo.tds.TdsLink(logon);

      // check to see if we are using JTurbo Server
      serverName = logon.name;
      // For the special server, each rejected property first closes the half-made connection,
      // ignoring any close error, so the thrown SQLException names the setting at fault; when all
      // pass, jtServer is set and catalog is taken from the "database" property.
      if (serverName != null) {
        if (serverName.equals("JTurbo Server")) {
          if (sql70 == false) {
            try {
              close();
            } catch (Throwable t) {
            }
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Using JTurbo Server so sql70 property must be set to true");
          }
          if (storedProcedures == true) {
            try {
              close();
            } catch (Throwable t) {
            }
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Using JTurbo Server so sp property must be set to false");
          }
          // has the user set the language on the connection?
          if (properties.getProperty("language") != null) {
            try {
              close();
            } catch (Throwable t) {
            }
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Using JTurbo Server so language property must not be set");
          }
          if (properties.getProperty("charset") != null) {
            try {
              close();
            } catch (Throwable t) {
            }
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Using JTurbo Server so charset property must not be set");
          }
          // set the JTurbo Server flag
          jtServer = true;
          // change the name of catalog to use to the name the user specified
          catalog = properties.getProperty("database");
        }
      }

      // find out the version of the connected SQL Server
      serverMajorVersion = logon.severity;
      // The server version is carried in the logon object's severity, state and errorNumber
      // fields.
      serverMinorVersion = logon.state;
      serverRevision = logon.errorNumber;

      // sql70 must agree with the server: true requires a major version of 7 or more, false
      // requires 6 or less, and a mismatch closes the link before throwing.
      if (sql70) {	// connecting to SQL Server 7.0 or greater
        if (serverMajorVersion < 7) {
          try {
            close();
          } catch (Throwable t) {
          }
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Using SQL Server 6.5 so sql70 property must be set to false");
        }
      } else {	// connecting to SQL Server 6.5

        if (serverMajorVersion > 6) {
          try {
            close();
          } catch (Throwable t) {
          }
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Using SQL Server 7.0 or greater so sql70 property must be set to true");
        }
      }

      // Goes through createStatement, so this statement is added to statements and is closed again
      // before the constructor returns.
      TdsStatement st = (TdsStatement) createStatement();
      // Turns the ANSI options on, sets the text size to Integer.MAX_VALUE and clears the row
      // count limit for the session.
      st.executeUpdate("set quoted_identifier,ansi_null_dflt_on,ansi_padding,ansi_warnings,ansi_nulls on set textsize "+Integer.MAX_VALUE+" set rowcount 0");


      // The count includes this connection, whose appname was set earlier; with a limit of 5 and
      // five other driver sessions the count is 6 and the connection is refused.
      if (licensedConnectionLimit < LICENSE_CONNECTION_LIMIT) {
        TdsResultSet rs = (TdsResultSet) st.executeQuery(
          "select count(*) from master.dbo.sysprocesses where program_name = 'JTurbo 3.0.1p2 JDBC 2.1 Driver'");
        rs.next();
        if (licensedConnectionLimit < rs.getInt(1)) {
          throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]:  You are licensed for only " + licensedConnectionLimit + " Connections.");
        }
        rs.close();
      }

      st.close();

    } catch (UnknownHostException e) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown host");
    } catch (IOException e) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Network error in connection - " + e.toString());
    } catch (SQLException e) {	// rethrow SQL exceptions
      // SQLExceptions are rethrown unchanged so the messages above reach the caller; other
      // exceptions are wrapped with their toString text.
      throw e;
    } catch (Exception e) {		// all others are unknown errors
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown error in connection - " + e.toString());
    }
  }

  /**
   * Takes the key cached by Driver, or else reads license.key from LicenseKey.properties and
   * caches it back through Driver.setLicenseKey, then decodes it and checks the product code,
   * version, expiry and type in turn.
   */
  private void checkLicense() throws SQLException {
    // Checking License
    String licenseKey = Driver.getLicenseKey();
    if (licenseKey == null) {
      // Getting license information
      ClassLoader classLoader = getClass().getClassLoader();
      // getClassLoader returns null for classes on the bootstrap loader, which is why the system
      // class loader is asked next.
      InputStream in = (classLoader == null) ? null : classLoader.getResourceAsStream("com/seldabex/jturbo/driver/LicenseKey.properties");
      // fall back to the system class loader
      if (in == null) {
        in = ClassLoader.getSystemResourceAsStream("com/seldabex/jturbo/driver/LicenseKey.properties");
      }
      if (in == null) {
        in = ClassLoader.getSystemResourceAsStream("com/seldabex/jturbo/driver/LicenseKey.properties");
      }

      // Both loaders failed to find the resource, so there is nothing to read the key from.
      if (in == null) {
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find LicenseKey.properties");
      }
      Properties p = new Properties();
      try {
        p.load(in);           // Get properties from the stream
      } catch (IOException e) {
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to read LicenseKey.properties - " + e.toString());
      }
      try {
        // A failure to close is ignored because the properties have already been loaded.
        in.close();
      } catch (IOException e) {
      }
      licenseKey = p.getProperty("license.key");
      // A null here means the properties file had no license.key entry; the check below then
      // throws.
      Driver.setLicenseKey(licenseKey);
    }

    if (licenseKey == null) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: License key not found");
    }
    try {
      // Any IllegalArgumentException thrown by the LicenseKeys calls in this try block is reported
      // as an invalid key by the catch at its end.
      long licenseKeyLong = LicenseKeys.decode(licenseKey);
      // Only product codes 3 and 4 pass: 2 fails with "not for this JTurbo product", and below 2
      // or above 4 fails with "not for JTurbo".
      if (LicenseKeys.getProductCode(licenseKeyLong) < 2 || LicenseKeys.getProductCode(licenseKeyLong) > 4) {
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: License key is not for JTurbo");
      }
      int jturboInt = -1;
      if (LicenseKeys.getProductCode(licenseKeyLong) < 3) {
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: License key is not for this JTurbo product");
      }
      // A type-2 key must also carry major version 3.
      if (LicenseKeys.getLicenseType(licenseKeyLong) == 2 && LicenseKeys.getMajorVersion(licenseKeyLong) != 3) {
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: License key is not for this version of JTurbo");
      }
      // Types 1 and 3 fail once isExpired reports true; the calendar only rebuilds the expiry date
      // for the message.
      if (LicenseKeys.getLicenseType(licenseKeyLong) == 1 || LicenseKeys.getLicenseType(licenseKeyLong) == 3) {
        if (LicenseKeys.isExpired(licenseKeyLong) == true) {
          GregorianCalendar gc1 = new GregorianCalendar();
          gc1.clear();
          // The key's month is taken as 1-based while Calendar.MONTH is 0-based, so 1 is
          // subtracted.
          gc1.set(gc1.MONTH, LicenseKeys.getExpirationMonth(licenseKeyLong)-1);
          gc1.set(gc1.DAY_OF_MONTH, LicenseKeys.getExpirationDay(licenseKeyLong));
          gc1.set(gc1.YEAR, LicenseKeys.getExpirationYear(licenseKeyLong));
          DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: License key"
            + " expired on " + df.format(gc1.getTime()));
        }
      }

      // For type 3 the key is refused when today plus 30 days is still before the expiry: an
      // expiry 40 days away is refused, one 20 days away is accepted.
      if (LicenseKeys.getLicenseType(licenseKeyLong) == 3) {
        Calendar c = Calendar.getInstance();
        c.add(c.DATE, 30);
        if (c.getTime().before(LicenseKeys.getExpirationDate(licenseKeyLong))) {
          GregorianCalendar gc1 = new GregorianCalendar();
          gc1.clear();
          gc1.set(gc1.MONTH, LicenseKeys.getExpirationMonth(licenseKeyLong)-1);
          gc1.set(gc1.DAY_OF_MONTH, LicenseKeys.getExpirationDay(licenseKeyLong));
          gc1.set(gc1.YEAR, LicenseKeys.getExpirationYear(licenseKeyLong));
          DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Trial License key is invalid: "
            + df.format(gc1.getTime()));
        }
      }

      // Type 2 is the only type that sets licenseValidated, so later connections skip checkLicense
      // entirely.
      if (LicenseKeys.getLicenseType(licenseKeyLong) == 2) {
        licensedConnectionLimit = LICENSE_CONNECTION_LIMIT;
        licenseValidated = true;
        if (licenseMessageLogged == false) {
          logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Fully licensed version");
          licenseMessageLogged = true;
        }
      } else if (LicenseKeys.getLicenseType(licenseKeyLong) == 1) {
        // Type 1 gets the full limit but leaves licenseValidated false, so its expiry is checked
        // again on every connection.
        licensedConnectionLimit = LICENSE_CONNECTION_LIMIT;
        if (licenseMessageLogged == false) {
          GregorianCalendar gc1 = new GregorianCalendar();
          gc1.clear();
          gc1.set(gc1.MONTH, LicenseKeys.getExpirationMonth(licenseKeyLong)-1);
          gc1.set(gc1.DAY_OF_MONTH, LicenseKeys.getExpirationDay(licenseKeyLong));
          gc1.set(gc1.YEAR, LicenseKeys.getExpirationYear(licenseKeyLong));
          DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
          logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Evaluation version will expire on " + df.format(gc1.getTime()));
          licenseMessageLogged = true;
        }
      } else {
        // Every other type, including type 3 after the checks above, gets a limit of 5, which
        // makes the constructor count this driver's sessions.
        licensedConnectionLimit = 5;
        if (licenseMessageLogged == false) {
          GregorianCalendar gc1 = new GregorianCalendar();
          gc1.clear();
          gc1.set(gc1.MONTH, LicenseKeys.getExpirationMonth(licenseKeyLong)-1);
          gc1.set(gc1.DAY_OF_MONTH, LicenseKeys.getExpirationDay(licenseKeyLong));
          gc1.set(gc1.YEAR, LicenseKeys.getExpirationYear(licenseKeyLong));
          DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
          logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Trial version will expire on " + df.format(gc1.getTime()));
          licenseMessageLogged = true;
        }
      }
    } catch (IllegalArgumentException e) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: License key is invalid");
    }
  }

  //Registers and un-registers handle objects with the TDS link
  public void registerHandle(Object handle)
  {
    // Needs tdsLink, which the constructor sets right after logon; Vector.removeElement in
    // unregisterHandle removes only the first equal entry.
    tdsLink.handles.addElement(handle);
  }

  public void unregisterHandle(Object handle)
  {
    tdsLink.handles.removeElement(handle);
  }

  /**
   * The value from the "fetchSize" property, or 100 by default.
   */
  public int getFetchSize() {
    return fetchSize;
  }

  //Sets the maximum number of listeners
  public void setMaxListeners(int maxListeners)
  {
    this.maxListeners = maxListeners;
  }

  //Adds a listener to the connection's Listener Vector
  public synchronized void addListener(CachedProcedure connListener)
  {
    //Support for this feature isn't turned on so get out!
    if (maxListeners == 0) {
      // With maxListeners at 0 every listener is ignored, and hasListener and findListener report
      // none.
      return;
    }

    //Has the maximum number of listeners been exceeded?
    if (listeners.size() < maxListeners) {
      // Once listeners holds maxListeners entries, further ones are dropped without any error.
      listeners.addElement(connListener);
    }
  }

  //Tests whether or not a ConnectionListener is registered
  public boolean hasListener(CachedProcedure connListener)
  {
    if (connListener == null) {
      return false;
    }

    //Support for this feature isn't turned on so get out!
    if (maxListeners == 0) {
      return false;
    }

    //Does this ConnectionListener exist for this connection?
    int numListeners = listeners.size();
    for (int x = 0; x < numListeners; x++) {
      // Listeners match by equal getKey values, not by identity, so a different object with the
      // same key counts as registered.
      if (((CachedProcedure) listeners.elementAt(x)).getKey().equals(connListener.getKey())) {
        return true;
      }
    }

    return false;
  }

  //Tries to find the ConnectionListener for the input result set
  public CachedProcedure findListener(String resultSetName)
  {
    //Support for this feature isn't turned on so get out!
    if (maxListeners == 0) {
      return null;
    }

    int numListeners = listeners.size();
    for (int x = 0; x < numListeners; x++) {
      CachedProcedure aConnListener = (CachedProcedure) listeners.elementAt(x);
      // Returns the first listener, in insertion order, whose matches accepts the result set name.
      if (aConnListener.matches(resultSetName)) {
        return aConnListener;
      }
    }

    return null;
  }

  /**
   * While true, commit, both rollbacks, both setSavepoint forms and setAutoCommit(true) refuse
   * with SQLException.
   */
  public void setDistributedTransaction(boolean value)
  {
    distributedTxn = value;
  }

  private String buildIsolationSql() throws SQLException {
    // Each string ends with a space so the session options can be joined; any other level, such as
    // TRANSACTION_NONE, throws.
    switch (isolationLevel) {
      case TRANSACTION_READ_UNCOMMITTED:
        return "set transaction isolation level read uncommitted ";
      case TRANSACTION_READ_COMMITTED:
        return "set transaction isolation level read committed ";
      case TRANSACTION_REPEATABLE_READ:
        return "set transaction isolation level repeatable read ";
      case TRANSACTION_SERIALIZABLE:
        return "set transaction isolation level serializable ";
      default:
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Bad transaction level");
    }
  }

  /**
   * Auto-commit on maps to implicit transactions off, and off maps to on.
   */
  private String buildImplicitTransactionSql() {
    return (autoCommit ? "set implicit_transactions off" : "set implicit_transactions on");
  }

  /**
   * For a new connection this yields "set transaction isolation level read committed  set
   * implicit_transactions off", with two spaces between the two statements.
   */
  private String buildSessionOptionsSql() throws SQLException {
    StringBuffer sb = new StringBuffer();
    sb.append(buildIsolationSql());
    sb.append(" ");
    sb.append(buildImplicitTransactionSql());
    return sb.toString();
  }

  public String getSchemaName() {
    return schema;
  }

  protected void setSchemaName(String argSchema) {
    schema = argSchema;
  }

  /**
   * Works on openStatements, not statements, and throws TdsException when the statement is not
   * found.
   */
  public void forgetStatement(Statement st) throws com.seldabex.jturbo.tds.TdsException {
    if (!openStatements.removeElement(st)) {
      throw new com.seldabex.jturbo.tds.TdsException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Statement was not known by the connection");
    }
  }

  // override java.sql.Connection methods
  public Statement createStatement() throws SQLException {
    // No closed check is made here; the statement is added to statements so close() can close it
    // later.
    TdsStatement statement = null;
    statement = new TdsStatement(this, tdsLink);

    statements.addElement(statement);
    return (statement);
  }

  public PreparedStatement prepareStatement(String SqlStatement) throws SQLException {
    JTurboPreparedStatement pSt = null;
    // The SQL is passed as given, without escape processing, together with the "sp" property flag.
    pSt = new JTurboPreparedStatement(this, tdsLink, SqlStatement, storedProcedures);
    statements.addElement(pSt);
    return (pSt);
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    // Escapes are translated first; for example "{call p(?)}" becomes " p ?  ", with the keyword
    // dropped and the parentheses turned into spaces.
    String sqlNative = nativeSQL(sql);
    JTurboCallableStatement cSt = null;
    cSt = new JTurboCallableStatement(this, tdsLink, sqlNative);
    statements.addElement(cSt);
    return (cSt);
  }

  /**
   * Turns the body of a d, t or ts escape into the text written in its place: keepCase keeps the
   * trimmed body, otherwise the first two hyphens are removed, and then the length is limited.
   */
  private static String toServerIdentifier(String argString, boolean keepCase) {
    String source = argString.trim();

    StringBuffer out = new StringBuffer(source.length());
    final char HYPHEN = '-';
    final char SINGLE_QUOTE = '\'';
    final char DOUBLE_QUOTE = '"';
    if (keepCase) {
      // then just copy the source and truncate appropriately
      out.append(source);
    } else {
      // remove the first two hyphens found in the string
      int i = source.indexOf(HYPHEN);
      // A body without hyphens returns at once, so the length limit below is not applied to it.
      if (i < 0) {
        return source;
      }
      // The post-increment moves i past the hyphen, so the search for the second hyphen starts
      // after it; for example 'ab-cd-ef' becomes 'abcdef'.
      out.append(source.substring(0, i++));
      int j = source.indexOf(HYPHEN, i);
      if (j < 0) {
        out.append(source.substring(i));
      } else {
        out.append(source.substring(i, j++));
        out.append(source.substring(j));
      }
    }

    // see if the argument string starts with a single or
    // double quote, if so, then check the length of the argument
    char checkChar = out.charAt(0);
    // An empty result, such as a blank body with keepCase true, makes charAt(0) throw
    // StringIndexOutOfBoundsException.
    if (checkChar == SINGLE_QUOTE || checkChar == DOUBLE_QUOTE) {
      // if so, then we treat the string as limiting the max
      // length to 23 characters including the quotes
      if (out.length() > 23) {
        // The closing quote is kept: a 30-character quoted body becomes its first 22 characters
        // plus the opening quote character, 23 in all.
        out.setLength(22);
        out.append(checkChar);
      }
    } else {
      // the argument string is not in quotes so we limit
      // the max length to 21 characters
      if (out.length() > 21) {
        // Unquoted bodies are cut to 21 characters with no marker.
        out.setLength(21);
      }
    }
    return out.toString();
  }

  /*
  ** Return a string with escape sequences replaced with SQL Server syntax.
  */
  public String nativeSQL(String argString) throws SQLException {
    return processEscapes(argString, null, false);
  }

  /**
   * Walks the SQL once, copying quoted text as it is, replacing each escape outside quotes, and
   * counting "for update" matches; stmt may be null, as from nativeSQL.
   */
  public String processEscapes(String source, TdsStatement stmt, boolean argKeepCase) throws SQLException {
    if (stmt != null) {
      stmt.cursorRequested = false;
    }

    // On this quick path the "for update" scan does not run, so cursorRequested stays false.
    if (source.indexOf('{') < 0 && !argKeepCase) {
      return source;
    }
    char ca[] = source.toCharArray();

    StringBuffer out = new StringBuffer(source.length());

    // inQuotes and quoteChar track the outer string state so that braces inside literals are
    // copied and not treated as escapes.
    boolean inQuotes = false;
    boolean escapeOccurred = false;
    char quoteChar = 0;
    int i, j;
    int ForUpdate = 0;

    for (i = 0; i < ca.length; i++) {

      switch (ca[i]) {

        case '"':
        case '\'':

          // Is it the start/end of a string?
          if (inQuotes == false) {
            inQuotes = true;
            quoteChar = ca[i];
          } else if (quoteChar == ca[i]) { // must match start quote to end
            inQuotes = false;
          }
          out.append(ca[i]);
          break;

        case '{':

          // Outside quotes this starts an escape
          if (inQuotes == false) {
            // escapeOccurred decides the result: without any escape the original source is
            // returned, even when argKeepCase forced the walk.
            escapeOccurred = true;

            // Skip spaces
            for (i++; (i < ca.length && ca[i] == ' '); i++)
              ;

            // token_t collects the characters before the keyword, such as "?= " in "{?= call p}",
            // which only the call branch writes out.
            StringBuffer token_t = new StringBuffer();

            // Collect the characters that precede the keyword
            while (i < ca.length && (ca[i] < 'a' || ca[i] > 'z') && (ca[i] < 'A' || ca[i] > 'Z')) {
              token_t.append(ca[i++]);
            }
            // Read the keyword, such as d, t, ts, call or fn, in lower case
            StringBuffer token_v = new StringBuffer();
            // Letters after token_t form the keyword in lower case, so "{TS ...}" and "{ts ...}"
            // are handled alike.
            while (i < ca.length && ((ca[i] >= 'a' && ca[i] <= 'z') || (ca[i] >= 'A' && ca[i] <= 'Z'))) {
              token_v.append(Character.toLowerCase(ca[i++]));
            }
            String token = new String(token_v);

            String value = null;

            // Now seek to the end of the escape, ignoring any strings
            quoteChar = 0;
            // The inner scan reuses quoteChar and resets inQuotes; it counts nested braces outside
            // quotes, so the escape ends at its matching closing brace, or at the end of the text
            // when none is found.
            j = i;
            inQuotes = false;
            for (int braceCount = 1; j < ca.length; j++) {
              switch (ca[j]) {
                case '"':
                case '\'':
                  if (quoteChar == 0)       // start of quoted string
                    quoteChar = ca[j];
                  else if (quoteChar == ca[j])  // end of quoted string
                    quoteChar = 0;
                  break;

                case '{':
                  if (quoteChar == 0)
                    braceCount++;
                  break;

                case '}':
                  if (quoteChar == 0)
                    braceCount--;
                  break;
              }

              if (braceCount == 0)
                break;
            }

            // value is the body after the keyword, up to but not including the closing brace;
            // nested escapes inside it are not rewritten here.
            value = source.substring(i, j);

            // Date, time and timestamp bodies are written without the keyword, through
            // toServerIdentifier.
            if (token.equals("d") || token.equals("t") || token.equals("ts")) {
              out.append(toServerIdentifier(value, jtServer));
            } else if (token.equals("call")) {
              // replace the parentheses of the call with spaces
              out.append(token_t);
              out.append(value.replace('(', ' ').replace(')', ' '));
              out.append(' ');
            } else if (token.equals("escape")) {
              out.append(" escape ");
              out.append(value);
            } else if (token.equals("oj")) {
              out.append(value);
            } else if (token.equals("fn")) {
              // translate ODBC scalar functions to SQL Server scalar functions
              out.append(ScalarFunctionTranslator.translate(value, sql70, jtServer));
            } else if (token.length() == 0) {
              // an escape without a keyword passes its body through
              out.append(value);
            } else {
              // otherwise we don't know how to handle this token
              throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown escape sequence '{" + token + value + "}'");
            }

            // Moves i onto the closing brace, which the for loop's increment then skips.
            i += value.length();

          } else {
            out.append(ca[i]);
          }

          break;

        default:
          // ForUpdate counts matched characters of FOR_UPDATE_CHARS; any other character outside
          // quotes resets it to 0, and a full match sets cursorRequested and starts the count
          // again.
          if (!inQuotes && (Character.toLowerCase(ca[i]) == FOR_UPDATE_CHARS[ForUpdate])) {
            ForUpdate++;
            if (ForUpdate == FOR_UPDATE_CHARS.length) {
              if (stmt != null) {
                stmt.cursorRequested = true;
              }
              ForUpdate = 0;
            }
          } else {
            ForUpdate = 0;
          }
          out.append(ca[i]);
          break;
      }
    }

    return escapeOccurred ? out.toString() : source;
  }

  /**
   * Refuses on a closed connection, and refuses turning auto-commit on during a distributed
   * transaction; an unchanged value sends nothing.
   */
  public synchronized void setAutoCommit(boolean argAutoCommit) throws SQLException {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform setAutoCommit() on Closed Connection!");
    } else if (argAutoCommit && distributedTxn) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform setAutoCommit(true) on Connection that is part of a Distributed Transaction!");
    }

    try {
      if (autoCommit == argAutoCommit) {
        return;
      }
      TdsStatement statement = (TdsStatement) createStatement();
      autoCommit = argAutoCommit;

      // Turning auto-commit on commits any open transaction, and turning it off opens one
      // explicitly.
      String sql = autoCommit ? "IF @@TRANCOUNT>0 COMMIT TRAN" : "BEGIN TRAN";

      statement.execute(sql);
      statement.close();
    } catch (Throwable t) {
      throw Driver.toSqlException(t);
    }
  }

  public boolean getAutoCommit() throws SQLException {
    return autoCommit;
  }

  /**
   * Refused when closed or in a distributed transaction; the statement is closed in finally
   * whether or not the commit succeeds.
   */
  public synchronized void commit() throws SQLException {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform commit() on Closed Connection!");
    } else if (distributedTxn) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform commit() on Connection that is part of a Distributed Transaction!");
    }

    TdsStatement statement = (TdsStatement) createStatement();

    try {
    if (!autoCommit) {
      try {
        // In manual mode a new transaction is begun at once, so the connection always stays inside
        // one.
        statement.execute("IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN");
      } catch (Throwable t) {
        throw Driver.toSqlException(t);
      }
    } else {
      try {
        statement.execute("IF @@TRANCOUNT>0 COMMIT TRAN");
      } catch (Throwable t) {
        throw Driver.toSqlException(t);
      }
    }
    } finally {
      statement.close();
    }
  }

  public synchronized void rollback() throws SQLException {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform rollback() on Closed Connection!");
    } else if (distributedTxn) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform rollback() on Connection that is part of a Distributed Transaction!");
    }

    TdsStatement statement = (TdsStatement) createStatement();
    try {
    // As in commit, manual mode begins a new transaction straight after rolling back.
    if (!autoCommit) {
      try {
        statement.execute("IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN");
      } catch (Throwable t) {
        throw Driver.toSqlException(t);
      }
    } else {
      try {
        statement.execute("IF @@TRANCOUNT>0 ROLLBACK TRAN");
      } catch (Throwable t) {
        throw Driver.toSqlException(t);
      }
    }
    } finally {
      statement.close();
    }

    // After a full rollback the server has no save points left, so each handle is marked released
    // and the list is emptied.
    for (int i = 0; i < savepoints.size(); i++) {
      SavepointImpl savepoint = (SavepointImpl) savepoints.elementAt(i);
      releaseSavepoint(savepoint);
    }
    savepoints.removeAllElements();
  }

  /**
   * Removing a statement that is not in the vector does nothing.
   */
  public void removeStatement(TdsStatement statement) {
    statements.removeElement(statement);
  }

  public void close() throws SQLException {
    // Walks from the end so that a statement removing itself from the vector while closing does
    // not shift the entries still to be visited; errors are ignored so every statement gets its
    // turn.
    for (int i = statements.size() - 1; i >= 0; i--) {
      try {
        ((TdsStatement) statements.elementAt(i)).close();
      } catch (Throwable t) {
      }
    }
    for (int i = 0; i < savepoints.size(); i++) {
      try {
        SavepointImpl savepoint = (SavepointImpl) savepoints.elementAt(i);
        releaseSavepoint(savepoint);
      } catch (Throwable t) {
      }
    }
    savepoints.removeAllElements();

    // closed is set before disconnecting, so a failed disconnect still leaves the connection
    // marked closed.
    closed = true;

    try {
      tdsLink.disconnect();
    } catch (Exception e) {
      // A disconnect failure is reported with SQLState 08S01.
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
    }
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    // Built on first request and reused after that.
    if (metaData == null) {
      metaData = new JTurboDatabaseMetaData(this);
    }
    return (metaData);
  }

  public void setReadOnly(boolean value) throws SQLException {
    // Only stored locally; nothing is sent to the server.
    readOnly = value;
  }

  public boolean isReadOnly() throws SQLException {
    return (readOnly);
  }

  public void setCatalog(String argCatalog) throws SQLException {
    TdsStatement statement = (TdsStatement) createStatement();
    try {
      // The name is appended unquoted; if USE fails the exception skips the assignment below, so
      // catalog keeps its old value.
      statement.executeUpdate("use " + argCatalog);
    } finally {
      statement.close();
    }
    catalog = argCatalog;
  }

  public String getCatalog() throws SQLException {
    return catalog;
  }

  // set transaction isolation level
  public void setTransactionIsolation(int level) throws SQLException {
    // An unchanged level sends nothing; an unknown level is rejected by buildIsolationSql and the
    // previous level is restored before rethrowing.
    if (isolationLevel != level) {
      int previousLevel = isolationLevel;
      isolationLevel = level;
      String sql;
      try {
        sql = buildIsolationSql();
      } catch (SQLException e) {
        isolationLevel = previousLevel;
        throw e;
      }

      // The statement runs inside the connection's monitor, as commit and rollback do.
      synchronized (this) {
        TdsStatement statement = (TdsStatement) createStatement();
        statement.execute(sql);
        statement.close();
      }
    }
  }

  // get transaction isolation level
  public int getTransactionIsolation() throws SQLException {
    return isolationLevel;
  }

  public SQLWarning getWarnings() throws SQLException {
    return warnings;
  }

  public void clearWarnings() throws SQLException {
    warnings = null;
  }

  public byte[] encodeString(String stringValue) {
    // With sql70 each char becomes two bytes, low byte first: "A" gives 0x41, 0x00.
    if (sql70) {
      // UTF-16 little-endian
      int valueLength = stringValue.length();
      byte[] result = new byte[valueLength * 2];

      int charPos = 0;
      char theChar;
      for (int x = 0; x < valueLength; x++) {
        theChar = stringValue.charAt(x);
        result[charPos++] = (byte) (theChar);
        result[charPos++] = (byte) (theChar >> 8);
      }
      return result;
    } else {
      try {
        if (useCharset) {
          return stringValue.getBytes(charsetName);
        }
      } catch (Throwable t) {
      }
      // Used without a charset or when getBytes with it throws; this deprecated form keeps the low
      // 8 bits of each char, so U+00E9 gives 0xE9 and higher chars lose their high byte.
      byte[] result = new byte[stringValue.length()];
      stringValue.getBytes(0, result.length, result, 0);
      return result;
    }
  }

  public void logMessage(String msg) {
    // Logging goes through the Driver passed to the constructor.
    driver.logMessage(msg);
  }

  public Statement createStatement(final int resultSetType, final int resultSetConcurrency)
                                   throws SQLException {
    // The base createStatement already added the statement, so the contains check below keeps a
    // single entry.
    TdsStatement statement = (TdsStatement) createStatement();

    statement.resultSetType = resultSetType;
    statement.resultSetConcurrency = resultSetConcurrency;
    if (!statements.contains(statement)) statements.addElement(statement);
    return (statement);
  }

  public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency)
                                            throws SQLException {
    JTurboPreparedStatement statement = null;
    // Unlike createStatement with types, this builds the statement directly and adds it once.
    statement = new JTurboPreparedStatement(this, tdsLink, sql, storedProcedures);

    ((TdsStatement) statement).resultSetType = resultSetType;
    ((TdsStatement) statement).resultSetConcurrency = resultSetConcurrency;
    statements.addElement(statement);

    return (statement);
  }

  public CallableStatement prepareCall(String sql, final int resultSetType, final int resultSetConcurrency)
                                       throws SQLException {
    // Escapes are translated before the statement is built, as in the one-argument prepareCall.
    String sqlNative = nativeSQL(sql);
    JTurboCallableStatement statement = null;
    statement = new JTurboCallableStatement(this, tdsLink, sqlNative);

    statement.resultSetType = resultSetType;
    statement.resultSetConcurrency = resultSetConcurrency;
    statements.addElement(statement);

    return (statement);
  }

  public java.util.Map getTypeMap() throws SQLException {
    // Both type map methods always throw SQLException.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTypeMap() not supported");
  }

  public void setTypeMap(java.util.Map _map) throws SQLException {
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTypeMap() not supported");
  }

  public int getHoldability() throws SQLException  {
    return holdability;
  }

  public void setHoldability(int holdability) throws SQLException {
    // Only the two JDBC holdability constants are accepted.
    if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Incorrect value for Holdability: " + holdability);
    }
    // The server setting is sent only when the value changes; cursor_close_on_commit on matches
    // CLOSE_CURSORS_AT_COMMIT.
    if (this.holdability != holdability) {
      this.holdability = holdability;
      Statement st = createStatement();
      if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
        st.executeUpdate("set cursor_close_on_commit on");
      } else if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
        st.executeUpdate("set cursor_close_on_commit off");
      }
      st.close();
    }
  }

  public Savepoint setSavepoint() throws SQLException {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform setSavepoint() on Closed Connection!");
    } else if (distributedTxn) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform setSavepoint() on Connection that is part of a Distributed Transaction!");
    }

    // Unnamed savepoints are identified only by the id SavepointImpl assigns.
    SavepointImpl savepoint = new SavepointImpl();
    TdsStatement statement = (TdsStatement)createStatement();
    // Unnamed savepoints get the server name "JT" plus the savepoint id, which rollback rebuilds
    // from the id.
    statement.executeUpdate("SAVE TRAN JT" + savepoint.getSavepointId());
    statement.close();
    // Added to the list only after the server accepted SAVE TRAN, so a failure leaves the list
    // unchanged.
    savepoints.addElement(savepoint);
    return savepoint;
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform setSavepoint() on Closed Connection!");
    } else if (distributedTxn) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform setSavepoint() on Connection that is part of a Distributed Transaction!");
    }

    SavepointImpl savepoint = new SavepointImpl(name);
    TdsStatement statement = (TdsStatement)createStatement();
    // The name is sent unquoted, exactly as given.
    statement.executeUpdate("SAVE TRAN " + savepoint.getSavepointName());
    statement.close();
    savepoints.addElement(savepoint);
    return savepoint;
  }

  public void rollback(Savepoint handle) throws SQLException {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform rollback() on Closed Connection!");
    } else if (distributedTxn) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform rollback() on Connection that is part of a Distributed Transaction!");
    }

    TdsStatement statement = (TdsStatement)createStatement();
    String savepointName = null;
    try {
      // Unnamed savepoints were saved as "JT" plus the id, so a handle whose getSavepointName throws
      // SQLException uses that form.
      savepointName = handle.getSavepointName();
    } catch (SQLException e) {
      // Builds the same "JT" plus id name that setSavepoint() sent for an unnamed savepoint.
      savepointName = "JT" + handle.getSavepointId();
    }
    try {
      statement.executeUpdate("ROLLBACK TRAN " + savepointName);
    } finally {
      statement.close();
    }
    // A handle that is not in the list, index -1, leaves the list untouched.
    int index = savepoints.indexOf(handle);
    if (index >= 0) {
      // Releases and removes the handle and every later one: with [A, B, C], rolling back to B
      // leaves [A].
      for (int i = savepoints.size() - 1; i >= index; i--) {
        SavepointImpl savepoint = (SavepointImpl)savepoints.elementAt(i);
        releaseSavepoint(savepoint);
        savepoints.removeElementAt(i);
      }
    }
  }

  public void releaseSavepoint(Savepoint handle) throws SQLException {
    // Handles of any other Savepoint class fail here with ClassCastException.
    SavepointImpl savepoint = (SavepointImpl)handle;
    // Nothing is sent to the server and the handle stays in savepoints; only its local state
    // changes.
    savepoint.markReleased();
  }

  public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
    // Holdability is a connection setting, so any value different from the current one is refused.
    if (this.holdability != resultSetHoldability) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet holdability is a per connection setting so the default value cannot be overridden");
    }
    Statement statement = createStatement(resultSetType, resultSetConcurrency);
    if (!statements.contains(statement)) statements.addElement(statement);
    return statement;
  }

  public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
    if (this.holdability != resultSetHoldability) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet holdability is a per connection setting so the default value cannot be overridden");
    }
    PreparedStatement statement = prepareStatement(sql, resultSetType, resultSetConcurrency);
    if (!statements.contains(statement)) statements.addElement(statement);
    return statement;
  }

  public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys)
                                             throws SQLException {
    PreparedStatement st = prepareStatement(sql);
    // Only SQL starting with "insert", after trimming and ignoring case, is checked; for other SQL
    // the argument is ignored, even an illegal value.
    if (sql.trim().toLowerCase().startsWith("insert")) {
      if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS || autoGeneratedKeys == Statement.NO_GENERATED_KEYS) {
        ((TdsStatement)st).autoGeneratedKeys = autoGeneratedKeys;
      } else {
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: autoGeneratedKeys has an illegal value - " + autoGeneratedKeys);
      }
    }
    if (!statements.contains(st)) statements.addElement(st);
    return st;
  }

  public PreparedStatement prepareStatement(final String sql, final int columnIndexes[])
                                             throws SQLException {
   PreparedStatement st = prepareStatement(sql);
   // For an insert, generated keys are requested for the given columns and the table name is
   // parsed from the SQL.
   if (sql.trim().toLowerCase().startsWith("insert")) {
     ((TdsStatement)st).autoGeneratedKeys = Statement.RETURN_GENERATED_KEYS;
     ((TdsStatement)st).columnIndexes = columnIndexes;
     ((TdsStatement)st).tableName = ((TdsStatement)st).parseInsertTable(sql);
   }
   if (!statements.contains(st)) statements.addElement(st);
   return st;
  }

  public PreparedStatement prepareStatement(final String sql, final String columnNames[]) throws SQLException {
    PreparedStatement st = prepareStatement(sql);
    // As with the column index form, but keys are identified by the given column names.
    if (sql.trim().toLowerCase().startsWith("insert")) {
      ((TdsStatement)st).autoGeneratedKeys = Statement.RETURN_GENERATED_KEYS;
      ((TdsStatement)st).columnNames = columnNames;
      ((TdsStatement)st).tableName = ((TdsStatement)st).parseInsertTable(sql);
    }
    if (!statements.contains(st)) statements.addElement(st);
    return st;
  }

  public CallableStatement prepareCall(String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
    // Same holdability rule as the other factories that take a holdability argument.
    if (this.holdability != resultSetHoldability) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet holdability is a per connection setting so the default value cannot be overridden");
    }
    CallableStatement statement = prepareCall(sql, resultSetType, resultSetConcurrency);
    if (!statements.contains(statement)) statements.addElement(statement);
    return statement;
  }

  // JDBC 4 members
  public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: abort() not supported"); }
  /**
   * The JDBC 4 creators, abort and network timeout methods always throw
   * SQLFeatureNotSupportedException.
   */
  public java.sql.Array createArrayOf(String typeName, Object[] elements) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: createArrayOf() not supported"); }
  public java.sql.Blob createBlob() throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: createBlob() not supported"); }
  public java.sql.Clob createClob() throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: createClob() not supported"); }
  public java.sql.NClob createNClob() throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: createNClob() not supported"); }
  public java.sql.SQLXML createSQLXML() throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: createSQLXML() not supported"); }
  public java.sql.Struct createStruct(String typeName, Object[] attributes) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: createStruct() not supported"); }
  /**
   * Client info reads as an empty Properties or null, while both setters always throw
   * SQLClientInfoException.
   */
  public java.util.Properties getClientInfo() throws java.sql.SQLException { return new java.util.Properties(); }
  public String getClientInfo(String name) throws java.sql.SQLException { return null; }
  public int getNetworkTimeout() throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNetworkTimeout() not supported"); }
  public String getSchema() throws java.sql.SQLException { return schema; }
  /**
   * Checks only the local closed flag and makes no server round trip; the timeout is only checked
   * for being negative.
   */
  public boolean isValid(int timeout) throws java.sql.SQLException { if (timeout < 0) throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Timeout is negative"); return !closed; }
  /**
   * True when this connection is an instance of iface; unwrap returns this connection for such an
   * interface and throws for any other.
   */
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return iface.isInstance(this); }
  public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Client info is not supported", null); }
  public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Client info is not supported", null); }
  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNetworkTimeout() not supported"); }
  /**
   * Stored locally through setSchemaName; nothing is sent to the server, and getSchema returns the
   * same field.
   */
  public void setSchema(String schema) throws java.sql.SQLException { setSchemaName(schema); }
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
}
