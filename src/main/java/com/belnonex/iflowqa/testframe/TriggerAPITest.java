package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Random;

public class TriggerAPITest implements TestSet {

    private TestRecorder tRecorder;
    private WFAdminSession wfSession;

    private String RESULT_UDA = "TestResult";
    private String RESULT_PASSED = "Passed";
    private String RESULT_FAILED = "Failed";
    /**
     * Milliseconds, so each wait is 10 seconds. It is used after firing the trigger and after each
     * work item choice.
     */
    private static final long SLEEP_TIME = 10000;

    public void runTests(TestRecorder tRecorder) throws Exception {
        this.tRecorder = tRecorder;
        debug("runTests()");

        try {
            logIn();
            try {

            //Creates a new proc def and returns its object id
            long planId = createPlanFromXPDL(tRecorder.commandLineArgs[1]);

            //Fires trigger event, which creates a procInst of the Plan
            postTriggerEvent(tRecorder.commandLineArgs[2]);

            //Lists the process instances of the plan and picks one of them
            long piId = locateTheActiveProcessForGivenPlanId(planId);

            // Traverse thru Workitems and make choices on them
            handleWorkItems(piId);

            //check the UDA with name TestResult
            checkResultUDA(piId);

            } finally {
                //log out of the iflow session
                logOut();
            }
        } catch (Exception e) {
            // Inner steps have already recorded their exception and rethrown it, so it is logged
            // and marked fatal again here before leaving runTests.
            logException("Exception caught in main test level", e);
        }

    }

    /**
     * @param fileName file name
     * @return plan id
     * @throws Exception createPlanFromXPDL  exception
     */
    public long createPlanFromXPDL(String fileName) throws Exception {

        debug("createPlanFromXPDL()");
        Plan plan;

        //Make the input stream null
        FileInputStream fis = null;
        long id = -1;

        try {

            //get the factory for plan object
            plan = WFObjectFactory.getPlan();

            plan.setWFSession(wfSession);

            //read the xpdl file
            fis = new FileInputStream(fileName);

            //convert the xpdl to plan object
            plan.convertFromXPDL(fis);

            //create the proc def
            Plan newPlan = plan.createProcessDef();

            tRecorder.markPassed("Plan.createPlanFromXPDL()");
            id = newPlan.getId();
        } catch (Exception e) {
            logException("createPlanFromXPDL() - Possibly because of Plan.convertFromXPDL()", e);
            return id;
        } finally {
            // Closing in finally releases the file even when conversion or creation throws.
            if (fis != null)
                fis.close();
        }

        return id;
    }

    /**
     * @param fileName file name
     * @return always true
     * @throws Exception postTriggerEvent exception
     */
    public boolean postTriggerEvent(String fileName) throws Exception {
        debug("postTriggerEvent(" + fileName + ")");
        boolean success = true;
        try {
            StringBuffer sb = new StringBuffer();

            BufferedReader in = new BufferedReader(new FileReader(fileName));


            String line = "";
            // Lines are trimmed and joined with no separator, so the event text loses its line
            // breaks and indentation.
            while ((line = in.readLine()) != null) {
                sb.append(line.trim());
            }

            in.close();

            // A file that is empty or holds only whitespace is marked failed without firing. The
            // method still sleeps and returns true.
            if (sb.toString().length() > 0) {
                // Fire the trigger event
                debug(" firing trigger event");
                TriggerResult triggerResult = WFObjectFactory.processTriggerEvent(sb.toString(), this.wfSession);
                if (triggerResult.succeeded())
                    tRecorder.markPassed("WFObjectFactory.processTriggerEvent()");
                else
                    tRecorder.markFailed("WFObjectFactory.processTriggerEvent()", "");

            } else {
                tRecorder.markFailed(" Event xml is empty", "Invalid xml file content");
            }
            //delay of 10 seconds
            Thread.sleep(SLEEP_TIME);

        }
        catch (Exception e) {
            logException("postTriggerEvent() - Possibly because of WFSesion.processTriggerEvent()", e);

        }
        // This is never set to false; failures are reported only through tRecorder or the
        // exception.
        return success;
    }


