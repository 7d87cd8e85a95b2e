/*
 * Runs global notification as the server wires it. server() sets the SystemEnvironment statics and
 * gives ServerEnvServices mail and SMS adapters that queue each message sent. It adds a directory
 * answering every lookup with an email-and-SMS profile and a life-cycle controller returning a
 * proxied process instance, then starts the GNAgent dispatcher threads. Tests push work item or
 * timer notifications and poll the queues with a 20 second timeout, since sending happens on a
 * dispatcher thread.
 */
package com.belnonex.iflow.server.impl.globalnotification;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;
import com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter;
import com.belnonex.iflow.server.customize.intf.GNEmailCustomizerInterface;
import com.belnonex.iflow.server.customize.intf.IflowGNContextInterface;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationAgentImpl;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.TimerNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.server.intf.UserAgent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Global notification as the server joins it: the server's notification agent hands work item
 * notifications to the GNAgent, whose dispatcher looks up the assignee's profile in the
 * directory and sends the mail with the work item link through the e-mail adapter and the SMS
 * (fields id, accept, action, data) through the SMS adapter. The process instance gives the
 * choices (Approve, Reject) and its data items. Timer mail tasks go out through the same agent.
 */
class GlobalNotificationTest {

	/**
	 * Blocking queues let the test thread wait for messages added by the dispatcher thread.
	 */
	final BlockingQueue<EmailMessage> mails = new LinkedBlockingQueue<>();
	final BlockingQueue<SmsMessage> sms = new LinkedBlockingQueue<>();

