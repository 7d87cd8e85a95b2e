/*
 * Logs in to a workflow server with an admin session, deletes each active process instance it
 * lists, logs out all users, and then closes its own session. main builds the server name and
 * naming context from a single host argument. The calls must run in the order login,
 * deleteProcesses, logout, because the later two use the session that login stores in _wfsession.
 */
package com.belnonex.iflowqa.testperf;

import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;

//*****************************************************************************
//    PerformCleanup
//

class PerformCleanup {

private String _server;
private String _namingContext;
private WFAdminSession _wfsession;

/**
 * Held as fields but only used inside deleteProcesses.
 */
private WFObjectList wfObjectList = null;
private Object []allFilterObjList= null;

//*****************************************************************************
//    main
//

public static void main(String[] args) {

   try {

      // A missing host argument throws here and is caught below; the usage text appears only when
      // the argument count is not one.
      String serverHost = args[0];
      String server = new StringBuffer().append(serverHost).append("Flow.30").toString();
      String namingContext = new StringBuffer().append("TwfNameFactory_")
         .append(serverHost).append("/1").toString();
      PerformCleanup perf = new PerformCleanup(server, namingContext);
      perf.login();
      perf.deleteProcesses();
      perf.logout();
   }
   catch (Exception e) {
      // Other failures reaching this catch are silent when exactly one argument was given.
      if (args.length != 1) {
         System.out.println("Usage: java PerformCleanup server");
      }
   }

} // end of main


//*****************************************************************************
//    PerformCleanup constructor
//

public PerformCleanup(String server, String namingContext) {

   _server             = server;
   _namingContext      = namingContext;

} // end of PerformCleanup constructor


public void login() {

   long delaysecs = 0;
   boolean loginSuccess = false;
   // There is no attempt limit, so an unreachable server keeps main here indefinitely.
   while (!loginSuccess) {
      try {
         // The first attempt does not wait. Thread.sleep takes milliseconds, so the delay in seconds
         // is converted, and the loop runs until a login succeeds.
         Thread.sleep(delaysecs * 1000L);
         // Each attempt builds a fresh session, so a half-initialised one from a failed try is not
         // reused.
         _wfsession = WFObjectFactory.getWFAdminSession();
         _wfsession.initForApplication();
         _wfsession.setNamingContext(_namingContext);
         _wfsession.logIn(_server, "twfserver", "PASSWORD_PLACEHOLDER");
         System.out.println("twfserver login successful");
         loginSuccess=true;
      }
      catch (Exception e) {
         System.out.println(new StringBuffer().append("twfserver login failed - will retry - ").append(e.toString()).toString());
         // After the first failure, every further attempt waits 20 seconds.
         delaysecs = 20L;
      }
   }

} // end of login


public void logout() {

   try {
      _wfsession.logOut();
      System.out.println("twfserver logout successful");
   }
   catch (Exception e) {
      e.printStackTrace();
      // A failed logout exits with status -1.
      System.exit(-1);
   }

} // end of logout


//*****************************************************************************
//    deleteProcesses
//


public void deleteProcesses() {

   ProcessInstance pi=null;

   try 
   {
      wfObjectList = WFObjectFactory.getWFObjectList(_wfsession);
      // Lists every active process instance on the server.
      wfObjectList.openList(WFObjectListImpl.LIST_ALL_ACTIVE_PROCESSES);
	  allFilterObjList = wfObjectList.getAllObjects();

     System.out.println(new StringBuffer().append("Cleaning up " ).append(allFilterObjList.length).append(" active processes and user sessions from prior runs...").toString());
     if(allFilterObjList.length > 0)
     {
      for(int index = 0; index < allFilterObjList.length; index++)
      {
	      // Every listed object is cast to ProcessInstance. A failure on one object is printed
	      // and the loop moves on to the next.
	      try {
	      // The cast throws ClassCastException for an object that is not a ProcessInstance, which
	      // is caught like any other failure.
	      pi = (ProcessInstance)allFilterObjList[index];
		  long pid = pi.getId();
		  _wfsession.deleteProcessInstance(pid);
          System.out.println(new StringBuffer().append(pi.getName()).append(" process deleted - ").append(pid).toString());
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
      }
	  // Logging out all users runs only when at least one active process was found.
	  _wfsession.logoutAllUsers();
     }
     // Skipped when an earlier step throws, since control jumps straight to the catch.
     wfObjectList.closeList();
   } catch (Exception e) 
   {
     e.printStackTrace();
   }

     } // end of deleteProcesses

} // end of PerformCleanup
