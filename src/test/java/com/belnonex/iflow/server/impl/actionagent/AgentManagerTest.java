/*
 * Drives AgentManager.processWorkItem against a process instance proxied over plain maps. Each
 * test writes agents/agentsConfig.xml under a temporary server root and builds a manager whose
 * life-cycle controller returns that one instance. It starts any HTTP, FTP or taviz server the
 * agent talks to on a free port, then checks the UDAs, the arrows chosen and the mails sent. JUnit
 * builds a new test object per method, so the maps and lists start empty in each test, while every
 * manager() call overwrites SystemEnvironment's static fields.
 */
package com.belnonex.iflow.server.impl.actionagent;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.server.intf.UserAgent;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Agent work items as the server runs them: AgentManager loads agentsConfig.xml under the server
 * root, locks the process instance, runs the agent against the stand-ins in stubs/ and makes the
 * answered choice, or retries and escalates by mail. The process instance keeps its UDAs and
 * attachments in maps.
 */
class AgentManagerTest {

	/**
	 * A fresh directory per test: the server root holding agents/, and where every config,
	 * attachment and FTP root is written.
	 */
	@TempDir Path dir;

	/**
	 * UDA values by name, read and written by the proxy; a name never set reads as null, as the
	 * down-server test checks for Resp.
	 */
	final Map<String, String> udas = new HashMap<>();
	/**
	 * Type codes by UDA name, used only by getProcessDataSetElements, which falls back to 1 for
	 * names not listed.
	 */
	final Map<String, Integer> types = new HashMap<>();
	final Map<String, String> attachments = new LinkedHashMap<>();
	final List<Long> chosenArrows = new ArrayList<>();
	final List<EmailMessage> mails = new ArrayList<>();

