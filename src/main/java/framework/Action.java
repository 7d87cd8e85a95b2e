package framework;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One command of the web app, run by the ActionServlet for the request path
 * "/<Name>.do". An action routes through the session: it names the page region to show
 * in "RegionName", or sets "NoRouting" to "true" when it has written the response itself.
 */
public interface Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException;
}
