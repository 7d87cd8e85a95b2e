/*
 * Lets the action tests run action classes without a server. Tests seed attributes with uda(),
 * invoke through call(), then read attributes or the public fields to see what the action did.
 * Attribute reads and writes share the udas map, and each write replaces the value slot of an
 * existing entry. The setters for process name, description, assignees and priority only store
 * into fields and return true.
 */
package com.belnonex.iflow.actions;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test double of the enactment context a Java action is handed: process attributes (type code
 * and text) in a map, the other members as plain fields; an unknown attribute is an error, as on
 * the server. call() invokes an action as JavaActionEngine does: by reflection on a new instance,
 * with the argument types taken from the values and the context last.
 */
public class TestIEC implements IflowEnactmentContextIntf {

	/**
	 * Each entry is {Integer type code, String value}; setProcessAttribute updates the arrays in
	 * place, and insertion order is kept.
	 */
	public final Map<String, Object[]> udas = new LinkedHashMap<String, Object[]>();
	public String processName, description, assignees, initiator = "jdoe";
	public int priority;
	public String[] choices = { "Approve", "Reject" };
	/**
	 * One entry per sendEmail, in the form to|subject|body|mimeType; from, cc and bcc are not
	 * recorded.
	 */
	public final List<String> mails = new ArrayList<String>();

	/**
	 * Adds or replaces an attribute and returns this, so setups chain; the type code given here is
	 * what getProcessAttributeType later returns.
	 */
	public TestIEC uda(String name, int type, String value) {
		udas.put(name, new Object[] { type, value });
		return this;
	}

	/**
	 * Parameter types come from the argument values: the context maps to the interface, an Integer
	 * to primitive int, and anything else, null included, to String. An action parameter of any
	 * other type is therefore not found by getMethod.
	 */
	public static Object call(Class<?> actionClass, String method, Object... args) throws Throwable {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] instanceof IflowEnactmentContextIntf ? IflowEnactmentContextIntf.class
					: args[i] instanceof Integer ? Integer.TYPE : String.class;
		try {
			// A fresh instance is created for every call, so no action state carries over between
			// calls.
			return actionClass.getMethod(method, types).invoke(actionClass.getDeclaredConstructor().newInstance(), args);
		} catch (InvocationTargetException e) {
			// Rethrows what the action itself threw, so tests can assert on SQLException,
			// SAXException or ServerOperationFailed directly rather than on the reflective
			// wrapper.
			throw e.getTargetException();
		}
	}

	private Object[] find(String name) throws ServerOperationFailed {
		Object[] u = udas.get(name);
		if (u == null)
			throw new ServerOperationFailed(0, "No process attribute " + name);
		return u;
	}

	public String getProcessAttribute(String name) throws ServerOperationFailed { return (String) find(name)[1]; }
	public int getProcessAttributeType(String name) throws ServerOperationFailed { return (Integer) find(name)[0]; }
	/**
	 * The type argument is ignored and the stored type code stays; an unknown name throws instead
	 * of creating an entry.
	 */
	public boolean setProcessAttribute(String name, String type, String value) throws ServerOperationFailed {
		find(name)[1] = value;
		return true;
	}
	public boolean setProcessName(String name) { processName = name; return true; }
	public String getProcessName() { return processName; }
	public boolean setProcessDescription(String d) { description = d; return true; }
	public String getProcessDescription() { return description; }
	public boolean setActivityAssignees(String a) { assignees = a; return true; }
	public String getActivityAssignees(String activityId) { return assignees; }
	public boolean setProcessPriority(int p) { priority = p; return true; }
	public int getProcessPriority() { return priority; }
	public String getProcessInitiator() { return initiator; }
	public String getInitiator() { return initiator; }
	public String getActivityActor(String activityId) { return "actor-of-" + activityId; }
	public String[] getChoices() { return choices; }
	public boolean sendEmail(String to, String from, String cc, String bcc, String subject, String body, String mimeType) {
		mails.add(to + "|" + subject + "|" + body + "|" + mimeType);
		return true;
	}
	/**
	 * Delegates with a null MIME type, which the recorded entry shows as the text null.
	 */
	public boolean sendEmail(String to, String from, String cc, String bcc, String subject, String body) {
		return sendEmail(to, from, cc, bcc, subject, body, null);
	}

	/**
	 * Fixed identifiers: process 42, and activity 7 named Review in definition Order with id 1.
	 */
	public String getCurrentProcessId() { return "42"; }
	public String getProcessId() { return "42"; }
	public String getCurrentActivityId() { return "7"; }
	public String getCurrentActivityName() { return "Review"; }
	public int getCurrentActionType() { return 0; }
	public String getProcessDefinitionName() { return "Order"; }
	public String getProcessDefinitionIdentifier() { return "1"; }
	public String getProcessDefinitionId() { return "1"; }
	/**
	 * From here on the members return null or false, so an action relying on owners, attachments,
	 * members or server options gets nothing back.
	 */
	public String getOwners() { return null; }
	public boolean setOwners(String users) { return false; }
	public String getMembers(String roleName) { return null; }
	public String getProcessTitle() { return null; }
	public boolean setProcessTitle(String title) { return false; }
	public boolean deleteAttachment(String attachmentName) { return false; }
	public String getProcessOwners() { return null; }
	public boolean addAttachment(String attachmentName, String attachmentPath) { return false; }
	public String getGroupMembers(String groupName) { return null; }
	public boolean setProcessOwners(String users) { return false; }
	public String[] getAllAttachmentNames() { return null; }
	public String getAttachment(String attachmentName) { return null; }
	public AVLElement[] getAllProcessAttributes() { return null; }
	public String getServerOption(String parmName) { return null; }
}
