/*
 * Drives ActionServlet in an embedded Jetty server with sessions, mapped to every *.do path. Its
 * template init parameter points at a small Template servlet that prints the session's RegionName.
 * One static HttpClient with a CookieManager keeps the session cookie, so all tests in the class
 * share one session, and a region set by one request is seen by later ones. The server starts once
 * on a free port before all tests and stops after them.
 */
package framework;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The controller: "/XAction.do" runs actions.XAction, then shows the session's region unless NoRouting is set. */
class ActionServletTest
{
    static Server server;
    static String base;
    /**
     * The cookie manager carries the session cookie from one request to the next; without it, each
     * request would get a new session.
     */
    static HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** Stands for the page template: names the region it would show. */
    public static class Template extends HttpServlet
    {
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            // String concatenation prints region=null when no action has set RegionName.
            response.getWriter().print("region=" + request.getSession().getAttribute("RegionName"));
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 asks for a free port, which is read back from the first connector after start.
        server = new Server(0);
        // SESSIONS gives the context a session handler, so getSession works for both the
        // controller and the template.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder controller = context.addServlet(ActionServlet.class, "*.do");
        // The controller reads this init parameter to find the page it passes routed requests on
        // to.
        controller.setInitParameter("template", "/template");
        context.addServlet(Template.class, "/template");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    static HttpResponse<String> get(String path) throws Exception
    {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void actionsRouteThroughTheRegionTheySet() throws Exception
    {
        assertEquals("region=RunReports_Region", get("/RunReportAction.do").body());
        get("/TemplateSelectAction.do?templateRadio=PlansByState.xml");
        // Choosing a template is expected to change the session's region, so the same
        // RunReportAction request now routes to the report form.
        assertEquals("region=ReportForm_Region", get("/RunReportAction.do").body());
    }

    @Test
    void noRoutingLeavesTheResponseToTheActionOnce() throws Exception
    {
        // NoRouting must hold for that one request only: the next action is routed through the
        // template again.
        assertEquals("written by the action", get("/NoRoutingAction.do").body());
        assertTrue(get("/RunReportAction.do").body().startsWith("region="));
    }

    @Test
    void anUnknownActionIsNotFound() throws Exception
    {
        // No action class exists for this name, and the controller is expected to answer 404
        // rather than a server error.
        assertEquals(404, get("/NoSuchAction.do").statusCode());
    }
}
