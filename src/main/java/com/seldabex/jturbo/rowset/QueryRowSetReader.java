/*
 * Loads a cached row set from the database. readData checks that the row set has a command and a
 * connection, then prepares the command with the row set's type, concurrency, escape processing
 * and limits. It binds the parameters through setParameters, runs the query and hands the open
 * result set to populate. Statement and connection are closed on both the success and failure
 * paths. setParameters decodes each parameter as either a plain value or an Object[] that carries
 * a value with its SQL type, Calendar, length or stream kind.
 */
package com.seldabex.jturbo.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.sql.RowSetInternal;
import javax.sql.RowSetReader;

public class QueryRowSetReader implements RowSetReader, Serializable {

    public void readData(RowSetInternal caller)
	throws SQLException {
  	ResultSet rs;
        BaseCachedRowSet crs = null;
	
	try {
            // If caller is not this type, the ClassCastException is caught below and rethrown as
            // an SQLException.
            crs = (CachedRowSet) caller;

	    crs.close();

            if (crs.getCommand() == null)
                throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: No command set");

            Connection conn = crs.connect();
            if (conn == null)
                throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to get the Connection");

            PreparedStatement stmt = null;
            try {
            // Type and concurrency come from the row set, so the result set handed to populate has
            // the kind the row set asked for.
            stmt = conn.prepareStatement(crs.getCommand(),
                                         crs.getType(),
                                         crs.getConcurrency());
            stmt.setEscapeProcessing(crs.getEscapeProcessing());
            stmt.setQueryTimeout(crs.getQueryTimeout());
            stmt.setMaxFieldSize(crs.getMaxFieldSize());
            stmt.setMaxRows(crs.getMaxRows());
	    // Parameters are bound by their position in the array plus one, so the first element fills
	    // placeholder 1.
	    setParameters(caller.getParams(), stmt);

            rs = stmt.executeQuery();
            // The result set must still be open here; it is closed only after populate returns.
            crs.populate(rs);

            rs.close();
            // Setting the references to null after closing lets the finally block skip the
            // statement it already closed.
            rs = null;

            stmt.close();
            stmt = null;

            // Commit ends the read's transaction before the connection is closed. The statement
            // and connection are also closed if the read fails.
            conn.commit();
            conn.close();
            } finally {
                // Close failures in the finally block are swallowed so they cannot replace an
                // exception already in flight.
                try { if (stmt != null) stmt.close(); } catch (SQLException ignore) {}
                // This runs after a successful read too, following the close above, and after any
                // failure.
                try { conn.close(); } catch (SQLException ignore) {}
            }
        } catch (SQLException sqlex) {
            // SQLExceptions pass through unchanged, so only other exceptions get wrapped below.
            throw sqlex;
        } catch (Exception ex) {
                // Only the message is kept; the wrapped exception's type and stack are not carried
                // over.
                throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Each element is either a value bound with setObject, or an Object[] of length 2 or 3 that
     * says how to bind its first entry. Arrays of any other length fall through both branches and
     * bind nothing at that position.
     */
    private void setParameters(Object[] params, PreparedStatement prepStat)
	throws SQLException {
        int length = 0;
	
        for (int i=0; i < params.length; i++) {
            try {
                // Array.getLength throws IllegalArgumentException for a non-array, which sends
                // plain values to setObject. The explicit throw does the same for primitive
                // arrays: a byte[] is an array but not an Object[], so it is bound whole as one
                // value.
                length = Array.getLength(params[i]);
                if (!(params[i] instanceof Object[]))
                    throw new IllegalArgumentException();
            } catch (IllegalArgumentException iae){
                // not an array: bind as a plain object
                prepStat.setObject(i+1, params[i]);
		continue;
            }
	    Object[] rparams = (Object[])params[i];
	    // Two entries: {value, Integer SQL type}, {date/time, Calendar}, or {Reader, Integer
	    // length}.
	    if (length == 2) {
	        if (rparams[0] == null) {
		    // A null value needs an Integer type code in the second entry; any other type fails
		    // the cast and surfaces as an SQLException from readData.
		    prepStat.setNull(i+1, ((Integer)rparams[1]).intValue());
	        }
	        else if ( (rparams[0] instanceof Date) ||
			  (rparams[0] instanceof Time) ||
			  (rparams[0] instanceof Timestamp) ) {
                    // A Date, Time or Timestamp paired with anything but a Calendar is rejected as
                    // an unknown type.
                    if (rparams[1] instanceof Calendar) {
                        if (rparams[0] instanceof Date)
                            prepStat.setDate(i+1, (Date)rparams[0], 
                                             (Calendar)rparams[1]);
                        else if (rparams[0] instanceof Time)
                            prepStat.setTime(i+1, (Time)rparams[0], 
                                             (Calendar)rparams[1]);
                        else
                            prepStat.setTimestamp(i+1, (Timestamp)rparams[0], 
                                                  (Calendar)rparams[1]);
                    }
                    else {
                        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown data type");
                    }
                }
		else if (rparams[0] instanceof Reader) {
		    // The Integer is the stream length in characters.
		    prepStat.setCharacterStream(i+1, (Reader)rparams[0], 
						((Integer)rparams[1]).intValue());
		}
		else if (rparams[1] instanceof Integer) {
		    // Any other value is bound with the Integer as its target SQL type.
		    prepStat.setObject(i+1, rparams[0],
			    	       ((Integer)rparams[1]).intValue());
		}
		else {
		    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown data type");
		}
	    }
	    else if (length == 3) {
		// Three entries with a stream: {InputStream, Integer length, Integer kind}, where kind 0
		// binds ASCII and 1 binds binary.
		if (rparams[0] instanceof InputStream) {
		    switch(((Integer)rparams[2]).intValue()) {
			case 0:
			    prepStat.setAsciiStream(i+1, (InputStream)rparams[0],
					((Integer)rparams[1]).intValue());
			    break;
			case 1:
			    prepStat.setBinaryStream(i+1, (InputStream)rparams[0],
					((Integer)rparams[1]).intValue());
			    break;
			default:
		    	    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown data type");
		    }
		    // Skips the setObject path below, which would otherwise also handle the stream.
		    continue;
		}
		// Otherwise the entries are {value, Integer SQL type, Integer scale}.
		if (rparams[1] instanceof Integer && rparams[2] instanceof Integer)
		    prepStat.setObject(i+1, rparams[0],
			    	       ((Integer)rparams[1]).intValue(),   
				       ((Integer)rparams[2]).intValue());
		else
		    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown data type");
	    }
	}
    }
}
