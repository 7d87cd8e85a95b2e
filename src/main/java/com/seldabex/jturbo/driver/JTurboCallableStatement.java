/*
 * Implements a JDBC CallableStatement on top of the prepared-statement base class. Out parameters
 * are declared through declareOutParameter, the call runs through executeParameters, and every
 * indexed getter goes through getObject and readTypedValue, which decode the raw bytes left in the
 * inherited columns array. Parameters can be addressed by index or by name, but the flags
 * indexedParamsUsed and namedParamsUsed make the first style used reject the other. Names become
 * indexes through a map that is loaded lazily by one sp_sproc_columns query. Every successful
 * decode updates lastValueWasNull, which wasNull reports.
 */
package com.seldabex.jturbo.driver;

import com.seldabex.jturbo.tds.TdsLink;
import com.seldabex.jturbo.tds.TdsConstants;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

/**
 * The inherited columns array serves two roles: it holds the parameter holders handed to
 * executeParameters, and it is where the getters read each value and JDBC type back from.
 */
public class JTurboCallableStatement extends JTurboPreparedStatement
	implements CallableStatement
{
	// this flag is set if the procedure contains a return value
	private boolean hasReturnValue = false;
	
	// was the value obtained from the last get was null?
	private boolean lastValueWasNull = false;

	// maps a parameter name to a parameter index
	private Hashtable parameterIndexes = null;

	public JTurboCallableStatement( JTurboConnection conn, TdsLink session, String sql )
		throws SQLException
	{
		super( conn, session, sql );
		
		// A call text starting with "?" after trimming is treated as the "? = ..." form that
		// carries a return value.
		if( sql.trim().startsWith( "?" ) )
		{
			hasReturnValue = true;
			int i;
			// Skips every leading space, '?' and '=' character, so "? = myproc ?" is reduced to
			// "myproc ?" before it is stored in this.sql.
			for( i = 0; sql.charAt( i ) == ' ' || sql.charAt( i ) == '?' ||
				sql.charAt( i ) == '='; i++ ) ;
			this.sql = sql.substring( i );
		}
	}

	public BigDecimal getBigDecimal( int index, int scale ) throws SQLException
	{
		// The decoded value and the caller's scale both go to TdsResultSet.toBigDecimal, which
		// does the conversion.
		return TdsResultSet.toBigDecimal( getObject( index ), scale );
	}

	public boolean getBoolean( int index ) throws SQLException
	{
		Object tmp = getObject( index );
		// A SQL NULL returns false before any conversion, so toBoolean never receives null;
		// wasNull has already been set by getObject.
		if( tmp == null ) return false;
		return TdsResultSet.toBoolean( tmp, columns[index-1].type );
	}

	public byte getByte( int index ) throws SQLException
	{
		// The long is narrowed by a cast that keeps the low 8 bits, so a stored 300 comes back as
		// 44.
		return (byte)getLong( index );
	}

	public byte[] getBytes( int index ) throws SQLException
	{
		try
		{
			Object tmp = getObject( index );
			if( tmp == null ) return null;
			if( tmp instanceof byte[] ) return (byte[])tmp;
			// Only a value already decoded as byte[] (the binary types) passes; a String or a
			// number raises this exception.
			throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
				tmp.getClass().getName() + " to byte[]" );
		}
		catch( Exception e )
		{
			// Every failure, including the SQLException thrown just above, is rebuilt as a new
			// SQLException that carries only the message text.
			throw new SQLException( e.getMessage() );
		}
	}

	public Date getDate( int index ) throws SQLException
	{
		// The Date is built from the timestamp's full millisecond value, so any time-of-day part
		// stays inside it.
		java.util.Date d = getTimestamp( index );
		return d != null ? new java.sql.Date( d.getTime() ) : null;
	}

	public double getDouble( int index ) throws SQLException
	{
		Object tmp = getObject( index );
		if( tmp == null ) return 0.0;
		return TdsResultSet.toDouble( tmp, columns[index-1].type );
	}

	public float getFloat( int index ) throws SQLException
	{
		return (float)getDouble( index );
	}

	public int getInt( int index ) throws SQLException
	{
		// The cast keeps the low 32 bits of the long returned by getLong.
		return (int)getLong( index );
	}

	public long getLong( int index ) throws SQLException
	{
		Object tmp = getObject( index );
		if( tmp == null ) return 0;
		// Each integer getter (getByte, getShort, getInt) funnels through this method, so all of
		// them return 0 for SQL NULL.
		return TdsResultSet.toLong( tmp, columns[index-1].type );
	}

	public Object getObject( int index ) throws SQLException
	{
		// The index is 1-based; an index outside 1..columns.length fails here with
		// ArrayIndexOutOfBoundsException, before readTypedValue's handler can wrap it.
		return readTypedValue( index, columns[index-1].type );
	}

	/**
	 * Decodes the raw bytes of one parameter according to the JDBC type stored with it. In every
	 * branch, a null or empty byte array yields null.
	 */
	private Object readTypedValue( int index, int type )
	throws SQLException
	{
		String temp;
		byte[] data;
		int val;
		Object value = null;
		
		try
		{
			switch( type )
			{
				case Types.NUMERIC:
				case Types.DECIMAL:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						// Exact numerics arrive as text; this deprecated constructor turns each
						// byte into a char with a zero high byte, so the bytes "12.50" give
						// BigDecimal 12.50.
						temp = new String( data, 0 );
						value = new BigDecimal( temp );
					}
					break;
				case Types.BIGINT:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						temp = new String( data, 0 );
						value = new Long( temp );
					}
					break;
				case Types.BIT:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else if( data[0] != 0 ) value = new Boolean( true );
					else value = new Boolean( false );
					break;
				case Types.INTEGER:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						// The width is taken from the array length and read little-endian. For
						// example, {0x2C, 0x01} gives 0x012C = 300. A single byte is
						// sign-extended, so 0xFF gives -1, and lengths 3 or above 4 give 0.
						if( data.length == 1 ) val = data[0];
						else if( data.length == 2 )
						{
							val = ( data[0] & 0xFF ) |
									( ( data[1] & 0xFF ) << 8 );
						}
						else if( data.length == 4 )
							val = ( data[0] & 0xFF ) |
									( ( data[1] & 0xFF ) << 8 ) |
									( ( data[2] & 0xFF ) << 16 ) |
									( ( data[3] & 0xFF ) << 24 );
						else val = 0;
						value = new Integer( val );
					}
					break;
				case Types.SMALLINT:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						// Reads two bytes, low byte first: {0xFE, 0xFF} gives 0xFFFE, which the
						// short cast turns into -2. A one-byte array raises
						// ArrayIndexOutOfBoundsException, which the outer handler wraps.
						val = ( data[0] & 0xFF ) | ( ( data[1] & 0xFF ) << 8 );
						value = new Short( (short)val );
					}
					break;
				case Types.TINYINT:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else value = new Integer( data[0] & 0xFF );
					break;
				case Types.REAL:
				case Types.FLOAT:
				case Types.DOUBLE:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						// The Java type is chosen by the byte count, not by the JDBC type: 4 bytes
						// give a Float and 8 give a Double, even for REAL. Any other length is
						// rejected.
						if( data.length == 4 )
						{
							val = readInt( data, 0 );
							value = new Float( Float.intBitsToFloat( val ) );
						}
						else if( data.length == 8 )
						{
							long lval = readLong( data );
							value = new Double( Double.longBitsToDouble( lval ) );
						}
						else
							throw new SQLException(
								"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unexpected data received from database." );
					}
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						// When the connection has a configured charset, the bytes are decoded with
						// owner.charsetName. Otherwise each byte maps to one char, as in the
						// numeric branch.
						if( owner.useCharset )
							value = new String( data, owner.charsetName );
						else value = new String( data, 0 );
					}
					break;
				// wide (Unicode) character types
				case -10:
				case -9:
				case -8:
					// The three numeric type codes listed above are decoded as two-byte
					// little-endian characters by decodeUtf16.
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else value = decodeUtf16( data );
					break;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					data = (byte[])columns[index-1].value;
					// The same array object stored in the parameter is returned, not a copy.
					if( data == null || data.length < 1 ) value = null;
					else value = data;
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					value = null;
					// The default zone of the JVM is used to shift the server's wall-clock value
					// into epoch milliseconds.
					TimeZone tz = TimeZone.getDefault();
					data = (byte[])columns[index-1].value;
					if( data == null || data.length < 1 ) value = null;
					else
					{
						switch( data.length )
						{
							case 4:
								// Four-byte form: a day count followed by a minute count, each
								// read as a short. The day count is rebased by EPOCH_DAYS_1900
								// before it is scaled.
								int dd = readShort( data, 0 );
								int tt = readShort( data, 2 );
								long mt = ( ( dd - TdsConstants.EPOCH_DAYS_1900 ) * TdsConstants.MILLIS_PER_DAY ) +
											( tt * TdsConstants.MILLIS_PER_MINUTE );
								// The zone's raw offset is subtracted. If the resulting instant
								// falls in daylight time, MILLIS_PER_HOUR more is taken off on the
								// next line.
								mt = mt -= tz.getRawOffset();
								value = new Timestamp( mt );
								if( tz.inDaylightTime( (java.util.Date)value ) )
									( (Timestamp)value ).setTime( mt - TdsConstants.MILLIS_PER_HOUR );
								break;
							case 8:
								int dt = readInt( data, 0 );
								int tm = readInt( data, 4 );
								// Eight-byte form: the time units are scaled by ten thirds with
								// integer division, so 300 becomes 1000 ms and 1 becomes 3.
								tm = ( tm * 10 ) / 3;
								mt = ( ( dt - TdsConstants.EPOCH_DAYS_1900 ) * TdsConstants.MILLIS_PER_DAY ) + tm;
								mt = mt -= tz.getRawOffset();
								value = new Timestamp( mt );
								if( tz.inDaylightTime( (java.util.Date)value ) )
									( (Timestamp)value ).setTime( mt - TdsConstants.MILLIS_PER_HOUR );
								break;
							default:
								throw new SQLException(
									"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unexpected data received from database." );
						}
					}
					break;
				case Types.NULL:
					throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not implemented (type is " +
						type + ")" );
				case Types.OTHER:
					throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not implemented (type is " +
						type + ")" );
				default:
					throw new SQLException(
						"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Internal error.  Unrecognized type " + type );
			}
	   	}
		catch( SQLException e )
		{
			// A SQLException raised inside the switch passes through unchanged.
			throw e;
		}
		catch( Exception e )
		{
			// Other failures are wrapped using their toString text: a value that is not a byte[],
			// unparsable numeric text, or an unknown charset.
			throw new SQLException( e.toString() );
		}
		// Only reached when decoding succeeded.
		lastValueWasNull = ( value == null ? true : false );
		return value;
	}

	/**
	 * Builds one char from each byte pair, low byte first, so {0x41, 0x00} gives "A". An odd
	 * length reads past the end, and readTypedValue's handler wraps the resulting exception.
	 */
	private String decodeUtf16( byte[] b )
	{
		StringBuffer sb = new StringBuffer( b.length / 2 );
		for( int i = 0; i < b.length; )
		{
			sb.append( (char)( ( b[i++] & 0xFF ) |
				( ( b[i++] & 0xFF ) << 8 ) ) );
		}
		return sb.toString();
	}

	public short getShort( int index ) throws SQLException
	{
		// Same narrowing as getByte, but keeping the low 16 bits.
		return (short)getLong( index );
	}

	public String getString( int index ) throws SQLException
	{
		// Whatever Java type getObject decoded is turned into text by TdsResultSet.toStringValue.
		return TdsResultSet.toStringValue( getObject( index ) );
	}

	public Time getTime( int index ) throws SQLException
	{
		java.util.Date ts = getTimestamp( index );
		// Like getDate, this wraps the full millisecond value of the decoded timestamp.
		return ts != null ? new Time( ts.getTime() ) : null;
	}

	public Timestamp getTimestamp( int index ) throws SQLException
	{
		return TdsResultSet.toTimestamp( getObject( index ) );
	}

	public void registerOutParameter( int index, int type ) throws SQLException
	{
		// Index-style registration is refused once any name-style call has been made on this
		// statement.
		if( namedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		indexedParamsUsed = true;
		// A precision of 0 is passed, so NUMERIC or DECIMAL is declared as "numeric(28, 0)".
		declareOutParameter( index, null, type, 0 );
	}

	public void registerOutParameter( int index, int type, int precision )
		throws SQLException
	{
		if( namedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		indexedParamsUsed = true;
		declareOutParameter( index, null, type, precision );
	}

	/**
	 * Translates a JDBC type into the server declaration text. It then hands the index, the
	 * optional name, the possibly changed type, the declaration and the precision to the inherited
	 * registration helpers.
	 */
	private void declareOutParameter( int index, String name, int type, int precision )
		throws SQLException
	{
		String decl = "";
		switch( type )
		{
			case Types.NUMERIC:
			case Types.DECIMAL:
				// The precision argument becomes the second number of the declaration: a precision
				// of 4 gives "numeric(28, 4)".
				decl = "numeric(28, " + precision + ")";
				break;
			case Types.BIGINT:
				decl = "bigint";
				break;
			case Types.BIT:
				decl = "bit";
				break;
			case Types.INTEGER:
				decl = "integer";	
				break;
			case Types.SMALLINT:
				decl = "smallint";	
				break;
			case Types.TINYINT:
				decl = "tinyint";	
				break;
			case Types.REAL:
				decl = "real";
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				decl = "float";
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				// When owner.sql70 is set, wider declarations are used throughout this switch, for
				// example 4000 wide characters instead of 255 characters here.
				if( owner.sql70 )
				{
					decl = "nvarchar(4000)";
					// The stored type is replaced with Types.NVARCHAR, so readTypedValue later
					// switches on that type rather than the requested CHAR or VARCHAR.
					type = Types.NVARCHAR;
				}
				else
				{
					decl = "varchar(255)";
				}
				break;
			case Types.LONGVARCHAR:
				if( owner.sql70 )
				{
					decl = "ntext";
					// wide long character type
					type = -10;
				}
				else
				{
					decl = "text";
				}
				break;
			case Types.BINARY:
			case Types.VARBINARY:
				if( owner.sql70 )
				{
					decl = "varbinary(8000)";
				}
				else
				{
					decl = "varbinary(255)";
				}
				break;
			case Types.LONGVARBINARY:
				// LONGVARBINARY receives the same declarations as BINARY and VARBINARY.
				if( owner.sql70 )
				{
					decl = "varbinary(8000)";
				}
				else
				{
					decl = "varbinary(255)";
				}
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				decl = "datetime";
				break;
			case Types.NULL:
				throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not supported (type is " +
					type + ")" );
			case Types.OTHER:
				throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not supported (type is " +
					type + ")" );
			default:
				throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a recognized type " + type );
		}
		// Only slot 1 of a "? = ..." call is registered with the true flag; every other slot, and
		// slot 1 of a call without a return value, gets false.
		if( hasReturnValue && index == 1 )
		{
			// Index-style calls pass a null name and go to registerOutParam; name-style calls go
			// to registerParam with the name.
			if( name == null ) registerOutParam( index, type, decl, true, precision );
			else registerParam( index, name, type, decl, true, precision );
		}
		else
		{
			if( name == null ) registerOutParam( index, type, decl, false, precision );
			else registerParam( index, name, type, decl, false, precision );
		}
	}

	/**
	 * Reports the last successful decode made by any getter, including the named ones, which
	 * delegate to the indexed getters.
	 */
	public boolean wasNull() throws SQLException { return lastValueWasNull; }
	public boolean execute( String sql ) throws SQLException
	{
		// The statement text is fixed at construction, so the overloads that take SQL text are all
		// refused.
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: execute( String sql ) cannot be called from a CallableStatement Object" );
	}
	public ResultSet executeQuery( String sql ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: executeQuery( String sql ) cannot be called from a CallableStatement Object" );
	}
	public int executeUpdate( String sql ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: executeUpdate( String sql ) cannot be called from a CallableStatement Object" );
	}

	public boolean execute() throws SQLException
	{
		if( closed )
			throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: CallableStatement is closed" );
		// The update count and any earlier results are cleared before each run, so stale results
		// from a previous execution are not returned.
		updateCount = -1;
		closeResults();
		// The registered parameters in columns are sent as they currently stand.
		return executeParameters( columns );
	}

	private boolean executeParameters( ParameterHolder[] params )
		throws SQLException
	{
		try
		{
			// Arguments are prepared by ParameterEncoder before the session is marked in use and
			// the call is sent.
			ParameterEncoder.prepareArguments( params );
			tdsSession.inUse = true;
			executeWithParams( sql, params );
		}
		catch( SQLException e )
		{
			// On a SQLException, the partial results are closed before the exception is rethrown.
			closeResults();
			throw e;
		}
		// The cursor is reset only after a successful send. The return value is true exactly when
		// the call produced a result set.
		columnCursor = 0;
		return getResultSet() != null ? true : false;
	}

	private int getParameterIndex( String name ) throws SQLException
	{
		loadParameterIndexes();
		// The lookup is an exact key match in a Hashtable, so the name must be spelled and cased
		// as the server returned it.
		Integer idx = (Integer)parameterIndexes.get( name );
		if( idx != null ) return idx.intValue();
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This is not a valid parameter name: " + name );
	}

	/**
	 * Builds the name-to-index map on first use. It takes the text before the first space of the
	 * trimmed statement as the procedure name, so "myproc ?, ?" gives "myproc".
	 */
	private void loadParameterIndexes()
		throws SQLException
	{
		try
		{
			if( parameterIndexes == null )
			{
				// The map is assigned before the query runs. If the query fails, the map keeps
				// whatever it held so far, and later calls do not repeat the query.
				parameterIndexes = new Hashtable();
				String s = sql.trim();
				// A statement with no space makes indexOf return -1, and substring then throws;
				// the catch below wraps that exception.
				int i = s.indexOf( ' ' );
				String prodName = s.substring( 0, i );
				// A separate Statement from the owning connection runs the lookup. It is closed in
				// the finally block whether the query succeeds or fails.
				Statement stmt = owner.createStatement();
				try
				{
				ResultSet rset = stmt.executeQuery(
					"exec sp_sproc_columns @ODBCVer=3, @procedure_name = '" +
					escapeQuotes( prodName ) + "', @procedure_qualifier ='" +
					escapeQuotes( owner.catalog ) + "'" );
				// Rows are numbered 0, 1, 2 and so on in result order, keyed by column 4. A
				// repeated name keeps the number of its last row.
				int j = 0;
				while( rset.next() != false )
				{
					parameterIndexes.put( rset.getString( 4 ), new Integer( j++ ) );
				}
				rset.close();
				}
				finally
				{
					stmt.close();
				}
			}
		}
		catch( Throwable e )
		{
			// Any Throwable, errors included, is turned into a SQLException carrying its toString
			// text.
			throw new SQLException( e.toString() );
		}
	}

	// doubles single quotes so the value can be placed inside a SQL string literal
	String escapeQuotes( Object value )
	{
		// String.valueOf turns a null argument into the four-letter text "null" before quotes are
		// doubled; for example, O'Brien becomes O''Brien.
		return String.valueOf( value ).replace( "'", "''" );
	}

	public void addBatch( String sql ) throws SQLException
	{
		// SQL text cannot be added to this batch; only rows of parameter values can.
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: batch can only be used to associate multiple sets of " +
			"input parameter values with a single CallableStatement Object" );
	}

	public int[] executeBatch() throws SQLException
	{
		if( closed )
			throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: CallableStatement is closed" );
		
		// An empty batch is reported as a BatchUpdateException with no update counts.
		if( batchRows.size() <= 0 )
			throw new BatchUpdateException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: the batch is empty", null );
		
		// There is one count per row, so a batch of three rows returns an array of three counts,
		// in row order.
		int[] updateCounts = new int[batchRows.size()];

		try
		{
			for( int i = 0; i < batchRows.size(); i++ )
			{
				updateCount = -1;
				closeResults();
				ParameterHolder[] params = (ParameterHolder[])batchRows.elementAt( i );
				// A row that yields a result set aborts the whole batch with an empty counts
				// array.
				if( executeParameters( params ) != false )
					throw new BatchUpdateException(
						"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: BatchUpdate cannot process Select statement", new int[]{} );
				updateCounts[i] = getUpdateCount();
			}
			return updateCounts;
		}
		finally
		{
			// The batch is cleared whether all rows ran or one failed, so a retry must add its
			// rows again.
			clearBatch();
		}
	}

	public BigDecimal getBigDecimal( int index ) throws SQLException
	{
		// The value's own scale is passed to the same conversion as the two-argument form.
		Object tmp = getObject( index );
		// A BigDecimal keeps its own scale, so 12.50 keeps scale 2, while any other decoded type
		// is converted with scale 0.
		return TdsResultSet.toBigDecimal( tmp,
			tmp instanceof BigDecimal ? ( (BigDecimal)tmp ).scale() : 0 );
	}

	public Object getObject( int index, Map map ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject(int i, Map map) not supported" );
	}

	public Ref getRef( int index ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRef() not supported" );
	}

	public Blob getBlob( int index ) throws SQLException
	{
		// The bytes come from getBytes, so only binary values, or null, can become a Blob.
		return new Lob( getBytes( index ) );
	}

	public Clob getClob( int index ) throws SQLException
	{
		Object tmp = getObject( index );
		// A String value is wrapped using its bytes in the platform default charset. Any other
		// value goes through getBytes, which decodes the parameter a second time and sets wasNull
		// again.
		return new Lob( tmp instanceof String ? ((String)tmp).getBytes() : getBytes( index ) );
	}

	public Array getArray( int index ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getArray() not supported" );
	}

	public Date getDate( int index, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getDate(int i, Calendar cal) not supported" );
	}

	public Time getTime( int index, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTime(int i, Calendar cal) not supported" );
	}

	public Timestamp getTimestamp( int index, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTimestamp(int i, Calendar cal) not supported" );
	}

	public void registerOutParameter( int index, int type, String name ) throws SQLException
	{
		// The typeName overloads of registerOutParameter are not supported for either index or
		// name addressing.
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: registerOutParameter( int parameterIndex, int sqlType, String typeName ) is not supported" );
	}

	/**
	 * Registering by name sets namedParamsUsed, which blocks later indexed registration and
	 * setters.
	 */
	public void registerOutParameter( String name, int type ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// The name is resolved to an index first, and this lookup can trigger the one-time
		// parameter-map query.
		declareOutParameter( getParameterIndex( name ), name, type, 0 );
	}

	public void registerOutParameter( String name, int type, int precision )
		throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		declareOutParameter( getParameterIndex( name ), name, type, precision );
	}

	public void registerOutParameter( String name, int type, String typeName )
		throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: registerOutParameter( String parameterName, int sqlType, String typeName ) is not supported" );
	}

	public URL getURL( int index ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getURL( int parameterIndex ) not supported" );
	}

	public void setURL( String name, URL url ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setURL( String parameterName, java.net.URL x ) not supported" );
	}

	public void setNull( String name, int type ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Named setters all follow the same pattern: check the flag, set namedParamsUsed, resolve
		// the index, then store the value with an explicit JDBC type.
		setParamValue( getParameterIndex( name ), name, null, type );
	}

	public void setBoolean( String name, boolean b ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Booleans are sent as Types.BIT, the same type readTypedValue decodes into Boolean.
		setParamValue( getParameterIndex( name ), name, new Boolean( b ), Types.BIT );
	}

	public void setByte( String name, byte value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// The signed byte is widened, so -1 is sent as -1, while a TINYINT read back through
		// readTypedValue is always in 0..255.
		setParamValue( getParameterIndex( name ), name, new Integer( value ), Types.TINYINT );
	}

	public void setShort( String name, short value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, new Short( value ), Types.SMALLINT );
	}

	public void setInt( String name, int value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, new Integer( value ), Types.INTEGER );
	}

	public void setLong( String name, long value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, new Long( value ), Types.BIGINT );
	}

	public void setFloat( String name, float value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// float values are sent as REAL and double values as DOUBLE.
		setParamValue( getParameterIndex( name ), name, new Float( value ), Types.REAL );
	}

	public void setDouble( String name, double value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, new Double( value ), Types.DOUBLE );
	}

	public void setBigDecimal( String name, BigDecimal value ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, value, Types.NUMERIC );
	}

	public void setString( String name, String s ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Strings go through setStringParam, which receives the name as well as the index.
		setStringParam( getParameterIndex( name ), name, s );
	}

	public void setBytes( String name, byte[] bytes ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		int i = getParameterIndex( name );
		// The array length picks the type: null is sent as a VARBINARY null, up to 255 bytes as
		// VARBINARY, and 256 or more as LONGVARBINARY.
		if( bytes == null ) setParamValue( i, name, null, Types.VARBINARY );
		else if( bytes.length <= 255 ) setParamValue( i, name, bytes, Types.VARBINARY );
		else setParamValue( i, name, bytes, Types.LONGVARBINARY );
	}

	public void setDate( String name, Date d ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, d, Types.DATE );
	}

	public void setTime( String name, Time t ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// The Time is stored with Types.TIMESTAMP, the same type setTimestamp uses.
		setParamValue( getParameterIndex( name ), name, t, Types.TIMESTAMP );
	}

	public void setTimestamp( String name, Timestamp ts ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setParamValue( getParameterIndex( name ), name, ts, Types.TIMESTAMP );
	}

	public void setBinaryStream( String name, InputStream fis, int length ) throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		int i = getParameterIndex( name );
		setStreamParam( i, fis, length );
		// setStreamParam takes no name, so the name is written onto the holder after the call.
		columns[i-1].name = name;
	}

	public void setAsciiStream( String name, InputStream fis, int length )
		throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		int i = getParameterIndex( name );
		// The buffer is sized to the stated length and filled by repeated read calls.
		byte buf[] = new byte[length];
		try
		{
			int n = 0, r;
			while( n < length && ( r = fis.read( buf, n, length - n ) ) > 0 ) n += r;
		}
		catch( Exception e )
		{
			throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to read the InputStream. " +
				e.getMessage() );
		}
		// The buffer is sent as LONGVARBINARY even though the data is ASCII text.
		setParamValue( i, name, buf, Types.LONGVARBINARY );
	}

	public void setObject( String name, Object x, int targetSqlType, int scale )
		throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setObject( String parameterName, Object x, int targetSqlType, int scale ) not supported" );
	}

	public void setObject( String name, Object x, int targetSqlType ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setObject( String parameterName, Object x, int targetSqlType ) not supported" );
	}

	public void setObject( String name, Object x ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setObject( String parameterName, Object x ) not supported" );
	}

	public void setCharacterStream(String name, Reader reader, int length)
		throws SQLException
	{
		if( indexedParamsUsed ) throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		try
		{
			// Characters are read one at a time up to length, or until the reader is exhausted,
			// and each quote is doubled as it is copied, so "it's" becomes "it''s".
			StringBuffer sb = new StringBuffer( length + 16 );
			for( int i = 0; i < length; i++ )
			{
				int r = reader.read();
				if( r < 0 ) break;
				char c = (char)r;
				sb.append( c );
				// escape the single quote character with single quote
				if( c == '\'' ) sb.append( '\'' );
			}
			// The text is stored through the named setString, which checks the flags again and
			// resolves the name again.
			setString( name, new String( sb ) );
		}
		catch( Exception e ) { throw new SQLException( e.getMessage() ); }
	}

	public void setDate( String name, Date d, Calendar cal ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setDate( String parameterName, java.sql.Date x, Calendar cal ) not supported" );
	}

	public void setTime( String name, Time t, Calendar cal ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTime( String parameterName, java.sql.Time x, Calendar cal ) not supported" );
	}

	public void setTimestamp( String name, Timestamp ts, Calendar cal ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTimestamp( String parameterName, java.sql.Timestamp x, Calendar cal ) not supported" );
	}

	public void setNull( int index, int type, String name ) throws SQLException
	{
		throw new SQLException(
			"[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNull( int paramIndex, int sqlType, String typeName ) not supported" );
	}

	public String getString( String name ) throws SQLException
	{
		// Each named getter resolves the name to an index and delegates to the indexed getter, so
		// conversions and wasNull behave the same as by index.
		return getString( getParameterIndex( name ) );
	}

	public boolean getBoolean( String name ) throws SQLException
	{
		return getBoolean( getParameterIndex( name ) );
	}

	public byte getByte( String name ) throws SQLException
	{
		return getByte( getParameterIndex( name ) );
	}

	public short getShort( String name ) throws SQLException
	{
		return getShort( getParameterIndex( name ) );
	}

	public int getInt( String name ) throws SQLException
	{
		return getInt( getParameterIndex( name ) );
	}

	public long getLong( String name ) throws SQLException
	{
		return getLong( getParameterIndex( name ) );
	}

	public float getFloat( String name ) throws SQLException
	{
		return getFloat( getParameterIndex( name ) );
	}

	public double getDouble( String name ) throws SQLException
	{
		return getDouble( getParameterIndex( name ) );
	}

	public byte[] getBytes( String name ) throws SQLException
	{
		return getBytes( getParameterIndex( name ) );
	}

	public Date getDate( String name ) throws SQLException
	{
		return getDate( getParameterIndex( name ) );
	}

	public Time getTime( String name ) throws SQLException
	{
		return getTime( getParameterIndex( name ) );
	}

	public Timestamp getTimestamp( String name ) throws SQLException
	{
		return getTimestamp( getParameterIndex( name ) );
	}

	public Object getObject( String name ) throws SQLException
	{
		return getObject( getParameterIndex( name ) );
	}

	public BigDecimal getBigDecimal( String name ) throws SQLException
	{
		return getBigDecimal( getParameterIndex( name ) );
	}

	public Object getObject( String name, Map map ) throws SQLException
	{
		// The Map-based, Ref, Array, Calendar and URL getters throw for both name and index
		// addressing.
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject() not supported" );
	}

	public Ref getRef( String name ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRef() not supported" );
	}

	public Blob getBlob( String name ) throws SQLException
	{
		// Named Blob and Clob access goes through the same byte and string conversions as the
		// indexed forms.
		return getBlob( getParameterIndex( name ) );
	}

	public Clob getClob( String name ) throws SQLException
	{
		return getClob( getParameterIndex( name ) );
	}

	public Array getArray( String name ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getArray() not supported" );
	}

	public Date getDate( String name, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getDate() not supported" );
	}

	public Time getTime( String name, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTime() not supported" );
	}

	public Timestamp getTimestamp( String name, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTimestamp() not supported" );
	}

	public URL getURL( String name ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getURL() not supported" );
	}

  // JDBC 4 members
  public java.io.Reader getCharacterStream(String parameterName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getCharacterStream() not supported"); }
  /**
   * These members throw SQLFeatureNotSupportedException, a subclass of SQLException, where the
   * earlier unsupported methods throw plain SQLException.
   */
  public java.io.Reader getCharacterStream(int parameterIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getCharacterStream() not supported"); }
  public java.io.Reader getNCharacterStream(String parameterName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNCharacterStream() not supported"); }
  public java.io.Reader getNCharacterStream(int parameterIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNCharacterStream() not supported"); }
  public java.sql.NClob getNClob(String parameterName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNClob() not supported"); }
  public java.sql.NClob getNClob(int parameterIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNClob() not supported"); }
  public String getNString(String parameterName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNString() not supported"); }
  public String getNString(int parameterIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNString() not supported"); }
  /**
   * Typed getObject is refused for both name and index addressing, so callers must use getObject
   * and cast the result themselves.
   */
  public <T> T getObject(String parameterName, Class<T> type) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject() not supported"); }
  public <T> T getObject(int parameterIndex, Class<T> type) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject() not supported"); }
  public java.sql.RowId getRowId(String parameterName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRowId() not supported"); }
  public java.sql.RowId getRowId(int parameterIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRowId() not supported"); }
  public java.sql.SQLXML getSQLXML(String parameterName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getSQLXML() not supported"); }
  public java.sql.SQLXML getSQLXML(int parameterIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getSQLXML() not supported"); }
  /**
   * The stream setters without a length, or with a long length, are refused; only the int-length
   * setAsciiStream, setBinaryStream and setCharacterStream are implemented by name.
   */
  public void setAsciiStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  public void setBinaryStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBlob(String parameterName, java.sql.Blob x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(String parameterName, java.io.InputStream inputStream) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(String parameterName, java.io.InputStream inputStream, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setCharacterStream(String parameterName, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setClob(String parameterName, java.sql.Clob x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(String parameterName, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setNCharacterStream(String parameterName, java.io.Reader value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNCharacterStream(String parameterName, java.io.Reader value, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNClob(String parameterName, java.sql.NClob value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(String parameterName, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNString(String parameterName, String value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNString() not supported"); }
  /**
   * Like the indexed setNull with a type name, this overload is refused; the two-argument named
   * setNull is the supported form.
   */
  public void setNull(String parameterName, int sqlType, String typeName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNull() not supported"); }
  public void setRowId(String parameterName, java.sql.RowId x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setRowId() not supported"); }
  public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setSQLXML() not supported"); }
}
