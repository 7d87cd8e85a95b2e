/*
 * Drives one workflow test end to end from an XPDL file: runTests logs in, turns the file named by
 * the second command-line argument into a process definition, starts an instance, then repeatedly
 * picks a random work item and a random choice until the process completes. The verdict comes from
 * checkNegativeTestCase, which compares an expected error text with the process's exception data
 * item, or else from checkResultUDA, which reads the result data item. The session, plan name,
 * file directory and recorder are fields shared by all methods. So logIn must run before any
 * server call, and each plan conversion sets the name that prefixes later pass and fail messages.
 * Child and runtime subprocesses are driven by calling handleWorkItems again for the child
 * instance.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

/**
 * An implementation of the TestSet interface useful when testing plans by importing them from
 * XPDL files.
 * <p>
 * The XPDL file is taken from the second command line argument of the test recorder.  This class
 * converts it into a plan, starts a process based on that plan and runs it automatically by making
 * random choices on its work items.
 * </p>
 * <ul>
 *  <li>If the process has no <code>__DriverControl</code> data item, all timers are waited for until
 *      they expire.
 *  <li><code>TestResult</code> is used to validate the test.  When the flow ends normally, the process
 *      is searched for this data item.  If it is not found, the test fails.  If its value is
 *      <code>Passed</code>, the test is a success, otherwise it is a failure.
 *  <li><code>__ErrorMessage</code> marks a negative test case.  Its value is expected to be contained in
 *      the <code>_ProcessException</code> data item.
 * </ul>
 */

public class XPDLTest implements TestSet {
        
    private WFAdminSession wfSession;   // represents the current login session for that user
    /**
     * Name of the data item whose value decides the outcome in checkResultUDA; it is compared
     * case-insensitively with RESULT_PASSED.
     */
    private String RESULT_UDA = "TestResult";
    private String TIMER_UDA = "TimerTest";
    private String RESULT_PASSED = "Passed";
    private String RESULT_FAILED = "Failed";
    /**
     * Name of the data item that marks a negative test; its value must appear somewhere inside the
     * process's _ProcessException value.
     */
    private String PEXCEPTION_UDA = "__ErrorMessage";
    /**
     * Overwritten by every conversion, child plans included, and prefixed to each message sent
     * through markPassed and markFailed; it is null until the first conversion.
     */
    private String planName = null;
    /**
     * Stays null unless the four-argument logIn is used; when it is set, handleWorkItems answers
     * the first route-node work item with the given choice and returns at once.
     */
    private String username = null;
    private TestRecorder tRecorder;
    /**
     * Directory of the main XPDL file; child and runtime-subprocess file names are resolved
     * against it.
     */
    private String filePath = null;
    
    public void runTests(TestRecorder recorder) throws Exception{
        
        tRecorder = recorder;
        debug("runTests()");
        String filename = null;
        long piId = -1;
        try {
            logIn();
            // Index 1 is read, so at least two command-line arguments are needed; with fewer, the
            // array exception is wrapped by the catch below.
            filename=tRecorder.commandLineArgs[1];
            markPassed(" XPDLTest started for " + filename);
            File f = new File(filename);
            // getParent returns null for a bare file name, which turns off the createChildPlan
            // branch in handleWorkItems.
            filePath = f.getParent();
            Plan plan = createPlanFromXPDL(filename);
            ProcessInstance pi = createProcess(plan);
            // A false return means the process stalled and any negative check has already run, so
            // the result data item is not read.
            if (!handleWorkItems(pi, "default")) return;   // don't check resultUDA
            
            // The result data item decides the outcome only when no expected error message is
            // defined.
            if (!checkNegativeTestCase(pi)) {
                checkResultUDA(pi);
            }
         } catch (Exception e) {
            throw new ExceptionWrapper("Exception caught in main test level", e);
        } finally {   
		    // Logout failures are dropped so that they cannot replace an exception thrown by the
		    // test body.
		    try {
		       logOut();
		       } catch (Exception e) {
		       	}
	                 // always log out
        }
    }
     
