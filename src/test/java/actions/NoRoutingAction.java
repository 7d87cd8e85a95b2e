package actions;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import framework.Action;

/** Test action that writes its own response, as the PDF actions do. */
public class NoRoutingAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        request.getSession(true).setAttribute("NoRouting", "true");
        response.getWriter().print("written by the action");
    }
}