    /**
     * @param planId long plan id
     * @return id of a randomly chosen process instance of the plan
     * @throws Exception locateTheActiveProcessForGivenPlanId exception
     */
    public long locateTheActiveProcessForGivenPlanId(long planId) throws Exception {

        debug("locateTheActiveProcessForGivenPlanId()");
        WFObjectList wfol;

        //to store the chosen process instance id
        long id = -1;

        try {
            //search the process instances for the given plan id
            wfol = WFObjectFactory.getWFObjectList(wfSession);
            //set filter properties
            wfol.addFilter(0, "=", "'" + planId + "'");

            //making the query on process instances
            wfol.openBatchedList(WFObjectListImpl.LIST_MY_ACTIVE_PROCESSES);
            tRecorder.markPassed("WFObjectList.openBatchedList()");

            //get the result
            Object actProcessList[] = wfol.getNextBatch(0, 99);

            // Execution continues after this mark. With an empty array nextInt(0) throws
            // IllegalArgumentException, and with null the access throws NullPointerException.
            // Either one ends up in logException.
            if (actProcessList == null || actProcessList.length == 0) {
                tRecorder.markFailed("locateTheActiveProcessForGivenPlanId()", "Possibly the trigger event was not fired successfully");
            }

            Random randNo = new Random();
            ProcessInstance pi =  (ProcessInstance) actProcessList[randNo.nextInt(actProcessList.length)];
            id = pi.getId();


        }
        catch (Exception e) {
            logException("locateTheActiveProcessForGivenPlanId() - Possibly because of WFObjectList.openBatchedList())", e);

        }
        return id;
    }


    /**
     * @param procInstId process instance id
     * @throws Exception handleWorkItems exception
     */
    private void handleWorkItems(long procInstId) throws Exception {
        debug("handleWorkItems()");
        try {
            //search for all the Workitems of given procInstId
            while (true) {
                WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);

                wfol.addFilter(5, "=", "'" + procInstId + "'");

                //making the query on work items
                wfol.openBatchedList(11);

                //get the result
                Object workItemList[] = wfol.getNextBatch(0, 99);


                //if no work items are found to make the choice then stop
                if (workItemList == null || workItemList.length == 0)
                    break;

                //pick a random work item
                Random randNo = new Random();

                WorkItem workItem =  (WorkItem) workItemList[randNo.nextInt(workItemList.length)];

                //get choices
                String choices[] = workItem.getChoices();

                //make a random choice
                workItem.makeChoice(choices[randNo.nextInt(choices.length)]);

                // Lets the server advance the process before the next query.
                Thread.sleep(SLEEP_TIME);

            } //while

            debug("No more Wotkitems on this process for this user to make choice on.");
        }





        catch (Exception e) {
            logException("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
        }
    }

    /**
     * Checks the result user defined attribute of the process instance.
     *
     * @param procInstId process instance id
     * @throws Exception checkResultUDA exception
     */
    private void checkResultUDA(long procInstId) throws Exception {
        debug("checkResultUDA()");
        try {
            //get the appropriate process instance
            ProcessInstance pi = WFObjectFactory.getProcessInstance(procInstId, this.wfSession);
            DataItem di = null;
            try {
                //get the UDA
                di = pi.getDataItem(RESULT_UDA);
            }
            catch (Exception e) {
                tRecorder.markFailed("Unable to get UDA named '" + RESULT_UDA + "'", "May be the UDA is missing");
                return;
            }

            // The match ignores case, so "passed" or "PASSED" also count. A null value throws and
            // goes to logException.
            if (di.getValue().equalsIgnoreCase(RESULT_PASSED))
                tRecorder.markPassed("Test case passed");
            else
                tRecorder.markFailed("Test case failed", "The Result UDA value is wrong");

        }

        catch (Exception e) {
            logException("checkResultUDA() - Possibly because of ProcessInstance.getDataItem()", e);
        }


    }

    /**
     * @throws Exception log in error
     */
    public void logIn() throws Exception {
        debug("logIn(server=" + tRecorder.getRequiredProperty("servername")
                + ", user=" + tRecorder.getRequiredProperty("username")
                + ")");
        try {
            //Require the transport type property to be set
            tRecorder.getRequiredProperty("TWFTransportType");

            wfSession = WFObjectFactory.getWFAdminSession();
            wfSession.initForApplication(null, tRecorder.props);
            // The server name gets "Flow" appended, so "srv1" logs in to "srv1Flow".
            wfSession.logIn(tRecorder.getRequiredProperty("servername") + "Flow",
                    tRecorder.getRequiredProperty("username"),
                    tRecorder.getRequiredProperty("password"));
        }
        catch (Exception e) {
            logException("Failed to Login", e);
        }

    }

    /**
     * @throws Exception logOut exception
     */

    public void logOut() throws Exception {

        debug("logOut()");

        try {
            this.wfSession.logOut();
            tRecorder.markPassed("WFSession.logOut()");
        }
        catch (Exception e) {
            logException("Failed to Logout ", e);
        }
    }

    /**
     * This is a no-op, so all debug messages are discarded.
     */
    public void debug(String msg) {
    }

    /**
     * Always rethrows after recording, so every caller's catch block still ends that step and
     * propagates the exception. Nothing after a failing call in runTests runs.
     */
    public void logException(String message, Exception e) throws Exception {
        tRecorder.log(message);
        tRecorder.markFatalError(e);
        throw e;
    }
}
