package com.seldabex.jturbo.rowset;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.seldabex.jturbo.rowset.server.RowSetBatchRunner;
import com.seldabex.jturbo.rowset.server.RowSetQueryRunner;

/**
 * <P>
 * Performs read or write operations on behalf of rowset
 * clients using only the pure Java JDBC driver
 * <P>
 * The rowset client needs to be given:
 * <P>
 * - JDBC URL to connect jdbc-url parameter, required
 * - The mode of operation   mode parameter, required
 * - The SQL                 commands parameter, required
 * - Username to connect     jdbc-user parameter, optional
 * - Password to connect     jdbc-password parameter, optional
 *
 */
public class WebRowSetServlet extends HttpServlet {

    /** debug */
    private boolean debug = false;

    // Load the JDBC driver
    static {
        try {
            Class.forName("com.seldabex.jturbo.driver.Driver");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        Enumeration params = config.getInitParameterNames();

        if (params != null)
        {
            while (params.hasMoreElements())
            {
                String name = (String)params.nextElement();
                String value = config.getInitParameter(name);

                if (name.equalsIgnoreCase("debug") &&
                    value.equalsIgnoreCase("true"))
                {
                    debug = true;
                }
            }
        }
    }

    /**
     * The only method available for this servlet
     *
     * @param request the servlet request
     * @param response the servlet response
     * @throws IOException, ServletException
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
                        throws IOException, ServletException {

        String mode = "";
        String commands = "";
        String jdbcURL = "";
        String username = "";
        String password = "";
        String responseSt = "";

        // Initialize parameters
        mode = request.getParameter("mode");
        if (mode == null) {
            response.setContentType("text/html");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Did not receive a mode parameter");
            return;
        }

        commands = request.getParameter("commands");
        if (commands == null) {
            response.setContentType("text/html");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Did not receive a commands parameter");
            return;
        }

        jdbcURL = request.getParameter("jdbc-url");
        if (jdbcURL == null) {
            response.setContentType("text/html");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Did not receive a jdbc-url parameter");
            return;
        }

        username = request.getParameter("jdbc-user");
        password = request.getParameter("jdbc-password");

        if (debug) {
            System.out.println("WebRowSetServlet DEBUG: Begin Processing Request");
            System.out.println("WebRowSetServlet DEBUG: JDBC URL - " + jdbcURL);
            System.out.println("WebRowSetServlet DEBUG: Mode     - " + mode);
            System.out.println("WebRowSetServlet DEBUG: Commands - " + commands);
            System.out.println("WebRowSetServlet DEBUG: Username - " + username);
            // Never write the password itself to the log
            System.out.println("WebRowSetServlet DEBUG: Password - " + (password == null ? null : "********"));
        }

        if (mode.equalsIgnoreCase("read")) {
            try {
                responseSt = new RowSetQueryRunner(
                    jdbcURL, username, password, debug).executeQuery(commands);
            } catch (Exception e) {
                response.setContentType("text/html");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Received exception on read - " + e.toString());
                e.printStackTrace();
                return;
            }
        } else if (mode.equalsIgnoreCase("write")) {
            try {
                new RowSetBatchRunner(jdbcURL, username, password,
                    debug).executeBatch(commands);
            } catch (Exception e) {
                response.setContentType("text/html");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Received exception on write - " + e.toString());
                e.printStackTrace();
                return;
            }
            // Return an empty command element if all went well
            responseSt = "<command> </command>";
        } else {
            response.setContentType("text/html");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Received invalid mode parameter - " + mode);
            return;
        }

        response.setContentType("text/plain");
        response.getWriter().println(responseSt);

        if (debug) {
            System.out.println("WebRowSetServlet DEBUG: Response - " + responseSt);
            System.out.println("WebRowSetServlet DEBUG: End Processing Request");
        }
    } // End of service method

}
