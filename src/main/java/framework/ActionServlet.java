package framework;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The controller of the web app, mapped to "*.do": "/XAction.do" runs actions.XAction.
 * After the action, nothing more is written when the session's "NoRouting" is "true" (it is
 * cleared); otherwise the template page shows the region the session's "RegionName" names.
 */
public class ActionServlet extends HttpServlet
{
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String path = request.getServletPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".do".length());

        Action action;
        try
        {
            action = (Action) Class.forName("actions." + name).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }

        action.perform(this, request, response);

        HttpSession session = request.getSession(false);
        if (session != null && "true".equals(session.getAttribute("NoRouting")))
        {
            session.removeAttribute("NoRouting");
            return;
        }
        getServletContext().getRequestDispatcher(getInitParameter("template"))
            .forward(request, response);
    }
}