    /**
     * Parses the XPDL stream into a plan bound to the current session and returns the process
     * definition created from it; the stream is closed whether or not conversion succeeds.
     */
    public Plan createPlanFromXPDL(String fileName) throws Exception {
        debug("createPlanFromXPDL()");
        Plan plan = null;
        FileInputStream fis = null;
        try {
            plan = WFObjectFactory.getPlan();
            plan.setWFSession(wfSession);
            fis = new FileInputStream(fileName);
            plan.convertFromXPDL(fis);
            Plan newPlan = plan.createProcessDef();
            // The name is taken from the converted plan, not from the returned definition.
            planName = plan.getName();
            return newPlan;
        } catch (Exception e) {
            throw new ExceptionWrapper("createPlanFromXPDL() - Possibly because of Plan.convertFromXPDL()", e);
        } finally {
            if(fis!=null) {
               fis.close();  
            }
        }
    }
    
    public ProcessInstance createProcess(Plan plan) throws Exception {
        debug("createProcess()");
        ProcessInstance pi = null;
        try {
            pi = plan.createProcessInstance();
            pi.start();
            // Polls every 100 ms; the post-increment check first succeeds on the 102nd poll, so
            // the limit is about ten seconds.
            int loopGuard = 0;
            while (pi.getState() != 7) {   // 7: process running
                Thread.sleep(100);
                if (loopGuard++ > 100) {
                    throw new Exception("Failed to start the process after waiting 10 seconds.");
                }
            }
            // Without a '__DriverControl' data item all timers are waited for until they expire.
            DataItem control=pi.getDataItem("__DriverControl");
            if(control==null) {
                // Each timer is waited for in turn, and each wait has its own 60-second limit in
                // waitForTimerToExpire.
                TimerStatus[] tStatus = pi.getStatusOfTimers();
                for (int j=0; j<tStatus.length; j++) {
                        waitForTimerToExpire(tStatus[j].getTimerExpirationTime());
                }
            }
            
        } catch (Exception e) {
            // If the failure is the expected error of a negative test, its pass or fail is
            // recorded before the exception is rethrown.
            if (pi != null) {
                checkNegativeTestCase(pi);
            }
	    	throw new ExceptionWrapper("createProcess() - Possibly because of Plan.createProcessInstance()", e);
        } 
        return pi;
    }
    
    // Here is the pseudo code with pattern:
    // if there is no driver control timer, then 
    //    all timers will wait until expired.
    // else
    //    user can process the driver control timer 
    //    by changing the state to 'stop', so other timers are kept suspended.
    //    
    // The default __DriverControlLimit is 10, so the timeout value is 10 seconds
    // if the Plan does not contain __DriverControlLimit item
    
