package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DirectoryServices;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/** Voting XPDL
 * 
 * 
 */
public class VotingXPDLTest implements TestSet {
   // iFlow objects
   public WFAdminSession wfSession;
   
  
   
   // Custom data item names
   
   public String RESULT_UDA = "TestResult";
   public String TIMER_UDA = "TimerTest";
   public String RESULT_PASSED = "Passed";
   public String RESULT_FAILED = "Failed";
   public String PEXCEPTION_UDA = "__ErrorMessage"; //Its value specified expected exception by the test

   // Misc
   public String planName = null;
   private DirectoryServices dirService = null;
   

   /** Run all the tests in this test case using default settings 
    * @param tr is used to log test results
     * @throws Exception */
   public void runTests(TestRecorder tr) throws Exception {
      tRecorder = tr;
      String xpdlFileName;
      ProcessInstance pi = null;
      long piId = -1;

      debug("Voting XPDL runTests()");
      try {
         logIn();
         
         // Get XPDL file name from command line arg#2
         xpdlFileName = tRecorder.commandLineArgs[1];
         // planName is still null here, so this message reads "Plan null : ...".
         markPassed(" VotingXPDLTest started for "+xpdlFileName);

         // Create the plan and instance using the XPDL file
         Plan plan =createPlanFromXPDL(xpdlFileName);
         pi = createProcess(plan);
         
         // Task Pool case, No Work item can be picked up, do nothing
         if (!handleWorkItems(pi)) return;
         
         // Check the negative test case - If any
         if (checkNegativeTestCase(pi)) return;

       
         // Check the result of the test
         checkResultUDA(pi);
         
      } catch (Exception e) {
         throw new ExceptionWrapper("Exception caught in main test level", e);
      } finally {
         // Logout errors are swallowed so they cannot replace the test's own exception.
         try {
            logOut();
         } catch (Exception e) {
         }
      }
   }

   /** Load XPDL and create Plan
    * @param xpdlFileName
    * @return Plan */
    public Plan createPlanFromXPDL(String xpdlFileName) throws Exception {
      FileInputStream fis = null;
   
      debug("createPlanFromXPDL()");      
      try {
         // Create a blank process definition
         Plan plan = WFObjectFactory.getPlan();
         plan.setWFSession(wfSession);
       
         // Load the XPDL into the process definition
         fis = new FileInputStream(xpdlFileName);
         plan.convertFromXPDL(fis);      
         Plan newPlan = plan.createProcessDef();
         
         // The name is taken from the source plan; markPassed and markFailed prefix every later
         // message with it.
         planName = plan.getName();
         
         return newPlan;
      } catch (Exception e) {
         throw new ExceptionWrapper("createPlanFromXPDL() - Possibly because of Plan.convertFromXPDL()", e);
      } finally {
         if (fis != null) {
            fis.close();
         }
      }
   }

   /** Create process and wait until it starts running */
   public ProcessInstance createProcess(Plan p) throws Exception  {
      int loopGuard = 0;
      debug("createProcess()");
      ProcessInstance pi=null;
      // Create the process, and wait for it to start running
      try {
         pi = p.createProcessInstance();
         pi.start();
  
    
         while (true) {
            // Only state 7 ends the wait. When __DriverControl is absent, each timer's expiration
            // is awaited in turn before returning, one after another.
            if (pi.getState() == 7) 
            {	
            	// This is the same data item name that handleWorkItems sets to "stop"; when it
            	// exists, timers are not waited on here.
            	DataItem di=pi.getDataItem("__DriverControl");
            	if( di == null)
            	{
            	TimerStatus[] tStatus = pi.getStatusOfTimers();
	            for(int j=0;j<tStatus.length;j++)
	              waitForTimerToExpire(tStatus[j].getTimerExpirationTime());
            	}
            	break;
            }
            // the process is still not running, wait for 100ms and check again
            Thread.sleep(100);
            // loopGuard is checked after each 100 ms sleep and the post-increment lets it pass 101
            // times, so the throw comes after roughly 10 seconds of polling.
            if (loopGuard++ > 100) {
               throw new Exception("Failed to start the process after waiting 10 seconds.");
            }
         }
      }
      catch (Exception e) {	
         // As in handleWorkItems, a negative test is judged before the failure propagates; pi is
         // null if createProcessInstance itself threw.
         if (pi != null) checkNegativeTestCase(pi);
         throw new ExceptionWrapper("createProcess() - Possibly because of Plan.createProcessInstance()", e);
      }
      return pi;
   }

