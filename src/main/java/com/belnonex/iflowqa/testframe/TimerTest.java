/*
 * Checks that a timer on an activity runs its script. The plan's single activity carries a timer
 * set about 3 seconds after plan creation, and the timer's script, stored in a UDA, changes
 * TimerUDA from "TimerStarted" to "TimerExpired". runTests starts a process from that plan and
 * polls TimerUDA every 100 ms for up to 5 seconds. logIn must run first because it fills
 * wfSession, which plan and process creation use. Each helper reports errors through logException,
 * which always throws, so the first failure ends the run.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

import java.awt.Point;

public class TimerTest implements TestSet {

	/**
	 * Stays null until logIn succeeds.
	 */
	private WFSession wfSession = null;
	private TestRecorder tr;
	private String serverName = null;
	private String userName = null;
	private String passWord = null;

	public void runTests(TestRecorder outStreem) throws Exception {

		try {
			String timerUDAInitValue = "TimerStarted";
			String timerUDAFinalValue = null;

			this.tr = outStreem;

			logIn();

			// Create a plan whose activity has a timer that sets the TimerUDA UDA
			Plan testPlan = this.createTemplate(timerUDAInitValue);
			if (testPlan != null) {

				// Create a Process for the given plan and starts it.
				ProcessInstance processInstance = this.createProcess(testPlan);
				if (processInstance != null) {
					// The deadline is 5000 ms from now; with 100 ms sleeps this allows about 50
					// reads before giving up.
					long givenupTime = this.getCurrentTimeMillis() + 5000;
					while (true) {
						timerUDAFinalValue = processInstance.getDataItemValue("TimerUDA");
						// Leaves the loop at the first non-null value other than "TimerStarted".
						if (timerUDAFinalValue != null && !timerUDAFinalValue.equals(timerUDAInitValue)) {
							break;
						}
						if (givenupTime < this.getCurrentTimeMillis()) {
							// Logs out before throwing; the exception is then caught below and
							// passed to logException.
							this.logOut();
							throw new Exception(
									" Timer Test -- Waited 5 seconds, process failed to set the UDA variable");
						}
						// Poll until the timer script has updated the UDA
						Thread.sleep(100);
					}

					// Logout happens on this path and on timeout; an earlier failure throws
					// without logging out.
					this.logOut();
					if (timerUDAFinalValue == null) {
						tr.markFailed("Timer Test", "the ' TimerUDA ' UDA had a null value");
						return;
					}

					if (timerUDAFinalValue.equalsIgnoreCase(timerUDAInitValue)) {
						tr.markFailed("Timer Test",
								"the ' TimerUDA ' UDA expected to have 'TimerExpired', but actually had '"
										+ timerUDAInitValue + "'");
						return;
					}

					tr.markPassed("Timer Test --  passed");
				}
			}
		} catch (Exception e) {
			this.logException("Exception caught in main test level", e);
		}

	} // end of runTests

	public Plan createTemplate(String udaInitValue) throws Exception {
		Plan plan = null;
		try {
			String planName = "TestTimer";
			JavaActionSet actionSet = null;
			JavaAction[] actions = null;
			JavaActionSet actionSet11 = null;
			JavaAction[] actions11 = null;

			plan = WFObjectFactory.getPlan();
			plan.setWFSession(wfSession);
			plan.startEdit();

			// Starts as "TimerStarted", the value runTests passes in as timerUDAInitValue.
			plan.addDataItemRef("TimerUDA", "STRING", udaInitValue);

			// Set the Plan name.
			plan.setName(planName);
			// Set the Plan Title and description.
			plan.setTitle(planName + " title");
			plan.setDesc(planName + " description");

			// Set the status of the plan as "Global"
			plan.setPlanIdentifier("Global");

			String script = "setProcessAttribute(\"TimerUDA\" ,\"STRING\",\"TimerExpired\" )";

			TimerAction tAction = WFObjectFactory.getTimerAction(2);
			// The script text is stored in a STRING UDA, and the timer action refers to it by the
			// UDA's name.
			DataItemRef data = plan.addDataItemRef("timeScript", "STRING", script);
			tAction.setScriptAction(data.getName());

			TimerDef td = WFObjectFactory.getTimerDef(1);
			// An absolute time in epoch milliseconds, fixed when the plan is built: a plan built
			// at time T fires at T + 3000, whenever the process starts.
			String currentTime = Long.toString(System.currentTimeMillis() + 3000);
			DataItemRef data1 = plan.addDataItemRef("time", "LONG", currentTime);
			// The firing time is also referenced by UDA name rather than by value.
			td.setTime(data1.getName());
			td.setName("Test");
			td.addTimerAction(tAction);
			// Create the Start node, set its graphical position, name and
			// description
			Node startNode = plan.addNode("Start", 0);
			int startX = 50;
			int startY = 100;
			startNode.setPosition(new Point(startX, startY));

			Node firstActNode = plan.addNode("ACTIVITY-TIMER", 2);
			firstActNode.setPosition(new Point(startX + 200, startY));
			firstActNode.setRole("Role");
			firstActNode.setDesc("ACTIVITY-TIMER");

			// The timer is attached to the activity node, not to the plan.
			firstActNode.addTimer(td);
			startNode.addArrow("START", 0, firstActNode);

			Node exitNode = plan.addNode("EXIT", 1);
			exitNode.setPosition(new Point(startX + 200, startY + 200));

			firstActNode.addArrow("DONE", 0, exitNode);

			// Replaces the local edit copy with the plan returned by the server, whose id is
			// reported next.
			plan = plan.createProcessDef();
			tr.markPassed("Timer Test -- Successfully plan created with ID :" + plan.getId());

		} catch (Exception e) {
			this.logException("Timer Test -- Plan creation failed", e);
		}
		return plan;

	}

	// This function creates a new process for the specified plan.
	private ProcessInstance createProcess(Plan plan) throws Exception {
		ProcessInstance pi = null;
		try {

			pi = plan.createProcessInstance();
			// The process is started here; runTests only polls its UDA.
			pi.start();

		} catch (Exception e) {
			this.logException("Timer Test -- Process creation failed", e);
		}
		return pi;
	}

	public void logIn() throws Exception {
		try {
			tr.getRequiredProperty("TWFTransportType");
			wfSession = WFObjectFactory.getWFSession();
			wfSession.initForApplication(null, this.tr.props);

			tr.markPassed("Timer Test  transPortType ");

			this.serverName = tr.getRequiredProperty("servername");
			this.userName = tr.getRequiredProperty("username");
			this.passWord = tr.getRequiredProperty("password");

			wfSession.logIn(this.serverName + "Flow", this.userName, this.passWord);
			tr.markPassed("Timer Test --  login PASSED on Server : " + this.serverName + " with  User Name : "
					+ this.userName);

		} catch (Exception e) {
			this.logException("Timer Test --  login FAILED on Server : " + this.serverName + " with  User Name : "
					+ this.userName, e);
		}
	}

	public void logOut() throws Exception {
		try {
			wfSession.logOut();
		} catch (Exception e) {
			this.logException("Timer Test --  logout FAILED on Server : " + this.serverName + " with  User Name : "
					+ this.userName, e);
		}
		// Reached only when logout succeeds, because logException throws.
		tr.markPassed("Timer Test --  logout  successfully PASSED on Server : " + this.serverName
				+ " with  User Name : " + this.userName);
	}

	/**
	 * Logs the message, records the fatal error, then always throws ExceptionWrapper.
	 */
	public void logException(String message, Exception e) throws Exception {
		tr.log(message);
		tr.markFatalError(e);
		throw new ExceptionWrapper(message, e);
	}

	private long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}
}
