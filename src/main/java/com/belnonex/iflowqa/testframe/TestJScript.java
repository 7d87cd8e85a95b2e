/*
 * Runs one workflow scenario through the Java API. It logs in, deploys a two-node plan whose init
 * script appends text to a string UDA, starts a process from that plan, checks the UDA value,
 * completes each work item by its first choice, and logs out. The steps hand data to each other
 * through serverProperties: the plan id and process id are stored there as strings and parsed by
 * later steps, so runTests must call them in its fixed order. Every caught exception goes through
 * logError, which records the failure and rethrows it, so the first failing step ends the run.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.webservices.ObjList;

import java.awt.Point;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Create a Plan using the Java API
 */
public class TestJScript implements TestSet {
    /**
     * Set by runTests; logError and doLogin read it, so it must be assigned before any other
     * method runs.
     */
    TestRecorder tr;
    /**
     * Carries "role", "planid" and "processid" between the test steps as strings.
     */
    Properties serverProperties = new Properties();
    /**
     * Opened by doLogin and used by every later server call.
     */
    WFSession wfSession;

    public TestJScript() throws Exception {
    }

    public void runTests(TestRecorder ntr) throws Exception {
        tr = ntr;
        try {
            // createPlan reads "role" from here to assign the activity node.
            serverProperties.setProperty("role", tr.getRequiredProperty("role"));

            doLogin();

            getMyPlansTest(tr);

            startProcessTest(tr);

            getUserDataTest(tr);

            handleWorkItems(tr);

            tr.markPassed("Test process with JScript successfully");
        } finally {
            // Runs even when a step throws; a logout error is also recorded and rethrown through
            // logError.
            doLogout();
        }
    }

    void getMyPlansTest(TestRecorder tr) throws Exception {

        debug("getMyPlansTest");
        final String errorLocation = "getMyPlansTest";

        String errorDetail = "";

        ObjList[] objs = null;

        boolean idMatched = false;

        try {
            try {
                // createPlan rethrows any failure, so the next line is reached only with the id
                // returned by the server.
                long planId = createPlan();
                debug("Plan Id= " + planId);

                serverProperties.setProperty("planid", Long.toString(planId));
                setProperties(serverProperties);
            } catch (Exception e) {
                logError("getMyPlansTest", e);
            }
        } finally {
        }
    }

    long createPlan() throws Exception {
        // Create a simple plan.

    	long planId = -1;
        String planName = "TestJScriptPlan1";
        try {
            // Create the plan, name it, assign initiator
            Plan plan = WFObjectFactory.getPlan();
            plan.setWFSession(wfSession);
            plan.startEdit();
            plan.setName(planName);
            plan.setTitle(planName + " - Title");
            // The script reads UDA 'str', appends ' init script' and writes it back. With the
            // default "test" added below, a started process should hold "test init script", which
            // getUserDataTest checks.
            plan.setInitScript("x=getProcessAttribute('str');x=x+' init script';setProcessAttribute('str','string',x);");

            // Create the Start node, set its graphical position, name and description
            Node startNode = plan.addNode("Start", 0);

            startNode.setPosition(new Point(100, 150));

            Node node1 = plan.addNode(planName + "-Act1", 2);
            node1.setPosition(new Point(200, 250));
            node1.setRole(serverProperties.getProperty("role"));

            // Add the UDAs used by the plan
            plan.addDataItemRef("uda1", "STRING", "default");
            plan.addDataItemRef("uda2", "BOOLEAN", "true");
            plan.addDataItemRef("uda3", "INTEGER", "999");
            plan.addDataItemRef("uda4", "LONG", "77777777");
            plan.addDataItemRef("uda5", "FLOAT", "888.8");
            // The default "test" is the value the init script extends.
            plan.addDataItemRef("str", "STRING", "test");

            // Create the Exit node, set its graphical position
            Node exitNode = plan.addNode("Exit", 1);
            exitNode.setPosition(new Point(300, 350));

            // Link the Start to our Activity Node, Activity node to Exit
            plan.addArrow("Go", 0, startNode, node1);
            // Start reaches the activity through "Go", and the activity reaches Exit through
            // "Stop", giving a single path.
            plan.addArrow("Stop", 0, node1, exitNode);

            // Finally, send the plan to the server
            Plan newPlan = plan.createProcessDef();
            Thread.sleep(500);

            // The id is taken from the plan the server returned, not from the local edit copy.
            planId = newPlan.getId();
        } catch (Exception e) {
            logError("createPlan", e);
        }

        return planId;
    }

    public long createProcess(long planId) throws Exception {
        debug("createProcess()");
        long id = -1;

        try {
            // Loads the deployed plan by id and starts one instance. A failure is rethrown by
            // logError, so the -1 default is not returned from the catch path.
            Plan p = WFObjectFactory.getPlan(planId, wfSession);
            ProcessInstance pi = p.createProcessInstance();
            pi.start();
            id = pi.getId();
        } catch (Exception e) {
            logError("createProcess() - Possibly because of Plan.createProcessInstance() ", e);
        }

        return id;
    }

