/*
 * Runs the reports web application end to end. A copy of src/main/webapp/reports is placed in a
 * temporary folder, and its configuration is pointed at an in-memory LDAP server and an in-memory
 * H2 database in SQL Server mode. webhost.JettyWebApp then serves the copy under /reports-test.
 * One HttpClient with a cookie manager keeps the log-in session, so the test's steps must run in
 * this order: log in, pick the engine and template, open the form, view and save a PDF, then list
 * the deletable documents.
 */
package reports;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The reports web app as a user drives it: LDAP log-in, a template's form, a PDF, a saved document. */
class ReportWebAppTest
{
    @TempDir
    static Path dir;
    static InMemoryDirectoryServer ldap;
    static Server jetty;
    static String base;
    static HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception
    {
        ldap = directory.LdapStandIn.start("stubs/directory.ldif", 0, null);
        Path app = dir.resolve("reports");
        // Files.walk visits a folder before its contents, and the start folder itself maps to app,
        // so each folder is created before files are copied into it.
        try (Stream<Path> files = Files.walk(Path.of("src/main/webapp/reports")))
        {
            for (Path f : (Iterable<Path>) files::iterator)
            {
                Path to = app.resolve(Path.of("src/main/webapp/reports").relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        String db = "jdbc:h2:mem:webapp;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        // This connection creates and seeds the table the report queries, before the app starts.
        Connection keep = DriverManager.getConnection(db, "sa", "iflow");
        keep.createStatement().execute("CREATE TABLE ProcessDefinition (processDefinitionId BIGINT, label VARCHAR(50), owner VARCHAR(50), state INT)");
        keep.createStatement().execute("INSERT INTO ProcessDefinition VALUES (1, 'Orders', 'iflow', 1)");
        Path conf = app.resolve("WEB-INF/IflowReport.conf");
        // Both replace calls must match the shipped configuration text exactly. If that text
        // changes, replace silently does nothing, and the app keeps its shipped LDAP and database
        // URLs.
        Files.writeString(conf, Files.readString(conf)
            .replace("ldap://localhost:389/", "ldap://localhost:" + ldap.getListenPort() + "/")
            .replace("jdbc:h2:./data/db/twf;MODE=MSSQLServer;AUTO_SERVER=TRUE", db));
        // Port 0 picks a free port, which is read back from the first connector.
        jetty = webhost.JettyWebApp.start(app.toString(), "/reports-test", 0);
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/reports-test/";
    }

    @AfterAll
    static void stop() throws Exception
    {
        jetty.stop();
        ldap.shutDown(true);
    }

    static HttpResponse<String> post(String path, String form) throws Exception
    {
        // The form content type lets the actions read the body as request parameters, and the
        // client's cookies keep the same session.
        return client.send(HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aUserLogsInRunsAReportAndSavesIt() throws Exception
    {
        // The log-ins run in order: a wrong password, then a user outside group iFlowReport, then
        // a valid member whose session the later steps use.
        assertTrue(post("LoginAction.do", "userName=iflow&password=wrong").body().contains("user name or password is incorrect"));
        assertTrue(post("LoginAction.do", "userName=guest&password=guest").body().contains("member of the group 'iFlowReport'"));
        assertTrue(post("LoginAction.do", "userName=iflow&password=iflow").body().contains("Welcome to Reports"));

        assertTrue(post("EngineChangeForTemplateAction.do", "Engines=JasperReports").body().contains("PlansByState.xml"));
        post("TemplateSelectAction.do", "templateRadio=PlansByState.xml");
        // RunReportAction is expected to show the chosen template's form with a state field.
        assertTrue(post("RunReportAction.do", "").body().contains("name=\"state\""));

        // Options=View is expected to return the PDF itself, which is checked by its content type
        // and by the %PDF signature at the start of the body.
        HttpResponse<String> pdf = post("ReportFormAction.do", "ReportTitle=Plans&state=1&Options=View");
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
        assertTrue(pdf.body().startsWith("%PDF"));

        assertTrue(post("ReportFormAction.do", "ReportTitle=Plans&state=1&Options=Save+remotely").body()
            .contains("saved on the server"));
        // The saved document's name holds the template name and the user, so it appears in this
        // engine's delete list.
        assertTrue(post("EngineChangeForDeleteAction.do", "Engines=JasperReports").body().contains("PlansByState_iflow_"));

        // another user's document whose name holds "iflow" is not iflow's to delete
        Files.write(Path.of("data/webapps/reports-test/webapp/WEB-INF/JasperReports/documents/PlansByState_iflowadmin_1.pdf"), new byte[0]);
        // The user part iflowadmin begins with iflow, so the list must match the whole user part
        // to leave this file out. Files.write above creates no folders, so that documents folder,
        // relative to the working directory, must already exist after the save.
        assertFalse(post("EngineChangeForDeleteAction.do", "Engines=JasperReports").body().contains("PlansByState_iflowadmin_1"));
    }
}
