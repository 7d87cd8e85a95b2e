/*
 * Stand-in for the web server the HTTP agent calls: a JDK HttpServer on localhost that answers
 * every request with XML describing it (method, path, each query parameter, Content-Type and the
 * body), so the agent's response UDA shows what the agent sent.
 *
 *   bin/run httppeer.HttpPeerStandIn [port]
 *
 * Default port 8095 (config/agents/httpAgent.xml).
 */
package httppeer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class HttpPeerStandIn
{
    public static HttpServer start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HttpPeerStandIn::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange ex) throws java.io.IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<HTTPResponse method=\"").append(esc(ex.getRequestMethod()))
          .append("\" path=\"").append(esc(ex.getRequestURI().getPath())).append("\">");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                String[] nv = pair.split("=", 2);
                sb.append("<Query name=\"").append(esc(URLDecoder.decode(nv[0], "UTF-8"))).append("\">")
                  .append(esc(nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "")).append("</Query>");
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) sb.append("<ContentType>").append(esc(type)).append("</ContentType>");
        sb.append("<Body length=\"").append(body.length()).append("\">").append(esc(body)).append("</Body>");
        sb.append("</HTTPResponse>");
        byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        start(port);
        System.out.println("HTTP peer stand-in on http://127.0.0.1:" + port + "/");
    }
}
