/*
 * Implements a JDBC PreparedStatement over a TDS link. At construction it keeps one
 * ParameterHolder for each '?' marker outside quotes, and setters fill each holder with a value
 * and a java.sql.Types code. By default, execution splices each value as literal text into the SQL
 * (substituteParams), and executeSql sends the result. When useProcedure is set,
 * buildProcedureArgs finds or creates a CachedProcedure registered on the owning connection, and
 * executeWithParams sends a binary RPC request built by encodeParam. Batches clone the holders on
 * each addBatch and replay the same path row by row, and sends and reads on the shared link are
 * synchronized on the owning connection.
 */
package com.seldabex.jturbo.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import com.seldabex.jturbo.packets.Packet;
import com.seldabex.jturbo.packets.ReconnectPacket;
import com.seldabex.jturbo.tds.TdsLink;

/**
 * Extends TdsStatement and reuses its inherited columns array as the parameter store, along with
 * its closed, updateCount, maxRows and result-reading state.
 */
public class JTurboPreparedStatement extends TdsStatement implements java.sql.PreparedStatement
{
  /**
   * Direction codes for ParameterHolder.direction. encodeParam uses the plain encoders for
   * PARAM_UNKNOWN and the output encoders for any other direction; PARAM_IN with a null value
   * picks the null output encoders. registerParam sets PARAM_IN, and setParamValue (for NUMERIC)
   * and setStringParam turn PARAM_IN into PARAM_OUT.
   */
  public static final int PARAM_UNKNOWN = 0;
  public static final int PARAM_IN = 1;
  public static final int PARAM_OUT = 2;

  /**
   * Set by executeUpdate so that the next executeSql sends the text with sendSql even when the
   * cursor settings would pick executeQueryInternal; it is cleared on that branch.
   */
  private boolean updateOnly = false;
  /**
   * Number of '?' markers outside quotes found by countParameters; it sizes columns and every
   * batch row.
   */
  private int paramCount;
  /**
   * When true, execution goes through a cached procedure and an RPC request. Setters then skip
   * quote doubling and hex conversion, because values are encoded in binary rather than spliced
   * into SQL text.
   */
  private boolean useProcedure = false;
  /**
   * Procedure wrapper for this statement's SQL. On first procedure execution it is looked up on
   * the owning connection, or created and registered there.
   */
  private CachedProcedure cachedProcedure = null;
  /**
   * Set only by the callable constructor. Like useProcedure, it stops setters from doubling
   * quotes, and it makes getParameterMetaData refuse.
   */
  private boolean noEscape = false;
  /**
   * Built lazily by getParameterMetaData and returned on every later call.
   */
  private ParameterMetaDataImpl parameterMetaData = null;

  protected String sql = null;
  /**
   * Each element is a ParameterHolder[] of paramCount cloned holders added by addBatch;
   * executeBatch replays them in insertion order.
   */
  protected Vector batchRows = new Vector();
  protected TdsLink tdsSession = null;
  protected JTurboConnection owner = null;
  /**
   * Index setters that check namedParamsUsed refuse once it is set and raise indexedParamsUsed
   * themselves, so index and name styles are not mixed on one statement.
   */
  protected boolean namedParamsUsed = false;
  protected boolean indexedParamsUsed = false;

  /**
   * Specific for PreparedStatements 
   */
  public JTurboPreparedStatement(JTurboConnection aConnection, TdsLink aSession, String sql, boolean useProcedure)
    throws SQLException
  {
    // Prepared-statement form: the caller's useProcedure picks between spliced SQL text and
    // procedure execution, and quote escaping stays enabled.
    super(aConnection, aSession);

    // A null text is rejected before any field is assigned.
    if (sql == null) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Statement is null");
    }

    owner = aConnection;
    tdsSession = aSession;
    this.sql = sql;
    this.useProcedure = useProcedure;
    // The marker count is fixed here. Setters index columns by 1-based position, so index 0 or an
    // index above paramCount raises ArrayIndexOutOfBoundsException.
    this.paramCount = countParameters(sql);