	/**
	 * The settings are static and shared across tests, so each call sets them again; tests set the
	 * customizer class and SMS settings before calling it.
	 */
	ServerEnvServices server() throws Exception {
		SystemEnvironment.vTWFServerEmailAddress = "iflow@localhost";
		SystemEnvironment.vTWFServerEMailBaseURL = "http://localhost:9004/";
		SystemEnvironment.vTWFServerEMailClientPage = "workitem.html";
		SystemEnvironment.vTWFServerNotificationUserProfileField = "notificationType";
		SystemEnvironment.vTWFServerName = "TWFServer";
		SystemEnvironment.vTWFServerGlobalNotificationDispatcherThreads = 1;
		SystemEnvironment.vSMSConnectorAddress = "smsconnector@localhost";
		EmailAdapter mail = (EmailAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { EmailAdapter.class },
				(p, m, a) -> m.getName().equals("sendEmail") && mails.add((EmailMessage) a[0]) ? null : null);
		SmsAdapter gateway = (SmsAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SmsAdapter.class },
				(p, m, a) -> m.getName().equals("isReady") ? (Object) true : m.getName().equals("sendSMS") && sms.add((SmsMessage) a[0]) ? null : null);
		ServerEnvServices svcs = new ServerEnvServices(null, null, mail, gateway, null);
		// Answers any directory call with its first argument as cn and as the local part of the
		// mail address, so jdoe gets jdoe@localhost. The profile field named above holds
		// email,sms, so every assignee is sent both.
		svcs.dirSession = (DirSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DirSession.class },
				(p, m, a) -> new AttributeData[] { new AttributeData("cn", (String) a[0]), new AttributeData("notificationType", "email,sms"),
						new AttributeData("email", a[0] + "@localhost"), new AttributeData("sms", "5551234@sms.localhost") });
		svcs.lc = new LifeCycleController(svcs) {
			public TWFElement getTWFElement(TWFElementTypeEnum type, long id, UserAgent ua) {
				// Process 9's Amount of 100 characters makes its SMS too long; any other id gets
				// 250.
				return instance(id == 9 ? "x".repeat(100) : "250");
			}
		};
		svcs.nm = new NotificationAgentImpl();
		svcs.gna = new GNAgent(svcs);
		svcs.gna.startGNDispatcherThreads();
		return svcs;
	}

	/** A process instance whose work item offers Approve and Reject and whose SMS reports Amount and Requester. */
	TWFProcessInstance instance(String amount) {
		// Its choices give the SMS action line, and __smsData picks which items, Amount and
		// Requester, form the data line.
		return (TWFProcessInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TWFProcessInstance.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getObligations":
				List<ArrowInstanceStruct> arrows = new ArrayList<>();
				for (String label : new String[] { "Approve", "Reject" }) {
					ArrowInstanceStruct arrow = new ArrowInstanceStruct();
					arrow.label = label;
					arrows.add(arrow);
				}
				return arrows.toArray(new ArrowInstanceStruct[0]);
			case "getAllProcessDataSetElements":
				return new AVLElement[] { avl("Amount", amount), avl("Requester", "jdoe"), avl("__smsData", "Amount,Requester") };
			case "getTWFElementId": return 8L;
			// hashCode returns int, so answering null would throw; the identity hash lets the
			// instance be hashed.
			case "hashCode": return System.identityHashCode(p);
			default: return null;
			}
		});
	}

	/** A site's mail customizer: no mail for admin, a copy to the boss and the auditor, the server in the subject. */
	public static class Customizer implements GNEmailCustomizerInterface {
		/**
		 * Only admin gets no mail; every other assignee goes through the rewrites below.
		 */
		public boolean isOkToSendEmail(IflowGNContextInterface c) { return !c.getResponsible().equals("admin"); }
		/**
		 * Keeps the first address and adds the boss.
		 */
		public String[] getToList(IflowGNContextInterface c, String[] to) { return new String[] { to[0], "boss@localhost" }; }
		public String[] getCCList(IflowGNContextInterface c) { return new String[0]; }
		public String[] getBCCList(IflowGNContextInterface c) { return new String[] { "audit@localhost" }; }
		public String getSubject(IflowGNContextInterface c, String subject) { return c.getServerName() + ": " + subject; }
		public String getMimeType(IflowGNContextInterface c, String mimeType) { return "text/html"; }
		/**
		 * Wraps the link from the default body in an anchor naming the activity and process; any
		 * exception from the context is rethrown unchecked.
		 */
		public String getMessageBody(IflowGNContextInterface c, String body) {
			try {
				return "<a href=\"" + body + "\">" + c.getActivityLabel() + " of process " + c.getEnactmentContext().getCurrentProcessId() + "</a>";
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static AVLElement avl(String name, String value) {
		AVLElement e = new AVLElement();
		e.name = name;
		e.ve = new ValueElement(value, 1);
		return e;
	}

	/**
	 * With priority 8 and state 3 the SMS shows Medium and Active, as the first test expects; the
	 * responsible name is the key the directory is asked about.
	 */
	static NotificationInfo workItem(long processInstanceId, long workItemId, String responsible) {
		WINotificationData wi = new WINotificationData();
		wi.eventClass = NotificationClassEnum.WorkItem.value();
		wi.eventType = 0;
		wi.workItemId = workItemId;
		wi.workItemState = 3;
		wi.priority = 8;
		wi.activityInstanceId = 2;
		wi.processInstanceId = processInstanceId;
		wi.processInstanceLabel = "Expense";
		wi.activityLabel = "Review";
		wi.responsible = responsible;
		NotificationInfo ni = new NotificationInfo();
		ni.data = wi;
		return ni;
	}

	@Test
	void aWorkItemForAnEmailAndSmsProfileGivesOneMailWithItsLinkAndOneSms() throws Exception {
		SystemEnvironment.vTWFServerGNEmailCustomizerClass = "";
		SystemEnvironment.vSMSMultiPart = 1;
		// Goes in through the server's notification agent rather than straight to the GNAgent,
		// unlike the timer test.
		server().nm.push(workItem(8, 7, "jdoe"));

		EmailMessage mail = mails.poll(20, TimeUnit.SECONDS);
		assertNotNull(mail);
		assertArrayEquals(new String[] { "jdoe@localhost" }, mail.tolist);
		assertEquals("iflow@localhost", mail.from);
		// The link is the base URL plus the client page, with uid as the responsible and wid as
		// the work item id.
		assertEquals("http://localhost:9004/workitem.html?uid=jdoe&wid=7", mail.message);
		assertEquals("iFlow assigned activity : Expense/Review", mail.subject);

		SmsMessage text = sms.poll(20, TimeUnit.SECONDS);
		assertNotNull(text);
		assertArrayEquals(new String[] { "5551234@sms.localhost" }, text.tolist);
		assertEquals("smsconnector@localhost", text.from);
		assertEquals("Expense", text.subject);
		// Each field ends with ";\n"; action lists the choices, and data lists the items __smsData
		// names with their values.
		assertEquals("Review;\nid:7;\nMedium;\nActive;\naccept:y/n;\naction:Approve,Reject;\ndata:Amount=250,Requester=jdoe;\n", text.message);
		assertTrue(mails.isEmpty() && sms.isEmpty());
	}

	@Test
	void aLongSmsIsSplitIntoNumberedPartsEachNamingTheWorkItemAndOneOverTheMaximumIsNotSent() throws Exception {
		SystemEnvironment.vTWFServerGNEmailCustomizerClass = "";
		// These multi-part and length settings make jdoe's SMS go out in two parts and leave
		// admin's, with its long Amount, unsent.
		SystemEnvironment.vSMSMultiPart = 3;
		SystemEnvironment.vSmsMessageLength = 120;
		SystemEnvironment.vSmsMaxLength = 200;
		ServerEnvServices svcs = server();
		svcs.nm.push(workItem(9, 6, "admin"));   // its data makes the SMS longer than 200
		svcs.nm.push(workItem(8, 7, "jdoe"));

		SmsMessage first = sms.poll(20, TimeUnit.SECONDS);
		SmsMessage second = sms.poll(20, TimeUnit.SECONDS);
		assertNotNull(second);
		// Both polled parts are jdoe's: the part count joins the subject, and the second part
		// repeats the id line at its end.
		assertEquals("Expense(1 of 2 )", first.subject);
		assertEquals("Review;\nid:7;\nMedium;\nActive;\naccept:y/n;\naction:Approve,Reject;\n", first.message);
		assertEquals("Expense(2 of 2 )", second.subject);
		assertEquals("data:Amount=250,Requester=jdoe;\nid:7;", second.message);
		assertTrue(sms.isEmpty());
		// the refused SMS does not keep its work item's mail from going out
		assertEquals("admin@localhost", mails.poll(20, TimeUnit.SECONDS).tolist[0]);
		assertEquals("jdoe@localhost", mails.poll(20, TimeUnit.SECONDS).tolist[0]);
	}

	@Test
	void theCustomizerNamedInTheIniSuppressesOrRewritesTheWorkItemMail() throws Exception {
		// The customizer is named by class name, as the ini would name it.
		SystemEnvironment.vTWFServerGNEmailCustomizerClass = Customizer.class.getName();
		SystemEnvironment.vSMSMultiPart = 1;
		ServerEnvServices svcs = server();
		svcs.nm.push(workItem(8, 6, "admin"));
		svcs.nm.push(workItem(8, 7, "jdoe"));

		// admin's mail is suppressed, so the first mail polled is jdoe's, rewritten by every
		// customizer hook.
		EmailMessage mail = mails.poll(20, TimeUnit.SECONDS);
		assertArrayEquals(new String[] { "jdoe@localhost", "boss@localhost" }, mail.tolist);
		assertArrayEquals(new String[] { "audit@localhost" }, mail.bcclist);
		assertEquals("TWFServer: iFlow assigned activity : Expense/Review", mail.subject);
		assertEquals("<a href=\"http://localhost:9004/workitem.html?uid=jdoe&wid=7\">Review of process 8</a>", mail.message);
		assertEquals("text/html", mail.mimeType);
		// The customizer touches only mail: both work items still send their SMS.
		assertNotNull(sms.poll(20, TimeUnit.SECONDS));
		assertNotNull(sms.poll(20, TimeUnit.SECONDS));
		assertTrue(mails.isEmpty());
	}

	@Test
	void aTimerMailGoesToEachAddressOfItsLists() throws Exception {
		SystemEnvironment.vTWFServerGNEmailCustomizerClass = "";
		ServerEnvServices svcs = server();
		// Pushed straight to the GNAgent; the address lists are comma-separated strings split and
		// trimmed into arrays, an empty one giving an empty array.
		TimerNotificationData timer = new TimerNotificationData();
		timer.eventType = 6;
		timer.mailFrom = "timer@localhost";
		timer.mailTo = "a@localhost, b@localhost";
		timer.ccTo = "";
		timer.bccTo = "c@localhost";
		timer.subject = "Overdue";
		timer.body = "Review is overdue";
		NotificationInfo ni = new NotificationInfo();
		ni.data = timer;
		svcs.gna.push(ni);

		EmailMessage mail = mails.poll(20, TimeUnit.SECONDS);
		assertEquals("timer@localhost", mail.from);
		assertArrayEquals(new String[] { "a@localhost", "b@localhost" }, mail.tolist);
		assertArrayEquals(new String[0], mail.cclist);
		assertArrayEquals(new String[] { "c@localhost" }, mail.bcclist);
		// With no MIME type given, the mail goes out as text/plain.
		assertEquals("Overdue / Review is overdue / text/plain", mail.subject + " / " + mail.message + " / " + mail.mimeType);
	}
}
