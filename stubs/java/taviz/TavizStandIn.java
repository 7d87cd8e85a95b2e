/*
 * Stand-in for the Taviz service host (a proprietary data-exchange server that can't be had),
 * as the Taviz agent service calls it: a JDK HttpServer on localhost taking a POST whose query
 * names ServiceType, HostName, ServiceName, UserName, Password, DataSourceType and DataSource.
 * A user or password other than the stand-in's account is refused in _errorMsg.
 * - ExchangeService: the body is the agent's UDA XML, <UDAS><UDA name=".." type="..">v</UDA>..;
 *   the answer's _exchangeServiceOutput holds each UDA computed from it (String upper-cased,
 *   Integer/Long/Float plus one, Boolean negated) and UDACount, the number of UDAs received.
 *   A body that is not UDA XML is answered in _exchangeServiceException.
 * - LoadService: the body is a document; _loadServiceOutput holds BytesLoaded, its length.
 *
 *   bin/run taviz.TavizStandIn [port] [login:password]
 *
 * Defaults: port 8097, account iflow:iflow (config/agents/tavizService.xml).
 */
package taviz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TavizStandIn
{
    public static HttpServer start(int port, String user, String password) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> answer(ex, user, password));
        server.start();
        return server;
    }

    static void answer(HttpExchange ex, String user, String password) throws java.io.IOException
    {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nv = pair.split("=", 2);
                q.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
        }
        String type = q.getOrDefault("ServiceType", "");
        String error = "";
        String service = "";
        if (!user.equals(q.get("UserName")) || !password.equals(q.get("Password"))) {
            error = "Login failed for user " + q.get("UserName");
        } else if (type.equals("ExchangeService")) {
            StringBuilder out = new StringBuilder();
            String exception = "";
            try {
                out.append(exchange(body));
            } catch (Exception e) {
                exception = "Not a UDA document: " + e.getMessage();
                out.setLength(0);
            }
            service = "<_exchangeService><_exchangeServiceException>" + cdata(exception)
                + "</_exchangeServiceException><_exchangeServiceOutput>" + out
                + "</_exchangeServiceOutput></_exchangeService>";
        } else if (type.equals("LoadService")) {
            service = "<_loadService><_loadServiceException>" + cdata("")
                + "</_loadServiceException><_loadServiceOutput><UDAS><UDA name=\"BytesLoaded\" type=\"Integer\">"
                + body.length + "</UDA></UDAS></_loadServiceOutput></_loadService>";
        } else {
            error = "Unknown service type " + type;
        }
        byte[] out = ("<?xml version=\"1.0\"?><_errorMsg>" + cdata(error) + "</_errorMsg>" + service)
            .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** The UDAs computed from the request's UDA XML (none without a body). */
    static String exchange(byte[] body) throws Exception
    {
        StringBuilder sb = new StringBuilder("<UDAS>");
        int count = 0;
        if (body.length > 0) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            if (!root.getTagName().equals("UDAS")) throw new Exception("root is " + root.getTagName());
            NodeList udas = root.getElementsByTagName("UDA");
            for (count = 0; count < udas.getLength(); count++) {
                Element uda = (Element) udas.item(count);
                String t = uda.getAttribute("type");
                String v = uda.getTextContent();
                switch (t) {
                    case "Integer": v = String.valueOf(Integer.parseInt(v.trim()) + 1); break;
                    case "Long": v = String.valueOf(Long.parseLong(v.trim()) + 1); break;
                    case "Float": v = String.valueOf(Float.parseFloat(v.trim()) + 1); break;
                    case "Boolean": v = String.valueOf(!Boolean.parseBoolean(v.trim())); break;
                    default: v = v.toUpperCase();
                }
                sb.append("<UDA name=\"").append(esc(uda.getAttribute("name"))).append("\" type=\"")
                  .append(esc(t)).append("\">").append(esc(v)).append("</UDA>");
            }
        }
        return sb.append("<UDA name=\"UDACount\" type=\"Integer\">").append(count).append("</UDA></UDAS>").toString();
    }

    static String cdata(String s)
    {
        return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        String[] account = (args.length > 1 ? args[1] : "iflow:iflow").split(":", 2);
        start(port, account[0], account.length > 1 ? account[1] : "");
        System.out.println("Taviz stand-in on http://127.0.0.1:" + port + "/");
    }
}