    public boolean handleWorkItems(ProcessInstance pi, String choice)
		    throws Exception {
        debug("handleWorkItems()");
        Random randNo = new Random();
        WorkItem workItem;

        try {
	        // The limit is read as whole seconds and multiplied by 10 to count 100 ms polls; for
	        // example, a value of 3 gives 30 polls, about three seconds.
	        DataItem controlLimit = pi.getDataItem("__DriverControlLimit");
    	    // Guard 1 is if the process has no work items after 300*100ms
        	int noWorkListGuard = 300, stopGuard = 100;
        	if (controlLimit != null) {
        	   stopGuard = Integer.parseInt(controlLimit.getValue()) * 10;
        	}

	        // The loop ends only on the completed state or by an early return, and each pass acts
	        // on at most one work item.
	        while (pi.getState() != 8) {   // 8: process completed
                DataItem control=pi.getDataItem("__DriverControl");
    		    // While the control item reads stop, no work items are touched and the stop guard
    		    // counts down once per 100 ms sleep.
    		    if (control != null && control.getValue().equalsIgnoreCase("stop")) {
	    	       // Post-decrement: with stopGuard at 100, values 100 down to 0 pass, so the
	    	       // return happens on the 102nd stopped poll.
	    	       if (stopGuard-- < 0 ){
		              DataItem expDi = pi.getDataItem(PEXCEPTION_UDA);
    		          if (expDi != null) {
                         checkNegativeTestCase(pi);
                      }
		              return(false);   // process did not respond to manual signal
    	    	   }
		           Thread.sleep(100);
                   continue;
               }
               
               // A process described as HasSubProcess has its child driven first, through a nested
               // handleWorkItems call.
               if(pi.getDescription().equalsIgnoreCase("HasSubProcess")) {
                   handleChildProcess(pi.getId());
               } 
               
	           // Always use WFObjectList to get work items (filter 5: process id, list 11: all work items)
        	   WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);
	           wfol.addFilter(5, "=", "'"+pi.getId()+"'");
    	       wfol.openBatchedList(11);
        	   // Only one batch, requested with arguments 0 and 99, is read on each pass.
        	   Object[] workItemList = wfol.getNextBatch(0,99);
	           if (workItemList==null || workItemList.length==0 ) {
    	  	    // we have no work items at this time.
                if(noWorkListGuard-- < 0 ){
                    DataItem expDi = pi.getDataItem(PEXCEPTION_UDA);
                    if (expDi != null) {
                        checkNegativeTestCase(pi);
                    }
                    return(false);   // process produced no work items in time
                }        
    	    	       Thread.sleep(100);
        	   	    continue;
	           }
               // nextInt(n) yields 0 to n-1, so any listed item can be picked; with three items
               // the index is 0, 1 or 2.
               workItem = (WorkItem)workItemList[randNo.nextInt(workItemList.length)];
               NodeInstance nInstance = workItem.getNodeInstance();
               // Node timers are waited for only when no driver control item exists, which matches
               // the process-level rule in createProcess.
               if(control==null) {
                   TimerStatus[] tStatus = nInstance.getStatusOfTimers();
                   for (int k=0; k<tStatus.length; k++) {
                           waitForTimerToExpire(tStatus[k].getTimerExpirationTime());
                   }
               }
               // This shortcut applies only after the four-argument logIn has set a username; it
               // makes the caller's choice and reports true without waiting for completion.
               if(username!=null) {
                   if(nInstance.getType()==10) {   // 10: route node
                       markPassed("username : "+username);
                       workItem.makeChoice(choice);
                       markPassed("choice : "+choice);
                       return true;
                   }
               }
               
               String actDesc=nInstance.getDesc();
               // Runtime subprocess creation
               if(actDesc.startsWith("runTimeSubProcessPlan")) {
                   // The runtime-subprocess handler records its own pass or fail, and its return
                   // value is not used; the work item still gets a random choice below.
                   handleRuntimeSubProc(workItem,nInstance);
               }else if(actDesc.startsWith("createChildPlan")&&filePath!=null) {
                   // The file name is the text after the first '=' in the node description; for
                   // example, 'createChildPlan=child.xpdl' resolves to child.xpdl in the main
                   // file's directory.
                   String childPalnName=filePath+File.separator+actDesc.substring(actDesc.indexOf("=")+1);
                   // The child plan is only converted; no instance of it is started here.
                   createPlanFromXPDL(childPalnName);
               }
               String[] choices = workItem.getChoices();
	           // choices must not be empty, because nextInt(0) throws and control passes to the
	           // catch below.
	           workItem.makeChoice(choices[randNo.nextInt(choices.length)]);
               Thread.sleep(1000);
    	    }
        } catch (Exception e) {
            // On any failure the outcome checks still run so the recorder gets a verdict; errors
            // from them are dropped and the first exception is rethrown.
            try {
                if (!checkNegativeTestCase(pi)) {
                    checkResultUDA(pi);
                }
            } catch (Exception e2) {
            }
            throw new ExceptionWrapper("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
        }
        return(true);
    }
   
