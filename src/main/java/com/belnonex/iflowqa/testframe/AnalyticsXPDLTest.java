/*
 * Drives a process loaded from an XPDL file and checks, for each work item it completes, that
 * exactly two rows are added to F_Events. runTests logs in through the XPDLTest base, builds the
 * plan from the file named by the second command-line argument, publishes it and waits for it to
 * reach state 1. checkEvents then repeatedly picks a random work item and a random choice, polling
 * the table after each choice, until the process state reads 8. The tRecorder and wfSession fields
 * must be set in runTests before checkEvents, getDBConnect or getRows run; unlike AnalyticsTest,
 * these helpers throw ExceptionWrapper directly.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

public class AnalyticsXPDLTest extends XPDLTest
{
    /**
     * Own copy of the recorder, used by getDBConnect; setTestRecorder also hands it to the base
     * class.
     */
    private TestRecorder tRecorder = null;
    private WFAdminSession wfSession = null;
    /**
     * main test routine
     * loads a workflow definition xpdl, publishes it and creates a process
     * from it, then checks that each completed work item adds two rows
     * to the table F_Events
     *
     * @param recorder TestRecorder - contains the cmdline config params and
     *                 props.
     */
    public void runTests(TestRecorder recorder) throws Exception
    {
        tRecorder = recorder;
        setTestRecorder(recorder);
        String filename = null;
        Plan plan = null;
        long piId = -1;
         try
         {
             logIn();
             // The second command-line argument is taken as the XPDL file to load.
             filename = getTestRecorder().commandLineArgs[1];
             plan = createPlanFromXPDL(filename);
   // publish the Plan
             wfSession = getWfSession();
             wfSession.publishPlan(plan.getId());
             // Post-decrement gives 301 sleeps of 100 ms before failing, so the plan has about 30
             // seconds to reach state 1.
             int loopGuard = 300;
     // wait till the plan is published
             while (plan.getState() != 1)
             {
                 if (loopGuard-- < 0) {
                     markFailed("AnalyticsXPDLTest",
                                "Plan '" + plan.getName() +
                                "'Not a published paln");
                     return;
                 } else {
                     Thread.sleep(100);
                 }
             }
       //Create a process instance and start it.
             ProcessInstance pi = createProcess(plan);
             // A false result means a failure is already marked, so the remaining checks are
             // skipped.
             if( !checkEvents(pi))
                return;
             // checkResultUDA runs only when checkNegativeTestCase returns false.
             if(!checkNegativeTestCase(pi))
                checkResultUDA(pi);
         } catch (Exception ex){
             throw new ExceptionWrapper(
              "Exception caught in main test level", ex);
         } finally {
            // Logout errors are dropped so any exception from the test propagates unchanged.
            try{ logOut(); } catch (Exception ex) {}
         }
     }
     private boolean checkEvents(ProcessInstance pi) throws Exception
     {
         debug("handleWorkItems()");
         Random randNo = new Random();
         Connection connection = null;
         try{
             final String driverControlLimit = "__DriverControlLimit";
             final int defaultMaxIterations = 10;
             // loopGuard allows 300 polls of 100 ms (about 30 s) with no work items, counted over
             // the whole run because it is never reset. stopRunLoopGuard allows 100 polls (about
             // 10 s) in STOP mode.
             int loopGuard = defaultMaxIterations * 30;
             int stopRunLoopGuard = defaultMaxIterations * 10;
             DataItem controlLimit = pi.getDataItem(driverControlLimit);
             if (controlLimit != null)
             {
                 // A __DriverControlLimit of "5" allows 50 polls of 100 ms in STOP mode; a
                 // non-numeric value makes parseInt throw, and the exception is wrapped below.
                 stopRunLoopGuard = Integer.parseInt(controlLimit.getValue()) * 10;
             }
             connection = getDBConnect();
             while (true)
             {
                if (pi.getState() == 8)
                return true;
                // The baseline is taken fresh on each pass, just before a choice is made; with no
                // connection it stays 0 and the row check is skipped.
                int sCount=0;
                if (connection != null){
                    sCount = getRows(connection);
                }
                DataItem control = pi.getDataItem("__DriverControl");
                // The comparison ignores case, so "STOP" or "Stop" also pauses the process.
                if (control != null && control.getValue().equalsIgnoreCase("stop"))
                {
                    if (stopRunLoopGuard-- < 0)
                    {
                        markFailed("FlowPath case timed out", "Process variable "
                                   + "__DriverControl is in STOP mode for more than "
                                   + defaultMaxIterations + " seconds");
                       return false;
                    } else
                        Thread.sleep(100);
               } else {
                   WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);
                   // Filters field 5 against the process id in single quotes, then reads up to 99
                   // entries of the first batch.
                   wfol.addFilter(5,"=","'"+pi.getId()+"'");
                   wfol.openBatchedList(11);
                   Object[] workItemList = wfol.getNextBatch(0,99);
                   if (workItemList != null && workItemList.length != 0)
                   {
                       WorkItem workItem =
                                  (WorkItem) workItemList[
                                  randNo.nextInt(workItemList.length)];
                       NodeInstance nInstance = workItem.getNodeInstance();
                       // Timers are waited out only when the process has no __DriverControl item.
                       if(control== null){
                           TimerStatus[] tStatus =  nInstance.getStatusOfTimers();
                           for (int j = 0; j < tStatus.length; j++)
                           {
                               waitForTimerToExpire(tStatus[j].getTimerExpirationTime());
                           }
                       }
                       String[] choices = workItem.getChoices();
                       // A work item with no choices makes nextInt(0) throw, and the exception is
                       // wrapped below.
                       workItem.makeChoice(choices[randNo.nextInt(choices.length)]);
                       Thread.sleep(2000);
                       if (connection != null){
                           int noOfRows = getRows(connection);
                           int count = 0;
                           // Stops only on a difference of exactly two, or once count passes 30.
                           // That is up to 32 queries and 31 sleeps of 2 s, about a minute, so
                           // three rows keep it polling until the limit and then fail with '3'.
                           while(true){
                               noOfRows = getRows(connection);
                               if (((noOfRows - sCount) == 2)||count>30){
                                   break;
                               }
                               Thread.sleep(2000);
                               count++;
                           }
                           if ( (noOfRows - sCount) != 2) {
                               markFailed("XPDL Test",
                                          "expected difference between start count and end count is 2, but actually difference is '" + (noOfRows - sCount) + "'");
                               return false;
                           } else {
                               System.out.println(" count : "+(noOfRows - sCount));
                               // Passing one work item doesn't end the loop; the next pass picks
                               // another work item.
                               markPassed("XPDL Analytics Test -- " + " passed");
                          }
                       }
                   } else if (loopGuard-- < 0)
                   {
                       throw new Exception("Timeout waiting 30 seconds for workitem to appear.");
                    } else
                         Thread.sleep(100);
               }
            }
         }catch (Exception ex) {
               // Every failure here, including a parse error, a missing choice or a driver error,
               // leaves as an ExceptionWrapper.
               throw new ExceptionWrapper(
                   "handleWorkItems() - Possibly because of WorkItem.makeChoice()", ex);
      }finally {
            try {
                // Runs on every exit, including the true and false returns; close errors are
                // dropped.
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            } catch (Exception ex) {}
      }

  }

    public Connection getDBConnect() throws Exception {
        Connection connection = null;
        String driver = tRecorder.getRequiredProperty("DBDriver");
        String url = tRecorder.getRequiredProperty("DBDriverUrl");
        String username = "sa";
        String password = "";
        try {
            Class.forName(driver);
            connection = DriverManager.getConnection(url,
                    username,
                    password);
            tRecorder.markPassed(
                    "XPDL Test -- Successfully getDBConnection passed with driver : " +
                    driver + ",  URL :" + url +
                    " User Name : " + username + " and Password : " +
                    password);
        } catch (Exception e) {
            // Unlike AnalyticsTest, the failure is thrown directly instead of being marked fatal
            // through the recorder.
            throw new ExceptionWrapper(
                    "XPDL  Test --  getDBConnection Failed with driver : " +
                    driver + ",  URL :" + url +
                    " User Name : " + username + " and Password : " +
                    password, e);
        }
        return connection;
    }

    /**
     * Counts all rows of F_Events without recording a pass, so the polling loops add nothing to
     * the record per query.
     */
    public int getRows(Connection connection) throws Exception {
        ResultSet rs = null;
        Statement stmt = null;
        int rows = 0;
        StringBuffer sqlString = null;
        try {
            stmt = connection.createStatement();
            if (stmt != null) {
                sqlString = new StringBuffer();
                sqlString.append("SELECT count(*) as noOfRows  from F_Events");
                rs = stmt.executeQuery(sqlString.toString());
                while (rs.next()) {
                    rows = rs.getInt("noOfRows");
                }
            }
        } catch (Exception e) {
            throw new ExceptionWrapper(
                    "XPDL Test -- getRows Failed", e);
        } finally {
            // Closes the result set and statement; the connection stays open for checkEvents,
            // which closes it in its finally block.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return rows;
    }
}
