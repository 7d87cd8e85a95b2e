/*
 * Runs WebRowSetServlet inside an embedded Jetty server and talks to it over HTTP, as a client
 * would. Each request is a form-encoded POST that names a mode, the JDBC account and URL, and a
 * command document of sql and param elements. A write creates a table and inserts a bound row, a
 * read selects that row back as rowset XML, and an unsupported mode is expected to answer status
 * 500. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package com.seldabex.jturbo.rowset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

class WebRowSetServletTest {

    /**
     * A database name of its own keeps these tables apart from the other rowset tests.
     * DB_CLOSE_DELAY=-1 lets the table made by the write request survive until the read request.
     */
    private static final String DB = "jdbc:h2:mem:webrowset;DB_CLOSE_DELAY=-1";

    @Test
    void answersBatchAndQueryRequestsAgainstH2() throws Exception {
        Server server = new Server();
        // No port is set, so a free one is chosen; the real port is known only from getLocalPort
        // after start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(WebRowSetServlet.class, "/WebRowSetServlet");
        server.setHandler(context);
        server.start();
        try {
            String url = "http://localhost:" + connector.getLocalPort() + "/WebRowSetServlet";
            String written = post(url, "write", "<command><sql>create table item (id int, name varchar(10))</sql>"
                + "<sql>insert into item values (?, ?)</sql>"
                + "<param><index>1</index><type>4</type><value>5</value></param>"
                + "<param><index>2</index><type>12</type><value>five</value></param></command>");
            // A write that succeeds is expected to be answered with an empty command element.
            assertEquals("<command> </command>", written.trim());

            String read = post(url, "read", "<command><sql>select name from item where id = ?</sql>"
                + "<param><index>1</index><type>4</type><value>5</value></param></command>");
            // Parameter 1 has type 4, INTEGER, like the id column, so the query selects the row
            // inserted above with id 5.
            assertTrue(read.contains("<col_value>five</col_value>"), read);

            // This request sends no account, and only its status is read, because post would fail
            // on its 200 assertion.
            assertEquals(500, status(url, "mode=delete&commands=x&jdbc-url=" + enc(DB)));
        } finally {
            server.stop();
        }
    }

    private static String post(String url, String mode, String commands) throws Exception {
        HttpURLConnection c = open(url, "mode=" + mode + "&jdbc-user=sa&jdbc-password=&jdbc-url=" + enc(DB)
            + "&commands=" + enc(commands));
        // The status is checked first because HttpURLConnection's getInputStream throws on an
        // error status instead of returning the body.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int status(String url, String body) throws Exception {
        return open(url, body).getResponseCode();
    }

    private static HttpURLConnection open(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput must be true before getOutputStream is called, or the request body cannot be
        // written.
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String enc(String s) throws Exception {
        // The command XML holds characters such as &, = and < that would otherwise split or break
        // the form fields.
        return URLEncoder.encode(s, "UTF-8");
    }
}
