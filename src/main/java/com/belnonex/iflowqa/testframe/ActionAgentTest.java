/*
 * Runs an end-to-end workflow check. It logs an admin session in, builds a three-node plan whose
 * activity is given to the agent role, then creates and starts a process instance from that plan.
 * It then polls the instance until it reaches state 8 or the tries run out. Each step records a
 * pass on the shared TestRecorder. On failure, logException records a fatal error and rethrows, so
 * runTests' catch ends the run. The wfSession field must be set by logIn before any later step
 * uses it.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

import java.awt.Point;

public class ActionAgentTest implements TestSet {

	/**
	 * Role assigned to the activity node in createPlan.
	 */
	private static String AGENT_NAME = "@TestFrameAgent";
	/**
	 * Number of polls in runTests; with 10 tries one second apart, the instance gets about ten
	 * seconds to close.
	 */
	private static int NO_OF_TRY = 10;
	private static int SLEEP_SEC = 2;

	private WFSession wfSession = null;
	private TestRecorder tRecorder;
	
	/**
	 * This method runs the tests.
	 */
	public void runTests(TestRecorder tRecorder) throws Exception {
		this.tRecorder = tRecorder;
		debug("runTests()");

		boolean loggedIn = false;
		try {
			logIn();
			loggedIn = true;
			
			Plan agent_plan = createPlan();
			ProcessInstance pi = createProcess(agent_plan);
			long piId = pi.getId();
			startProcess(pi);

			// wait until process instance is done
			boolean isSuccessful = false;
			// Each poll goes through getProcessState, which records its own pass, so a run that
			// closes on the third poll records three retrieval passes.
			for( int i =0; i < NO_OF_TRY; i++){
				Thread.sleep(1000);
				
				// check if Instance has been successful (state 8 = closed)
				if(getProcessState(piId) == 8){
					isSuccessful = true;
			      break;	
				}
			}
			
			
 		   if(isSuccessful){
				tRecorder.markPassed("ActionAgentTest -- Test case passed");
				
			} else {
				tRecorder.markFailed("ActionAgentTest -- Test case failed",
						"The Result State of Process id:"+piId+" is not Closed");
			} 
			
			// Cleared before logOut so that the finally block does not log out a second time,
			// whether logOut succeeds or throws.
			loggedIn = false;
			logOut();
		} catch (Exception e) {
			logException("Exception caught in main test level", e);
		} finally {
			// Reached with loggedIn still true only when a step after logIn threw. The logout
			// exception is swallowed so that it cannot replace the exception already being
			// propagated.
			if (loggedIn) {
				try {
					wfSession.logOut();
				} catch (Exception e) {
					// The earlier failure has already been recorded.
				}
			}
		}
	}

	/**
	 * This method is used to run this test on its own.
	 */
	public static void main(String[] args) {
		String[] newArgs = new String[1];
		newArgs[0] = "com.belnonex.iflowqa.testframe.ActionAgentTest";
		// Hands this class's fully qualified name to TestDriver as its only argument.
		TestDriver.main(newArgs);
	}

	private Plan createPlan() throws Exception {
		Plan plan = null;
		try {
			// Create the plan
			String planName = "iflowTest_Agent";
			plan = WFObjectFactory.getPlan();
			plan.setWFSession(wfSession);
			plan.startEdit();
			plan.setName(planName);
			plan.setTitle(planName + " title");
			plan.setDesc(planName + " description");
			plan.setPlanIdentifier("Global"); // Scope for plan

			// create nodes: start (0), activity (2), exit (1)
			Node startNode = plan.addNode("Start", 0);
			int startX = 50;
			int startY = 100;
			startNode.setPosition(new Point(startX, startY));

			// The activity sits 200 units right of the start node, at (250, 100); the exit node
			// goes below it, at (250, 300).
			Node firstActNode = plan.addNode("ACTIVITY-AGENT",
					2);
			firstActNode.setPosition(new Point(startX + 200, startY));

			// Associate a role with firstActNode
			firstActNode.setRole(AGENT_NAME);
			firstActNode.setDesc("ACTIVITY-AGENT");

			// Arrow START links the start node to the activity, and arrow DONE links the activity
			// to the exit, giving a single straight path.
			startNode.addArrow("START", 0,
					firstActNode);

			Node exitNode = plan.addNode("EXIT", 1);
			exitNode.setPosition(new Point(startX + 200, startY + 200));
			firstActNode
					.addArrow("DONE", 0, exitNode);
			// The local plan is replaced by the object createProcessDef returns, and that object's
			// id is the one recorded and used by createProcess.
			plan = plan.createProcessDef();
			tRecorder
					.markPassed("ActionAgentTest -- Successfully plan created with ID :"
							+ plan.getId());
		} catch (Exception e) {
			logException("ActionAgentTest.createPlan() - Plan creation failed",
					e);
		}
		// Since logException rethrows, null is never returned; callers receive either a plan or an
		// exception.
		return plan;
	}

	private ProcessInstance createProcess(Plan pd) throws Exception {
		ProcessInstance pi = null;
		try {
			pi = pd.createProcessInstance();
			tRecorder
					.markPassed("ActionAgentTest -- Successfully ProcessInstance created with ID :"
							+ pi.getId());
		} catch (Exception e) {
			logException(
					"ActionAgentTest.createProcess() - Process creation failed for paln:"
							+ pd.getId(), e);
		}

		return pi;
	}

	private void startProcess(ProcessInstance pi) throws Exception {
		try {
			pi.start();
			tRecorder
					.markPassed("ActionAgentTest -- Successfully ProcessInstance started with ID :"
							+ pi.getId());
		} catch (Exception e) {
			logException(
					"ActionAgentTest.startProcess() - Process start failed for ProcessInstance:"
							+ pi.getId(), e);
		}
	}
	
	private int getProcessState(long piId)throws Exception {
		int state = -1;
		try {
			// Reloads the instance by id on every poll instead of reading the object built in
			// createProcess.
			ProcessInstance pi = WFObjectFactory.getProcessInstance(piId, this.wfSession);
			tRecorder.markPassed("ActionAgentTest -- Successfully retrieved ProcessInstance state with ID :"+ pi.getId());
			state = pi.getState();
		} catch (Exception e) {
			logException(
					"ActionAgentTest.getProcessState() - Process start failed for ProcessInstance:"
							+ piId, e);
		}
		return state;
		
	}

	private void logIn() throws Exception {
		debug("logIn(" + "server="
				+ tRecorder.getRequiredProperty("servername") + ", user="
				+ tRecorder.getRequiredProperty("username") + ")");

		try {
			tRecorder
					.getRequiredProperty("TWFTransportType");
			wfSession = WFObjectFactory.getWFAdminSession();
			wfSession.initForApplication(null, tRecorder.props);
			// The server name gets "Flow" appended, so servername "qa1" logs into "qa1Flow".
			wfSession.logIn(tRecorder.getRequiredProperty("servername")
					+ "Flow", tRecorder.getRequiredProperty("username"),
					tRecorder.getRequiredProperty("password"));
			tRecorder.markPassed("ActionAgentTest -- Successfully Login");
		} catch (Exception e) {
			logException("ActionAgentTest.login() Failed to Login", e);
		}
	}

	/**
	 * Logout of workflow API
	 */
	private void logOut() throws Exception {
		debug("logOut()");
		try {
			wfSession.logOut();
			tRecorder.markPassed("ActionAgentTest -- Successfully LogOut");
		} catch (Exception e) {
			logException(
					"ActionAgentTest.logOut() Failed to Logout ",
					e);
		}
	}

	/**
	 * Debug output hook; currently discards the message.
	 */

	private void debug(String msg) {
	}

	/**
	 * Log error message given error message and exception
	 */
	private void logException(String message, Exception e) throws Exception {
		// Logs, marks the error as fatal, then rethrows the same exception, so each private step
		// either returns normally or propagates to runTests.
		tRecorder.log(message);
		tRecorder.markFatalError(e);
		throw e;
	}
}
