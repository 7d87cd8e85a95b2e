package com.seldabex.jturbo.rowset.server;

import com.seldabex.jturbo.rowset.BoundParameter;
import com.seldabex.jturbo.rowset.RowSetXmlParser;
import com.seldabex.jturbo.rowset.RowSetXmlWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Runs a query described by a rowset request and returns the result set
 * written out by {@link RowSetXmlWriter}.
 */

public class RowSetQueryRunner
{
    private boolean debug;
    private String url;
    private String user;
    private String password;

    public RowSetQueryRunner(String url, String user, String password,
                             boolean debug)
    {
        this.url = url;
        this.user = user;
        this.password = password;

        this.debug = debug;
    }

    /**
     * Parses the request, runs its command with the bound parameters and
     * returns the written result set.
     * 
     * @param sql
     *            the rowset request
     * 
     * @return the result set as written by {@link RowSetXmlWriter}
     * 
     * @throws SQLException
     *             error
     */
    public String executeQuery(String sql) throws SQLException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = DriverManager.getConnection(url, user, password);
            if (conn == null)
            {
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to get the Connection");
            }

            RowSetXmlParser parser = new RowSetXmlParser();

            parser.parse(sql);

            Vector sqlVector = parser.getRows();

            if (debug)
            {
                System.out.println("WebRowSetServlet DEBUG: command - "
                                   + sqlVector.elementAt(0));
            }

            stmt = conn.prepareStatement((String) sqlVector
                .elementAt(0), ResultSet.TYPE_SCROLL_SENSITIVE,
                                                           ResultSet.CONCUR_UPDATABLE);

            sqlVector.removeElementAt(0);

            bindParameters(sqlVector, stmt);

            rs = stmt.executeQuery();

            RowSetXmlWriter writer = new RowSetXmlWriter(rs);

            return writer.generateXml();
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
            if (rs != null)
            {
                try { rs.close(); } catch (SQLException ignored) { }
            }
            if (stmt != null)
            {
                try { stmt.close(); } catch (SQLException ignored) { }
            }
            if (conn != null)
            {
                try { conn.close(); } catch (SQLException ignored) { }
            }
        }
    }

    /**
     * Binds every parameter found in the vector to the statement and removes
     * it from the vector.
     */
    private void bindParameters(Vector sqlVector, PreparedStatement stmt)
            throws SQLException
    {
        Object tempObj;
        BoundParameter boundParam;

        for (int i = 0; i < sqlVector.size(); i++)
        {
            tempObj = sqlVector.elementAt(i);

            if (tempObj instanceof BoundParameter)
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
    }
}
