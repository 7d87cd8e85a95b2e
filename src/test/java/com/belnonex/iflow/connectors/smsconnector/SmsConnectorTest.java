/*
 * Checks how the SMS connector acts on replies to work item mails. connector() builds an
 * SmsConnector from dynamic proxies of the server, connector user agent, element iterator, process
 * instance and directory session. Each proxy asserts the arguments it gets, and the process
 * instance proxy appends one line per action to the shared calls list. Each test puts MIME replies
 * into msgQueue, calls processMessage once, and compares calls with the expected actions in order.
 */
package com.belnonex.iflow.connectors.smsconnector;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.intf.ConnectorUserAgent;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * SMS replies as the connector takes them from its queue: it logs in through the server's
 * connector log-in and acts on the work item the reply names through the connector user agent.
 * The server keeps work item 7 (activity instance 2 of process instance 5, choices Approve = 21
 * and Reject = 22, data item Amount of type 2) and records the calls it gets; the directory gives
 * its responsible jdoe the SMS address 5551234@sms.localhost.
 */
class SmsConnectorTest {

	/**
	 * Starts empty in each test because JUnit 5 makes a new instance per test method, so a test
	 * sees only its own calls.
	 */
	final List<String> calls = new ArrayList<>();

	SmsConnector connector() {
		// The Server proxy asserts that connectorLogin gets exactly admin and admin, so these
		// static credentials must be set before the connector logs in.
		SystemEnvironment.vTWFServerUserName = "admin";
		SystemEnvironment.vTWFServerPassword = "admin";
		TWFProcessInstance pi = (TWFProcessInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TWFProcessInstance.class },
				(p, m, a) -> {
					// Dispatches on the method name alone; any method not listed returns null.
					switch (m.getName()) {
					case "getChoiceArrowInstances":
						// The choices are requested for activity instance 2, the second column of
						// the work item row.
						assertEquals(2L, a[0]);
						return new ArrowInstanceStruct[] { arrow("Approve", 21), arrow("Reject", 22) };
					case "getAllProcessDataSetElements":
						AVLElement amount = new AVLElement();
						amount.name = "Amount";
						amount.ve = new ValueElement("250", 2);
						return new AVLElement[] { amount };
					case "acceptWorkItemForConnector": case "declineWorkItemForConnector":
						// Records the work item id, the struct's responsible and state, and the
						// context; "7 jdoe 3 ctx" shows these come from the row's first, third and
						// fourth columns and from getClientContext.
						WorkItemStruct wis = (WorkItemStruct) a[1];
						calls.add(m.getName() + " " + a[0] + " " + wis.responsible + " " + wis.state + " " + a[2]);
						return null;
					case "setProcessDataSetElements":
						// Only the first pair is recorded; the expected "Amount=300:2" shows the
						// reply's value is sent with type 2 from the element returned by
						// getAllProcessDataSetElements.
						NameValueStruct nv = ((NameValueStruct[]) a[0])[0];
						calls.add("set " + nv.name + "=" + nv.ve.value + ":" + nv.ve.type);
						return null;
					case "connectormakeChoice":
						// Records work item id, activity instance id, arrow instance id and
						// context, so Approve appears as 21 and Reject as 22.
						calls.add("choice " + a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
						return null;
					case "connectorEnactmentEdit": case "commitEditForEnactment":
						calls.add(m.getName());
						return null;
					default: return null;
					}
				});
		// Every call returns the same single row: work item 7, activity instance 2, responsible
		// jdoe, state 3, process instance 5, then 8 and Review.
		TWFElementIterator rows = (TWFElementIterator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TWFElementIterator.class },
				(p, m, a) -> new IteratorElement[] { new IteratorElement(new ValueElement[] { v("7"), v("2"), v("jdoe"), v("3"), v("5"), v("8"), v("Review") }) });
		ConnectorUserAgent agent = (ConnectorUserAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ConnectorUserAgent.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getClientContext": return "ctx";
					case "createElementIterator":
						CriteriaStruct c = ((CriteriaStruct[]) a[1])[0];
						// The connector must look the work item up in WorkItemListView by
						// workItemId equal to the id from the reply.
						assertEquals("WorkItemListView workItemId = 7", a[0] + " " + c.field + " " + c.sqlOperator + " " + c.value);
						return rows;
					case "getProcessInstance":
						assertEquals(5L, a[0]);
						return pi;
					default: return null;
					}
				});
		Server server = (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Server.class }, (p, m, a) -> {
			assertEquals("connectorLogin admin admin", m.getName() + " " + a[0] + " " + a[1]);
			return agent;
		});
		SmsConnector connector = new SmsConnector();
		// Set directly on the field; any call other than getUserProfile("jdoe") fails, and the
		// profile carries the sms address that replies come from.
		connector.dirSession = (DirSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DirSession.class }, (p, m, a) -> {
			assertEquals("getUserProfile jdoe", m.getName() + " " + a[0]);
			return new AttributeData[] { new AttributeData("email", "jdoe@localhost"), new AttributeData("sms", "5551234@sms.localhost") };
		});
		connector.setServerRef(server);
		return connector;
	}

	/**
	 * Every row column is given value type 1.
	 */
	static ValueElement v(String value) {
		return new ValueElement(value, 1);
	}

	static ArrowInstanceStruct arrow(String label, long id) {
		ArrowInstanceStruct a = new ArrowInstanceStruct();
		a.label = label;
		a.arrowInstanceId = id;
		return a;
	}

	static MimeMessage reply(String text) throws Exception {
		return reply("5551234@sms.localhost", text);
	}

	static MimeMessage reply(String from, String text) throws Exception {
		// A Session built from empty Properties is enough to build a message; saveChanges fills in
		// the headers the way a sent message would have them.
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new javax.mail.internet.InternetAddress(from));
		msg.setText(text);
		msg.saveChanges();
		return msg;
	}

	@Test
	void aReplyAcceptsSetsTheDataAndMakesTheChoiceOfItsWorkItem() throws Exception {
		SmsConnector connector = connector();
		// Only the first line is acted on: the quoted original below it offers Amount=250, yet 300
		// is set, and lower-case approve still picks Approve (21).
		connector.msgQueue.prepend(reply("id:7;accept:y;data:Amount=300;action:approve;\n\n> Review;\n> id:7;\n> Medium;\n> Active;\n"
				+ "> accept:y/n;\n> action:Approve,Reject;\n> data:Amount=250;\n"));
		connector.processMessage();
		// The data change sits between connectorEnactmentEdit and commitEditForEnactment, after
		// the accept and before the choice.
		assertEquals(List.of("acceptWorkItemForConnector 7 jdoe 3 ctx", "connectorEnactmentEdit", "set Amount=300:2",
				"commitEditForEnactment", "choice 7 2 21 ctx"), calls);
	}

	@Test
	void aDeclineEndsTheReplyAndAnUnknownChoiceOrAnotherSenderIsNotActedOnWhileTheNextReplyIsStillTaken() throws Exception {
		SmsConnector connector = connector();
		// These four replies use newlines as separators and are all handled by the single
		// processMessage call. The first comes from another address and yields nothing. The second
		// declines and makes no choice despite action:Approve. The third names an unknown choice.
		// The fourth gives accept:y/n, which is not an accept, and chooses Reject (22).
		connector.msgQueue.append(reply("5559999@sms.localhost", "id:7;accept:y;action:Approve"));
		connector.msgQueue.append(reply("id:7\naccept:n\naction:Approve"));
		connector.msgQueue.append(reply("id:7\naction:Maybe"));
		connector.msgQueue.append(reply("accept:y/n\nid:7\naction:Reject"));
		connector.processMessage();
		assertEquals(List.of("declineWorkItemForConnector 7 jdoe 3 ctx", "choice 7 2 22 ctx"), calls);
	}
}
