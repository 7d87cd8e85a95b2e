/*
 * Runs an end-to-end check of due-date timers against a live workflow server, recording each pass
 * or failure on the shared TestRecorder. runTests imports two plan templates, then uses the first
 * one's plan for a basic due-date run, an XML and XPDL round trip, and a suspend/resume run; the
 * second plan gets a basic run and a loop-back reactivation test. Each scenario attaches a
 * due-date TimerDef through addDueDateTimer, starts a process, sleeps so the server can act, and
 * compares the due date the server reports with the node's last activation time plus the timer
 * duration. Work items are then looked up through date-range filters on the due date.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ActivityNode;
import com.belnonex.iflow.model.workflow.ActivityNodeInstance;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.VotingActivityNode;
import com.belnonex.iflow.model.workflow.VotingActivityNodeInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class DueDateApiTest extends BPMTestBase
{
    /**
     * Subdirectory of the CONFIGDIR system property that holds the XPDL templates imported by
     * runTests.
     */
    private static final String TEST_FILES_DIR_NAME = "DueDates";
    /**
     * Timer duration in milliseconds; it is written into the plan as the timer's value, added to
     * activation times to predict due dates, and added to sleeps that wait past expiry.
     */
    private static final long TIMER_RELATIVE_VALUE = 10000;
    // process history fields requested from the process log
    private static int[] PROC_HIST_FIELDS = { 30, 31, 32, 40, 34, 35, 36, 37 };
	
	/**
	 * Set at the start of runTests; every other method logs and records results through it, so
	 * they must not run before runTests.
	 */
	private TestRecorder tr = null;
	public DueDateApiTest() {
	}

	/**
	 * The order matters: importExportTest and testSuspendResume reuse the plan returned by the
	 * first runBasicTests call, and super.close() in the finally block runs whether the tests
	 * succeed or throw.
	 */
	public void runTests(TestRecorder ntr) throws Exception {
		tr = ntr;
		try {
			init(tr);
			login();
			long[] ids = importTemplates(
			    System.getProperty("CONFIGDIR")+System.getProperty("file.separator")+TEST_FILES_DIR_NAME,
			    new String[] { "BasicDueDatesAITSV1.xpdl", "VotingDueDatesAITSV1.xpdl" });
			//run a test on a basic plan
			Plan simpleDueDatePlan = runBasicTests(ids[0]);
			importExportTest(simpleDueDatePlan);
			//run some tests on a simple plan that includes loop back
			Plan votingLoopBackPlan = runBasicTests(ids[1]);
			testReActivation(votingLoopBackPlan);
			testSuspendResume(simpleDueDatePlan);
		} catch (Exception e) {
			tr.log("TriggerTestCases caught exception: ");
			tr.markFatalError(e);
			throw e;
		} finally {
			super.close();
		}
	}

	public WFSession getSession() {
		return wfSession;
	}
	
	/**
	 * Edits happen between startEdit and commitEdit, so the node change and the new data item are
	 * committed together. All existing timers are removed first, which lets
	 * checkDueDateExistsOnNode require an empty timer list afterwards. The timer's time is set to
	 * the data item's name, and the duration is stored in that item as a string, e.g. 10000
	 * becomes "10000". Node type 2 is cast to ActivityNode and any other type to
	 * VotingActivityNode, and the returned TimerDef is the one setDueDateDef hands back, not the
	 * local template.
	 */
	public TimerDef addDueDateTimer(Plan pl, long actDefId, long timerDuration) throws ModelException {
	    pl.startEdit();
	    Node n = pl.getNode(actDefId);
	    //Remove any timer defs that already exist on the node
	    TimerDef[] existingTimers = n.getTimers();
	    for(int i = 0; existingTimers != null && i < existingTimers.length; i++) {
	        n.removeTimer(existingTimers[i]);
	    }
	    //Add UDA to hold the due date timer duration
	    String timerUdaName = "DueDateTestTimerValue";
	    DataItemRef timerValUda = pl.getDataItemRef(timerUdaName);
	    if(timerValUda == null) {
	        pl.addDataItemRef(timerUdaName, "STRING", ""+timerDuration);
	    } else {
	        timerValUda.setValue(""+timerDuration);
	    }
	    //Set the due date timer and timer def
	    TimerDef td = WFObjectFactory.getTimerDef(0);
		td.setDescription("Testing a Due Date Timer");
		td.setName("Due Date Test");
		td.setType(0);
		td.setTime(timerUdaName);
		TimerDef realTd;
		if(n.getType() == 2) {
		    realTd = ((ActivityNode)n).setDueDateDef(td);
		} else {
		    realTd = ((VotingActivityNode)n).setDueDateDef(td);
		}
		pl.commitEdit();
        tr.markPassed("Added Due date to Activity Node:"+n.getNodeId());
	    return realTd;
	}
	
	/**
	 * Passes only if the node has a due-date def and no ordinary timers, and the def's
	 * description, name, time and type equal those of compareTo; its id is not compared, so a def
	 * read from an imported copy of the plan can still match.
	 */
	private void checkDueDateExistsOnNode( Plan pl, long actDefId, TimerDef compareTo, String context) throws ModelException {
	    Node n = pl.getNode(actDefId);
	    TimerDef readBkDd;
	    if(n.getType() == 2) {
	        readBkDd = ((ActivityNode)n).getDueDateDef();
	    } else {
	        readBkDd = ((VotingActivityNode)n).getDueDateDef();
	    }
	    //Verify the due date timer
	    TimerDef[] tmrs = n.getTimers();
	    if(readBkDd == null || tmrs.length > 0) 
	    {
	        tr.markFailed(context,"Did not find Due Date TimerDef on activity node"+actDefId);
	        return;
	    } 
	    if( !readBkDd.getDescription().equals(compareTo.getDescription()) ||
	            !readBkDd.getName().equals(compareTo.getName()) ||
	            !readBkDd.getTime().equals(compareTo.getTime()) ||
	            readBkDd.getType() != compareTo.getType() ) 
	    {
	        tr.markFailed(context, "Due Date TimerDef found does not match expected value.");
	        return;
	    }
	    tr.markPassed(context);
	    return;
	}
	
	/**
	 * Adds the due date to the highest activity node, checks it was stored, then starts a process.
	 * It checks the due date once after 5 seconds and again after the timer should have expired
	 * (11 seconds later), and uses the second prediction to search work items. The process is
	 * aborted at the end, and the plan is returned for reuse.
	 */
	private Plan runBasicTests(long planId) throws ModelException, IOException, Exception {
    	debug("runBasicTests()");
	    Plan pl = WFObjectFactory.getPlan(planId, wfSession );
	    long actId = findFirstActNode(pl);
	    TimerDef dueDateTimer = addDueDateTimer(pl, actId, TIMER_RELATIVE_VALUE);
	    checkDueDateExistsOnNode(pl, actId, dueDateTimer, "Basic Store & retrieval of due date");
	    
	    ProcessInstance pi = WFObjectFactory.createProcessInstance(planId, wfSession);
	    pi.start();
	    debug("started process with Id:"+pi.getId());
	    
	    //Verify the due date on the activity instance after process start
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
        checkTimerStats(pi.getId(), actId, dueDateTimer, TIMER_RELATIVE_VALUE);
	    
	    try
	    {
	        Thread.currentThread().sleep(TIMER_RELATIVE_VALUE + 1000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    
	    //Verify that the due date timer exists on the Activity Instance after a timeout
	    long expectedDueDateTime = checkTimerStats(pi.getId(), actId, dueDateTimer, TIMER_RELATIVE_VALUE);
	    
	    //Perform a couple of Work Item retrievals by Due Date	    
	    try
	    {
	        SimpleDateFormat dtfmt = new SimpleDateFormat();
	        // The first lookup passes this parsed moment only as the lower bound with no upper
	        // bound, so any work item of this process whose due date is at or after it and within
	        // a second of the prediction counts.
	        Date after = dtfmt.parse("04/05/2004 9:00 AM");
	        Date before = dtfmt.parse("04/05/2004 10:00 AM");
	        
	        WorkItem wi1 = verifyWorkItemByDueDate(
	                null, after, pi.getId(), expectedDueDateTime, true);

	        // Argument order is upper bound first: with a predicted due time D, the filter window
	        // is from D-5000 inclusive to D+5000 exclusive.
	        WorkItem wi2 = verifyWorkItemByDueDate(new Date(expectedDueDateTime + 5000),
	                new Date(expectedDueDateTime - 5000), pi.getId(), expectedDueDateTime, true);

	    } catch(ParseException pex) {
	    	throw new ExceptionWrapper("Date Format ParseException", pex);
	    }

	    pi.abort();
	    return pl;
	}
	
	/**
	 * Scans every node instance of the process for the given node id with type 2 or 10, reads its
	 * due date, and predicts it as the last activation time plus the duration. For example,
	 * activation at T with 10000 predicts T+10000; a due date of T+10400 passes, while T+11200
	 * fails. The value returned is the prediction for the last matching instance, or -1 when none
	 * matched or its due date was null. dueDateTimer is only used for its id in the error message,
	 * so null is accepted.
	 */
	public long checkTimerStats(long processId, long actDefId, TimerDef dueDateTimer, long expectedTimerDuration) throws ModelException {
	    long expectedTime = -1;
        ProcessInstance pi = WFObjectFactory.getProcessInstance(processId, wfSession);
	    NodeInstance[] nodes = pi.getNodeInstances();
	    for (int i=0; i<nodes.length; i++) {
	        if(nodes[i].getNodeId() == actDefId && 
	           ( nodes[i].getType() == 2
	              || nodes[i].getType() == 10)  ){
	            NodeInstance ni = nodes[i];
	            Date dd;
	            if(nodes[i].getType() == 2) {
		            ActivityNodeInstance ai = (ActivityNodeInstance)ni;
	                dd = ai.getDueDate();
	            } else {
		            VotingActivityNodeInstance vi = (VotingActivityNodeInstance)ni;
	                dd = vi.getDueDate();
	            }
	            if(dd == null) {
	                long ddDefId = -1;
	                if(dueDateTimer != null) {
	                    ddDefId = dueDateTimer.getId();
	                }
	                err("Could not retrieve Due Date on Activity Instance (pi, actDefId, dueDateTimerId):("+processId+", "+actDefId+", "+ddDefId );
	                tr.markFailed("Could not retrieve Due Date on Activity Instance", actDefId+"");
	            } else {
	                //Validate Due Date time
	                expectedTime = getLastActivationTime(pi, ni) + expectedTimerDuration;
	                long delta = dd.getTime() - expectedTime;
	                if(Math.abs(delta) < 1000) //allow one second of tolerance
	                {
	                    tr.markPassed("Validated Due Date Status on Activity Instance.");
	                } else {
	                    tr.markFailed("Retrieved Due Date time was not within expected range", "Expected:"+expectedTime+" Due Date Expiration is:"+dd.getTime());
	                }
	            }
	        }
	    }
	    return expectedTime;
	}
	
	/**
	 * Adds filters on field 34 with the lower bound inclusive and the optional upper bound
	 * exclusive. It then reads the list in batches of 20 and returns the first work item of the
	 * given process whose due date is within one second of dueDateTime, or null if none is found.
	 * When markPassFail is false nothing is recorded, so the caller can decide what a null result
	 * means. A ModelException is rethrown as is, any other Throwable is wrapped with code 999, and
	 * the list is closed in every case.
	 */
	private WorkItem verifyWorkItemByDueDate(Date beforeDate, Date afterDate, long expectedProcId, long dueDateTime, boolean markPassFail) throws ModelException
	{
	    WFObjectList lister = WFObjectFactory.getWFObjectList(wfSession);
	    try
	    {
	        lister.addFilter(34,
	            ">=",
	            "'"+afterDate.getTime()+"'");
	        if(beforeDate != null)
	        {
	            lister.addFilter(34,
	                "<",
	                "'"+beforeDate.getTime()+"'");
	        }
	        lister.openBatchedList(11);
	        
	        Object[] nextBatch;
	        while((nextBatch = lister.getNextBatch(20)) != null)
	        {
	            for (int i = 0; i < nextBatch.length; i++)
	            {
	                WorkItem wi = (WorkItem)nextBatch[i];
	                
	                if(wi.getProcessInstanceId() == expectedProcId)
	                {
	                    //Check that the due date is correct
	                    Date dueDate = wi.getDueDate();
	                    long delta = dueDate.getTime() - dueDateTime;
	                    if(Math.abs(delta) < 1000)
	                    {
	                        if(markPassFail) tr.markPassed("Successfully found WorkItem by filter on Due Date");
	                        return wi;
	                    }
	                }
	            }
	        }
	        
	        if(markPassFail) tr.markFailed("Did NOT find WorkItem by filter on Due Date", ""+expectedProcId);
	        return null;
	        
	    } catch (ModelException mex) {
	        throw mex;
	    } catch (Throwable t) {
	        throw new ModelException(t, 999, "Exception in verifyWorkItemByDueDate()");
	    } finally {
	        lister.closeList();
	    }
	}
	
	/**
	 * Reactivation should restart the due-date clock. If the first activation came at A, the first
	 * due date F is A+10000. The node is left with "Done", reached again by "Loop Back" after a
	 * 7-second wait, and the new due date must be later than F+7000, i.e. later than A+17000.
	 */
	private void testReActivation( Plan pl) throws ModelException, Exception {
	    //Add the due date timer to the plan
	    TimerDef ddTimerDef = addDueDateTimer(pl, findFirstActNode(pl), TIMER_RELATIVE_VALUE);
	    
	    //Run the plan & check the Due Date Timer
	    ProcessInstance pi = WFObjectFactory.createProcessInstance(pl.getId(), wfSession );

	    pi.start();
	    
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    long firstDueDateTime = checkTimerStats(pi.getId(), findFirstActNode(pl), ddTimerDef, TIMER_RELATIVE_VALUE);
	    
	    //Choose the done step on the work item, then sleep
	    WorkItem wi = getActiveWorkItem(pi);
	    wiChoose(wi, "Done");
	    
	    //Sleep for 7 seconds
	    long waitTimeOnNode = 7000; 
	    try
	    {
	        Thread.currentThread().sleep(waitTimeOnNode);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    
	    //Choose the Loop back step
	    wi = getActiveWorkItem(pi);
	    wiChoose(wi, "Loop Back");

	    
	    //Sleep 
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    
	    //Check the time 
	    long reActDueDateTime = checkTimerStats(pi.getId(), findFirstActNode(pl), ddTimerDef, TIMER_RELATIVE_VALUE);
	    
	    //Check that the ReActivated timer's date is greater than the activated one
	    if(reActDueDateTime > firstDueDateTime + waitTimeOnNode)
	    {
	        tr.markPassed("Re-activating node instance with Due Date - resets the Due Date");
	    }
	    else
	    {
	        tr.markFailed("Re-activating node instance with Due Date DID NOT reset the Due Date", "re-act due date time = "+ new Date(reActDueDateTime) + "original Due date was = "+ new Date(firstDueDateTime));
	    }
	}
	
	/**
	 * Runs two round trips: one through the proprietary XML save and create, the other through an
	 * XPDL temp file. Each checks that the due-date def survives, comparing against the def just
	 * added to the original plan. The proprietary copy is deleted after its check, and the temp
	 * file is deleted even if XPDL parsing throws.
	 */
	private void importExportTest( Plan pl) throws ModelException, IOException 
	{
	    TimerDef ddTimerDef = addDueDateTimer(pl, findFirstActNode(pl), TIMER_RELATIVE_VALUE);
	    WFAdminSession adminSess = getAdminSess();
		String propXml = adminSess.savePlanToXML(pl.getId());
		Plan importedPl = adminSess.createPlanFromXML(propXml);
		checkDueDateExistsOnNode(importedPl, findFirstActNode(importedPl), ddTimerDef, "Looking for Due Date on Proprietary Import/Export.");
		adminSess.deletePlan(importedPl.getId());
		
		//Test XPDL export
		File f = File.createTempFile("Aits", "xpdl");
		OutputStream outStrm = new FileOutputStream(f);
        pl.convertToXPDL(outStrm);
        outStrm.close();
        Plan newplan = WFObjectFactory.getPlan();
        newplan.setWFSession(wfSession);
		FileInputStream fis = new FileInputStream(f);
		try {
			newplan.convertFromXPDL(fis);
		} finally {
			fis.close();
			f.delete();
		}
		// The parsed XPDL is turned into a server plan here, so that the due-date check reads
		// nodes from a created process definition.
		Plan what = newplan.createProcessDef();
		checkDueDateExistsOnNode(what, findFirstActNode(what), ddTimerDef, "Looking for Due Date on XPDL Import/Export.");
	}
	
	/**
	 * Depends on the due date already placed on the first activity node of this plan by the
	 * earlier tests, since no timer is added here. A work item must be found by due date before
	 * the suspend, must not be found while the process is suspended, and must be found again after
	 * the resume.
	 */
	private void testSuspendResume(Plan pl) throws ModelException, Exception {
	    ProcessInstance pi = WFObjectFactory.createProcessInstance( pl.getId(), wfSession );
	    pi.start();
	    
	    //Check the Due Date
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    // Passing null is allowed because the timer is only used in the failure message.
	    long expectedDueDateTime = checkTimerStats(pi.getId(), findFirstActNode(pl), null, TIMER_RELATIVE_VALUE);

	    WorkItem wi = verifyWorkItemByDueDate(
	            new Date(expectedDueDateTime + 5000), 
	            new Date(expectedDueDateTime - 5000), 
	            pi.getId(), 
	            expectedDueDateTime,
	            true);
	    
	    //Suspend
	    pi.suspend();
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    //Attempt to retrieve by Due Date
	    wi = verifyWorkItemByDueDate(
	            new Date(expectedDueDateTime + 5000), 
	            new Date(expectedDueDateTime - 5000), 
	            pi.getId(), 
	            expectedDueDateTime,
	            false );
	    // The lookup above used markPassFail false, so here a null result is the pass and a found
	    // item is the failure.
	    if(wi != null)
	    {
	        tr.markFailed("Found Work Item by Due Date on SUSPENDED PROCESS!", "found work item id:"+wi.getId());
	    }
	    else
	    {
	        tr.markPassed("Checking Due Dates on suspended process.");
	    }
	    //RESUME
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    pi.resume();
	    try
	    {
	        Thread.currentThread().sleep(5000);
	    }
	    catch(InterruptedException intex)
	    {
	        throw new ExceptionWrapper("waiting for timer to time out was interrupted?", intex);
	    }
	    
	    
	    wi = verifyWorkItemByDueDate(
	            new Date(expectedDueDateTime + 5000), 
	            new Date(expectedDueDateTime - 5000), 
	            pi.getId(), 
	            expectedDueDateTime,
	            true);
	}
	
	/**
	 * Returns the same session object used for ordinary calls, typed as an admin session for the
	 * plan save, create and delete calls.
	 */
	private WFAdminSession getAdminSess()  throws ModelException {
		return wfSession;
	}
	
	/**
	 * Among nodes of type 2 or 10, picks the one with the smallest y position; on a tie the
	 * earlier node in getNodes order wins. The plan must contain at least one such node.
	 */
	private long findFirstActNode(Plan pl) {
	    Node firstNode = null;
	    Node[] nds = pl.getNodes();
	    for (int i=0; i<nds.length; i++) {
	        if(nds[i].getType() == 2 || nds[i].getType() == 10 ) {
	            if(firstNode == null) {
	                firstNode = nds[i];
	            } else {
	                //If this node is "above" firstNode, then this one is more likely the start node
	                if(firstNode.getPosition().y > nds[i].getPosition().y) {
	                    firstNode = nds[i];
	                }
	            }
	        }
	    }
	    return firstNode.getNodeId();
	}
	
	/**
	 * Matches the choice name case-insensitively and makes the first match; if nothing matches, it
	 * throws a ModelException naming the choice and work item.
	 */
	private void wiChoose(WorkItem wi, String makeChoice) throws ModelException {
	    String[] choices = wi.getChoices();
	    for (int i=0; i<choices.length; i++) {
	        if(choices[i].equalsIgnoreCase(makeChoice))
	        {
	            wi.makeChoice(choices[i]);
	            return;
	        }
	    }
	    throw new ModelException(0,"Did not find Choice named:"+makeChoice+" on work item id="+wi.getId() );
	}
	/**
	 * Filters the work item list on field 5 equal to the process id and returns the first item of
	 * a batch of up to 2. It throws when the list is empty, wraps any non-model Throwable with
	 * code 0, and always closes the list.
	 */
	private WorkItem getActiveWorkItem(ProcessInstance pi) throws ModelException {
	    WFObjectList lister = WFObjectFactory.getWFObjectList(wfSession);
	    try
	    {
	        lister.addFilter(5,
	            "=",
	            "'"+pi.getId()+"'");
	        lister.openBatchedList(11);
	        
	        Object[] wis;
	        if((wis = lister.getNextBatch(2)) != null) 
	        {
		        if(wis.length > 0) {
	                return (WorkItem)wis[0];
		        }
	        }
	        throw new ModelException(0,"Did not find an Active WorkItem for this user on that process."+pi.getId() );
	    } catch (ModelException mex) {
	        throw mex;
	    } catch (Throwable t) {
	        throw new ModelException(t, 0, "Exception in verifyWorkItemByDueDate()");
	    } finally {
	        lister.closeList();
	    }
	}
	
	
	/**
	 * Reads the process history with PROC_HIST_FIELDS and keeps the field-31 value of the last
	 * entry whose consumerType is 3, producerType is 0 and activityInstId equals this node
	 * instance's id. Because later matches overwrite earlier ones, a reactivated node yields its
	 * newest activation. It returns -1 when nothing matches, which then makes the due-date check
	 * fail.
	 */
	private long getLastActivationTime(ProcessInstance pi, NodeInstance ni) throws ModelException {
	    long result = -1; 
		IflowEnumeration history = pi.getHistory(PROC_HIST_FIELDS);
		while (history.hasMoreElements()) {
			Hashtable histEnt = (Hashtable)history.nextElement();
			String evtType = (String)histEnt.get(new Integer(32));
			long consumerType = ((Long)histEnt.get(new Integer(36))).longValue();
			long producerType = ((Long)histEnt.get(new Integer(34))).longValue();
			long activityInstId = ((Long)histEnt.get(new Integer(37))).longValue();
			if( consumerType == 3 
			    && producerType == 0
			    && activityInstId == ni.getNodeInstanceId() ) {
			    Long timeRepresentationInLong = ((Long)histEnt.get(new Integer(31)));
			    result = timeRepresentationInLong.longValue();
			}
		}
		return result;
	}
	
    /**
     * debug and err both write to the same TestRecorder log and are not told apart there.
     */
    private void debug(String s) {
        tr.log(s);
    }
    private void err(String s) {
        tr.log(s);
    }
	/**
	 * The main for this class just sets up the environment to call the TestDriver's main.
	 */
	public static void main (String[] args)
	{
		// Only the class name is passed, since this test reads no further command-line arguments.
		String newArgs[] = new String[1];
		newArgs[0] = "com.belnonex.iflowqa.testframe.DueDateApiTest";
		TestDriver.main(newArgs);
	}
}