	/**
	 * Answers by method name only: the instance always reports itself locked for edit and always
	 * offers one choice, DONE with id 5, so every choice made shows up as 5L. Unlisted methods
	 * return null.
	 */
	final TWFProcessInstance procInst = (TWFProcessInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { TWFProcessInstance.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "isLockedForEdit": return true;
				case "getOneProcessDataSetElement": return udas.get(a[0]);
				case "setOneProcessDataSetElement": udas.put((String) a[0], (String) a[a.length - 1]); return null;
				case "getProcessDataSetElements":
					// Only the first requested name is answered, with its type taken from types.
					String n = ((String[]) a[0])[0];
					return new NameValueStruct[] { new NameValueStruct(n, new ValueElement(udas.get(n), types.getOrDefault(n, 1))) };
				case "getAttachments":
					return attachments.entrySet().stream().map(e -> new NameValueStruct(e.getKey(), new ValueElement(e.getValue(), 1)))
							.toArray(NameValueStruct[]::new);
				case "getChoiceArrowInstances":
					ArrowInstanceStruct done = new ArrowInstanceStruct();
					done.label = "DONE";
					done.arrowInstanceId = 5;
					return new ArrowInstanceStruct[] { done };
				// The second argument is the chosen arrow's id; an empty list afterwards means no
				// choice was made.
				case "makeChoice": chosenArrows.add((Long) a[1]); return null;
				// hashCode returns int, and a proxy handler returning null for a primitive result
				// throws NullPointerException, so the identity hash is returned instead.
				case "hashCode": return System.identityHashCode(p);
				default: return null;
				}
			});

	/**
	 * Writes the agent list and sets the server root before the AgentManager is built, over
	 * services whose mail adapter and life-cycle controller are already in place.
	 */
	AgentManager manager(String agents) throws Exception {
		Files.createDirectories(dir.resolve("agents"));
		Files.writeString(dir.resolve("agents/agentsConfig.xml"), "<ActionAgentList>" + agents + "</ActionAgentList>");
		SystemEnvironment.vTWFServerRoot = dir.toString();
		SystemEnvironment.vTWFServerEmailAddress = "iflow@localhost";
		// Records the first argument of every call as an EmailMessage, which is how escalation
		// mails are counted.
		EmailAdapter mail = (EmailAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { EmailAdapter.class },
				(p, m, a) -> { mails.add((EmailMessage) a[0]); return null; });
		ServerEnvServices svcs = new ServerEnvServices(null, null, mail, null, null);
		// Every element lookup, whatever its type or id, gets the one proxied instance.
		svcs.lc = new LifeCycleController(svcs) {
			public TWFElement getTWFElement(TWFElementTypeEnum type, long id, UserAgent ua) {
				return procInst;
			}
		};
		// Also stored in the services, so code that reaches the manager through them finds this
		// same instance.
		svcs.agentMngr = new AgentManager(svcs);
		return svcs.agentMngr;
	}

	/**
	 * Builds one ActionAgent entry with a fixed retry interval of 3600; a null config leaves out
	 * ConfigFile, as for the counter agent.
	 */
	static String agent(String name, String className, String config, int escalation) {
		return "<ActionAgent><Name>" + name + "</Name><RetryInterval>3600</RetryInterval><EscalationInterval>" + escalation
				+ "</EscalationInterval><ClassName>" + className + "</ClassName>"
				+ (config == null ? "" : "<ConfigFile>" + config + "</ConfigFile>") + "</ActionAgent>";
	}

	/**
	 * The responsible field carries the agent's name, matching the Name in the agent list.
	 */
	static WorkItemStruct workItem(String agent) {
		WorkItemStruct wi = new WorkItemStruct();
		wi.workItemId = 11;
		wi.processInstanceId = 1;
		wi.activityInstanceId = 2;
		wi.responsible = agent;
		wi.state = 3;
		return wi;
	}

	String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/**
	 * Service config whose status and result go to the UDAs Status and Result, which the service
	 * tests read back.
	 */
	String service(String name, String type, String spec) throws Exception {
		return file(name + ".xml", "<Service type=\"" + type + "\"><StatusUDA>Status</StatusUDA><ResultUDA>Result</ResultUDA>"
				+ "<Specification>" + spec + "</Specification></Service>");
	}

	@Test
	void httpAgentPostsTheRequestUdaKeepsTheAnswerAndChoosesDone() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress for the URL.
		HttpServer peer = httppeer.HttpPeerStandIn.start(0);
		try {
			// {{Field OrderId}} is filled from the OrderId UDA, whose & comes back escaped as
			// &amp; in the answer; the Req UDA's text becomes the request body.
			String config = file("http.xml", "<HTTPAgent><HTTPBaseURL method=\"POST\" followRedirects=\"false\">http://127.0.0.1:"
					+ peer.getAddress().getPort() + "/order?source=iflow</HTTPBaseURL>"
					+ "<QueryParams name=\"orderId\">{{Field OrderId}}</QueryParams><HTTPRequestUDA>Req</HTTPRequestUDA>"
					+ "<HTTPAgentStatusUDA>Status</HTTPAgentStatusUDA><HTTPResponseUDA>Resp</HTTPResponseUDA></HTTPAgent>");
			udas.put("OrderId", "A&1");
			udas.put("Req", "ship it");
			manager(agent("@Http", "com.belnonex.iflow.server.impl.actionagent.httpservice.HTTPServiceAgent", config, 3))
					.processWorkItem(workItem("@Http"));
			assertEquals(List.of(5L), chosenArrows);
			// Status holds the response code and reason joined by a comma.
			assertEquals("200,OK", udas.get("Status"));
			assertTrue(udas.get("Resp").contains("<Query name=\"orderId\">A&amp;1</Query>"), udas.get("Resp"));
			assertTrue(udas.get("Resp").contains(">ship it</Body>"), udas.get("Resp"));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void httpAgentWhoseServerIsDownMakesNoChoice() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port nothing listens on, so the POST is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String config = file("down.xml", "<HTTPAgent><HTTPBaseURL method=\"POST\" followRedirects=\"false\">http://127.0.0.1:" + port
				+ "/order</HTTPBaseURL><HTTPRequestUDA>Req</HTTPRequestUDA>"
				+ "<HTTPAgentStatusUDA>Status</HTTPAgentStatusUDA><HTTPResponseUDA>Resp</HTTPResponseUDA></HTTPAgent>");
		udas.put("Req", "ship it");
		manager(agent("@Down", "com.belnonex.iflow.server.impl.actionagent.httpservice.HTTPServiceAgent", config, 3))
				.processWorkItem(workItem("@Down"));
		// A failed call neither chooses nor writes the response UDA.
		assertTrue(chosenArrows.isEmpty());
		assertNull(udas.get("Resp"));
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
			// %%Folder%% becomes "in", so report.txt is stored as in/q1.txt under the FTP root,
			// named by FTPFileNames.
			String config = service("ftp", "FTP", "<FTPHost>127.0.0.1</FTPHost><FTPPort>" + port + "</FTPPort><FTPUser>u</FTPUser>"
					+ "<FTPPassword>pw</FTPPassword><FTPDirectory>/%%Folder%%</FTPDirectory><FTPFileNames>q1.txt</FTPFileNames>");
			manager(agent("@FTP", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", config, 3))
					.processWorkItem(workItem("@FTP"));
			assertEquals(List.of(5L), chosenArrows);
			assertEquals("Done", udas.get("Status"));
			assertEquals("quarterly figures", Files.readString(new File(root, "in/q1.txt").toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	void tavizServiceMapsTheAnswerIntoUdasAndARefusedCallMakesNoChoice() throws Exception {
		HttpServer peer = taviz.TavizStandIn.start(0, "u", "pw");
		try {
			// %s stands for the password: formatted with pw the login succeeds, with bad it is
			// refused.
			String spec = "<TavizServiceURL>http://127.0.0.1:" + peer.getAddress().getPort() + "/taviz</TavizServiceURL>"
					+ "<TavizServiceType>ExchangeService</TavizServiceType><TavizUser>u</TavizUser><TavizPassword>%s</TavizPassword>"
					+ "<ServiceRequestUDAList>Customer;Quantity</ServiceRequestUDAList>"
					+ "<ServiceResponseUDAList>Customer;Quantity;UDACount</ServiceResponseUDAList>";
			udas.put("Customer", "acme");
			udas.put("Quantity", "4");
			types.put("Quantity", 2);
			AgentManager mgr = manager(
					agent("@Taviz", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("taviz", "TAVIZ", String.format(spec, "pw")), 3)
					+ agent("@Refused", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("refused", "TAVIZ", String.format(spec, "bad")), 3));
			mgr.processWorkItem(workItem("@Taviz"));
			assertEquals(List.of(5L), chosenArrows);
			assertEquals("Done", udas.get("Status"));
			// Each name in ServiceResponseUDAList is written from the answer, UDACount included
			// though it was never sent.
			assertEquals("ACME", udas.get("Customer"));
			assertEquals("5", udas.get("Quantity"));
			assertEquals("2", udas.get("UDACount"));

			mgr.processWorkItem(workItem("@Refused"));
			// Still the one earlier choice: the refused call chooses nothing and reports Failed,
			// with the server's message in Result.
			assertEquals(List.of(5L), chosenArrows);
			assertEquals("Failed", udas.get("Status"));
			assertEquals("Login failed for user u", udas.get("Result"));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void tavizServicePostsNonAsciiUdasAndAttachmentsAsTheirBytes() throws Exception {
		HttpServer peer = taviz.TavizStandIn.start(0, "u", "pw");
		try {
			// Ends inside TavizServiceType so each agent appends its own service type and
			// settings.
			String spec = "<TavizServiceURL>http://127.0.0.1:" + peer.getAddress().getPort() + "/taviz</TavizServiceURL>"
					+ "<TavizUser>u</TavizUser><TavizPassword>pw</TavizPassword><TavizServiceType>";
			udas.put("Customer", "café");
			attachments.put("notes.txt", file("notes.txt", "naïve"));
			AgentManager mgr = manager(
					agent("@Exchange", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("exchange", "TAVIZ", spec
							+ "ExchangeService</TavizServiceType><ServiceRequestUDAList>Customer</ServiceRequestUDAList>"
							+ "<ServiceResponseUDAList>Customer</ServiceResponseUDAList>"), 3)
					+ agent("@Load", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("load", "TAVIZ", spec
							+ "LoadService</TavizServiceType><Documents>notes.txt</Documents>"), 3));
			mgr.processWorkItem(workItem("@Exchange"));
			assertEquals("CAFÉ", udas.get("Customer"));
			mgr.processWorkItem(workItem("@Load"));
			// notes.txt holds naïve, 5 characters but 6 bytes in the UTF-8 that Files.writeString
			// uses, so 6 shows the bytes were sent.
			assertTrue(udas.get("Result").contains("\"BytesLoaded\" type=\"Integer\">6</UDA>"), udas.get("Result"));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void tavizAnswerWithAnotherOrNoXmlDeclarationIsKeptWhole() throws Exception {
		String answer = "<_errorMsg><![CDATA[]]></_errorMsg><_exchangeService><_exchangeServiceException><![CDATA[]]>"
				+ "</_exchangeServiceException><_exchangeServiceOutput><UDAS/></_exchangeServiceOutput></_exchangeService>";
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", ex -> {
			// The UTF-8 declaration is added only for the service named utf8; the other answer has
			// none.
			byte[] body = ((ex.getRequestURI().getQuery().contains("ServiceName=utf8") ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" : "")
					+ answer).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		peer.start();
		try {
			String spec = "<TavizServiceURL>http://127.0.0.1:" + peer.getAddress().getPort() + "/taviz</TavizServiceURL><TavizServiceName>";
			AgentManager mgr = manager(
					agent("@Utf8", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("utf8", "TAVIZ", spec + "utf8</TavizServiceName>"), 3)
					+ agent("@Bare", "com.belnonex.iflow.server.impl.actionagent.ServiceAgent", service("bare", "TAVIZ", spec + "bare</TavizServiceName>"), 3));
			// Result is cleared first so the second agent cannot pass on the first one's value.
			for (String name : new String[] { "@Utf8", "@Bare" }) {
				udas.remove("Result");
				mgr.processWorkItem(workItem(name));
				// Either way the answer's own declaration is dropped and its body kept whole under
				// one plain declaration and a TAVIZSERVICE root.
				assertEquals("<?xml version=\"1.0\"?><TAVIZSERVICE>" + answer + "</TAVIZSERVICE>", udas.get("Result"), name);
			}
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void anAgentAnsweringNoChoiceIsRetriedEscalatedByMailThenChooses() throws Exception {
		// Traced by the assertions: the first run lowers counter to 1 and neither chooses nor
		// mails. The second, with escalation 2, sends one mail to the server address naming
		// @Counter. The third chooses DONE and sends no more mail.
		udas.put("counter", "2");
		AgentManager mgr = manager(agent("@Counter", "com.belnonex.iflow.tests.AgentTest", null, 2));
		mgr.processWorkItem(workItem("@Counter"));
		assertEquals("1", udas.get("counter"));
		assertTrue(chosenArrows.isEmpty());
		assertTrue(mails.isEmpty());

		mgr.processWorkItem(workItem("@Counter"));
		assertEquals(1, mails.size());
		assertArrayEquals(new String[] { "iflow@localhost" }, mails.get(0).tolist);
		assertTrue(mails.get(0).subject.contains("@Counter"));

		mgr.processWorkItem(workItem("@Counter"));
		assertEquals(List.of(5L), chosenArrows);
		assertEquals(1, mails.size());
	}

	@Test
	void udaMarkersAreReplacedByTheirValues() throws Exception {
		// An empty anonymous subclass, only to reach filterByUDA.
		AbstractAgentService s = new AbstractAgentService() {};
		udas.put("A", "x");
		udas.put("B", "y");
		LegacyIEC iec = new LegacyIEC(new ServerEnactmentContextImpl(procInst, 2));
		// %%A%% and %%B%% become x and y, and text without markers or with a trailing lone %%
		// stays as it is; an unclosed %%A or an empty %%%% name throws ServerOperationFailed.
		assertEquals("d/x/f_y", s.filterByUDA(iec, "d/%%A%%/f_%%B%%"));
		assertEquals("no markers", s.filterByUDA(iec, "no markers"));
		assertEquals("abc%%", s.filterByUDA(iec, "abc%%"));
		assertThrows(ServerOperationFailed.class, () -> s.filterByUDA(iec, "d/%%A"));
		assertThrows(ServerOperationFailed.class, () -> s.filterByUDA(iec, "d/%%%%"));
	}
}