    // Every slot gets a fresh holder, so setters and clearParameters never meet a null entry.
    columns = new ParameterHolder[paramCount];
    for (int i = 0; i < paramCount; i++) {
      columns[i] = new ParameterHolder();
    }
  }

  /**
   * Specific for CallableStatements 
   */
  public JTurboPreparedStatement(JTurboConnection aConnection, TdsLink aSession, String sql)
    throws SQLException
  {
    // Callable form: useProcedure keeps its default of false, and noEscape is set at the end so
    // values are stored without quote doubling.
    super(aConnection, aSession);

    if (sql == null) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Statement is null");
    }

    owner = aConnection;
    tdsSession = aSession;
    this.sql = sql;
    this.paramCount = countParameters(sql);

    columns = new ParameterHolder[paramCount];
    for (int i = 0; i < paramCount; i++) {
      columns[i] = new ParameterHolder();
    }

    // Marks the statement as callable: values stay unescaped and parameter metadata is refused.
    noEscape = true;
  }

  /**
   * Counts '?' markers outside single-quoted strings with a three-state machine. For select * from
   * t where a = ? and b = 'x?', the tokens end in ', x, ?, ', so only the first '?' counts and the
   * result is 1. Double quotes are not string delimiters here.
   */
  private int countParameters(String aSql) throws SQLException
  {
    // The true flag returns each quote, '?' and backslash as its own one-character token, which
    // the states compare against.
    StringTokenizer st = new StringTokenizer(aSql, "'?\\", true);
    int count = 0;
    String token;

    // Use a Finite State Machine
    final int QUESTION_MARK = 0;
    final int IN_STRING = 1;
    final int BACKSLASH = 2;
    int state = QUESTION_MARK;

    while (st.hasMoreTokens()) {
      token = st.nextToken();

      switch (state) {
      case QUESTION_MARK:
        if (token.equals("?")) {
          // A marker counts only in the outside-string state.
          count++;
        }
        else if (token.equals("'")) { // leave Question mark state and enter String state
          state = IN_STRING;
        }
        break;

      case IN_STRING:
        if (token.equals("'")) { // leave String state and enter Question mark state
          state = QUESTION_MARK;
        }
        // check for a possible escape sequence inside the string...
        else if (token.equals("\\")) { // remain in String state but enter Backslash state
          state = BACKSLASH;
        }
        break;

      // After a backslash inside a string, a quote leads straight back to the marker state; any
      // other token returns to the string state.
      case BACKSLASH:
        if (token.equals("'")) { // leave Backslash state and enter Question mark state
          state = QUESTION_MARK;
        }
        else { // leave Backslash state and remain in String state
          state = IN_STRING;
        }
        break;

      // State is only ever assigned the three constants above, so this branch is not reached.
      default:
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Exception while parsing the prepared sql query");
      }
    }

    return count;
  }

  /**
   * Calls clear on each holder; the array and its length stay as constructed.
   */
  public void clearParameters() throws java.sql.SQLException
  {
    for (int i = 0; i < columns.length; i++) {
      columns[i].clear();
    }
  }

  /**
   * The cached procedure is dropped first, before the superclass closes this statement.
   */
  public void close() throws java.sql.SQLException
  {
    dropCachedProcedure();
    super.close();
  }

  /**
   * The SQL-taking forms of execute, executeQuery and executeUpdate all throw, since the text is
   * fixed at construction.
   */
  public boolean execute(java.lang.String sql) throws java.sql.SQLException
  {
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: execute( String sql ) cannot be called from a PreparedStatement Object");
  }

  public java.sql.ResultSet executeQuery(java.lang.String sql) throws java.sql.SQLException
  {
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: executeQuery( String sql ) cannot be called from a PreparedStatement Object");
  }

  public int executeUpdate(java.lang.String sql) throws java.sql.SQLException
  {
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: executeUpdate( String sql ) cannot be called from a PreparedStatement Object");
  }

  /**
   * Checks the holders with ProcedureUtil.checkParams, then either calls the procedure with binary
   * parameters or splices literal values into the SQL. Returns true when a result set is current
   * afterwards.
   */
  public boolean execute() throws java.sql.SQLException
  {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: PreparedStatement is closed");
    }

    ProcedureUtil.checkParams(columns);

    // Reset first so that a count from an earlier run is not reported.
    updateCount = -1;
    if (useProcedure) {
      // With zero holders the returned text is just the procedure name; otherwise
      // executeWithParams cuts it back to the name at the first space.
      String execName = buildProcedureArgs(columns);
      executeWithParams(execName, columns);
    }
    else {
      String sqlparam = substituteParams(sql, columns);
      executeSql(sqlparam);
    }

    return (getResultSet() == null ? false : true);
  }

  /**
   * Synchronized on this statement. It marks the link in use and closes earlier results before
   * anything is sent.
   */
  private synchronized void executeSql(String aSql) throws java.sql.SQLException
  {
    tdsSession.inUse = true;
    closeResults();

    updateCount = -1;

    try {

      // When a cursor is requested and none is named yet, a name is generated from 'J', the hex of
      // the current time and the hex of a new object's hash code. Concurrency is then forced to
      // updatable, so the branch below takes the cursor path.
      if (this.cursorRequested) {
        if (cursorName == null) {
          cursorName = (new StringBuffer(String.valueOf('J'))).append(Long.toHexString(System.currentTimeMillis()))
                                              .append(Integer.toHexString((new Object()).hashCode()))
                                              .toString();
        }
        resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;
      }

      // The direct send is used for forward-only, read-only statements without a cursor name, or
      // whenever executeUpdate asked for it. Everything else goes through executeQueryInternal.
      if ((resultSetType == ResultSet.TYPE_FORWARD_ONLY &&
           resultSetConcurrency == ResultSet.CONCUR_READ_ONLY &&
           cursorName == null) || updateOnly) {
        sendSql(aSql);
        updateOnly = false;
      }
      else {
        executeQueryInternal(aSql);
      }

    }
    catch (SQLException se) {
      throw se;
    }
    catch (Exception e) {
      throw new SQLException(e.getMessage());
    }

  }

  /**
   * Sends a language query and reads its responses while holding the connection's lock, so no
   * other statement interleaves on the shared link.
   */
  protected void sendSql(String sql) throws SQLException
  {
    try {
      synchronized (owner) {

        if (tdsSession.connection.socket != null) {
          // The socket timeout is changed only when it differs from queryTimeoutMs, and is skipped
          // when there is no socket.
          if (tdsSession.connection.socket.getSoTimeout() != queryTimeoutMs) {
            tdsSession.connection.socket.setSoTimeout(queryTimeoutMs);
          }
        }
  
        // With escape processing on, the connection's nativeSQL translates escape sequences before
        // the send.
        if (escapeProcessing) {
          sql = owner.nativeSQL(sql);
        }
  
        //reset
        updateCount = -1;
  
        // maxRows and maxFieldSize travel with the query; readResponses then fills pendingResults.
        tdsSession.connection.sendQuery(sql, maxRows, maxFieldSize);

        readResponses(null, pendingResults, false);
      }
    }
    catch (SQLException e) {
      throw e;
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /**
   * Returns the procedure name followed by one '?' per holder: two holders give name ?, ? with a
   * space after the name. It tries the statement's cached procedure first, then one the connection
   * holds for the same SQL, and otherwise creates a new one. A new procedure is checked against
   * the server before it is registered, so a failed creation is never registered.
   */
  private String buildProcedureArgs(ParameterHolder[] parameters) throws SQLException
  {

    if (cachedProcedure == null)
      cachedProcedure = owner.findListener(sql);

    //is this procedure already cached
    if (cachedProcedure == null) {
      cachedProcedure = new CachedProcedure(sql, parameters, owner.sql70, owner.serverMajorVersion);
      checkProcedureError(cachedProcedure);
      owner.addListener(cachedProcedure);
    }

    StringBuffer args = new StringBuffer(cachedProcedure.getProcedureName());
    for (int i = 0; i < parameters.length; i++) {
      if (i != 0) {
        args.append(", ?");
      }
      else {
        args.append(" ?");
      }
    }

    return args.toString();
  }

  /**
   * Sends the procedure's exec text and reads one response. A ReconnectPacket reply is turned into
   * the exception its session reports, so creation failures surface here.
   */
  private void checkProcedureError(CachedProcedure aProc) throws SQLException
  {
    tdsSession.inUse = true; //for send & receive
    String execName = aProc.getExecName();
    Packet packet = tdsSession.connection.sendAndReadResponse(execName);
    if (packet instanceof ReconnectPacket) {
      throw ((ReconnectPacket)packet).getSession().toException();
    }
  }

  /**
   * Drops the server procedure only after the connection no longer lists it as a listener, so
   * procedures still shared through findListener survive. Any failure while dropping, or while
   * closing the helper statement, is swallowed. cachedProcedure is cleared only after a successful
   * drop.
   */
  private void dropCachedProcedure()
  {
    TdsStatement dropStatement = null;

    try {
      if (cachedProcedure != null && !owner.hasListener(cachedProcedure)) {
        dropStatement = (TdsStatement)owner.createStatement();
        dropStatement.executeUpdate("drop proc " + cachedProcedure.getProcedureName());
        
        cachedProcedure = null;
      }
    }
    catch (Exception e) {
      //exception is ignored for dropping store procedure.
    }
    finally {
      if (dropStatement != null) {
        try {
          dropStatement.close();
        }
        catch (Exception e) {
          //exception is ignored.
        }
      }
    }
  }

  /**
   * Runs execute and fetches the next result set under the connection lock, so no other
   * statement's results come in between.
   */
  public java.sql.ResultSet executeQuery() throws java.sql.SQLException
  {

    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: PreparedStatement is closed");
    }

    TdsResultSet rs = null;

    synchronized (owner) {
      execute();
      rs = (TdsResultSet)nextResultSet();
    }

    // A statement that produced only an update count has no result set and throws here.
    if (rs != null) {
      return rs;
    }
    else {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: executeQuery() cannot be called for a statement that generates a row count instead of a result set");
    }
  }

  /**
   * Sets updateOnly so executeSql skips the cursor path, then requires a count of zero or more; -1
   * means a result set came back instead.
   */
  public int executeUpdate() throws java.sql.SQLException
  {
    if (closed) {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: PreparedStatement is closed");
    }

    updateOnly = true;
    execute();
    int count = getUpdateCount();
    if (count >= 0) {
      return count;
    }
    else {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: executeUpdate() cannot be called for a statement that generates a result set instead of a row count");
    }
  }

  /**
   * The stream is read immediately by setStreamParam and is not kept.
   */
  public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setStreamParam(parameterIndex, x, length);
  }

  /**
   * Reads exactly length bytes, widening each to a char, and doubles each single quote when values
   * will be spliced into SQL text. The recorded length is the byte count, not the escaped length.
   * The type is LONGVARCHAR, or the code -10 when the connection flags sql70.
   */
  protected void setStreamParam(int parameterIndex, java.io.InputStream x, int length) throws java.sql.SQLException
  {
    StringBuffer sb = new StringBuffer(length + 16);

    try {
      for (int i = 0; i < length; i++) {
        char c = (char)x.read();
        sb.append(c);
        if (c == '\'' && !noEscape && !useProcedure) {
          sb.append('\'');
        }
      }
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }



    // Converts the 1-based index to the array slot.
    parameterIndex--;
    columns[parameterIndex].length = length;
    if (!owner.sql70) {
      columns[parameterIndex].sqlType = Types.LONGVARCHAR;
    }
    else {
      columns[parameterIndex].sqlType = -10; // national long text
    }
    
    columns[parameterIndex].isSet = true;
    columns[parameterIndex].value = sb.toString();
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, x, Types.NUMERIC);
  }

  /**
   * The stream is stored unread inside StreamWithLength and consumed only at execution, so it must
   * stay readable until then. It is hex-encoded by substituteParams or by encodeParam's stream
   * encoders.
   */
  public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, new StreamWithLength(x, length), Types.LONGVARBINARY);
  }

  /**
   * The binary paths keep a Boolean for encodeParam's BIT case. The text path stores 1 or 0 so the
   * SQL gets a numeric literal.
   */
  public void setBoolean(int parameterIndex, boolean x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    if (noEscape || useProcedure) {
      setParam(parameterIndex, new Boolean(x), Types.BIT);
    }
    else {
      if (x) {
        setParam(parameterIndex, new Integer(1), Types.BIT);
      }
      else {
        setParam(parameterIndex, new Integer(0), Types.BIT);
      }
    }
  }

  /**
   * Widened to Integer because encodeParam's TINYINT case casts the value to Integer.
   */
  public void setByte(int parameterIndex, byte x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, new Integer((int)x), Types.TINYINT);
  }

  /**
   * Arrays of up to 255 bytes are typed VARBINARY and longer ones LONGVARBINARY. For text
   * substitution the bytes become a 0x hex string, which isQuotedType leaves unquoted. For the
   * binary paths the raw array is kept for encodeParam.
   */
  public void setBytes(int parameterIndex, byte[] x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    if (x == null) {

      // A null array becomes a null VARBINARY. It is spliced as the word null or encoded as an
      // empty binary parameter.
      setParam(parameterIndex, null, Types.VARBINARY);

    }
    else {
      if (noEscape || useProcedure) {
        if (x.length <= 255) {
          setParam(parameterIndex, x, Types.VARBINARY);
        }
        else {
          setParam(parameterIndex, x, Types.LONGVARBINARY);
        }
      }
      else {
        if (x.length <= 255) {
          setParam(parameterIndex, toHexString(x), Types.VARBINARY);
        }
        else {
          setParam(parameterIndex, toHexString(x), Types.LONGVARBINARY);
        }
      }
    }
  }

  /**
   * The Date goes in with type DATE, so substituteParams quotes its string form and encodeParam
   * uses its datetime encoders.
   */
  public void setDate(int parameterIndex, java.sql.Date x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, x, Types.DATE);
  }

  /**
   * Stored as a Double with type DOUBLE, matching the cast in encodeParam.
   */
  public void setDouble(int parameterIndex, double x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, new Double(x), Types.DOUBLE);
  }

  /**
   * Stored as a Float with type REAL, which is the type encodeParam's REAL case casts to Float.
   */
  public void setFloat(int parameterIndex, float x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, new Float(x), Types.REAL);
  }

  /**
   * Stored as an Integer with type INTEGER for encodeParam's int encoders.
   */
  public void setInt(int parameterIndex, int x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, new Integer(x), Types.INTEGER);
  }

  /**
   * On the binary path, encodeParam turns BIGINT values into a BigDecimal with scale 0.
   */
  public void setLong(int parameterIndex, long x) throws java.sql.SQLException
  {
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, new Long(x), Types.BIGINT);
  }

  /**
   * Sets the designated parameter to SQL NULL.
   * 
   * @param parameterIndex
   *          The first parameter is 1, the second is 2, ...
   * @param sqlType
   *          a value from java.sql.Types
   * @exception SQLException
   *              if a database-access error occurs.
   */
  public void setNull(int parameterIndex, int sqlType) throws java.sql.SQLException
  {
    // Stores null under the caller's type, which decides which null encoder encodeParam uses.
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    setParam(parameterIndex, null, sqlType);
  }

  /**
   * Sets the value of a parameter using an object; use the java.lang
   * equivalent objects for integral values.
   * 
   * @param parameterIndex
   *          The first parameter is 1, the second is 2, ...
   * @param x
   *          The object containing the input parameter value
   * @exception SQLException
   *              if a database-access error occurs
   */
  public void setObject(int parameterIndex, Object x) throws java.sql.SQLException
  {
    // Dispatches on the runtime class to the typed setters. A BigInteger goes through longValue,
    // which keeps only its low 64 bits. A null becomes a Types.NULL parameter, and any other class
    // throws.
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    if (x instanceof String) {
      setString(parameterIndex, x.toString());
    }
    else if (x instanceof Double) {
      setDouble(parameterIndex, ((Double)x).doubleValue());
    }
    else if (x instanceof Integer) {
      setInt(parameterIndex, ((Integer)x).intValue());
    }
    else if (x instanceof Long) {
      setLong(parameterIndex, ((Long)x).longValue());
    }
    else if (x instanceof BigInteger) {
      setLong(parameterIndex, ((BigInteger)x).longValue());
    }
    else if (x instanceof Short) {
      setShort(parameterIndex, ((Short)x).shortValue());
    }
    else if (x instanceof Byte) {
      setByte(parameterIndex, ((Byte)x).byteValue());
    }
    else if (x instanceof Timestamp) {
      setTimestamp(parameterIndex, (Timestamp)x);
    }
    else if (x instanceof Time) {
      setTime(parameterIndex, (Time)x);
    }
    else if (x instanceof Boolean) {
      setBoolean(parameterIndex, ((Boolean)x).booleanValue());
    }
    else if (x instanceof BigDecimal) {
      setBigDecimal(parameterIndex, (BigDecimal)x);
    }
    else if (x instanceof java.sql.Date) {
      setDate(parameterIndex, (java.sql.Date)x);
    }
    else if (x instanceof Float) {
      setFloat(parameterIndex, ((Float)x).floatValue());
    }
    else if (x instanceof byte[]) {
      setBytes(parameterIndex, (byte[])x);
    }
    else if (x == null) {
      setNull(parameterIndex, Types.NULL);
    }
    else {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setObject(" +
        parameterIndex + ',' +
        x.getClass() +
        ')');
    }
  }

  /**
   * Sets the value of a parameter using an object, passed on as the given
   * SQL type.
   * 
   * @param parameterIndex
   *          The first parameter is 1, the second is 2, ...
   * @param x
   *          The object containing the input parameter value
   * @param targetSqlType
   *          The SQL type (as defined in java.sql.Types) to be sent to the database.
   * @exception SQLException
   *              if a database-access error occurs
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws java.sql.SQLException
  {
    // Casts x to the class the target type implies, so a mismatched class fails with
    // ClassCastException rather than SQLException. SMALLINT expects an Integer, FLOAT a Float, and
    // TIME a Timestamp.
    if (namedParamsUsed)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names");

    indexedParamsUsed = true;
    switch (targetSqlType) {
    case Types.TINYINT:
      this.setByte(parameterIndex, ((Byte)x).byteValue());
      break;
    case Types.BIT:
      this.setBoolean(parameterIndex, ((Boolean)x).booleanValue());
      break;
    case Types.SMALLINT:
      this.setShort(parameterIndex, ((Integer)x).shortValue());
      break;
    case Types.INTEGER:
      this.setInt(parameterIndex, ((Integer)x).intValue());
      break;
    case Types.BIGINT:
      this.setLong(parameterIndex, ((Long)x).longValue());
      break;
    case Types.FLOAT:
      this.setFloat(parameterIndex, ((Float)x).floatValue());
      break;
    case Types.REAL:
      this.setFloat(parameterIndex, ((Float)x).floatValue());
      break;
    case Types.DOUBLE:
      this.setDouble(parameterIndex, ((Double)x).doubleValue());
      break;
    case Types.NUMERIC:
      this.setBigDecimal(parameterIndex, (BigDecimal)x);
      break;
    case Types.CHAR:
    case Types.VARCHAR:
      if (x == null)
        this.setString(parameterIndex, null);
      else
        this.setString(parameterIndex, x.toString());
      break;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
      this.setBytes(parameterIndex, (byte[])x);
      break;

    case Types.DATE:
      this.setDate(parameterIndex, (java.sql.Date)x);
      break;
    case Types.TIME:
    case Types.TIMESTAMP:
      this.setTimestamp(parameterIndex, (Timestamp)x);
      break;
    case Types.NULL:
      // Types.NULL goes straight to setParam, whatever x holds.
      this.setParam(parameterIndex, null, targetSqlType);
      break;
    default:
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setObject(" +
        parameterIndex + ',' +
        x.getClass() +
        ')');
    }

  }

  /**
   * This method is for -- CallableStatement -- to register IN out parameters
   * 
   * @param parameterIndex
   *          The first parameter is 1, the second is 2, ...
   * @param targetSqlType
   *          The SQL type (as defined in SQLTypes) to be sent to the database.
   * @param scale
   *          for java.sql.Types.DECIMAL or java.sql.Types.NUMERIC types, this
   *          is the number of digits after the decimal. For all other types
   *          this value will be ignored.
   */
  public void registerOutParam(int parameterIndex, int targetSqlType, String typeName, boolean output, int scale)
  {
    // Registers under the generated name P followed by the index: index 2 becomes P2.
    registerParam(parameterIndex, "P" + parameterIndex, targetSqlType, typeName, output, scale);
  }

  /**
   * This method is for -- CallableStatement -- to register IN out parameters
   * 
   * @param parameterIndex
   *          The first parameter is 1, the second is 2, ...
   * @param targetSqlType
   *          The SQL type (as defined in SQLTypes) to be sent to the database.
   * @param scale
   *          for java.sql.Types.DECIMAL or java.sql.Types.NUMERIC types, this
   *          is the number of digits after the decimal. For all other types
   *          this value will be ignored.
   */
  public void registerParam(int parameterIndex,
                            String parameterName,
                            int targetSqlType,
                            String typeName,
                            boolean output,
                            int scale)
  {
    // Marks the holder as set with direction PARAM_IN and copies the type, type name, output flag,
    // scale and name; an earlier value is kept. Holders whose output flag is true are left out of
    // the RPC parameter list.
    parameterIndex--;
    columns[parameterIndex].isSet = true;
    columns[parameterIndex].direction = PARAM_IN;
    columns[parameterIndex].sqlType = targetSqlType;
    columns[parameterIndex].typeName = typeName;
    columns[parameterIndex].output = output;
    columns[parameterIndex].scale = scale;
    columns[parameterIndex].name = parameterName;
  }

  /**
   * Assigns a value to a parameter.
   * 
   * @param parameterIndex
   *          The first parameter is 1, the second is 2, ...
   * @param x
   *          the parameter value
   * @param targetSqlType
   *          the SQL type to be send to the database.
   */
  public void setParam(int parameterIndex, Object x, int targetSqlType)
  {
    // Names the parameter P plus its index, as registerOutParam does, so positional and registered
    // parameters get the same names.
    setParamValue(parameterIndex, "P" + parameterIndex, x, targetSqlType);
  }

  /**
   * For a holder registered as PARAM_IN with type NUMERIC, the type name is built from the scale
   * of the value already held, before the new value replaces it: a held 12.345 gives
   * numeric(28,3). The direction then becomes PARAM_OUT. The held value must be a BigDecimal or
   * the cast fails.
   */
  public void setParamValue(int parameterIndex, String parameterName, Object x, int targetSqlType)
  {
    parameterIndex--;
    columns[parameterIndex].sqlType = targetSqlType;
    columns[parameterIndex].name = parameterName;

    if (columns[parameterIndex].direction == PARAM_IN &&
      targetSqlType == Types.NUMERIC) {
      if (columns[parameterIndex].value != null) {
        int scale = ((BigDecimal)columns[parameterIndex].value).scale();
        columns[parameterIndex].typeName = "numeric(28," + scale + ")";
      }

      columns[parameterIndex].direction = PARAM_OUT;
    }

    columns[parameterIndex].isSet = true;
    columns[parameterIndex].value = x;
    
    // A non-null NUMERIC value records its own scale: 1.50 gives 2.
    if (targetSqlType == Types.NUMERIC && columns[parameterIndex].value != null) {
      columns[parameterIndex].scale = ((BigDecimal)columns[parameterIndex].value ).scale();
    }
  }

  /**
   * The scale argument is not used; NUMERIC values keep their own scale.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
  {
    setObject(parameterIndex, x, targetSqlType);
  }

  /**
   * Stored as a Short for encodeParam's SMALLINT case.
   */
  public void setShort(int parameterIndex, short x) throws java.sql.SQLException
  {
    setParam(parameterIndex, new Short(x), Types.SMALLINT);
  }

  /**
   * Delegates with the generated name P plus the index.
   */
  public void setString(int parameterIndex, java.lang.String x) throws java.sql.SQLException
  {
    setStringParam(parameterIndex, "P" + parameterIndex, x);
  }

  /**
   * Sets the designated parameter to the given Java String value.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          the parameter value
   * @exception SQLException
   *              if a database access error occurs
   */
  protected void setStringParam(int parameterIndex, String parameterName, java.lang.String x) throws java.sql.SQLException
  {
    // Non-empty strings have their quotes doubled for text substitution before the length is
    // taken, so it's becomes it''s with length 5.
    if (x != null) {
      if (!x.equals("")) {

        if (!noEscape && !useProcedure) {
          x = escapeQuotes(x);
        }
        columns[parameterIndex - 1].length = x.length();
      }
      else {
        // An empty string records length 1 and, unless sql70 is set, is replaced by a single
        // space. A null value leaves the previous length in place.
        columns[parameterIndex - 1].length = 1; //dummy space for empty string
        if (!owner.sql70) {
          x = " ";
        }
      }
    }

    // A holder registered as PARAM_IN becomes PARAM_OUT once it is given a value.
    if (columns[parameterIndex - 1].direction == PARAM_IN) {
      columns[parameterIndex - 1].direction = PARAM_OUT;
    }

    // The type follows the length. Without sql70 it is VARCHAR below 255 and LONGVARCHAR
    // otherwise; with sql70 it is -9 below 4000 and -10 otherwise. A 300-character string gets
    // LONGVARCHAR without sql70 and -9 with it.
    if (!owner.sql70) {
      if (columns[parameterIndex - 1].length < 255) {
        columns[parameterIndex - 1].sqlType = Types.VARCHAR;
      }
      else {
        columns[parameterIndex - 1].sqlType = Types.LONGVARCHAR;
      }
    }
    else {
      if (columns[parameterIndex - 1].length < 4000) {
        columns[parameterIndex - 1].sqlType = -9; // national varchar
      }
      else {
        columns[parameterIndex - 1].sqlType = -10; // national long text
      }
    }
    
    columns[parameterIndex - 1].isSet = true;
    columns[parameterIndex - 1].value = x;
    columns[parameterIndex - 1].name = parameterName;
  }

  /**
   * Stored with type TIMESTAMP, so it gets the same quoting and datetime encoders as a Timestamp.
   */
  public void setTime(int parameterIndex, Time x) throws java.sql.SQLException
  {
    setParam(parameterIndex, x, Types.TIMESTAMP);

  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws java.sql.SQLException
  {
    setParam(parameterIndex, x, Types.TIMESTAMP);
  }

  /**
   * remove the '-' in the original input string
   */
  static String removeDashes(final String original)
  {
    // Removes at most the first two dashes and copies the rest unchanged: ab-cd-ef-g becomes
    // abcdef-g. A string without a dash is returned as is.
    int index = original.indexOf('-');
    if (index < 0)
      return original;

    StringBuffer sb = new StringBuffer(original.length());
    sb.append(original.substring(0, index++));
    int i = original.indexOf('-', index);
    if (i < 0) {
      sb.append(original.substring(index));
    }
    else {
      sb.append(original.substring(index, i++));
      sb.append(original.substring(i));
    }

    return sb.toString();
  }

  /**
   * Builds a lowercase 0x literal with two digits per byte, high nibble first: bytes 0x0A and 0xFF
   * give 0x0aff. A null array yields the text null, which spliced into SQL reads as NULL.
   */
  String toHexString(byte hex[])
  {
    if (hex == null)
      return "null";

    StringBuffer buf = new StringBuffer(2 * hex.length + 2);

    buf.append("0x");
    for (int i = 0; i < hex.length; i++) {
      char c1 = Character.forDigit(hex[i] & 0xF, 16);
      // The byte widens to int with its sign, so the unsigned shift and mask still give its high
      // nibble: -1 widens to all ones, and the result is 15.
      char c2 = Character.forDigit(hex[i] >>> 4 & 0xF, 16);
      buf.append(c2);
      buf.append(c1);
    }

    return new String(buf);

  }

  /**
   * Doubles every single quote so the value can sit inside a quoted SQL literal. Strings without a
   * quote are returned unchanged.
   */
  String escapeQuotes(Object x)
  {
    String s = String.valueOf(x);
    int pos = s.indexOf('\'');

    if (pos < 0)
      return s;
    else {
      int lastPos = 0;
      char[] chars = new char[s.length()];
      s.getChars(0, s.length(), chars, 0);
      StringBuffer buf = new StringBuffer(chars.length + 16);

      // Each pass appends up to and including a quote, then restarts at that same quote, so the
      // quote is copied twice. For a'b the first pass appends a', and the tail appends 'b, giving
      // a''b.
      do {
        buf.append(chars, lastPos, (pos - lastPos) + 1);
        lastPos = pos;
        pos = s.indexOf('\'', lastPos + 1);
      } while (pos >= 0);

      // The tail starts at the last quote and supplies that quote's second copy.
      if (lastPos < chars.length) {
        buf.append(chars, lastPos, chars.length - lastPos);
      }

      return buf.toString();
    }
  }

  /**
   * Reads length bytes as big-endian pairs, one char per pair: 0x00 0x41 gives A. An odd final
   * byte is not read. The text then goes through setString.
   */
  public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws java.sql.SQLException
  {
    StringBuffer sb = new StringBuffer(length);

    try {
      int halfSize = length / 2;
      for (int i = 0; i < halfSize; i++) {
        int c = (x.read() << 8) & 0xFF00;
        c |= x.read() & 0x00FF;
        sb.append((char)c);
      }
    }
    catch (Exception e) {
      throw new SQLException(e.getMessage());
    }

    setString(parameterIndex, new String(sb));
  }

  /**
   * Decides which values substituteParams wraps in quotes: character, date and time types, plus
   * the codes -8, -9 and -10. A null value is never quoted, so it is spliced as the word null.
   */
  private boolean isQuotedType(int sqlType, Object value)
  {
    if (value == null) {
      return false;
    }
    switch (sqlType) {
    case Types.CHAR:
    case Types.DATE:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
    case Types.TIMESTAMP:
    case Types.TIME:
    case -10: // national character types
    case -9:
    case -8:
      return true;
    default:
      return false;
    }
  }

  /**
   * Copies the SQL, replacing the n-th '?' outside quotes with the n-th holder's value as literal
   * text. For a = ? and b = ? with an Integer 5 and a String x, it gives a = 5 and b = 'x'.
   * Holders beyond the last marker are ignored.
   */
  private String substituteParams(String sql, ParameterHolder[] params) throws SQLException
  {
    if (params == null) {
      return sql;
    }

    // Every failure, including an SQLException raised inside, leaves as a new SQLException
    // carrying the caught exception's toString().
    try {
      int i = 0;
      int pos;
      int lastPos = 0;
      StringBuffer newsql = new StringBuffer(256);
      char[] chars = sql.toCharArray();

      // find the first unquoted parameter marker
      pos = indexOfUnquoted(chars, '?', lastPos);
      while (pos >= 0) {
        ParameterHolder param = params[i];
        try {
          newsql.append(sql.substring(lastPos, pos));

          if (isQuotedType(param.sqlType, param.value)) {
            // sql70 connections that are not jtServer get an N before the opening quote.
            if (owner.sql70 && !owner.jtServer) {
              newsql.append('N');
            }
            newsql.append('\'');

            // On jtServer, a timestamp loses everything from the last '.' of its text form,
            // dropping the fractional seconds; text without a '.' is sent whole.
            if (owner.jtServer && param.sqlType == Types.TIMESTAMP) {
              String value = param.value.toString();
              int j = value.lastIndexOf('.');
              if (j != -1) {
                newsql.append(value.substring(0, j));
              }
              else {
                newsql.append(value);
              }
            }
            else {
              newsql.append(param.value);
            }

            newsql.append('\'');
          }
          else if (param.value instanceof StreamWithLength) {
            newsql.append("0x");
            int c;
            byte[] chars1 = new byte[4096];
            try {
              int index = 0;

              while (index != ((StreamWithLength)param.value).length) {
                if (((StreamWithLength)param.value).length - index < 4096) {
                  c = ((StreamWithLength)param.value).stream.read(chars1, 0, ((StreamWithLength)param.value).length -
                    index);
                }
                else {
                  c = ((StreamWithLength)param.value).stream.read(chars1, 0, 4096);
                }
                if (c == -1) {
                  throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Reached end of InputStream: read=" +
                    index +
                    ",expected=" +
                    ((StreamWithLength)param.value).length);
                }
                for (int j = 0; j < c; j++) {
                  char c1 = Character.forDigit(chars1[j] & 0xF, 16);
                  char c2 = Character.forDigit(chars1[j] >>> 4 & 0xF, 16);

                  newsql.append(c2);
                  newsql.append(c1);
                }
                index += c;
              }
            }
            catch (IOException ioe) {
              throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to read the InputStream. " + ioe.getMessage());
            }
          }
          else {
            // Other values, including null, numbers and prebuilt 0x strings, are appended through
            // their string form.
            newsql.append(param.value);
          }
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Wrong number of parameters");
        }

        i++;
        // The search resumes just after the marker that was replaced.
        lastPos = pos + 1;
        pos = indexOfUnquoted(chars, '?', lastPos);
      }
      // Text after the last marker is copied unchanged.
      newsql.append(sql.substring(lastPos, sql.length()));

      return newsql.toString();
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /**
   * Returns the first index at or after fromIndex holding input outside a string, or -1. A string
   * opens at a single or double quote and closes only at the same kind of quote, so ' inside
   * double quotes is plain text. For a='?' and b=? scanned from 0, it returns 12.
   */
  int indexOfUnquoted(char[] sql, char input, int fromIndex)
  {
    final int CHAR_NORMAL = 0;
    final int CHAR_IN_STRING = 1;

    int length = sql.length;
    // Scanning starts outside a string; substituteParams always resumes just after a hit found
    // outside quotes.
    int state = CHAR_NORMAL;
    char stringStarter = ' ';

    if (fromIndex >= length) {
      return -1;
    }

    for (int i = fromIndex; i < length; i++) {
      char c = sql[i];
      switch (c) {
      case '"':
      case '\'':
        if (state == CHAR_NORMAL) {
          state = CHAR_IN_STRING;
          stringStarter = c;
        }
        else { // state is CHAR_IN_STRING
          if (stringStarter == c) {
            state = CHAR_NORMAL;
          }
        }
      }
      // The test follows the state update, so an opening quote and everything up to its matching
      // closer are skipped.
      if (state == CHAR_NORMAL && c == input) {
        return i;
      }

    }

    return -1;
  }

  /**
   * Sends a procedure call. Without holders it goes as the text execute name. Otherwise it goes as
   * a binary RPC request: the name's length in one byte, an extra zero byte on sql70, the encoded
   * name, two zero bytes, and then encodeParam's bytes for each holder.
   */
  public void executeWithParams(String execName, ParameterHolder[] parameters) throws SQLException
  {
    closeResults();
    try {
      String execNonnull = execName.trim();

      // With zero holders, buildProcedureArgs produced only the name.
      if (parameters.length == 0) {

        synchronized (owner) {
          tdsSession.connection.sendQuery("execute " + execNonnull, maxRows, maxFieldSize);
          readResponses(null, pendingResults, false);
        }
      }
      else {

        //short circuit e.g. sp_a 1,2 => sp_a
        int index = execNonnull.indexOf(' ');
        // Cutting at the first space strips the marker list that buildProcedureArgs appended: name
        // ?, ? becomes name.
        if (index != -1) {
          execNonnull = execNonnull.substring(0, index);
        }
          

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so this byte holds name
        // lengths up to 255.
        baos.write(execNonnull.length()); // e.g. sp_procedure length:12

        if (owner.sql70) {
          baos.write(0);
        }

        baos.write(owner.encodeString(execNonnull));
        baos.write(0);
        baos.write(0);
        for (int i = 0; i < parameters.length; i++) {
          // Holders flagged as output are left out of the request.
          if (!parameters[i].output) {
            baos.write(encodeParam(parameters[i]));
          }
        }

        byte[] data = baos.toByteArray();
        
        // Without row or field limits, the request is sent directly.
        if (maxRows == 0 && maxFieldSize == 0) {

          synchronized (owner) {
            tdsSession.connection.sendPacket((byte)3, data, execNonnull); // RPC request
            readResponses(null, pendingResults, false);
          }
        } 
        else {

          // Limits are applied on the same connection through a helper statement running set
          // rowcount and set textsize before the call. The finally block resets rowcount to 0 and
          // textsize to 2147483647 even if the call fails, and the inner finally closes the
          // helper.
          Statement temp = owner.createStatement();
          try {
            if (maxRows != 0 && maxFieldSize != 0) {
              temp.execute("set rowcount " + maxRows + " set textsize " + maxFieldSize);
            }
            else if (maxRows != 0) {
              temp.execute("set rowcount " + maxRows);
            }
            else {
              temp.execute("set textsize " + maxFieldSize);
            }
            
            synchronized (owner) {
              tdsSession.connection.sendPacket((byte)3, data, execNonnull); // RPC request
              readResponses(null, pendingResults, false);
            }
          }
          finally {
            try {
              if (maxRows != 0 && maxFieldSize != 0) {
                temp.execute("set rowcount 0 set textsize 2147483647");
              }
              else if (maxRows != 0) {
                temp.execute("set rowcount 0");
              }
              else  {
                temp.execute("set textsize 2147483647");
              }
            }
            finally {
              temp.close();
            }
          }
        }
      }

    }
    catch (SQLException se) {
      throw se;
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /**
   * Maps one holder to its RPC bytes by sqlType; for most types the null, output or plain encoder
   * is chosen by value and direction. NUMERIC, DECIMAL and BIGINT break out to the shared decimal
   * code below. An unlisted type returns null.
   */
  public byte[] encodeParam(ParameterHolder ph) throws SQLException
  {
    switch (ph.sqlType) {

    case -11:
    case -9:
    case -8:
    case Types.CHAR:
    case Types.VARCHAR:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return buildNullParamOut();
      }
      else if (ph.value == null) {
        return buildNullParam();
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return encodeNStringOut((String)ph.value);
      }
      else {
        return encodeNString((String)ph.value);
      }

    case -10:
    case Types.LONGVARCHAR:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return buildNullParamOut();
      }
      else if (ph.value == null) {
        return buildNullParam();
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return encodeNStringOut((String)ph.value);
      }
      else {
        return encodeNString((String)ph.value);
      }

    case Types.LONGVARBINARY:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return buildEmptyBinaryParamOut();
      }
      else if (ph.value == null) {
        return buildEmptyBinaryParam();
      }
      else if (ph.value instanceof StreamWithLength) {
        if (ph.direction != PARAM_UNKNOWN) {
          return buildStreamParamOut((StreamWithLength)ph.value);
        }
        else {
          return buildStreamParam((StreamWithLength)ph.value);
        }
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildImageParamOut((byte[])ph.value);
      }
      else {
        return buildImageParam((byte[])ph.value);
      }

    case Types.VARBINARY:
    case Types.BINARY:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return buildEmptyBinaryParamOut();
      }
      else if (ph.value == null) {
        return buildEmptyBinaryParam();
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildBinaryParamOut((byte[])ph.value);
      }
      else {
        return buildBinaryParam((byte[])ph.value);
      }

    // Types.NULL returns a shared constant from JTurboConnection, whatever the direction.
    case Types.NULL:
      return JTurboConnection.NULL_PARAMETER;

    case Types.NUMERIC:
    case Types.DECIMAL:
      break;

    case Types.BIT:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return JTurboConnection.INTN_NULL_OUTPUT_PARAM;
      }
      else if (ph.value == null) {
        return JTurboConnection.INTN_NULL_PARAM;
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildBitParamOut(((Boolean)ph.value).booleanValue());
      }
      else {
        return buildBitParam(((Boolean)ph.value).booleanValue());
      }

    case Types.BIGINT:
      // bigint values are sent as numeric with scale 0
      ph.scale = 0;
      // The holder is changed in place: its Long becomes a BigDecimal and its scale becomes 0.
      if (ph.value != null) {
        ph.value = BigDecimal.valueOf(((Long)ph.value).longValue());
      }
      break;

    case Types.TINYINT:
    case Types.INTEGER:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return JTurboConnection.INTN_NULL_OUTPUT_PARAM;
      }
      else if (ph.value == null) {
        return JTurboConnection.INTN_NULL_PARAM;
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildIntOutputParam(((Integer)ph.value).intValue());
      }
      else {
        return buildIntParam(((Integer)ph.value).intValue());
      }

    case Types.SMALLINT:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return JTurboConnection.INTN_NULL_OUTPUT_PARAM;
      }
      else if (ph.value == null) {
        return JTurboConnection.INTN_NULL_PARAM;
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildIntOutputParam(((Short)ph.value).intValue());
      }
      else {
        return buildIntParam(((Short)ph.value).intValue());
      }

    case Types.DOUBLE:
    case Types.FLOAT:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return buildDateParamOut();
      }
      else if (ph.value == null) {
        return buildDateParam();
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildDoubleParamOut(((Double)ph.value).doubleValue());
      }
      else {
        return buildDoubleParam(((Double)ph.value).doubleValue());
      }

    case Types.REAL:
      if (ph.value == null && ph.direction == PARAM_IN) {
        return buildTimeParamOut();
      }
      else if (ph.value == null) {
        return buildTimeParam();
      }
      else if (ph.direction != PARAM_UNKNOWN) {
        return buildFloatParamOut(((Float)ph.value).floatValue());
      }
      else {
        return buildFloatParam(((Float)ph.value).floatValue());
      }

    // Datetime values are cast to java.util.Date, which java.sql.Date, Time and Timestamp all
    // extend; a null is passed on to the same encoders.
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:

      Object temp = ph.value;
      if (ph.direction != PARAM_UNKNOWN) {
        if (temp != null) {
          return buildDateTimeParamOut((java.util.Date)ph.value);
        }
        else {
          return buildDateTimeParamOut((java.util.Date)null);
        }
      }
      else {
        if (temp != null) {
          return buildDateTimeParam((java.util.Date)ph.value);
        }
        else {
          return buildDateTimeParam((java.util.Date)null);
        }
      }

    default:
      return null;
    }

    // numeric, decimal and bigint values
    if (ph.value == null && ph.direction == PARAM_IN) {
      // The null decimal encoders take only the scale, while non-null values carry their own scale
      // in the BigDecimal.
      return buildIntScaleParamOut(ph.scale);
    }
    else if (ph.value == null) {
      return buildIntScaleParam(ph.scale);
    }
    else if (ph.direction != PARAM_UNKNOWN) {
      return buildDecimalParamOut((BigDecimal)ph.value);
    }
    else {
      return buildDecimalParam((BigDecimal)ph.value);
    }
  }

  /**
   * Appends each comma-separated item, trimmed, to results. StringTokenizer skips empty items
   * between consecutive commas.
   */
  private void splitCsvInto(String csv, Vector results) throws SQLException
  {
    StringTokenizer st = new StringTokenizer(csv, ",");
    while (st.hasMoreTokens()) {
      results.addElement(st.nextToken().trim());
    }
  }

  /**
   * Same split as splitCsvInto, returned in a new Vector.
   */
  private Vector splitCsv(String csv) throws SQLException
  {
    Vector results = new Vector();
    StringTokenizer st = new StringTokenizer(csv, ",");
    while (st.hasMoreTokens()) {
      results.addElement(st.nextToken().trim());
    }

    return results;
  }

  /**
   * Appends one column name per '?' in a condition list, so the list lines up with the markers.
   * Symbols and the listed keywords are skipped. A name seen before a marker is the left side; a
   * marker seen first takes the next name. For a = ? and b between ? and ?, it gives a, b, b,
   * because after BETWEEN the name stays pending for the second bound. Two markers with no name
   * between them throw.
   */
  private void parseWhereColumns(String sql, String part, Vector columns) throws SQLException
  {
    // Only these characters split tokens and are returned as tokens; commas do not split.
    StringTokenizer st = new StringTokenizer(part, " =><()", true);
    String token;
    String temp = null; // in case we have a function call for param, e.g. (foo=upper(?))
    boolean haveToken = false;
    boolean gotParam = false;
    boolean inBetween = false;
    while (st.hasMoreTokens()) {
      token = st.nextToken();
      if (token.equals("?")) {
        if (haveToken) {
          columns.addElement(temp);
          if (!inBetween) {
            haveToken = false;
          }
        } 
        else {
          if (gotParam) {
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to parse [" +
              part +
              "] for columns.  Cannot get parameter meta data for prepared statement: " +
              sql);
          }
          gotParam = true;
        }
        inBetween = false;
      }
      else if (token.equals(" ") ||
        token.equals("=") ||
        token.equals("<") ||
        token.equals(">") ||
        token.equals("(") ||
        token.equals(")") ||
        token.equalsIgnoreCase("IS") ||
        token.equalsIgnoreCase("NOT") ||
        token.equalsIgnoreCase("TRUE") ||
        token.equalsIgnoreCase("FALSE") ||
        token.equalsIgnoreCase("BETWEEN") ||
        token.equalsIgnoreCase("LIKE") ||
        token.equalsIgnoreCase("IN") ||
        token.equalsIgnoreCase("MATCH") ||
        token.equalsIgnoreCase("UNIQUE") ||
        token.equalsIgnoreCase("EXISTS") ||
        token.equalsIgnoreCase("SELECT") ||
        token.equalsIgnoreCase("FROM") ||
        token.equalsIgnoreCase("WHERE") ||
        token.equalsIgnoreCase("AND") ||
        token.equalsIgnoreCase("OR")) {
        if (token.equalsIgnoreCase("BETWEEN")) { // there can be more than one
          // column with a BETWEEN
          inBetween = true;
        } 
        else if (!token.equals(" ")) { // if we got something besides white
          // space and BETWEEN
          inBetween = false;
        }
      }
      else {
        if (gotParam) {
          columns.addElement(token);
          gotParam = false;
        }
        else {
          haveToken = true;
          if (!inBetween) {
            temp = token; // could be LHS or function call
          }
        }
        inBetween = false;
      }
    }
  }

  /**
   * Rewrites the statement into select columns from table where 1 > 2, a query that returns no
   * rows but whose result metadata describes each parameter's column. It handles select and delete
   * (FROM and WHERE, plus HAVING), update (SET and WHERE) and insert (column list against VALUES);
   * any other leading word throws. For update t set a = ? where c = ?, it gives select a, c from t
   * where 1 > 2.
   */
  private String buildParamMetaQuery(String sql, int numParams) throws SQLException
  {
    String table = null;
    Vector columns = new Vector();

    // Keywords are searched in a lower-case copy, while names are cut from the original text at
    // the same positions, so their case is kept.
    String temp = sql.toLowerCase();
    int pos = temp.indexOf(' ');
    if (pos == -1)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find command.  Cannot get parameter meta data for prepared statement: " +
        sql);

    // The command is the text before the first space, so the SQL must start with the keyword;
    // getParameterMetaData trims it first.
    String command = temp.substring(0, pos);
    if (command.equals("select") || command.equals("delete")) { // build select/delete parm meta
      pos = temp.indexOf(" from ", pos);
      if (pos == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find FROM.  Cannot get parameter meta data for prepared statement: " +
          sql);

      pos += 6;
      int pos2 = temp.indexOf(" where ", pos);
      if (pos2 == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find WHERE.  Cannot get parameter meta data for prepared statement: " +
          sql);

      // The table text runs from after FROM up to WHERE and keeps whatever is written there.
      table = sql.substring(pos, pos2);
      pos = pos2 + 7; // beginning of where clause
      // search for " group by ", " having ", or end of string
      pos2 = temp.indexOf(" group by ", pos);
      if (pos2 == -1) {
        pos2 = temp.indexOf(" having ", pos);
      }

      String where;
      if (pos2 != -1) {
        where = sql.substring(pos, pos2);
      }
      else {
        where = sql.substring(pos);
      }

      parseWhereColumns(sql, where, columns);

      // When GROUP BY was found, a later HAVING clause is parsed too, and its columns are appended
      // after the WHERE ones.
      if (pos2 != -1) {
        pos = temp.indexOf(" having ", pos2);
        if (pos != -1) {
          parseWhereColumns(sql, sql.substring(pos + 8), columns);
        }
      }

      // Each marker must map to exactly one column, or no metadata query can be built.
      if (columns.size() != numParams)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find all columns.  Cannot get parameter meta data for prepared statement: " +
          sql);
    }
    else if (command.equals("update")) { // build update parm meta
      pos++; // skip past space at the end of "update"
      int pos2 = temp.indexOf(" set ", pos); // look for set statement
      if (pos2 == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find SET.  Cannot get parameter meta data for prepared statement: " +
          sql);

      table = sql.substring(pos, pos2);
      pos = pos2 + 5;
      pos2 = temp.indexOf(" where ", pos); // look for where clause
      if (pos2 == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find WHERE.  Cannot get parameter meta data for prepared statement: " +
          sql);

      // The SET list is parsed before the WHERE clause, matching the left-to-right order of the
      // markers.
      parseWhereColumns(sql, sql.substring(pos, pos2), columns);
      parseWhereColumns(sql, sql.substring(pos2 + 7), columns); // get parameters from where clause

      if (columns.size() != numParams)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find all columns.  Cannot get parameter meta data for prepared statement: " +
          sql);
    }
    else if (command.equals("insert")) { // build insert parm meta
      pos = temp.indexOf(" into ", pos);
      if (pos == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find INTO.  Cannot get parameter meta data for prepared statement: " +
          sql);

      pos += 6;
      boolean colNamesFound = true;
      int pos3 = temp.indexOf(" values", pos);
      if (pos3 == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find VALUES.  Cannot get parameter meta data for prepared statement: " +
          sql);

      int pos2 = temp.indexOf('(', pos);
      if (pos2 == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find '('.  Cannot get parameter meta data for prepared statement: " +
          sql);

      int valuesStart;
      // if we don't have names for the columns
      if (pos2 > pos3) {
        valuesStart = pos2 + 1; // skip past (
        pos2 = pos3;
        colNamesFound = false;
      }
      else {
        // With a column list, the values list opens at the next '(' after the one that opens the
        // column list.
        valuesStart = temp.indexOf('(', pos2 + 1);
        if (valuesStart == -1)
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find '('.  Cannot get parameter meta data for prepared statement: " +
            sql);

        valuesStart++; // skip past (
      }

      // With a column list, the table text ends at its '('.
      table = sql.substring(pos, pos2);
      if (colNamesFound) {
        pos = temp.indexOf(')', pos2 + 1);
        if (pos == -1)
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find ')'.  Cannot get parameter meta data for prepared statement: " +
            sql);

        splitCsvInto(sql.substring(pos2 + 1, pos), columns);
      }
      else {
        // Without column names, select * stands in, and every value must then be a marker.
        columns.addElement("*"); // dummy for 'select *'
      }

      pos = temp.indexOf(')', valuesStart);
      if (pos == -1)
        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to find ')'.  Cannot get parameter meta data for prepared statement: " +
          sql);

      Vector valuesList = splitCsv(sql.substring(valuesStart, pos));
      if (colNamesFound) {
        if (columns.size() != valuesList.size())
          throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Number of columns does not match number of insert items.  Cannot get parameter meta data for prepared statement: " +
            sql);

        // only look at the params
        for (int i = 0; i < columns.size(); i++) {
          // Columns whose value is not exactly ? are removed together with their values, leaving
          // one column per marker: (a, b) values (?, 5) keeps only a.
          if (!((String)valuesList.elementAt(i)).equals("?")) {
            columns.removeElementAt(i);
            valuesList.removeElementAt(i);
            i--;
          }
        }
      }
      else {
        for (int i = 0; i < valuesList.size(); i++) {
          if (!((String)valuesList.elementAt(i)).equals("?"))
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Does not support insert with no columns specified and hardcoded values.  Cannot get parameter meta data for prepared statement: " +
              sql);
        }
      }
    }
    else {
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot get parameter meta data for prepared statement: " +
        sql + ", command: " + command);
    }

    // build query from columns
    StringBuffer query = new StringBuffer("select ");
    for (int i = 0; i < columns.size(); i++) {
      if (i != 0) {
        query.append(", ");
      }

      query.append(columns.elementAt(i));
    }
    // 1 > 2 is never true, so the query returns metadata without rows.
    query.append(" from " + table + " where 1 > 2");

    return query.toString();
  }

  /**
   * Not supported; batches only take sets of parameter values.
   * 
   * @exception SQLException
   *              always
   * @see Statement#addBatch
   */
  public void addBatch(String sql) throws SQLException
  {
    // Only parameter sets can be batched; the SQL text is fixed at construction.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: batch can only be used to associate multiple sets of input parameter values with a single PreparedStatement Object");
  }

  /**
   * Make the set of commands in the current batch empty.
   */
  public void clearBatch()
  {
    // Empties the queued rows; the live holders in columns keep their values.
    if (batchRows.size() > 0) {
      batchRows.removeAllElements();
    }
  }

  /**
   * Submit a batch of commands to the database for execution.
   * 
   * @return an array of update counts containing one element for each command
   *         in the batch. The elements of the array are ordered according to
   *         the order in which commands were added to the batch.
   * @exception SQLException
   *              if a database-access error occurs, the batch is empty or a
   *              command returns a result set.
   */
  public int[] executeBatch() throws SQLException
  {
    // Replays each queued row through the same procedure or substitution path as execute,
    // collecting one update count per row in order. A row that yields a result set aborts with a
    // BatchUpdateException carrying an empty count array. The batch is cleared in finally whether
    // or not every row ran.
    if (batchRows.size() <= 0) {
      throw new BatchUpdateException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: the batch is empty", null);
    }

    int[] uc = new int[batchRows.size()];
    ParameterHolder[] aRow = null;

    try {
      for (int i = 0; i < batchRows.size(); i++) {
        aRow = (ParameterHolder[])batchRows.elementAt(i);
        closeResults();
        updateCount = -1;

        ProcedureUtil.checkParams(aRow);

        if (useProcedure) {
          String execName = buildProcedureArgs(aRow);
          executeWithParams(execName, aRow);
        }
        else {
          String sqlparam = substituteParams(sql, aRow);
          executeSql(sqlparam);
        }

        if (getResultSet() != null) {
          throw new BatchUpdateException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: BatchUpdate cannot process Select statement", new int[]{});
        }
        else {
          uc[i] = getUpdateCount();
        }
      }
    }
    finally {
      clearBatch();
    }

    return uc;
  }

  /**
   * Add a set of parameters to the batch.
   * 
   * @exception SQLException
   *              if a database-access error occurs
   * @see Statement#addBatch
   */
  public void addBatch() throws SQLException
  {
    // Setters reassign fields on the live holders, so each queued row holds clones whose values
    // later setter calls do not replace.
    ParameterHolder[] newRow = new ParameterHolder[paramCount];
    for (int i = 0; i < paramCount; i++) {
      newRow[i] = (ParameterHolder)columns[i].clone();
    }
    batchRows.addElement(newRow);
  }

  /**
   * Set a parameter from a character stream.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          the reader holding the value
   * @param length
   *          the number of characters to read
   * @exception SQLException
   *              if reading the stream fails.
   */
  public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
  {
    // Reads up to length characters, stopping early at the end of the stream. The text goes
    // through setString, which applies the usual escaping and type choice.
    try {
      StringBuffer sb = new StringBuffer(length + 16);
      char c;
      for (int i = 0; i < length; i++) {
        int r = x.read();
        if (r < 0) break;
        c = (char)r;
        sb.append(c);
      }
      setString(parameterIndex, new String(sb));
    }
    catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
  }

  /**
   * Set a REF(<structured-type>) parameter.
   * 
   * @param i
   *          the first parameter is 1...
   * @param x
   *          an object representing data of an SQL REF Type
   * @exception SQLException
   *              Feature not implemented.
   */
  public void setRef(int i, Ref x) throws SQLException
  {
    // Unsupported; always throws with SQLState IM001.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setRef(int, Ref)", "IM001");
  }

  /**
   * Set a BLOB parameter.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          an object representing a BLOB
   * @exception SQLException
   *              if a database-access error occurs.
   */
  public void setBlob(int parameterIndex, Blob x) throws SQLException
  {
    // Copies the whole Blob into memory, with positions starting at 1 and the length narrowed to
    // int, then stores it through setObject so the byte-array rules of setBytes apply.
    this.setObject(parameterIndex, x.getBytes(1, (int)x.length()));
  }

  /**
   * Set a CLOB parameter.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          an object representing a CLOB
   * @exception SQLException
   *              if a database-access error occurs.
   */
  public void setClob(int parameterIndex, Clob x) throws SQLException
  {
    // Reads the whole Clob as one String, with positions starting at 1 and the length narrowed to
    // int, so the String rules of setString apply.
    this.setObject(parameterIndex, x.getSubString(1, (int)x.length()));
  }

  /**
   * Set an Array parameter.
   * 
   * @param i
   *          the first parameter is 1...
   * @param x
   *          an object representing an SQL array
   * @exception SQLException
   *              Feature not implemented.
   */
  public void setArray(int i, Array x) throws SQLException
  {
    // Unsupported; always throws with SQLState IM001.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setArray()", "IM001");
  }

  /**
   * Get a ResultSet's meta data
   * 
   * @exception SQLException
   *              if a database-access error occurs.
   */
  public ResultSetMetaData getMetaData() throws SQLException
  {
    // Result metadata comes unchanged from the superclass.
    return super.getMetaData();
  }

  /**
   * Set a DATE parameter.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          the parameter value
   * @param cal
   *          the Calendar gets the time which is omitted
   * @exception SQLException
   *              Feature not implemented.
   */
  public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException
  {
    // The Calendar overloads of the date, time and timestamp setters are unsupported and throw
    // with SQLState IM001.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setDate(int, Date, Calendar)", "IM001");
  }

  /**
   * Set a TIME parameter.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          the parameter value
   * @param cal
   *          the Calendar gets the date which is omitted
   * @exception SQLException
   *              Feature not implemented.
   */
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setTime(int, Time, Calendar)", "IM001");
  }

  /**
   * Set a TIMESTAMP parameter.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param x
   *          the parameter value
   * @param cal
   *          the calendar gets the value which cannot be stored in SQL-92
   *          TIMESTAMP type
   * @exception SQLException
   *              Feature not implemented.
   */
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setTimestamp(int, Timestamp, Calendar)", "IM001");
  }

  /**
   * Set the designated parameter to a SQL NULL.
   * 
   * @param parameterIndex
   *          the first parameter is 1...
   * @param sqlType
   *          SQL type code defined by java.sql.Types
   * @param typeName
   *          a string for a user-named type name
   * @exception SQLException
   *              Feature not implemented.
   * @see Types
   */
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    // Only the two-argument setNull is supported.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Driver does not support this function. setNull(int, int, String)", "IM001");
  }

  /*
   * @param parameterIndex -
   *          the first parameter is 1...
   * @param x - the URL object to be set.
   * @throws SQLException -
   *           Is thrown when this method is called (to indicate that this
   *           method isn't implemented)
   */
  public void setURL(int parameterIndex, java.net.URL x) throws SQLException
  {
    // Unsupported; always throws with SQLState IM001.
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setURL(int, URL) not supported", "IM001");
  }

  /*
   * Parameter meta data, built from the columns the parameters refer to.
   */
  public java.sql.ParameterMetaData getParameterMetaData() throws SQLException
  {
    // Callable statements, marked by noEscape, are refused. Otherwise the first call parses the
    // SQL into a zero-row select, runs it on a separate statement from the same connection and
    // wraps the result metadata. Later calls return that cached object.
    if (noEscape)
      throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getParameterMetaData() is not supported for CallableStatements", "IM001");
    else if (parameterMetaData != null) {
      return parameterMetaData;
    }
    else {

      String query = buildParamMetaQuery(sql.trim(), paramCount);

      TdsStatement parmMetaStmt = (TdsStatement)owner.createStatement();
      try {
        TdsResultSet rs = (TdsResultSet)parmMetaStmt.executeQuery(query);
        parameterMetaData = new ParameterMetaDataImpl(rs.getMetaData());
        rs.close();
      }
      finally {
        // The helper statement is closed even when building or running the query fails.
        parmMetaStmt.close();
      }
      return parameterMetaData;
    }

  }

  // JDBC 4 members
  public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  /**
   * These JDBC 4 overloads, together with the national-character, RowId and SQLXML setters, all
   * throw SQLFeatureNotSupportedException.
   */
  public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNClob(int parameterIndex, java.sql.NClob value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNString(int parameterIndex, String value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNString() not supported"); }
  public void setRowId(int parameterIndex, java.sql.RowId x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setRowId() not supported"); }
  public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setSQLXML() not supported"); }
}
