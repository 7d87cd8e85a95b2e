package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;

import java.awt.Point;

/*
 * This is a BPM Functional test which set up a template and creates process and validates
 * Process Attachment Names.
 * It connects to server with Java API and creates a new plan with name
 * "QA_TestAttachmentPlan_20040503" (or reuses an existing one) and one "ACTIVITY-ATTACHMENT"
 * activity name in the process flow. Then it creates a process for that plan and adds a
 * "Test_BeforeStart_ProcessAttachment_20040503" Attachment and validates the attachment. Then
 * it starts the process and adds a "Test_AfterStart_ProcessAttachment_20040503" Attachment and
 * validates the attachment
 *
 */
public class TestProcessAttachment extends BPMTestBase {

	private String role = "Role";
	private TestRecorder testRec;
	private String ATTACHMSG = "ProcessAttachment Test -- Validating Process Attachment: ";
	private String BEFORESTART_ATTACHNAME = "Test_BeforeStart_ProcessAttachment_20040503";
	private String AFTERSTART_ATTACHNAME = "Test_AfterStart_ProcessAttachment_20040503";
	private String ATTACHPATH = "";

	public void runTests(TestRecorder tr) throws Exception {

		// logOut runs in the finally block once login has succeeded, whether or not a later
		// step throws.
		boolean loggedIn = false;
		try {

			// Stores the recorders for further use by api
			testRec = tr;

			// Initialises the base class and get's the server details
			init(testRec);

			ATTACHPATH = tr.getRequiredProperty("attachmentpath");
			// An empty path is rejected before login; validateProcAttach relies on ATTACHPATH
			// being non-empty.
			if (ATTACHPATH.length() == 0) {
				throw new Exception(
						"ProcessAttachment Test -- Retrieving attachmentpath Failed, Please provide the valid '"
								+ "attachmentpath' property value in test.conf file");
			}

			// Logins with the given username and password
			login();
			loggedIn = true;

			// Creates a plan with one activity and returns the Plan.
			Plan testPlan = createTemplate();

			// Creates a Process for the given plan and returns the Process.
			ProcessInstance pi = createProcess(testPlan);

			// Adds an Attachment and validate the added Attachment
			addAttachment(pi, BEFORESTART_ATTACHNAME, ATTACHPATH);
			// The first attachment is added while the process is created but not yet started. The
			// pi.start() call between the two pairs makes the second one a post-start case.
			validateProcAttach(pi, BEFORESTART_ATTACHNAME);

			// Starts the process
			pi.start();

			// Adds an Attachment and validate the added Attachment
			addAttachment(pi, AFTERSTART_ATTACHNAME, ATTACHPATH);
			validateProcAttach(pi, AFTERSTART_ATTACHNAME);

		} catch (Exception e) {

			// Logs the exception in the test result and rethrows it
			logAndRethrow("Exception caught in main test level", e);
		} finally {
			if (loggedIn) {
				// Logout from the server.
				logOut();
			}
		}

	} // end of runTests

