/*
 * Stand-in for an outside SOAP web service that plans call through the Java action
 * webservices.IFWebServiceCall (no such service can be had here): a small RPC/encoded SOAP 1.1
 * service on the JDK's HTTP server, namespace urn:calc, service CalculatorService, port
 * Calculator, at http://localhost:<port>/calc (its WSDL at /calc?wsdl). Each answer is computed
 * from the request:
 *   add(a int, b int) int           a + b
 *   concat(a string, b string) string   a followed by b
 *   length(s string) long           the number of characters of s
 * Any other operation or a malformed request is answered with a SOAP fault.
 *
 *   bin/run soapservice.SoapStandIn [port, 9010]
 */
package soapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapStandIn {

	public static final String NS = "urn:calc";
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/** operation, return type, then parameter name and type pairs */
	private static final String[][] OPERATIONS = {
		{ "add", "int", "a", "int", "b", "int" },
		{ "concat", "string", "a", "string", "b", "string" },
		{ "length", "long", "s", "string" } };

	private final HttpServer server;

	public SoapStandIn(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/calc", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		SoapStandIn s = new SoapStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9010);
		System.out.println("SOAP stand-in at http://localhost:" + s.getPort() + "/calc");
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		int status = 200;
		String body;
		if ("GET".equals(ex.getRequestMethod())) {
			body = wsdl("http://localhost:" + getPort() + "/calc");
		} else {
			try {
				body = envelope(answer(ex));
			} catch (Exception e) {
				status = 500;
				body = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
						+ escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>");
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the operation element of the request body and computes its result element. */
	private String answer(HttpExchange ex) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
		Element body = firstElement(env, "Body"), op = firstElement(body, null);
		if (op == null)
			throw new IllegalArgumentException("No operation in the request");
		List<String> args = new ArrayList<String>();
		for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				args.add(value(body, (Element) n));
		String name = op.getLocalName(), type, result;
		if (name.equals("add") && args.size() == 2) {
			type = "int";
			result = Integer.toString(Integer.parseInt(args.get(0).trim()) + Integer.parseInt(args.get(1).trim()));
		} else if (name.equals("concat") && args.size() == 2) {
			type = "string";
			result = args.get(0) + args.get(1);
		} else if (name.equals("length") && args.size() == 1) {
			type = "long";
			result = Long.toString(args.get(0).length());
		} else {
			throw new IllegalArgumentException("Unknown operation " + name + " with " + args.size() + " arguments");
		}
		return "<ns1:" + name + "Response soapenv:encodingStyle=\"" + ENC + "\" xmlns:ns1=\"" + NS + "\"><" + name
				+ "Return xsi:type=\"xsd:" + type + "\">" + escape(result) + "</" + name + "Return></ns1:" + name + "Response>";
	}

	/** The text of an argument, or of the multiRef element of the body that its href="#id" names (SOAP encoding). */
	private static String value(Element body, Element arg) {
		String href = arg.getAttribute("href");
		if (href.startsWith("#"))
			for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && href.substring(1).equals(((Element) n).getAttribute("id")))
					return n.getTextContent();
		return arg.getTextContent();
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body>" + content + "</soapenv:Body></soapenv:Envelope>";
	}

	/** The service description, for clients that read the operations from a WSDL. */
	public static String wsdl(String address) {
		StringBuilder msgs = new StringBuilder(), ports = new StringBuilder(), binds = new StringBuilder();
		String body = "<wsdlsoap:body use=\"encoded\" encodingStyle=\"" + ENC + "\" namespace=\"" + NS + "\"/>";
		for (String[] op : OPERATIONS) {
			StringBuilder order = new StringBuilder();
			msgs.append("<wsdl:message name=\"").append(op[0]).append("Request\">");
			for (int i = 2; i < op.length; i += 2) {
				msgs.append("<wsdl:part name=\"").append(op[i]).append("\" type=\"xsd:").append(op[i + 1]).append("\"/>");
				order.append(i > 2 ? " " : "").append(op[i]);
			}
			msgs.append("</wsdl:message><wsdl:message name=\"").append(op[0]).append("Response\"><wsdl:part name=\"")
					.append(op[0]).append("Return\" type=\"xsd:").append(op[1]).append("\"/></wsdl:message>");
			ports.append("<wsdl:operation name=\"").append(op[0]).append("\" parameterOrder=\"").append(order)
					.append("\"><wsdl:input message=\"impl:").append(op[0]).append("Request\"/><wsdl:output message=\"impl:")
					.append(op[0]).append("Response\"/></wsdl:operation>");
			binds.append("<wsdl:operation name=\"").append(op[0]).append("\"><wsdlsoap:operation soapAction=\"\"/><wsdl:input>")
					.append(body).append("</wsdl:input><wsdl:output>").append(body).append("</wsdl:output></wsdl:operation>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions targetNamespace=\"" + NS
				+ "\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:impl=\"" + NS + "\">" + msgs
				+ "<wsdl:portType name=\"Calculator\">" + ports + "</wsdl:portType>"
				+ "<wsdl:binding name=\"CalculatorSoapBinding\" type=\"impl:Calculator\"><wsdlsoap:binding style=\"rpc\""
				+ " transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + binds + "</wsdl:binding>"
				+ "<wsdl:service name=\"CalculatorService\"><wsdl:port name=\"Calculator\" binding=\"impl:CalculatorSoapBinding\">"
				+ "<wsdlsoap:address location=\"" + address + "\"/></wsdl:port></wsdl:service></wsdl:definitions>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
