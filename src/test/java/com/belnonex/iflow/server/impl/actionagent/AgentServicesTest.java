package com.belnonex.iflow.server.impl.actionagent;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agents as ActionAgent runs them, against the stand-ins in stubs/, over an enactment
 * context that keeps UDAs and attachments in maps.
 */
class AgentServicesTest {

	@TempDir Path dir;

	final Map<String, String> udas = new HashMap<>();
	final Map<String, Integer> types = new HashMap<>();
	final Map<String, String> attachments = new LinkedHashMap<>();

	IflowEnactmentContextIntf iec = (IflowEnactmentContextIntf) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { IflowEnactmentContextIntf.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getProcessAttribute": return udas.get(a[0]);
				case "setProcessAttribute": udas.put((String) a[0], (String) a[2]); return true;
				case "getProcessAttributeType": return types.getOrDefault(a[0], 1);
				case "getAllAttachmentNames": return attachments.keySet().toArray(new String[0]);
				case "getAttachment": return attachments.get(a[0]);
				case "getCurrentProcessId": case "getProcessId": return "7";
				case "getChoices": return new String[] { "DONE", "REDO" };
				case "hashCode": return System.identityHashCode(p);
				default: throw new UnsupportedOperationException(m.getName());
				}
			});

	String run(String className, String config) throws Exception {
		ActionAgent agent = new ActionAgent();
		agent.setName("@Test");
		agent.setClassName(className);
		agent.setConfigFile(config);
		return agent.invoke(agent, iec);
	}

	String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	String service(String type, String spec) throws Exception {
		return file(type + ".xml", "<Service type=\"" + type + "\"><StatusUDA>Status</StatusUDA><ResultUDA>Result</ResultUDA>"
				+ "<Specification>" + spec + "</Specification></Service>");
	}

	@Test
	void httpAgentPostsTheRequestUdaAndKeepsTheAnswer() throws Exception {
		HttpServer peer = httppeer.HttpPeerStandIn.start(0);
		try {
			String config = file("http.xml", "<HTTPAgent><HTTPBaseURL method=\"POST\" followRedirects=\"false\">http://127.0.0.1:"
					+ peer.getAddress().getPort() + "/order?source=iflow</HTTPBaseURL>"
					+ "<QueryParams name=\"orderId\">{{Field OrderId}}</QueryParams><HTTPRequestUDA>Req</HTTPRequestUDA>"
					+ "<HTTPAgentStatusUDA>Status</HTTPAgentStatusUDA><HTTPResponseUDA>Resp</HTTPResponseUDA></HTTPAgent>");
			udas.put("OrderId", "A&1");
			udas.put("Req", "ship it");
			assertEquals("Done", run("com.belnonex.iflow.server.impl.actionagent.httpservice.HTTPServiceAgent", config));
			assertEquals("200,OK", udas.get("Status"));
			assertTrue(udas.get("Resp").contains("<Query name=\"orderId\">A&amp;1</Query>"), udas.get("Resp"));
			assertTrue(udas.get("Resp").contains(">ship it</Body>"), udas.get("Resp"));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void ftpServiceUploadsTheAttachmentIntoTheUdaNamedFolder() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File root = dir.resolve("ftp").toFile();
		new File(root, "in").mkdirs();
		FtpServer server = ftp.FtpStandIn.start(port, root, new String[] { "u:pw" });
		try {
			attachments.put("report.txt", file("report.txt", "quarterly figures"));
			udas.put("Folder", "in");
			String config = service("FTP", "<FTPHost>127.0.0.1</FTPHost><FTPPort>" + port + "</FTPPort><FTPUser>u</FTPUser>"
					+ "<FTPPassword>pw</FTPPassword><FTPDirectory>/%%Folder%%</FTPDirectory><FTPFileNames>q1.txt</FTPFileNames>");
			assertEquals("Done", run("com.belnonex.iflow.server.impl.actionagent.ServiceAgent", config));
			assertEquals("Done", udas.get("Status"));
			assertEquals("quarterly figures", Files.readString(new File(root, "in/q1.txt").toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	void tavizServiceMapsTheAnswerIntoUdasAndAFailureAnswersEmpty() throws Exception {
		HttpServer peer = taviz.TavizStandIn.start(0, "u", "pw");
		try {
			String spec = "<TavizServiceURL>http://127.0.0.1:" + peer.getAddress().getPort() + "/taviz</TavizServiceURL>"
					+ "<TavizServiceType>ExchangeService</TavizServiceType><TavizUser>u</TavizUser><TavizPassword>%s</TavizPassword>"
					+ "<ServiceRequestUDAList>Customer;Quantity</ServiceRequestUDAList>"
					+ "<ServiceResponseUDAList>Customer;Quantity;UDACount</ServiceResponseUDAList>";
			udas.put("Customer", "acme");
			udas.put("Quantity", "4");
			types.put("Quantity", 2);
			assertEquals("Done", run("com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("TAVIZ", String.format(spec, "pw"))));
			assertEquals("Done", udas.get("Status"));
			assertEquals("ACME", udas.get("Customer"));
			assertEquals("5", udas.get("Quantity"));
			assertEquals("2", udas.get("UDACount"));

			// a refused call gives no choice, so AgentManager retries the work item
			assertEquals("", run("com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("TAVIZ", String.format(spec, "bad"))));
			assertEquals("Failed", udas.get("Status"));
			assertEquals("Login failed for user u", udas.get("Result"));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void agentTestCountsDownWithoutChoiceThenTakesTheFirstChoice() throws Exception {
		udas.put("counter", "1");
		assertNull(run("com.belnonex.iflow.tests.AgentTest", null));
		assertEquals("0", udas.get("counter"));
		assertEquals("DONE", run("com.belnonex.iflow.tests.AgentTest", null));
	}

	@Test
	void udaMarkersAreReplacedByTheirValues() throws Exception {
		AbstractAgentService s = new AbstractAgentService() {};
		udas.put("A", "x");
		udas.put("B", "y");
		assertEquals("d/x/f_y", s.filterByUDA(iec, "d/%%A%%/f_%%B%%"));
		assertEquals("no markers", s.filterByUDA(iec, "no markers"));
		assertEquals("abc%%", s.filterByUDA(iec, "abc%%"));
		assertThrows(ServerOperationFailed.class, () -> s.filterByUDA(iec, "d/%%A"));
		assertThrows(ServerOperationFailed.class, () -> s.filterByUDA(iec, "d/%%%%"));
	}
}