   /** Navigate through the process */
   private boolean handleWorkItems(ProcessInstance pi) throws Exception {
      debug("handleWorkItems()");
      // Make random choices to increase the test scope
      Random randNo = new Random();
      int noWorkListGuard = 300; // waiting for 30 seconds for workItem, else exit
      
      WFObjectList wfol;
      try {
         while (pi.getState()!=8) {
            wfol = WFObjectFactory.getWFObjectList(wfSession);
            wfol.addFilter(5,"=","'"+pi.getId()+"'");
            wfol.openBatchedList(11);
            Object [] workItemList = wfol.getNextBatch(0L,99);
            
            if((workItemList==null)||(workItemList.length==0)){
               
               // With the post-decrement, values 300 down to 0 pass, so the give-up happens after
               // about 301 empty polls of 100 ms each, roughly 30 seconds.
               if(noWorkListGuard-- < 0)
               {
            	   DataItem expDi = pi.getDataItem(PEXCEPTION_UDA);
            	   if (expDi != null)
            	   {
            		   checkNegativeTestCase(pi);
            	   }
            	   // false makes runTests stop without reading the result UDA; a negative-case
            	   // verdict, if one applies, has already been recorded.
            	   return false;
               }
               Thread.sleep(100);
               // If the process reaches state 8 while waiting, the loop ends and true is returned.
               if(pi.getState()==8)
            	   break;
            	   
               
               continue;
               
            }
           
            
            // Randomly select a workitem to handle
            WorkItem workItem =(WorkItem)(workItemList[randNo.nextInt(workItemList.length)]);
            NodeInstance nInstance = workItem.getNodeInstance();
            
            if (nInstance.getType()== 10)
            {
            	   	XPDLTest test;
               nInstance.getRole();
               DataItem di=pi.getDataItem("VotingList");
               String votingList = di.getValue();
               // Each entry must contain ':' or substring(0, -1) throws. For "user1:yes", user1
               // logs in with user1 as both name and password and handles the item with choice
               // "yes". For "stop:3", no login happens; "3" goes into __DriverControlLimit and
               // __DriverControl becomes "stop".
               String[] usersList= splitString(votingList);
               
              for(int i=0;i<usersList.length;i++)
              {
            	  test= new XPDLTest();
            	  int index=usersList[i].indexOf(':');
            	  int end=usersList[i].length();
            	 
            	  markPassed("Token :"+usersList[i]);
            	  if(usersList[i].substring(0,index).equalsIgnoreCase("stop"))
            	  {    		 
            		  // The data item change is made between startEdit and commitEdit.
            		  pi.startEdit();    		
                 Properties props = new Properties();
                 props.put("__DriverControlLimit",usersList[i].substring(index+1,end));
                 props.put("__DriverControl","stop");
                 
                 pi.setDataItemValues(props);
                 pi.commitEdit();
            		  markPassed("After Commit");            		
            	  }
            	  else
            	  {
            		test.logIn(tRecorder,tRecorder.getRequiredProperty("servername"),
            				usersList[i].substring(0,index),
            				usersList[i].substring(0,index));
            		try {
            		 test.handleWorkItems(pi,usersList[i].substring(index+1,end));
            		} finally {
            		test.logOut();
            		}
            	  }
              }
               // A short pause after the votes before the next poll of work items.
               Thread.sleep(200);
            }
              else
              {              	
              	// All other node types are handled once, by the configured user, with choice
              	// "default".
              	XPDLTest test= new XPDLTest();
              	  test.logIn(tRecorder,tRecorder.getRequiredProperty("servername"),
              			  tRecorder.getRequiredProperty("username"),
              			  tRecorder.getRequiredProperty("password"));  
              	  try {
              	  test.handleWorkItems(pi,"default");
              	  } finally {
              	  test.logOut();
              	  }
              	
              }
            }
         
         return true;
             
         }
       catch (Exception e) {
    	  markPassed("in Handle"+e.getMessage());
          // The negative-case check runs before wrapping, so an expected error is judged even when
          // navigation throws.
          checkNegativeTestCase(pi);
          throw new ExceptionWrapper("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
       }
       
   }
   
   /** Check Negative test case.
    * for Negative test cases __ErrorMesage is defined which contains the expected ProcessException message
    * For positive test cases there is not __ErrorMesage
    * If no __ErrorMesage then return false
    * Otherwise check whether the _ProcessException matches the __ErrorMesage,
    * mark the test passed or failed accordingly and return true.*/
   public boolean checkNegativeTestCase(ProcessInstance pi) throws Exception {
	 
      debug("checkNegativeTestCase()");
     	  
   	  DataItem expDi = pi.getDataItem(PEXCEPTION_UDA);
   	  if (expDi == null){
   		  
   		 return false;
   	  }
      
   	  DataItem actDi = pi.getDataItem("_ProcessException");
   	  // An expected message without _ProcessException counts as a broken test, not a failed one.
   	  if(actDi == null)
   		  throw new Exception("Negative test case identified because 'ErrorMessage' is defined, but invalid negative test because '_ProcessException' is not defined.");
   	  
   	  String expectedValue = expDi.getValue();
   	  String actualValue = actDi.getValue();
   	  // The match is case-sensitive containment: expected "timeout" matches actual "Process
   	  // timeout occurred".
   	  if(actualValue.indexOf(expectedValue) != -1) 
   	     markPassed("Test case passed");
   	  else
   	     markFailed("Test case failed", "Expected "+expectedValue+" but actually got "+actualValue);
   	  return true;   	     
   }
   public void waitForTimerToExpire(long expireTime) throws Exception {
	   
	      // Post-decrement allows 601 checks of 100 ms, about 60 seconds. An expireTime already in
	      // the past returns at once.
	      int waitLimit = 600; // 1 minute
	      while (expireTime >= getCurrentTimeMillis()) {
	    	if(waitLimit-- < 0)
	    	throw new Exception("Test timeout failure because timer did not expire after waiting 60 seconds.");
	    	Thread.sleep(100);
	     }
	   }

   /** Check that the result UDA is as expected */
   public void checkResultUDA(ProcessInstance pi) throws Exception {
      DataItem di = null;
      debug("checkResultUDA()");
      try {
         try {
            di = pi.getDataItem(RESULT_UDA);
            if (di == null) throw new Exception("The test result UDA is missing.");
         } catch (Exception e) {
            throw new ExceptionWrapper("Unable to get UDA named '"+RESULT_UDA, e);
         }
         String result = di.getValue();
         if (result.equalsIgnoreCase(RESULT_PASSED))
            markPassed("Test case passed");
         else
            markFailed("Test case failed", "The Result UDA value is "+result);
      } catch (Exception e) {
         throw new ExceptionWrapper("checkResultUDA() - Possibly because of ProcessInstance.getDataItem()", e);
      }
   }

   /** Login to iFlow */
   public void logIn() throws Exception {
      debug("logIn(server="+tRecorder.getRequiredProperty("servername")+", user="+tRecorder.getRequiredProperty("username")+")");
  
      try {
         // Initialize WF classes
         tRecorder.getRequiredProperty("TWFTransportType");
         
         
         wfSession=WFObjectFactory.getWFAdminSession();
         wfSession.initForApplication(null,tRecorder.props);
      
        // The server name gets "Flow" appended, so "host1" becomes "host1Flow".
        wfSession.logIn(tRecorder.getRequiredProperty("servername")+"Flow",
               tRecorder.getRequiredProperty("username"), tRecorder.getRequiredProperty("password"));
         
      
         dirService=WFObjectFactory.getDirectoryServices(wfSession,tRecorder.getRequiredProperty("username"), tRecorder.getRequiredProperty("password"));
      }
      catch (Exception e) {
         throw new ExceptionWrapper("Failed to Login", e);
      } 
   }

   /** Logout from iFlow */
   public void logOut() throws Exception {
      debug("logOut()");
      
      try {
    	  wfSession.logOut();
      } catch (Exception e) {
        throw new ExceptionWrapper("Failed to Logout ", e);
      }
   }
   
   // *** MISC Utility Methods ***

   //reference to the recorder for saving the test results
  
   public TestRecorder tRecorder;
   
   /** Write debug messages to recorder */
   public void debug(String msg) {
      tRecorder.log(msg);
      return;
   }

   /** Mark test as failed */
   public void markFailed(String title, String reason) {
      title = "Plan "+planName+" : "+title;
      tRecorder.markFailed(title, reason);
      return;
   }

   /** Mark test as succeeded */
   public void markPassed(String msg) {
      msg = "Plan "+planName+" : "+msg;
      tRecorder.markPassed(msg);
      return;
   }
   
   /** Get the time since 1970-01-01 */
   public long getCurrentTimeMillis() {
      return System.currentTimeMillis();
   }
   /** Split comma seperated string into array of strings */
   private static String[] splitString (String commaList)
      {
         // Null or empty input gives an empty array, so the voting loop does nothing.
         if (commaList == null || commaList.length() == 0) return new String[0];

         Vector parts = new Vector();
         int num, startPos = 0, pos = commaList.indexOf(',');
         // "a,,b" gives "a", "", "b"; ",a" gives "", "a"; a trailing comma adds no empty entry, so
         // "a,b," gives "a", "b".
         while (pos >= 0 && startPos < commaList.length() ) {
            parts.add( commaList.substring(startPos, pos) );
            startPos = pos + 1;
            pos = commaList.indexOf(',', startPos);
         }
         if (startPos < commaList.length()) 
            parts.add( commaList.substring(startPos) );
         num = parts.size();
         String [] strList = new String [ num ];
         for (int i=0; i<num; i++) strList[i] = (String) parts.elementAt(i);
         return strList;
      }

}
