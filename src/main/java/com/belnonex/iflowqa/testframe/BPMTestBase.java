package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
   * This is abstract class should be the base class for the most BPMTests. 
   * It sets up the server name, username, and password that are going to be 
   * used in the tests.  It also logs in and out of the server. 

 */
public abstract class BPMTestBase implements TestSet {
  protected TestRecorder tr;
  protected WFAdminSession wfSession;
  protected String server;
  protected String username;
  protected String password;

  /**
   * Ids build up across every importTemplates call. close removes all of them.
   */
  private List importedTemplateIds = new ArrayList();

    
  /** 
   * Initialize the BMTestBase class.
   */ 
  protected void init(TestRecorder newTr) throws Exception {
    if(newTr == null) {
      throw new Exception("BPMTestBase.init must have a test recorder passed to it.");
    }
    
    try {
       tr = newTr;

       // Any previous session reference is dropped, so login must be called after init.
       wfSession = null;
       server = tr.getRequiredProperty("servername");
       username = tr.getRequiredProperty("username");
       password = tr.getRequiredProperty("password");
    } catch (Exception e) {
       throw new ExceptionWrapper("BPMTestBase.init failed.", e);
    }
  }

  /** 
   * This is the test routine. 
   *
   * @param tr TestRecorder - contains the cmdline config params and props.  
   */ 
  public abstract void runTests(TestRecorder tr) throws Exception;

  /** 
   * Logs into the server.  This routine assumes that the server, username, and 
   * password are setup in the test recorder. 
   */ 
  protected void login() throws Exception {
    if(tr == null) {
      throw new Exception("BPMTestBase.init must be called before login can be called");
    }

    try { 
      WFAdminSession newSession = WFObjectFactory.getWFAdminSession();
      newSession.initForApplication(null, tr.props);

      newSession.logIn(server + "Flow", username, password);

      // The session is assigned only after logIn succeeds. A failed login leaves wfSession as it
      // was.
      wfSession = newSession;
    }
    catch(Exception e) {
      throw new ExceptionWrapper("Exception caught in BPMTestBase.logIn(server=" + server +
                                 ", user=" + username + ", password=" + "********" + ")", 
                                 e);
    }
  }

  /** 
   * Logs out of the server.
   */ 
  public void logOut() throws Exception {
    try {
      if(wfSession != null) {
        wfSession.logOut();
        // Cleared so a second logOut does nothing.
        wfSession = null;
      }
    } catch (Exception e) {
       throw new ExceptionWrapper("Exception in BPMTestBase.logOut", e);
    }
  }
  
  /**
   * @param objArray Object[] - array to verify is not null or empty.
   * @throw Exception if array is null or empty.
   */
  protected void AssertObjectArrayNotEmpty(Object[] objArray) throws Exception
  {
      if(objArray == null) {
         throw new Exception("Got a null value for the object array.");
      }

      if(objArray.length == 0) {
          throw new Exception("Got an empty object array.");
      }
  }

  protected void testAndReport(String setting, String actual, String expected)
  {
      // expected must be non-null. actual may be null and is then reported as a failure.
      if (expected.equals(actual)) {
          tr.markPassed(setting);
      } else {
          tr.markFailed(setting, "Expected '" + expected +
                        "' but got '" + actual + "' instead.");
      }
  }

  protected void testAndReport(String setting, int actual, int expected) {
      if(expected == actual) {
          tr.markPassed(setting);
      } else {
    	  tr.markFailed(setting, "Expected '" + expected +
                        "' but got '" + actual + "' instead.");
      }
  }

  /** 
   * Imports templates into the server from the srcDir.  
   *
   * @param srcDir The directory that the templates are located.
   * @param templateNames An array of the names of the templates to import.  
   *
   * @return an array of longs that are the ids of the templates that were 
   * created.  
   */ 
  protected long[] importTemplates(String srcDir, String[] templateNames) 
     throws IOException, ModelException {
      
    File dir = new File(srcDir);

    tr.log("importing templates from dir=" + dir.getCanonicalPath());
      
    for(int i=0; i<templateNames.length; i++) {
      File f = new File(dir, templateNames[i]);

      tr.log("importing template=" + f.getCanonicalPath());

      Plan p = WFObjectFactory.getPlan();
      p.setWFSession( wfSession );

      FileInputStream fis = new FileInputStream(f);
      try {
        p.convertFromXPDL(fis);
      } finally {
        fis.close();
      }
	
      // Saves the definition and returns the stored plan whose id is kept. It is not published
      // here.
      p = p.createProcessDef();
      tr.log("Imported Template:"+f.getCanonicalPath());

      importedTemplateIds.add(new Long(p.getId()));
    }

    // This call's ids are the last templateNames.length entries. For example, after an earlier
    // call added 2, a call with 3 names reads indexes 2, 3 and 4.
    long[] planIds = new long[templateNames.length];
    for(int i=0; i<templateNames.length; i++) {
      planIds[i] = ((Long)importedTemplateIds.get(importedTemplateIds.size() - templateNames.length + i)).longValue();
    }

    return planIds;
  }

  /**
   * Remove all the plans and their associated processes, then log out
   *
   * @throw recorder exception
   */
  protected void close() throws Exception
  {
      // Plans are removed in import order. An exception stops the remaining removals and skips the
      // logout.
      Iterator itr = importedTemplateIds.iterator();
      while (itr.hasNext()) {
          long planid = ( (Long)itr.next()).longValue();
          removeProcsAndPlan(planid);
      }
      logOut();
  }

  /**
   * Remove the processes for the plan, then the plan itself
   *
   * @param planId long - planId
   * @exception Exception - an error in removing processes.
   */
  protected void removeProcsAndPlan(long planId) throws Exception
  {
      WFObjectList lstr = null;
      try {
          lstr = WFObjectFactory.getWFObjectList(wfSession);
          lstr.addFilter(0, "=",
                         "'" + planId + "'");
          // Instances are deleted in batches of 10 until getNextBatch returns null. Only then is
          // the plan itself deleted.
          lstr.openBatchedList(WFObjectListImpl.LIST_INSTANCES);
          Object[] procs = lstr.getNextBatch(10);
          while (procs != null) {
              for (int i = 0; i < procs.length; i++) {
                  ProcessInstance one = (ProcessInstance) procs[i];
                  wfSession.deleteProcessInstance(one.getId());
              }
              procs = lstr.getNextBatch(10);
          }
          wfSession.deletePlan(planId);
      } catch (Exception ex) {
          tr.log(
                  "Exception while deleting processes  & template for Template Id=" +
                  planId);
          throw new ExceptionWrapper("Exception in BPMTestBase.logOut", ex);
    }finally{
          // Close errors are ignored so they cannot hide the exception from the delete.
          if (lstr != null) {
              try {
                  lstr.closeList();
              } catch (ModelException giveup) {}
          }
      }

  }
    
}
