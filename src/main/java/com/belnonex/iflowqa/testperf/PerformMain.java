/*
 * Runs a workflow load test: main reads settings from a "Perf" resource bundle, or from the
 * command line when the bundle cannot be loaded, then starts one thread per simulated user, 10
 * seconds apart. Each user thread repeats login, one batch of activity and logout for
 * NumberOfSessions rounds, logging timings to its own log file. Users whose number modulo 5 is 1
 * find or create their own plan template and start process instances. The others handle work
 * items. The activity count is carried from one session to the next.
 */
package com.belnonex.iflowqa.testperf;

import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;

import java.util.ResourceBundle;

class PerformMain extends Thread {

  /**
   * Defaults used only when no bundle is found and fewer arguments are given. ThinkTime is in
   * seconds, since login multiplies it by 1000 before sleeping.
   */
  static long NumberOfSessions = 10;
  static long TransPerSession = 10;
  static long ThinkTime = 60;

  static String Server;
  static String NamingContext;
  static String serverHost;

  private WFSession _wfsession;
  
  private int _activityCount = 0;

  private LogHandler _lh;

  /**
   * Per-instance timing marks shared by login and logout. Each duration is printed in seconds, so
   * 1530 ms appears as 1.53 sec.
   */
  private long resp_strt, resp_stop; 

  static java.util.ResourceBundle perfProp = null;
  
  static boolean TempWithScrJaction = false;
	  
  static long userNumber = 1;

  static int maxUsers = 100;
	    
  public static void main(String[] args) {
    try {
    	
      boolean bPerfPropFound = true;
      try { 
        // If the bundle loads, every setting comes from it and the command-line arguments are
        // ignored.
        perfProp = java.util.ResourceBundle.getBundle("Perf");
      } catch (Exception ex){
    	bPerfPropFound = false;
        // With no bundle and no arguments this throws; the outer catch then prints the usage line,
        // because args.length is below 3.
        serverHost = args[0];
        if (args.length > 1) userNumber = new Long(args[1]).longValue();
        if (args.length > 2) maxUsers = new Integer(args[2]).intValue();
        if (args.length > 3) ThinkTime = new Long(args[3]).longValue();
        if (args.length > 4) NumberOfSessions = new Long(args[4]).longValue();
        if (args.length > 5) TransPerSession = new Long(args[5]).longValue();
      }

      if (bPerfPropFound) {
	      TempWithScrJaction = new Boolean(perfProp.getString("UseScriptAndJaction")).booleanValue();  
	      serverHost = perfProp.getString("ServerHost");
	      userNumber = new Long(perfProp.getString("FirstUserNumber")).longValue();
	      maxUsers = new Integer(perfProp.getString("TotalNumberOfUsers")).intValue();
	      ThinkTime = new Long(perfProp.getString("ThinkTime")).longValue();
	      NumberOfSessions = new Long(perfProp.getString("NumberOfSessions")).longValue();
	      TransPerSession = new Long(perfProp.getString("TransPerSession")).longValue();
      }

      // The server name and naming context are derived from the host, so both change if only
      // ServerHost changes.
      Server = serverHost + "Flow";
      NamingContext = "TwfNameFactory_" + serverHost + "/1";

      Thread[] userSession = new Thread[maxUsers];
      for (int i = 0; i < maxUsers; i++) {
        // userNumber is post-incremented, so with FirstUserNumber 1 and three users the threads
        // are named Perf1, Perf2 and Perf3.
        PerformMain user = new PerformMain(userNumber++);
        // The instance is wrapped in a separate Thread. Inside run, getName still returns this
        // object's "Perf"+n name, which the log file and user number rely on.
        userSession[i] = new Thread(user);
        userSession[i].start();
        // Staggers thread starts by 10 seconds so logins do not all hit the server at once.
        sleep(10000);
       }
    } catch (Exception e) {
      if (args.length < 3) 
       System.out.println("Usage: java PerformMain servername firstusernumber totalusers thinktime numbersessions transactionspersession");
    }

  }

  public PerformMain(long userNumber) {
    setName("Perf" + userNumber);
  }

  public void run() {

    // The log is opened before the first login, because login writes to it.
    _lh = new LogHandler(getName() + ".log");

    for (int i = 0; i < NumberOfSessions; i++) {
      login();
      doActivity();
      logout();
    }

    _lh.closeLog();
  }