    // Checks to see if the process has the negative test case attribute defined.
    // In addition, if negative test case is detected, then we see if the error
    // asked for is the error we got.
    
    public boolean checkNegativeTestCase(ProcessInstance pi) throws Exception {
        debug("checkNegativeTestCase()");
        // Reload the process so its current data items are read.
        pi=WFObjectFactory.getProcessInstance(pi.getId(),wfSession);
        DataItem expDi = pi.getDataItem(PEXCEPTION_UDA);
        // false tells callers that no expected error is defined, so they fall back to the result
        // data item.
        if(expDi==null) return false;
        
        DataItem actDi = pi.getDataItem("_ProcessException");
        if (actDi == null) {
            throw new Exception("Negative test case identified because 'ErrorMessage' is defined, "+
                    "but invalid negative test because '_ProcessException' is not defined.");
        }
        String expectedValue = expDi.getValue();
        String actualValue = actDi.getValue();
        // Containment, not equality: an expected 'timeout' passes against an actual 'Node timeout
        // after 5s'.
        if (actualValue.indexOf(expectedValue) != -1) {
                markPassed("Test case passed");
        } else {
                markFailed("Test case failed", "Expected " + expectedValue
                                + " but actually got " + actualValue);
        }
         // true means an outcome has been recorded, whether pass or fail.
         return(true);
    }

    /**
     * Polls every 100 ms until the clock passes expireTime; a time already in the past returns at
     * once, and otherwise the 602nd poll, about 60 seconds, throws.
     */
    public void waitForTimerToExpire(long expireTime) throws Exception {
        int waitLimit = 600;
        while ((expireTime >= getCurrentTimeMillis()))  {
	        if (waitLimit-- < 0) {
        		throw new Exception("Test timeout failure because timer did not expire after waiting 60 seconds.");
	        }
        	Thread.sleep(100);
        }

    }
    
    public void checkResultUDA(ProcessInstance pi) throws Exception  {
        debug("checkResultUDA()");
        DataItem di = null;
        try {
            // The inner try turns a missing item into an exception that names it, and the outer
            // catch wraps that once more.
            try {
                di = pi.getDataItem(RESULT_UDA);
                if (di == null) {
                        throw new Exception("The test result UDA is missing.");
                }
            } catch (Exception e) {
                throw new ExceptionWrapper("Unable to get UDA named '" + RESULT_UDA, e);
            }

            String result = di.getValue();
            // Case-insensitive, so 'PASSED' also passes; any other value, 'Failed' included, is
            // recorded as a failure.
            if (result.equalsIgnoreCase(RESULT_PASSED)) {
                    markPassed("Test case passed");
            } else {
                    markFailed("Test case failed", "The Result UDA value is " + result);
            }
        } catch (Exception e) {
            throw new ExceptionWrapper("checkResultUDA() - Possibly because of ProcessInstance.getDataItem()", e);
        }
    }

    public void logIn() throws Exception {
        debug("logIn(server=" + tRecorder.getRequiredProperty("servername") + ", user=" + tRecorder.getRequiredProperty("username") + ")");
        try {
            // The returned value is ignored; the call only ensures the transport property exists
            // before a session is created.
            tRecorder.getRequiredProperty("TWFTransportType");
            wfSession = WFObjectFactory.getWFAdminSession();
            wfSession.initForApplication(null, tRecorder.props);
            // 'Flow' is appended to the server property; for example, servername 'qa' logs in to
            // 'qaFlow'.
            wfSession.logIn(tRecorder.getRequiredProperty("servername") + "Flow", tRecorder.getRequiredProperty("username"), 
	    	       tRecorder.getRequiredProperty("password"));
        } catch (Exception e) {
            throw new ExceptionWrapper("Failed to Login", e);
        }
    }
    
