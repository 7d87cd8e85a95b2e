package com.belnonex.iflow.connectors.smsconnector;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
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

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * SmsConnector acts on the workflow server as the SMS replies say. The SmsReceiver queues each
 * reply (a mail from the SMS gateway) in msgQueue; processMessage reads each one and, through
 * the connector user agent (Server.connectorLogin with TWFServerUserName/TWFServerPassword),
 * acts on the work item the reply names, when the reply comes from the SMS address of the work
 * item's responsible (the "sms" attribute of the directory profile). A reply holds the fields of
 * the work item SMS (GNDispatcher), separated by ';' or new lines, the first of each kind counting:
 *   id:&lt;work item id&gt;        the work item (required)
 *   accept:y|n            accept or decline it
 *   data:name=value,...   set these data items of its process instance
 *   action:&lt;choice label&gt;  make this choice
 * They are applied in that order; a declined work item gets no data and no choice.
 */
public class SmsConnector {
	/** Replies (javax.mail.Message) waiting to be processed, filled by the SmsReceiver. */
	public Queue msgQueue = new Queue();
	private Server server;
	private ConnectorUserAgent agent;
	/** The directory, whose profiles give the responsibles' SMS addresses; set before the server. */
	public DirSession dirSession;
	private static DebugLog dLog = new DebugLog("SmsConnector");

	private static final String[] WI_COLUMNS = { "workItemId", "workItemActivityInstanceId", "workItemResponsible",
		"workItemState", "processInstanceId", "workItemPriority", "workItemLabel" };

	public SmsConnector() {
	}

	/** Starts the thread that polls the SMS mailbox and hands the replies to this connector. */
	public void startSmsReceiver() {
		if (DebugLog.TRACE_INF) dLog.prn("startSmsReceiver()");
		Thread receiver = new Thread(new SmsReceiver(this), "SmsReceiver");
		receiver.start();
	}

	public synchronized void setServerRef(Server server) {
		this.server = server;
		agent = null;
		notifyAll();
	}

	/**
	 * Processes every reply in the queue. It waits for the server reference first, since the
	 * receiver starts before the server is resolved. A reply that can't be acted on is logged and
	 * dropped.
	 */
	public void processMessage() {
		if (DebugLog.TRACE_INF) dLog.prn("processMessage()");
		synchronized (this) {
			while (server == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		while (msgQueue.size() > 0) {
			Message msg = (Message) msgQueue.remove();
			try {
				processReply(((InternetAddress) msg.getFrom()[0]).getAddress(), text(msg));
			} catch (Exception e) {
				SmsOperationFailed sof = e instanceof SmsOperationFailed ? (SmsOperationFailed) e : new SmsOperationFailed(11107, e);
				dLog.prn(0, "processMessage: " + sof.getMessage());
			}
		}
	}

	/** The text of a reply: its body, or the first text part of a multi-part body. */
	private static String text(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				String t = text(mp.getBodyPart(i));
				if (t != null)
					return t;
			}
			return null;
		}
		return part.isMimeType("text/*") ? content.toString() : null;
	}

	/** Applies one reply's fields to its work item, when the sender is the responsible's SMS address. */
	void processReply(String sender, String text) throws Exception {
		if (DebugLog.TRACE_INF) dLog.prn("processReply(" + sender + ", " + text + ")");
		Hashtable fields = new Hashtable();
		StringTokenizer st = new StringTokenizer(text == null ? "" : text, ";\r\n");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			while (token.startsWith(">"))
				token = token.substring(1).trim();
			int colon = token.indexOf(':');
			if (colon > 0) {
				String key = token.substring(0, colon).trim().toLowerCase();
				if (!fields.containsKey(key))
					fields.put(key, token.substring(colon + 1).trim());
			}
		}
		String id = (String) fields.get("id");
		if (id == null)
			throw new SmsOperationFailed(11107, "no id in the reply");
		long workItemId = Long.parseLong(id);

