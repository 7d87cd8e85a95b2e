package com.seldabex.jturbo.rowset.server;

import com.seldabex.jturbo.rowset.BoundParameter;
import com.seldabex.jturbo.rowset.RowSetXmlParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Runs the commands of a rowset request in a single transaction.
 */

public class RowSetBatchRunner
{
    private boolean debug;
    private String url;
    private String user;
    private String password;

    public RowSetBatchRunner(String url, String user, String password,
                             boolean debug)
    {
        this.url = url;
        this.user = user;
        this.password = password;

        this.debug = debug;
    }

    /**
     * Parses the request and executes each of its commands; rolls back if
     * one of them fails.
     * 
     * @param rowsetXml
     *            the rowset request
     * 
     * @throws SQLException
     *             error
     * @throws Exception 
     */
    public void executeBatch(String rowsetXml) throws SQLException, Exception
    {
        Connection conn = null;
        try
        {
            conn = DriverManager.getConnection(url, user, password);
            if (conn == null)
            {
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to get the Connection");
            }

            RowSetXmlParser parser = new RowSetXmlParser();

            parser.parse(rowsetXml);

            Vector sqlVector = parser.getRows();

            conn.setAutoCommit(false);

            // iterate over the list of sql and parameters
            // in the sql vector
            boolean moreSql;
            PreparedStatement stmt = null;
            do
            {
                if (debug)
                {
                    System.out.println("WebRowSetServlet DEBUG: command - "
                                       + sqlVector.elementAt(0));
                }

                // the first string in the vector is command
                // we're going to bind parameters to
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = conn.prepareStatement((String) sqlVector.elementAt(0));

                // remove the sql string from the list
                // once its set in the statement
                // moving to remove parameters
                sqlVector.removeElementAt(0);

                // bind the parameters for this command;
                // returns false when no further command
                // follows, which stops the loop
                moreSql = bindBatchParameters(sqlVector, stmt);

                // a failing command is rolled back with the rest by releaseConnection
                stmt.execute();
            }
            while (moreSql);

            conn.commit();
            stmt.close();
            conn.close();
            return;
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: "
                                   + e.toString());
        }
        finally
        {
            releaseConnection(conn);
        }
    }

    private static void releaseConnection(Connection conn)
    {
        if (conn == null)
        {
            return;
        }
        try
        {
            if (!conn.isClosed())
            {
                try
                {
                    conn.rollback();
                }
                finally
                {
                    conn.close();
                }
            }
        }
        catch (SQLException e)
        {
            // the connection could not be released
        }
    }

    /**
     * Binds the parameters at the head of the vector to the statement and
     * removes them.
     * 
     * @param sqlVector
     *            the list of command strings and parameters
     * 
     * @return boolean value indicating whether there are more sql commands to execute
     * @throws SQLException 
     */
    private boolean bindBatchParameters(Vector sqlVector,
                                        PreparedStatement stmt)
            throws SQLException
    {
        Object tempObj;
        BoundParameter boundParam;

        for (int i = 0; i < sqlVector.size(); i++)
        {
            tempObj = sqlVector.elementAt(i);

            // return true if the next object in the
            // vector isn't a parameter (this means
            // this is a new command string)
            if (!(tempObj instanceof BoundParameter))
            {
                return true;
            }
            else
            {
                boundParam = (BoundParameter) tempObj;

                // a type of -99 means no SQL type was given
                if (boundParam.getType() == -99)
                {
                    stmt.setObject(boundParam.getIndex(), boundParam.getValue());
                }
                else
                {
                    stmt.setObject(boundParam.getIndex(), boundParam.getValue(),
                                   boundParam.getType());
                }

                // once the param is set it is removed from the vector
                sqlVector.removeElementAt(i);

                // decrement the counter since we've
                // shortened the size of the vector
                i--;
            }
        }

        return false;
    }
}