    /**
     * For outside callers: it takes the credentials directly and records the username, which
     * switches handleWorkItems to the route-node shortcut.
     */
    public void logIn(TestRecorder recorder,String servername,String username,String password) throws Exception{
        try{
            tRecorder=recorder;
            tRecorder.getRequiredProperty("TWFTransportType");
            wfSession = WFObjectFactory.getWFAdminSession();
            wfSession.initForApplication(null, tRecorder.props);
            wfSession.logIn(servername+"Flow",username,password);
            tRecorder=recorder;
            this.username=username;
        }catch (Exception e){
            throw new ExceptionWrapper("Failed to Login", e);
        }
    }
    
    public void logOut() throws Exception {
        debug("logOut()");
    	try {
           wfSession.logOut();
        } catch(Exception e) {
        	throw new ExceptionWrapper("Failed to Logout ", e);
        }
    }
    
    public void debug(String msg){
        tRecorder.log(msg);
    }
    
    public void markFailed(String message1, String message2){
        // The prefix is the last converted plan's name, so after a child conversion, messages
        // carry the child plan's name.
        message1="Plan "+planName+" : "+message1;
        tRecorder.markFailed(message1, message2);
    }
    
    public void markPassed(String message1){
        message1="Plan "+planName+" : "+message1;
        tRecorder.markPassed(message1);
    }      
    /**
     * Timer waits read the clock through this method, which a subclass can override.
     */
    public long getCurrentTimeMillis() {
       return System.currentTimeMillis();
    }
    
    public TestRecorder getTestRecorder() {
        return tRecorder;
    }

    public void setTestRecorder(TestRecorder tRecorder) {
        this.tRecorder = tRecorder;
    }
    public WFAdminSession getWfSession(){
        return wfSession;
    }
    
    // Handler to Create RunTime SubProcess
       private boolean handleRuntimeSubProc(WorkItem wi,NodeInstance ni) {
           try{
           String desc=ni.getDesc();
           String childPalnName=null;
           
           // As in handleWorkItems, the child file name is the text after the first '=' in the
           // node description, resolved against the main file's directory.
           if(filePath!=null) childPalnName=filePath+File.separator+desc.substring(desc.indexOf("=")+1);
           Plan childPlan=createPlanFromXPDL(childPalnName);
           long planid=childPlan.getId();
           String parentUda1="parent_uda_1";
           String parentUda2="parent_uda_2";
           String childUda1="child_uda_1";
           String childUda2="child_uda_2";
           addDataItem(childPlan,wi);
           // The work item is pointed at the child plan's id before starting; the returned value
           // is used as the child process id.
           wi.setSubPlanId(planid);
           long subProcId=wi.startSubProcess();
           markPassed("createRuntimeSubProcess Id: "+subProcId);
           try{
                // A one-second pause comes before the child instance is loaded and its MAP_ values
                // are compared with the parent's.
                Thread.sleep(1000);
           }catch(Exception e1) {
           }
           ProcessInstance cPi=WFObjectFactory.getProcessInstance(subProcId,wfSession);
           ProcessInstance pPi=ni.getProcessInstance();
           validateSubProcessUDA(cPi,pPi,"To Child");
           boolean result=false;
           // After the child completes, the parent node is checked up to five times, a second
           // apart, for state 3; if it reaches 3 on the third check, result becomes true.
           if(handleWorkItems(cPi,"default")) {
                int count=0;
                while(count<5) {
                    count++;
                    if(ni.getState()==3) {   // 3: node completed
                        result=true;
                        break;
                    }else {
                        try{
                             Thread.sleep(1000);
                        }catch(Exception e1) {
                        }
                    }
                }
           }
           
           if(!result)  {
                    markFailed("Test case failed", "Expected NodeInstance Id:" +ni.getNodeInstanceId()
                                + " Sate:" +3
                                + " but actually got " + ni.getState());
                    return result;
           }else {
                    // Values are compared a second time after completion to check the data that
                    // came back to the parent.
                    validateSubProcessUDA(cPi,pPi,"To Parent");
           }
           }catch(Exception e) {
                markFailed("Test case failed","Create RunTime SubProcess "+e);
                return false;
           }
           return true;
       }
       
