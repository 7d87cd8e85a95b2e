/*
 * Ends a logged-in session. If the ReportBean keyed by the session id is present, the action drops
 * it, invalidates the session and sets a confirmation message. Otherwise it reports that the user
 * was not logged in. Messages go on the request because the session no longer exists after
 * invalidation.
 */
package actions;

import framework.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import reports.ReportBean;

public class LogoutAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();

        // Logged-in state is judged solely by the bean stored under the session id.
        if (session != null && session.getAttribute(session.getId()) != null)
        {
            ReportBean rb = (ReportBean)session.getAttribute(session.getId());

            // Drop the bean and close the session.
            session.setAttribute(session.getId(), null);
            // After invalidate the session cannot be used, so nothing below writes to it.
            session.invalidate();

            String message = "You have been logged out";
            // Request scope is used since the session has just been invalidated.
            request.setAttribute("message", message);
        }
        else
        {
            String message = "You cannot log out because you are not logged in!";
            request.setAttribute("message", message);
        }
    }
}