    void startProcessTest(TestRecorder tr) throws Exception {

        final String errorLocation = "startProcessTest";

        String errorDetail = "";
        boolean started = false;
        String piState = "";

        try {
            // Long.parseLong throws NumberFormatException if "planid" was never stored.
            long planId = Long.parseLong(serverProperties.getProperty("planid"));

            long processId = createProcess(planId);

            // A non-positive id is reported here, then the thrown exception lands in the catch
            // below, which reports again through logError and wraps it.
            if (processId <= 0) {
                tr.markFailed(errorLocation, "Possibly an error");
                throw new Exception(errorLocation + " Possibly an error");
            }

            serverProperties.setProperty("processid", Long.toString(processId));
            setProperties(serverProperties);
        } catch (Exception e) {
            logError("startProcessTest", e);
        }
    }

    void getUserDataTest(TestRecorder tr) throws Exception {

        debug("getUserDataTest()");

        try {
            long processId = Long.parseLong(serverProperties.getProperty("processid"));

            ProcessInstance pi = WFObjectFactory.getProcessInstance(processId, wfSession);

            DataItem di = null;

            try {
                // If the lookup fails, the test is marked failed and the method returns without
                // rethrowing, unlike the other failures in this class.
                di = pi.getDataItem("str");


            } catch (Exception e1) {
                tr.markFailed("Unable to get UDA named 'str'", "May be the UDA is missing");

                return;
            }

            // The expected value is "test" plus the " init script" that the plan's init script
            // appends.
            if (!di.getValue().equals("test init script")) {
                tr.markFailed("Test case failed", "The Result UDA value is wrong");
            }
        } catch (Exception e) {
            logError("checkResultUDA() - Possibly because of ProcessInstance.getDataItem()", e);
        }
    }

    // Make the first choice on each work item of the process until none are left
    private void handleWorkItems(TestRecorder tr) throws Exception {

        debug("handleWorkItems()");

        try {
            long procInstId = Long.parseLong(serverProperties.getProperty("processid"));

            // The list is queried again on every pass because each choice changes which work items
            // remain. The loop ends when a query returns null or an empty batch.
            while (true) {
                WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);

                // Filters field 5 against the process id wrapped in single quotes, for example
                // '1234'.
                wfol.addFilter(5, "=", "'" + procInstId + "'");
                wfol.openBatchedList(11);

                // Only the first item of each batch is acted on per pass.
                Object[] workItemList = wfol.getNextBatch(0, 99);
                if (workItemList == null || workItemList.length == 0) {
                    break;
                }

                WorkItem workItem = (WorkItem) workItemList[0];

                String[] choices = workItem.getChoices();
                // Takes the first choice. An item with no choices throws
                // ArrayIndexOutOfBoundsException, which reaches logError.
                workItem.makeChoice(choices[0]);
            }

            debug("No more Wotkitems on this process for this user to make choice on.");
        } catch (Exception e) {
            logError("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
        }
    }

    private void doLogin() throws Exception {
        // Log in to the server

        try {
            wfSession = WFObjectFactory.getWFSession();
            wfSession.initForApplication(null, tr.props);
            // Appends "Flow" to the server name, so "qa1" becomes "qa1Flow".
            wfSession.logIn(tr.getRequiredProperty("servername") + "Flow",
                    tr.getRequiredProperty("username"),
                    tr.getRequiredProperty("password"));
        } catch (Exception e) {
            logError("doLogin", e);
        }
    }

    private void doLogout() throws Exception {

        debug("doLogout()");
        try {
            wfSession.logOut();
        } catch (Exception e) {
            logError("doLogout", e);
        }
    }

    void setProperties(Properties srvProperties) throws Exception {
    }

    String stringify(Exception e) {
        StringWriter sw = new StringWriter();
        // Writes the full stack trace into the buffer so it can be returned as text.
        e.printStackTrace(new PrintWriter(sw));

        return sw.getBuffer().toString();
    }

    void debug(String msg) {
    }

    /**
     * Always throws ExceptionWrapper after recording the failure, so no caller code after a caught
     * failure runs.
     */
    void logError(String msg, Exception e) throws Exception {
        tr.markFailed(msg, "Exception Caught");
        tr.markFatalError(e);
        throw new ExceptionWrapper(msg, e);
    }

    /**
     * Class entry point.
     */
    public static void main(String[] args) {
        String[] newArgs = new String[1];
        newArgs[0] = "com.belnonex.iflowqa.testframe.TestJScript";

        // Starts the driver with this class's fully qualified name as its only argument.
        TestDriver.main(newArgs);
    }
}