	// This function creates a template with one activity with name
	// "ACTIVITY-ATTACHMENT"
	public Plan createTemplate() throws Exception {
		Plan plan = null;
		try {
			String planName = "QA_TestAttachmentPlan_20040503";

			// Check whether plan with same name already exists?
			PlanVersionHistoryElement[] planVersion = wfSession.getPlanVersionHistory(planName);

			// An existing plan with this name is reused. The first entry of its version history is
			// taken and returned without the pause that follows a new plan.
			if (planVersion.length > 0) {

				long planId = planVersion[0].getPlanId();
				return WFObjectFactory.getPlan(planId, wfSession);
			}

			// Creates the plan.
			plan = WFObjectFactory.getPlan();
			plan.setWFSession(wfSession);
			plan.startEdit();

			// Set the Plan name.
			plan.setName(planName);

			// Set the Plan Title and description.
			plan.setTitle(planName + " title");
			plan.setDesc(planName + " description");

			// Set the status of the plan as "Global"
			plan.setPlanIdentifier("Global");

			// Create the Start node, set its graphical position, name and
			// description
			Node startNode = plan.addNode("Start", 0);
			int startX = 50;
			int startY = 100;
			startNode.setPosition(new Point(startX, startY));

			// Create the Activity Node name "ACTIVITY-ATTACHMENT".
			Node firstActNode = plan.addNode("ACTIVITY-ATTACHMENT", 2);
			// Layout: start at (50,100), activity at (250,100), exit at (250,300).
			firstActNode.setPosition(new Point(startX + 200, startY));
			firstActNode.setRole(role);
			firstActNode.setDesc("ACTIVITY-ATTACHMENT");

			// Link the Start to our Activity Node, Activity node to Exit
			startNode.addArrow("START", 0, firstActNode);

			// Create the Exit node
			Node exitNode = plan.addNode("EXIT", 1);
			exitNode.setPosition(new Point(startX + 200, startY + 200));

			firstActNode.addArrow("DONE", 0, exitNode);

			// Finally, send the plan to the server
			plan = plan.createProcessDef();

			Thread.sleep(2000);

		} catch (Exception e) {
			logAndRethrow("ProcessAttachment Test -- Plan creation failed", e);
		}
		return plan;

	}

	// This function creates a new process for the specified plan.
	private ProcessInstance createProcess(Plan plan) throws Exception {
		ProcessInstance pi = null;
		try {
			pi = plan.createProcessInstance();
		} catch (Exception e) {
			logAndRethrow("ProcessAttachment Test -- Process creation failed", e);
		}
		return pi;
	}

	// This function will add an attachment into the Specified Process
	private void addAttachment(ProcessInstance procInst, String attachName, String attachPath) throws Exception {
		try {

			procInst.startEdit();
			procInst.addAttachment(attachName, attachPath);
			procInst.commitEdit();

			// attachName always equals one of the two constants here, so these checks only report
			// that the edit committed without error; they do not query the server.
			if (attachName.equals(BEFORESTART_ATTACHNAME)) {
				testAndReport("ProcessAttachment Test -- Successfully added Attachment to a"
						+ " Process before starting it.", attachName, BEFORESTART_ATTACHNAME);
			}

			if (attachName.equals(AFTERSTART_ATTACHNAME)) {
				testAndReport("ProcessAttachment Test -- Successfully added Attachment to a"
						+ " Process after starting it.", attachName, AFTERSTART_ATTACHNAME);
			}

		} catch (Exception e) {
			logAndRethrow("ProcessAttachment Test -- Adding Attachemnt to a Process failed", e);

		}
	}

	// This function validates the attached file.
	public void validateProcAttach(ProcessInstance procInst, String attachName) throws Exception {
		try {
			String attachPath;

			AttachmentRef attachRef = procInst.getAttachment(attachName);
			// The path is compared against ATTACHPATH, which runTests has checked to be non-empty,
			// so a missing attachment reported as '' always differs from the expected path.
			if (attachRef != null) {
				attachPath = attachRef.getPath();
				testAndReport(ATTACHMSG + attachName, attachPath, ATTACHPATH);
			} else { // If the attchment ref is null, then return an empty
				// string for attachpath variable and report it.
				testAndReport(ATTACHMSG + attachName, "", ATTACHPATH);
			}
		} catch (Exception e) {
			logAndRethrow("ProcessAttachment Test -- To retrieve Attachment from Process", e);
		}
	}

	/**
	 * Always throws. A failure in a helper is logged and wrapped there, then caught by runTests
	 * and logged and wrapped a second time.
	 */
	public void logAndRethrow(String message, Exception e) throws Exception {
		testRec.log(message);
		testRec.markFatalError(e);
		throw new ExceptionWrapper(message, e);
	}

	public static void main(String[] args) {
		String[] newArgs = new String[1];
		newArgs[0] = "com.belnonex.iflowqa.testframe.TestProcessAttachment";
		TestDriver.main(newArgs);
	}

}