  public void login() {
    long delaysecs = 0;
    boolean loginSuccess = false;

    // The first attempt has no delay. After a null pointer or other exception, the loop waits
    // ThinkTime seconds and retries with no limit.
    while (!loginSuccess) {
      try {
        sleep(delaysecs * 1000);
        resp_strt = System.currentTimeMillis();
        _wfsession = WFObjectFactory.getWFSession();
        _wfsession.initForApplication();
        _wfsession.setNamingContext(NamingContext);
        _wfsession.logIn(Server, getName(), getName());
        resp_stop = System.currentTimeMillis();
        _lh.print(getName() + " login to " + serverHost
                  + " successful -\t" + (resp_stop - resp_strt) / 1.e03f + " sec.");
        loginSuccess = true;
      } catch (NoClassDefFoundError e) {
        e.printStackTrace();
        _lh.print(serverHost + " is not running the expected Version of iflow");
        // The text after a fixed offset of the error string is taken as the class name and
        // compared with the names below.
        String missingClass = e.toString().substring(32);
        _lh.print(missingClass + " class is not accessible");
        if (missingClass.equals("com/inprise/vbroker/CORBA/Object"))
            _lh.print("This appears to be iflow Version 3.5.2");
        if (missingClass.equals("org/omg/PortableServer/POAOperations"))
            _lh.print("This appears to be iflow Version 4.0VB");
        if (missingClass.equals("com/belnonex/iflow/server/intf/NotificationPushObserver"))
            _lh.print("This appears to be iflow Version 4.0VB");
        if (missingClass.equals("org/omg/PortableServer/Servant"))
            _lh.print("This appears to be iflow Version 4.0OD");
        // A missing class ends the whole process, including every other user thread, instead of
        // retrying.
        System.exit(-1);
      } catch (NullPointerException e) {
        _lh.print(serverHost + " iFlow not started or not ready...");
        _lh.print(getName() + " will wait a minute and try again.");
        delaysecs = ThinkTime;
        e.printStackTrace();
      } catch (Exception e) {
        _lh.print(getName() + " login to " + serverHost
                  + " failed - will retry - " + e.toString());
        delaysecs = ThinkTime;
      }
    }
  }

  public void logout() {

    try {
      resp_strt = System.currentTimeMillis();
      _wfsession.logOut();
      resp_stop = System.currentTimeMillis();
      _lh.print(getName() + " logout of " + serverHost
                + " successful -\t" + (resp_stop - resp_strt) / 1.e03f + " sec.");
    }
    catch (Exception e) {
      _lh.print(e.toString());
      e.printStackTrace();
    }
  }

  public void doActivity() {

    // Recovers the numeric user id from the thread name by skipping the four-character "Perf"
    // prefix, so "Perf12" gives 12.
    long userNumber = Long.parseLong(getName().substring(4));
    long templateId = -1;
    String result = "selected";

    WFObjectList wfObjectList = null;
    
    try {

      //Every 5th user starts process instances, the others handle work items
      if ( (userNumber % 5) == 1 ) {

        Plan ti = null;
        // For Perf1 the name is "Perf1-5", and for Perf6 it is "Perf6-10".
        String templateName = getName() + "-" + (userNumber+4);
        if (TempWithScrJaction) {
        	templateName += "_WithJScrAndJAction";
        }
        
        //look for my plan-template..
        wfObjectList = WFObjectFactory.getWFObjectList(_wfsession);
        wfObjectList.openList(8);
        Object [] allFilterObjList = wfObjectList.getAllObjects();

        // Scans the list until the first plan with the exact name is found. Once templateId is
        // set, the loop stops.
        for(int index = 0 ; index < allFilterObjList.length & templateId < 0 ; index++) {
            ti = (Plan)allFilterObjList[index];
            if (ti.getName().equals(templateName)) {
              templateId = ti.getId();
            }
        }
        
        wfObjectList.closeList();
        
        // Creates the template only when no matching plan exists, so later sessions reuse it.
        if (templateId < 0 ) {
          TemplateMaker tm = new TemplateMaker(_wfsession, _lh);
          templateId = tm.createPlan(templateName, userNumber, TempWithScrJaction);
          result = "created";
        }

        _lh.print ("Template " + templateName +
                   " (" + templateId + ") " + result + " for process instances");

        StartProcesses pt = new StartProcesses(getName(), _wfsession, templateId, _lh, 
        		ThinkTime, TransPerSession, _activityCount);
        
        // The returned count replaces the field, so the next session continues from it.
        _activityCount = pt.createProcess();

      }
      else {

        HandleWorkItems wt = new HandleWorkItems(getName(), _wfsession, _lh, 
        	ThinkTime, TransPerSession, _activityCount);
        _activityCount = wt.startExecuting();

      }

    }
    catch (Exception e) {
      _lh.print(e.toString());
      e.printStackTrace();
    }

  }

}
