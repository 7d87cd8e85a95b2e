/*
 * Smoke test that counts the rows of the F_Events table over JDBC before and after a small
 * one-activity process is built, published and started, and passes only if exactly two rows were
 * added. runTests drives the sequence: getDBConnect, a baseline getRows, logIn, createTemplate,
 * createProcess, logOut, then polling getRows. The helpers share the tr and wfSession fields, so
 * runTests must set tr first and logIn must run before createTemplate or createProcess. Every
 * helper failure goes through logException, which records a fatal error and throws, so no helper
 * returns after a failure.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;

import java.awt.Point;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * <p>Title: AnalyticsTest</p>
 * <p>Description: Smoke test--complete a process a make sure it
 * produces exactly two rows (instance row and activity row)</p>
 */
public class AnalyticsTest implements TestSet {

    /**
     * Set only at the start of runTests; every helper reads it, so none of them can be called on
     * their own before runTests.
     */
    private TestRecorder tr = null;
    /**
     * Created by logIn; used by createTemplate, createProcess, logOut and the cleanup in runTests.
     */
    private WFAdminSession wfSession = null;
    private String serverName = null;
    private String userName = null;
    private String passWord = null;

    /**
     * runTests - runs only one test by default
     *
     * @param testRecord TestRecorder - contains the cmdline config params and props.
     */
    public void runTests(TestRecorder testRecord) throws
            Exception {
        Connection connection = null;
        // Tracks whether the session is open, so the finally block logs out only when an exception
        // struck between logIn and logOut.
        boolean loggedIn = false;
        try {
            tr = testRecord;
            connection = getDBConnect();
            if (connection != null) {
                // Baseline count, taken before this test logs in or builds anything; the later
                // difference is measured against it.
                int sCount = getRows(connection);
                logIn();
                loggedIn = true;
                Plan testPlan = createTemplate();
                if (testPlan != null) {
                    createProcess(testPlan);
                    logOut();
                    loggedIn = false;
                    int noOfRows = getRows(connection);
                    int count=0;
                    // Polls once a second and stops once two new rows exist or when count passes 5.
                    // That is at most 7 queries over about 6 seconds.
                    while(true){
                        noOfRows = getRows(connection);
                        // Stops as soon as the difference reaches two or more, but the check below
                        // wants exactly two. With sCount 10, a count of 12 passes; a count of 13
                        // also ends the loop and then fails with a difference of '3'.
                        if ((noOfRows - sCount) >= 2||count>5) {
                            break;
                        }
                        Thread.sleep(1000);
                        count++;
                    }
                    // Written as a passed entry before the comparison, so both counts reach the
                    // record even when the check then fails.
                    tr.markPassed("Analytics Test" +
                                  " --  End Count : " + noOfRows +
                                  " start Count : " + sCount);
                    if ( (noOfRows - sCount) != 2) {
                        tr.markFailed("Analytics Test",
                                      "expected difference between start count and end count is 2, but actually difference is '" + (noOfRows - sCount) + "'");
                        return;
                    } else {
                        tr.markPassed("Analytics Test -- " + " passed");
                        return;
                    }
                }
            }
            // Reached only when the connection or the plan is null, which ends the test with no
            // pass or fail mark for the row check.
            return;
        } catch (Exception e) {
            // Helper failures already went through logException once; this logs and marks the
            // wrapped exception again, then rethrows it.
            logException("Exception caught in main test level",
                         e);
        } finally {
            if (loggedIn) {
                try {
                    // Errors from this logout are dropped so the connection below is still closed.
                    wfSession.logOut();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.close();
            }
            connection = null;
        }
        return;
    }

    public Plan createTemplate() throws Exception {
        Plan plan = null;
        try{
            String planName = "QA_AnalyticsTest";
            // Builds a plan with three nodes: Start, one activity and EXIT. Arrows lead Start to
            // the activity and the activity to EXIT, and the nodes are placed 200 units apart on
            // the canvas.
            plan = WFObjectFactory.getPlan();
            plan.setWFSession(wfSession);
            plan.startEdit();
            plan.setName(planName);
            plan.setTitle(planName + " title");
            plan.setDesc(planName + " description");
            plan.setPlanIdentifier("Global");
            Node startNode = plan.addNode("Start",0);
            final int startX = 50;
            final int startY = 100;
            startNode.setPosition(new Point(startX, startY));
            Node firstActNode = plan.addNode("ACTIVITY-ANALYTICS",2);
            firstActNode.setPosition(new Point(startX + 200,startY));
            firstActNode.setRole("Role");
            firstActNode.setDesc("ACTIVITY-ANALYTICS");
            startNode.addArrow("START",0,firstActNode);
            Node exitNode = plan.addNode("EXIT",1);
            exitNode.setPosition(new Point(startX + 200, startY + 200));
            firstActNode.addArrow("DONE",0,exitNode);

            // The plan returned by createProcessDef replaces the edited one; its id is published,
            // and runTests starts the instance from it.
            plan = plan.createProcessDef();
            wfSession.publishPlan(plan.getId());
            tr.markPassed("Analytics Test -- Successfully plan created with ID :" + plan.getId());
    }catch (Exception e) {
          // logException always throws, so the return below is reached only on success.
          logException("Analytics Test -- Plan creation failed",e);
      }
      return plan;
    }
    private void createProcess(Plan plan) throws Exception {
        try{
                    // One instance is enough to produce the activity events that the row count in
                    // runTests waits for.
                    ProcessInstance pi = plan.createProcessInstance();
                    pi.start();
                    tr.markPassed("Analytics Test -- Successfully process created and started with ID :" + pi.getId());

                    }catch (Exception e) {
              logException("Analytics Test -- Process creation failed",e);
          }

       }

    public void logIn() throws Exception {
          try{
          // Initialize WFAdminSession using properties derived from TestRecorder
          tr.getRequiredProperty("TWFTransportType");
          wfSession = WFObjectFactory.getWFAdminSession();
          // The session is set up from the recorder's properties before logIn, which needs it.
          wfSession.initForApplication(null, tr.props);
          // Read serverName, userName, and password from configuration
          serverName = tr.getRequiredProperty("servername");
          userName = tr.getRequiredProperty("username");
          passWord = tr.getRequiredProperty("password");
          // The server name gets "Flow" appended, for example "qa1" becomes "qa1Flow".
          wfSession.logIn(serverName + "Flow", userName, passWord);
          tr.markPassed(
              "Analytics Test --  login successfully PASSED on Server : " +
              serverName + " with  User Name : " + userName +
              " and Password : " + "********");
      }catch (Exception e) {
             // If the failure happened before the properties were read, serverName and userName
             // are still null in this message.
             logException("Analytics Test --  login FAILED on Server : " +
                          serverName + " with  User Name : " + userName +
                                 " and Password : " + "********", e);

      }
  }

    public void logOut() throws Exception {
         try{
             wfSession.logOut();
             tr.markPassed("Analytics Test --  logout  successfully PASSED on Server : " +
                            serverName + " with  User Name : " + userName +
                            " and Password : " + "********");

     }catch (Exception e) {
                logException("Analytics Test --  logout FAILED on Server : " +
                             serverName + " with  User Name : " + userName +
                                " and Password : " + "********", e);

         }
     }

    public Connection getDBConnect() throws Exception {
        Connection connection = null;
        String driver = tr.getRequiredProperty("DBDriver");
        String url = tr.getRequiredProperty("DBDriverUrl");
        String username = "sa";
        String password = "";
        try {
            // Loads the driver class named by the DBDriver property before DriverManager is asked
            // for a connection to DBDriverUrl.
            Class.forName(driver);
            connection = DriverManager.getConnection(url,
                    username,
                    password);
            tr.markPassed(
                    "Analytics Test -- Successfully getDBConnection passed with driver : " +
                    driver + ",  URL :" + url +
                    " User Name : " + username + " and Password : " +
                    password);
        } catch (Exception e) {
            // Throws through logException, so a failed connect never returns null.
            logException(
                         "Analytics Test --  getDBConnection Failed with driver : " +
                         driver + ",  URL :" + url +
                         " User Name : " + username + " and Password : " +
                         password, e);
        }
        return connection;
    }

    /**
     * Counts every row in F_Events through a new statement on the caller's connection. Each
     * successful call also records a passed entry, so the polling loop in runTests adds one entry
     * per query.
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
                // count(*) yields a single row, so the loop reads it once; rows stays 0 only if no
                // row comes back.
                while (rs.next()) {
                    rows = rs.getInt("noOfRows");
                }
            }
            tr.markPassed("Analytics Test -- Successfully getRows passed");
        } catch (Exception e) {
            logException("Analytics Test -- getRows Failed",e);
        } finally {
            // Closes the result set and statement but leaves the connection open for the caller's
            // next query.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return rows;
    }

    public void logException(String message, Exception e) throws
            Exception {
        tr.log(message);
        tr.markFatalError(e);
        // Always throws, so callers' code after a call never runs; their return statements after
        // the catch are reached only on success.
        throw new ExceptionWrapper(message, e);
    }
}