		ConnectorUserAgent ua = agent();
		String context = ua.getClientContext();
		WorkItemStruct wis = workItem(ua, workItemId);
		if (!sender.equalsIgnoreCase(smsAddress(wis.responsible)))
			throw new SmsOperationFailed(11107, "work item " + workItemId + ": " + sender + " is not the SMS address of " + wis.responsible);
		TWFProcessInstance procInst = ua.getProcessInstance(wis.processInstanceId);
		try {
			String accept = (String) fields.get("accept");
			if (accept != null && (accept.equalsIgnoreCase("n") || accept.equalsIgnoreCase("no"))) {
				procInst.declineWorkItemForConnector(workItemId, wis, context);
				dLog.prn(2, "work item " + workItemId + " declined by SMS");
				return;
			}
			if (accept != null && (accept.equalsIgnoreCase("y") || accept.equalsIgnoreCase("yes"))) {
				procInst.acceptWorkItemForConnector(workItemId, wis, context);
				dLog.prn(2, "work item " + workItemId + " accepted by SMS");
			}
			String data = (String) fields.get("data");
			if (data != null && data.length() > 0)
				setData(procInst, data, context);
			String action = (String) fields.get("action");
			if (action != null && action.length() > 0) {
				ArrowInstanceStruct[] arrows = procInst.getChoiceArrowInstances(wis.activityInstanceId, context);
				ArrowInstanceStruct chosen = null;
				for (int i = 0; arrows != null && i < arrows.length; i++)
					if (arrows[i].label.equalsIgnoreCase(action))
						chosen = arrows[i];
				if (chosen == null)
					throw new SmsOperationFailed(11107, "work item " + workItemId + " has no choice " + action);
				procInst.connectormakeChoice(workItemId, wis.activityInstanceId, chosen.arrowInstanceId, context);
				dLog.prn(2, "work item " + workItemId + ": choice " + chosen.label + " made by SMS");
			}
		} catch (java.rmi.RemoteException e) {
			// a server restarted since the login: log in again for the next reply
			agent = null;
			throw e;
		}
	}

	/** Sets the data items name=value,... each with the type the process instance gives it. */
	private static void setData(TWFProcessInstance procInst, String data, String context) throws Exception {
		AVLElement[] avl = procInst.getAllProcessDataSetElements(context);
		Vector list = new Vector();
		StringTokenizer st = new StringTokenizer(data, ",");
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			int eq = item.indexOf('=');
			if (eq < 1)
				throw new SmsOperationFailed(11107, "data item " + item);
			String name = item.substring(0, eq).trim();
			int type = -1;
			for (int i = 0; avl != null && i < avl.length; i++)
				if (avl[i].name.equals(name))
					type = avl[i].ve.type;
			if (type < 0)
				throw new SmsOperationFailed(11107, "no data item " + name);
			list.addElement(new NameValueStruct(name, new ValueElement(item.substring(eq + 1).trim(), type)));
		}
		NameValueStruct[] nvs = new NameValueStruct[list.size()];
		list.copyInto(nvs);
		procInst.connectorEnactmentEdit(context, true);
		try {
			procInst.setProcessDataSetElements(nvs, context);
		} catch (Exception e) {
			procInst.cancelEditForEnactment(context);
			throw e;
		}
		procInst.commitEditForEnactment(context, null);
	}

	/** The "sms" attribute of the user's directory profile, or null. */
	private String smsAddress(String user) throws Exception {
		AttributeData[] attribs = dirSession.getUserProfile(user);
		for (int i = 0; attribs != null && i < attribs.length; i++)
			if (attribs[i].Name.equals("sms"))
				return attribs[i].ValueList;
		return null;
	}

	/** The connector user agent, logged in on first use. */
	private synchronized ConnectorUserAgent agent() throws Exception {
		if (agent == null)
			agent = server.connectorLogin(SystemEnvironment.vTWFServerUserName, SystemEnvironment.vTWFServerPassword);
		return agent;
	}

	/** The work item's row of the work item view. */
	private static WorkItemStruct workItem(ConnectorUserAgent ua, long workItemId) throws Exception {
		CriteriaStruct[] crit = { new CriteriaStruct("workItemId", "=", Long.toString(workItemId)) };
		TWFElementIterator it = ua.createElementIterator("WorkItemListView", crit, WI_COLUMNS, new OrderByStruct[0]);
		IteratorElement[] rows;
		try {
			rows = it.getNextN(1);
		} finally {
			ua.closeElementIterator(it);
		}
		if (rows == null || rows.length == 0)
			throw new SmsOperationFailed(11107, "no work item " + workItemId);
		ValueElement[] row = rows[0].values;
		WorkItemStruct wis = new WorkItemStruct();
		wis.workItemId = Long.parseLong(row[0].value);
		wis.activityInstanceId = Long.parseLong(row[1].value);
		wis.responsible = row[2].value;
		wis.state = Integer.parseInt(row[3].value);
		wis.processInstanceId = Long.parseLong(row[4].value);
		wis.priority = Integer.parseInt(row[5].value);
		wis.label = row[6].value;
		return wis;
	}
}
