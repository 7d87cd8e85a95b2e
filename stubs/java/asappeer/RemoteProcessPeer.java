/*
 * Stand-in for the remote workflow peer a remote sub-process node calls (its URI "asap:<url>" or
 * "swap:<url>"): a JDK HttpServer on localhost that checks the HTTP Basic account of the
 * server's SwapLinkageUserName/SwapLinkagePassword (401 otherwise) and answers
 *   ASAP 0.9 GetPropertiesRq: the context data schema (targetNamespace urn:peer, unqualified,
 *     ContextDataType with one element per name given),
 *   ASAP 0.9 CreateInstanceRq and SWAP CREATEPROCESSINSTANCE: a new instance, its key
 *     http://127.0.0.1:<port>/instance/<n>.
 * Each instance created is recorded (protocol, key, name, context data) in created() and
 * printed on stdout.
 *
 *   bin/run asappeer.RemoteProcessPeer [port] [user] [password] [context data names...]
 *
 * Defaults: 8096 admin admin Ref.
 */
package asappeer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * start binds one handler on the loopback address that checks the Basic header before anything
 * else, then parses the body with a namespace-aware parser and dispatches on the root's local
 * name: "swap" for SWAP, otherwise the first element inside Body for ASAP. create numbers keys
 * from the single static list under its lock, so all servers started in one JVM share that count.
 */
public class RemoteProcessPeer
{
    private static final String ENV = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:as=\"http://www.oasis-open.org/asap/0.9/asap.xsd\"><env:Body>";
    private static final List<String> created = new ArrayList<>();

    /** The instances created so far, each "protocol key name k=v ...". */
    public static List<String> created()
    {
        synchronized (created) {
            return new ArrayList<>(created);
        }
    }

    public static HttpServer start(int port, String user, String password, String... contextData) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String account = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", ex -> {
            try {
                // The 401 goes out without a WWW-Authenticate challenge, which HTTP requires of
                // every 401 response.
                if (!account.equals(ex.getRequestHeaders().getFirst("Authorization")))
                    answer(ex, 401, "");
                else
                    answer(ex, 200, handle(ex, server.getAddress().getPort(), contextData));
            } catch (Exception e) {
                answer(ex, 500, "");
            }
        });
        server.start();
        return server;
    }

    static String handle(HttpExchange ex, int port, String[] contextData) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        if (name(root).equals("swap")) {
            if (!"CREATEPROCESSINSTANCE".equals(text(child(root, "method"))))
                return "<swap><exception><message>unknown method</message></exception></swap>";
            return "<swap><key>" + create("swap", port, "", child(root, "contextData")) + "</key></swap>";
        }
        Element request = first(child(root, "Body"));
        if (name(request).equals("GetPropertiesRq")) {
            StringBuilder sb = new StringBuilder(ENV + "<as:GetPropertiesRs><as:ContextDataSchema>"
                + "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:peer\""
                + " elementFormDefault=\"unqualified\"><xsd:complexType name=\"ContextDataType\"><xsd:sequence>");
            for (String n : contextData)
                sb.append("<xsd:element name=\"").append(n).append("\" type=\"xsd:string\"/>");
            return sb.append("</xsd:sequence></xsd:complexType></xsd:schema></as:ContextDataSchema>"
                + "</as:GetPropertiesRs></env:Body></env:Envelope>").toString();
        }
        if (name(request).equals("CreateInstanceRq"))
            return ENV + "<as:CreateInstanceRs><as:InstanceKey>"
                + create("asap", port, text(child(request, "Name")), child(request, "ContextData"))
                + "</as:InstanceKey></as:CreateInstanceRs></env:Body></env:Envelope>";
        // An unknown ASAP request gets its SOAP fault with HTTP 200 here, unlike SOAP 1.1 over
        // HTTP, which sends a fault with status 500.
        return ENV + "<env:Fault><faultstring>unknown request</faultstring></env:Fault></env:Body></env:Envelope>";
    }

    static String create(String protocol, int port, String name, Element data)
    {
        synchronized (created) {
            String key = "http://127.0.0.1:" + port + "/instance/" + (created.size() + 1);
            StringBuilder sb = new StringBuilder(protocol + " " + key + " " + name);
            for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    sb.append(' ').append(name((Element) n)).append('=').append(text((Element) n));
            created.add(sb.toString());
            System.out.println(sb);
            return key;
        }
    }

    static String name(Element e)
    {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName().substring(e.getTagName().indexOf(':') + 1);
    }

    static Element child(Element parent, String name)
    {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name((Element) n).equals(name))
                return (Element) n;
        return null;
    }

    static Element first(Element parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return parent;
    }

    static String text(Element e)
    {
        return e == null ? "" : e.getTextContent().replace("&", "&amp;").replace("<", "&lt;");
    }

    static void answer(HttpExchange ex, int status, String xml) throws java.io.IOException
    {
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    public static void main(String[] args) throws Exception
    {
        String[] names = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length) : new String[] {"Ref"};
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8096, args.length > 1 ? args[1] : "admin",
            args.length > 2 ? args[2] : "admin", names).getAddress().getPort();
        System.out.println("Remote process peer on http://127.0.0.1:" + port + "/");
    }
}
