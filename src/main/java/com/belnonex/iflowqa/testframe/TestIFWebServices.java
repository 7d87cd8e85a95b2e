/*
 * Runs an end-to-end check of a workflow server's web service client against plans, processes and
 * work items created through the session-based workflow API, and records each step as passed or
 * failed on a TestRecorder. runTests builds the web service client and then runs five top-level
 * tests in order, several of which call further tests inside them. Ids and values found by one
 * step are stored in serverProperties under keys such as planid, processid, udaname and
 * workitemid, and later steps read them back, so the call order matters. Session-side steps open
 * and close their own login with doLogin and doLogout. Any exception routed through logError is
 * recorded and rethrown, which stops the rest of the chain.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.webservices.ObjList;
import com.belnonex.iflow.webservices.UdaStruct;

import java.awt.Point;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.StringTokenizer;

public class TestIFWebServices implements TestSet {
	/**
	 * Set by runTests; doLogin and logError read it, so runTests must run before any other method
	 * is used.
	 */
	TestRecorder tr;
	/**
	 * Shared store that passes ids and user data between tests; at first it holds only the role
	 * copied from the recorder.
	 */
	Properties serverProperties = new Properties();
	/**
	 * Replaced on every doLogin and closed by doLogout; the session helpers use whichever session
	 * was opened last.
	 */
	WFSession wfSession;
	IFWSClient wsClient;

	public TestIFWebServices() throws Exception {
	}

	public void runTests(TestRecorder ntr) throws Exception {
		tr = ntr;
		// The role is kept here so that createPlan can assign it to the activity node.
		serverProperties.setProperty("role", tr.getRequiredProperty("role"));
		wsClient = new IFWSClient(tr.getRequiredProperty("username"),
				tr.getRequiredProperty("password"),
				tr.getRequiredProperty("webserviceurl"),
				tr.getRequiredProperty("webserviceurn"));

		// startProcessTest needs the planid saved by getMyPlansTest, and the user data and submit
		// tests need the processid saved by startProcessTest.
		getMyPlansTest(tr);
		startProcessTest(tr);
		modifyUserDataItemTest(tr);
		addUserDataItemTest(tr);
		submitWorkItemTest(tr);
	}

	/**
	 * Creates a plan through a fresh session and passes only if the web service plan list contains
	 * its id; on a match the id is saved as planid and getPlanStateTest runs before logout.
	 */
	void getMyPlansTest(TestRecorder tr) throws Exception {
		debug("getMyPlansTest");
		String errorDetail = "";
		ObjList[] objs = null;
		boolean idMatched = false;

		doLogin();
		try {
			long planId = createPlan();
			debug("Plan Id= " + planId);

			try {
				objs = wsClient.getMyPlans();
			} catch (Exception wse) {
				errorDetail = stringify(wse);
				tr.markFailed("getMyPlansTest, failed to get plans",
						errorDetail);
				throw wse;
			}

			if (objs != null) {
				// A linear search that stops at the first match; a null array leaves idMatched
				// false.
				for (int i = 0; i < objs.length; i++) {
					long id = objs[i].getId();
					if (planId == id) {
						idMatched = true;
						break;
					}
				}
			}

			if (idMatched == true) {
				tr.markPassed("Web Services Test: getMyPlansTest");
				// save planid property
				serverProperties.setProperty("planid", Long.toString(planId));
				setProperties(serverProperties);
				// execute next test
				getPlanStateTest(tr);
			} else {
				tr.markFailed("getMyPlansTest", "no plan with id " + planId
						+ " found");
			}

		} catch (Exception e) {
			logError("getMyPlansTest", e);
		} finally {
			doLogout();
		}
	}

	void getPlanStateTest(TestRecorder tr) throws Exception {
		// Long.parseLong throws NumberFormatException here when planid was never saved.
		long planId = Long.parseLong(serverProperties.getProperty("planid"));
		String planState = "";

		try {
			planState = wsClient.getPlanState(planId);
		} catch (Exception e) {
			logError("getPlanStateTest", e);
		}

		// Because logError rethrows, this check runs only after a successful call; a null state
		// records nothing, and only the exact string DRAFT passes.
		if (planState != null) {
			if (planState.equals("DRAFT")) {
				tr.markPassed("Web Services Test: getPlanStateTest");
			} else {
				tr.markFailed("getPlanStateTest", "Possibly an error");
			}
		}
	}

	void getMyProcessesTest(TestRecorder tr) throws Exception {
		String errorDetail = "";
		ObjList[] objs = null;
		boolean idMatched = false;

		try {
			doLogin();
			long planId = Long.parseLong(serverProperties.getProperty("planid")); // not used
			long processId = Long.parseLong(serverProperties
					.getProperty("processid"));

			try {
				objs = wsClient.getMyProcesses();
			} catch (Exception e1) {
				// Errors here do not abort the test; the stack trace becomes the failure detail
				// when no id matches.
				errorDetail = stringify(e1);
			}

			if (objs != null) {
				for (int i = 0; i < objs.length; i++) {
					long id = objs[i].getId();
					if (processId == id) {
						idMatched = true;
						break;
					}
				}
			}

			if (idMatched == true) {
				tr.markPassed("Web Services Test: getMyProcessesTest");
				// save processid property
				serverProperties.setProperty("processid",
						Long.toString(processId));
				setProperties(serverProperties);

			} else {
				tr.markFailed("getMyProcessesTest", errorDetail);
			}

		} catch (Exception e) {
			logError("getMyProcessesTest", e);
		}

		finally {
			doLogout();
		}
	}

	void startProcessTest(TestRecorder tr) throws Exception {
		String errorDetail = "";
		boolean started = false;
		String piState = "";

		try {
			long planId = Long.parseLong(serverProperties.getProperty("planid"));
			// The process is started through the web service with no session open; if the id is
			// not positive nothing is saved, and the follow-up tests fail when they parse
			// processid.
			long processId = wsClient.startProcess(planId);

			if (processId > 0) {
				// save processid property
				serverProperties.setProperty("processid", Long
						.toString(processId));
				setProperties(serverProperties);
				tr.markPassed("Web Services Test: startProcessTest");
			} else {
				tr.markFailed("startProcessTest", "Possibly an error");
			}
			// execute test
			getMyProcessesTest(tr);
			getProcessStateTest(tr);

		} catch (Exception e) {
			logError("startProcessTest", e);
		}
	}

	void getProcessStateTest(TestRecorder tr) throws Exception {
		long processId = Long.parseLong(serverProperties.getProperty("processid"));
		String processState = "";

		try {
			processState = wsClient.getProcessState(processId);
		} catch (Exception e) {
			logError("getProcessStateTest", e);
		}

		if (processState != null) {
			if (processState.equals("RUNNING")) {
				tr.markPassed("Web Services Test: getProcessStateTest");
			} else {
				tr.markFailed("getProcessStateTest", "Possibly an error");
			}
		}
	}

	/**
	 * Looks up the process's work item through the session list and checks that the web service
	 * returns the same id; callers get -1 rather than an exception when nothing matched.
	 */
	long getMyWorkItemsTest(TestRecorder tr) throws Exception {
		String errorDetail = "";
		ObjList[] objs = null;
		long objWorkItemId = -1;

		try {
			doLogin();
			long processId = Long.parseLong(serverProperties.getProperty("processid"));
			long workItemId = -1;

			workItemId = getMyWorkItem(processId);

			try {
				objs = wsClient.getMyWorkItems();
			} catch (Exception e1) {
				// The exception is kept as the failure detail used when objs stays null.
				errorDetail = stringify(e1);
			}
			if (objs != null) {
				// The work item found through the session API must be among the returned work
				// items. Its id is returned only when it is found, otherwise -1.
				for (int i = 0; i < objs.length && objWorkItemId == -1; i++) {
					if (objs[i].getId() == workItemId) objWorkItemId = workItemId;
				}
				if (objWorkItemId != -1) {
					tr.markPassed("Web Services Test: getMyWorkItemsTest");
					// save workitemid property
					serverProperties.setProperty("workitemid", Long
							.toString(objWorkItemId));
					setProperties(serverProperties);
				} else {
					tr.markFailed("getMyWorkItemsTest", "no work item with id "
							+ workItemId + " found");
				}
			} else {
				tr.markFailed("getMyWorkItemsTest", errorDetail);
			}

		} catch (Exception e) {
			logError("getMyWorkItemsTest", e);
		}

		finally {
			doLogout();
		}
		return objWorkItemId;
	}

	/**
	 * Only ACTIVE passes and is saved as workitemstate; an id of -1 from a failed lookup is still
	 * sent to the web service.
	 */
	void getWorkItemStateTest(TestRecorder tr, long workItemId) throws Exception {
		String workItemState = "";
		try {
			workItemState = wsClient.getWorkItemState(workItemId);
		} catch (Exception e) {
			logError("getWorkItemStateTest", e);
		}

		if (workItemState != null) {
			if (workItemState.equals("ACTIVE")) {
				serverProperties.setProperty("workitemstate", workItemState);
				setProperties(serverProperties);
				tr.markPassed("Web Services Test: getWorkItemStateTest");
			} else {
				tr.markFailed("getWorkItemStateTest", workItemState);
			}
		} else {
			tr.markFailed("getWorkItemStateTest", "Possibly an error");
		}

	}

	void modifyUserDataItemTest(TestRecorder tr) throws Exception {
		boolean success = false;
		long processId = Long.parseLong(serverProperties.getProperty("processid"));

		try {
			// Must get the user data list first, to get the name strings
			getUserDataTest(tr);
			// Must parse CSV
			String[] udaNames = parseCSV(serverProperties.getProperty("udaname"));
			String[] udaTypes = parseCSV(serverProperties.getProperty("udatype"));
			String[] udaValues = parseCSV(serverProperties.getProperty("udavalue"));

			// Sanity Check
			if ((udaNames != null) && (udaTypes != null) && (udaValues != null)) {
				// Every listed item is sent back; uda1 to uda5, which createPlan declares, get new
				// values, so uda3 goes from 999 to 1111, while any other name is resent with the
				// value just read.
				for (int i = 0; i < udaNames.length; i++) {
					if (udaNames[i].equals("uda1")) udaValues[i] = "Changed";
					if (udaNames[i].equals("uda2")) udaValues[i] = "false";
					if (udaNames[i].equals("uda3")) udaValues[i] = "1111";
					if (udaNames[i].equals("uda4")) udaValues[i] = "22222";
					if (udaNames[i].equals("uda5")) udaValues[i] = "3333.3";
					wsClient.modifyUserDataItem(processId, udaNames[i], udaValues[i]);
				}
				tr.markPassed("Web Services Test: modifyUserDataItemTest");
				return;
			}
			tr.markFailed("modifyUserDataItemTest", "Possibly an error");
		} catch (Exception e) {
			logError("modifyUserDataItemTest", e);
		}
	}

	/**
	 * Reads all user data items of the saved process and flattens them into three parallel
	 * comma-joined properties, which modifyUserDataItemTest splits again.
	 */
	void getUserDataTest(TestRecorder tr) throws Exception {
		String errorDetail = "";
		boolean success = false;
		UdaStruct[] udas = null;
		String udaName = "";
		String udaType = "";
		String udaValue = "";

		long processId = Long.parseLong(serverProperties.getProperty("processid"));

		try {
			udas = wsClient.getUserData(processId);
		} catch (Exception e1) {
			errorDetail = stringify(e1);
		}

		if (udas != null) {
			tr.markPassed("Web Services Test: getUserDataTest");

			// Items (uda1, STRING, default) and (uda2, BOOLEAN, true) give "uda1,uda2",
			// "STRING,BOOLEAN" and "default,true"; the loop stops one short so there is no
			// trailing comma. At least one item is required, because with an empty array the last
			// index is -1.
			for (int i = 0; i < (udas.length - 1); i++) {
				udaName += udas[i].getName() + ",";
				udaType += udas[i].getType() + ",";
				udaValue += udas[i].getValue() + ",";
			}
			// Tack on last one
			udaName += udas[(udas.length - 1)].getName();
			udaType += udas[(udas.length - 1)].getType();
			udaValue += udas[(udas.length - 1)].getValue();
			// save userdata property
			serverProperties.setProperty("udaname", udaName);
			serverProperties.setProperty("udatype", udaType);
			serverProperties.setProperty("udavalue", udaValue);
			setProperties(serverProperties);
		} else {
			tr.markFailed("getUserDataTest", errorDetail);
		}
	}

	void addUserDataItemTest(TestRecorder tr) throws Exception {
		String errorDetail = "";
		boolean success = false;
		long processId = Long.parseLong(serverProperties.getProperty("processid"));

		try {
			// Adds a sixth item of type STRING to the saved process.
			String udaName = "uda6";
			String udaType = "STRING";
			String udaValue = "new UDA";
			try {
				success = wsClient.addUserDataItem(processId, udaName, udaType,
						udaValue);
			} catch (Exception e1) {
				errorDetail = stringify(e1);
			}
			// On success getUserDataTest runs again, so the three CSV properties then include
			// uda6; a failure reports a generic message rather than errorDetail.
			if (success) {
				// execute test
				getUserDataTest(tr);
				tr.markPassed("Web Services Test: addUserDataItemTest");
			} else {
				tr.markFailed("addUserDataItemTest", "Possibly an error");
			}
		} catch (Exception e) {
			logError("addUserDataItemTest", e);
		}
	}

	/**
	 * Returns the choice string after saving it as choice; a null result is marked failed and
	 * still returned, so submitWorkItemTest passes it on.
	 */
	String getWorkItemChoicesTest(TestRecorder tr, long workItemId) throws Exception {
		String choice = "";
		try {
			choice = wsClient.getWorkItemChoices(workItemId);

		} catch (Exception e) {
			logError("getWorkItemChoicesTest", e);
		}

		if (choice != null) {
			tr.markPassed("Web Services Test: getWorkItemChoicesTest");
			// save choice property
			serverProperties.setProperty("choice", choice);
			setProperties(serverProperties);
		} else {
			tr.markFailed("getWorkItemChoicesTest", "Possibly an error");
		}
		return choice;
	}

	void submitWorkItemTest(TestRecorder tr) throws Exception {
		try {
			// getMyWorkItemsTest opens and closes its own session, and the state, choices and
			// submit steps go through the web service only.
			long workItemId = getMyWorkItemsTest(tr);
			getWorkItemStateTest(tr, workItemId);
			String choice = getWorkItemChoicesTest(tr, workItemId);
			wsClient.submitWorkItem(workItemId, choice);
			// A new session is opened after the submit so that the completed-work-item list can be
			// read through the session API.
			doLogin();
			if(checkCompletedWorkItem(workItemId)) tr.markPassed("Web Services Test: submitWorkItemTest");
			else tr.markFailed("submitWorkItemTest", "Possibly an error");
		}

		catch (Exception e) {
			logError("submitWorkItemTest", e);
		}

		finally {
			doLogout();
		}
	}

	/**
	 * Attaches the file named by attachmentname and attachmentpath to the saved process through
	 * the session, then passes only if the web service attachment list string equals that name
	 * exactly; a null list records nothing.
	 */
	void getAttachmentListTest(TestRecorder tr) throws Exception {
		String attachment = "";
		long processId = Long.parseLong(serverProperties.getProperty("processid"));

		try {
			doLogin();
			addAttachment(processId);
			attachment = wsClient.getAttachmentList(processId);
			if (attachment != null) {
				if (attachment.equals(serverProperties
						.getProperty("attachmentname"))) {
					tr.markPassed("Web Services Test: getAttachmentListTest");
				} else {
					tr.markFailed("getAttachmentListTest", attachment);
				}
			}
		}

		catch (Exception e) {
			logError("getAttachmentListTest", e);
		}

		finally {
			doLogout();
		}

	}

	void getAttachmentTest(TestRecorder tr) throws Exception {
		long processId = Long.parseLong(serverProperties.getProperty("processid"));
		boolean success = false;
		try {
			// The list test runs first because it is the step that adds the attachment, which is
			// then fetched by name.
			getAttachmentListTest(tr);
			success = wsClient.getAttachment(processId, serverProperties
					.getProperty("attachmentname"));
			if (success) {
				tr.markPassed("Web Services Test: getAttachmentTest");
			} else {
				tr.markFailed("getAttachmentTest", "Possibly an error");
			}
		} catch (Exception e) {
			logError("getAttachmentTest", e);
		}
	}

	/**
	 * Creates a Simple Plan
	 * 
	 * @return The Plan's Id
	 * @throws an
	 *             exception if any error occurs
	 */
	long createPlan() throws Exception {
		// Builds a plan of Start, an activity assigned to the saved role, and Exit, linked by the
		// arrows Go and Stop, with five typed user data items whose defaults
		// modifyUserDataItemTest later replaces.
		long planId = -1;
		String planName = "TestIFWebServicesPlan1";

		try {
			Plan plan = WFObjectFactory.getPlan();
			plan.setWFSession(wfSession);
			// startEdit comes before the setters and additions below, which edit the plan in
			// place.
			plan.startEdit();
			plan.setName(planName);
			plan.setTitle(planName + " - Title");

			Node startNode = plan.addNode("Start", 0);
			startNode.setPosition(new Point(100, 150));

			Node node1 = plan.addNode(planName + "-Act1", 2);
			node1.setPosition(new Point(200, 250));
			node1.setRole(serverProperties.getProperty("role"));

			plan.addDataItemRef("uda1", "STRING", "default");
			plan.addDataItemRef("uda2", "BOOLEAN", "true");
			plan.addDataItemRef("uda3", "INTEGER", "999");
			plan.addDataItemRef("uda4", "LONG", "77777777");
			plan.addDataItemRef("uda5", "FLOAT", "888.8");

			Node exitNode = plan.addNode("Exit", 1);
			exitNode.setPosition(new Point(300, 350));

			plan.addArrow("Go", 0, startNode, node1);
			plan.addArrow("Stop", 0, node1, exitNode);

			// createProcessDef returns the stored plan, and its id is read after a half-second
			// pause; because logError always throws, this method either returns that id or throws,
			// never -1.
			Plan newPlan = plan.createProcessDef();
			
			Thread.sleep(500); // give time
			
			planId = newPlan.getId();
		} catch (Exception e) {
			logError("createPlan", e);
		}
		return planId;
	}

	/**
	 * Creates a process instance through the session and returns its id, or throws through
	 * logError.
	 */
	long createProcess(long planId) throws Exception {
		long processId = -1;

		try {
			ProcessInstance pi = WFObjectFactory.createProcessInstance(planId,
					wfSession);
			processId = pi.getId();
		} catch (Exception e) {
			logError("createProcess", e);
		}
		return processId;
	}

	/**
	 * Starts the instance through the session; it returns true or throws through logError, never
	 * false.
	 */
	boolean startProcess(long processId) throws Exception {
		boolean started = false;
		try {
			ProcessInstance pi = WFObjectFactory.getProcessInstance(processId,
					wfSession);
			pi.start();
			started = true;
		} catch (Exception e) {
			logError("startProcess", e);
		}
		return started;
	}

	long getMyWorkItem(long processId) throws Exception {
		long workItemId = -1;

		try {
			WFObjectList objList = WFObjectFactory.getWFObjectList(wfSession);
			// Filters the session list on field code 5, comparing it with the quoted process id.
			objList.addFilter(5, "=", "'" + Long.toString(processId) + "'");

			Object[] objs = null;
			int batchSize = 5;
			objList.openBatchedList(11);

			// Keeps only the first element of each batch of five, and later batches overwrite
			// earlier ones, so with several matches the result is the first item of the last
			// batch; with no match it stays -1.
			while ((objs = objList.getNextBatch(batchSize)) != null) {
				WorkItem wi = (WorkItem) objs[0];
				workItemId = wi.getId();
			}
			objList.closeList();
		} catch (Exception e) {
			logError("getMyWorkItem", e);
		}
		return workItemId;
	}

	private void addAttachment(long processId) throws Exception {
		String attachmentName = serverProperties.getProperty("attachmentname");
		String attachmentPath = serverProperties.getProperty("attachmentpath");

		try {
			ProcessInstance pi = WFObjectFactory.getProcessInstance(processId,
					wfSession);
			// The attachment is added inside a startEdit and commitEdit bracket on the process
			// instance.
			pi.startEdit();
			pi.addAttachment(attachmentName, attachmentPath);
			pi.commitEdit();
		} catch (Exception e) {
			logError("addAttachment", e);
		}
	}

	/**
	 * Checks for the workitemid in the completed worklist.
	 * 
	 * @param workitemid
	 *            the Id of the workItem we are looking for
	 * @return True if workitemid is in the Completed Worklist
	 */
	private boolean checkCompletedWorkItem(long workitemid) throws Exception {
		boolean success= false;
		WorkItem workItem = null;
		try {
		WFObjectList objList = WFObjectFactory.getWFObjectList(wfSession);
		// Reads the whole completed list at once and searches it linearly for the id.
		objList.openList(WFObjectListImpl.LIST_MY_COMPLETED_WORK_ITEMS); // completed work items
		Object[] listElements = objList.getAllObjects();
		if (listElements != null) {
			for (int i = 0; i < listElements.length; i++) {
				workItem = (WorkItem) listElements[i];
				if (workitemid == workItem.getId()){
					success= true;
					break;
				}
			}
		}
		objList.closeList();
		}catch (Exception e){
			logError("checkCompletedWorkItem", e);
		}
		return success;
	}
	
	/**
	 * Each call creates a new session object and logs in to servername with "Flow" appended, so a
	 * servername of qa1 gives qa1Flow.
	 */
	private void doLogin() throws Exception {
		try {
			wfSession = WFObjectFactory.getWFSession();
			wfSession.initForApplication(null, tr.props);
			wfSession.logIn(tr.getRequiredProperty("servername") + "Flow", tr
					.getRequiredProperty("username"), tr
					.getRequiredProperty("password"));
		} catch (Exception e) {
			logError("doLogin", e);
		}
	}

	private void doLogout() throws Exception {
		debug("doLogout()");
		try {
			// Closes whichever session doLogin stored last.
			wfSession.logOut();
		} catch (Exception e) {
			logError("doLogout", e);
		}
	}

	/**
	 * The body is empty, so saved values live only in serverProperties for this run.
	 */
	void setProperties(Properties srvProperties) throws Exception {
	}

	String[] parseCSV(String str) throws Exception {
		// Tokenize
		StringTokenizer st = new StringTokenizer(str, ",");
		String[] tokens = new String[st.countTokens()];
		int token_cnt = 0;
		while (st.hasMoreTokens()) {
			tokens[token_cnt++] = st.nextToken();
		}
		return tokens;
	}

	/**
	 * Renders the full stack trace into a string that is used as failure detail.
	 */
	String stringify(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * The body is empty, so debug messages are dropped.
	 */
	void debug(String msg) {
	}

	/**
	 * This method always throws: it marks the step failed, records the fatal error, and wraps e
	 * with the method name, so each calling catch propagates instead of continuing.
	 */
	void logError(String funcName, Exception e) throws Exception {
		tr.markFailed(funcName, "Exception Caught");
		tr.markFatalError(e);
		throw new ExceptionWrapper(funcName, e);
	}

	/****************************************************************************
	 * main
	 ***************************************************************************/
	public static void main(String[] args) {
		// Runs this class through TestDriver by passing its fully qualified name as the only
		// argument.
		String newArgs[] = new String[1];
		newArgs[0] = "com.belnonex.iflowqa.testframe.TestIFWebServices";
		TestDriver.main(newArgs);
	}

}
