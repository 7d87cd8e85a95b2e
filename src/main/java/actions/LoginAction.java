/*
 * Logs a user in from the "userName" and "password" form fields. The action builds a ReportBean,
 * configures its logging, WEB-INF path and default engine, then calls its login. On success the
 * bean is stored in the session under the session id, which every later action uses to find it,
 * and the welcome region is chosen. On failure or blank input an error message is set and the user
 * stays on the login region.
 */
package actions;

import framework.Action;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import reports.ReportBean;

public class LoginAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession(true);
        ServletContext application = servlet.getServletContext();

        String userName = request.getParameter("userName");
        String password = request.getParameter("password");

        // Whitespace-only values count as blank, so "  " for either field goes to the error branch
        // below.
        if (userName != null && !userName.trim().equals("") &&
            password != null && !password.trim().equals(""))
        {
            // Trimmed only after the check, so the bean and login see the values without
            // surrounding spaces.
            userName = userName.trim();
            password = password.trim();
            String webInf = application.getRealPath("/WEB-INF");

            // Create a new ReportBean object.
            ReportBean rb = new ReportBean(userName, password);

            // Set the log4j properties file.
            String logConfig =
                new StringBuffer()
                  .append(application.getRealPath("/WEB-INF/classes"))
                  .append(File.separator).append("log4j.properties").toString();
            // The log path is the real path of /WEB-INF/classes plus the platform separator plus
            // "log4j.properties". refreshLogger is called after it is set so the bean's Jasper
            // helper picks it up.
            rb.setLogPropFile(logConfig);
            rb.getJasper().refreshLogger();

            // Set the WEB-INF path.
            rb.setWebInf(webInf);

            // Set the report engine.
            rb.setReportEngine("JasperReports");

            // The bean is fully configured before login is attempted.
            boolean connected = rb.login(userName, password);

            if (!connected)
            {
                // The failure text comes from the bean, not from this action.
                String message = rb.getLoginFailedMessage();
                session.setAttribute("message", message);
                session.setAttribute("isError", "true");
                session.setAttribute("RegionName", "Login_Region");
            }
            else
            {
                String sessionID = session.getId();
                // The session id is the attribute key, so other actions find the bean with
                // session.getAttribute(session.getId()).
                session.setAttribute(sessionID, rb);
                session.setAttribute("RegionName", "Welcome_Region");
            }
        }
        else
        {
            // Reached when either field is missing, empty or only spaces.
            String message = "You must provide a User Name and Password !";
            session.setAttribute("message", message);
            session.setAttribute("isError", "true");
            session.setAttribute("RegionName", "Login_Region");
        }
    }
}