       private void addDataItem(Plan childPlan,WorkItem wi){
           try{
           DataItemRef[] drefs=childPlan.getDataItemRefs();
           DataItem[] ditms=wi.getDataItems();
           for(int i=0;i<drefs.length;i++) {
                for(int j=0;j<ditms.length;j++) {
                    if(drefs[i].getName().startsWith("MAP_")&&
                            ditms[j].getName().startsWith("MAP_")) {
                        if(drefs[i].getType().equals(ditms[j].getType())) 
                        {
                            // 3: input mapping mode
                            wi.addDataMappingElement(ditms[j].getName(), drefs[i].getName(), 3);
                        // This break sits outside the type check, so the inner loop stops at the
                        // first MAP_ work-item data item whatever its type; a mapping is added
                        // only when that one has the same type.
                        break;
                    }
                    }
                }
           }
           }catch(Exception e) {
                markFailed("Test case failed","Add DataItemMapping "+e);
           }
       }
       
       private void validateSubProcessUDA(ProcessInstance cpi,ProcessInstance ppi,String msg) {
          try{
           DataItemRef[] cdtitms=cpi.getDataItems();
           DataItem[] pdtitms=ppi.getDataItems();
           for(int i=0;i<cdtitms.length;i++) {
                for(int j=0;j<pdtitms.length;j++) {
                    if(cdtitms[i].getName().startsWith("MAP_")&&
                            pdtitms[j].getName().startsWith("MAP_")) {
                        if(cdtitms[i].getType().equals(pdtitms[j].getType())) {
                            // Values must match exactly, case included; a mismatch is recorded as
                            // a failure and the scan goes on.
                            if(cdtitms[i].getValue().equals(pdtitms[j].getValue())) {
                                markPassed("DatMapping "+msg+" pditm:"+pdtitms[j].getName()+" cditm:"+cdtitms[i].getName()+" Value:"+cdtitms[i].getValue());
                            }else {
                                markFailed("Test case failed", " DatMapping "+msg+" Name:"+cdtitms[i].getName()+" Expected value " +pdtitms[j].getValue()
                                                + " but actually got " + cdtitms[i].getValue());
                            }
                            // Stops at the first parent MAP_ item of the same type, so each child
                            // item is compared with one parent item only.
                            break;
                        }
                    }
                }
           }
          }catch(Exception e) {
                       markFailed("Test case failed","UDA Value checking in runTimeSubProcess "+e);
          }
       }
       
       /**
        * Makes up to five attempts to list processes under the parent id; the first whose parent
        * id matches is driven through handleWorkItems.
        */
       private void handleChildProcess(long parentProcessId) throws Exception{
           int count=0;
           while(count<5) {
              try{     
                   count++;
                   WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);
                   // filter 13: parent process id, list 4: process objects
                   wfol.addFilter(13, "=", "'"+parentProcessId+"'");
                   wfol.openBatchedList(4);
                   Object[] processList = wfol.getNextBatch(0,99);
                   if(processList!=null&& processList.length>0) {
                       for(int i=0;i<processList.length;i++){
                            ProcessInstance pi=(ProcessInstance)processList[i];
                            if(parentProcessId==pi.getParentProcessId()) {
                                // Setting count to Integer.MAX_VALUE ends the retry loop after
                                // this pass, and makes any exception from handleWorkItems rethrow
                                // instead of retrying.
                                count=Integer.MAX_VALUE;
                                handleWorkItems(pi,"default");
                                break;
                            }
                       }
                   }else{
                       // An empty list becomes an exception so the catch below waits 500 ms and
                       // retries; after the fifth attempt count is 5 and the exception is
                       // rethrown.
                       throw new Exception("Can Not find Process whose ParentId is:" +parentProcessId); 
                   }
             }catch(Exception e) {
                 if(count<5){
                    try{
                        Thread.sleep(500);
                    }catch(Exception e1) {}
                 }else {
                     throw e;
                 }
             }
        }
    }
}
