package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Test case To test the WorklistServer (JMS Interface) Runs a a BPM called
 * JMSTest and get the JMS Topics from the JNDIServer Starts the JMS Connection
 * and sends a command message to get the work items Used the temparayTopic for
 * getting the response The result of the test case is based on the 'Result' UDA
 * of the BPM
 */

public class JMSTest implements TestSet, MessageListener {
  /**
   * SLEEP_TIME is 10 s (10 * 1000 ms). It is waited after starting the instance and after each
   * choice, so the server can move the process on before it is queried again.
   */
  private static final long SLEEP_TIME = 10 * 1000;
  private static final long MESSAGE_LIFESPAN = 60 * 1000;
  /**
   * These four keys are read from the client resource bundle. ResourceBundle.getString throws
   * MissingResourceException for an absent key, which ends testJMSInterface through logException.
   */
  private static final String NAMING_PROVIDER = "JmsNamingProvider";
  private static final String NAMING_PROVIDER_URL = "JmsNamingProviderURL";
  private static final String JMS_FACTORY = "JmsFactory";
  private static final String JMS_CMD_TOPIC = "JmsCommandTopic";
  private ResourceBundle sysSettings = null;
  private TemporaryTopic tp = null;
  private TopicSubscriber subscriber = null;
  private TopicConnection connect = null;
  private TopicSession pubSession = null;
  private TopicSession subSession = null;
  private TopicPublisher cmdPublisher = null;
  private String JmsFactory = null;
  private String JmsCommandTopic = null;

  private TestRecorder tRecorder;
  private Properties serverProperties;
  private WFAdminSession wfSession;
  private String RESULT_UDA = "TestResult";
  private String RESULT_PASSED = "Passed";
  private String RESULT_FAILED = "Failed";

  /**
   * -1 means not created yet. logException always throws, so a failing step ends runTests instead
   * of passing -1 to the next step.
   */
  private long planId = -1;
  private long processId = -1;

  /**
   * Main Test Method for JMSTest 1. Create Process from XPDL file 2. Create
   * process instance 3. Test JMS Interface 4. Handle work items of the process
   * instance 5. Check the 'Result' UDA of the process instance
   */
  public void runTests(TestRecorder tRecorder) throws Exception {
    // This must be set first, because debug and logException both use tRecorder.
    this.tRecorder = tRecorder;

    debug("runTests()");

    // The steps run in order, and each needs the session or id made by the one before. A failure
    // inside a step is already wrapped and rethrown by logException; this catch logs out if a
    // session exists, then logs and wraps it once more, and every later step is skipped.
    try {
      logIn();

      // commandLineArgs[1] must hold the XPDL file path.
      planId = createPlanFromXPDL(tRecorder.commandLineArgs[1]);

      processId = createProcess(planId);

      // This runs before handleWorkItems, so the new instance still has open work items for the
      // getMyWorkitems query to return.
      testJMSInterface();

      handleWorkItems(processId);

      checkResultUDA(processId);

      logOut();

    } catch (Exception e) {
      if (wfSession != null) {
        try {
          wfSession.logOut();
        } catch (Exception ignored) {
        }
      }
      logException("Exception caught in main test level", e);
    }
  }

  public long createPlanFromXPDL(String fileName) throws Exception {

    debug("createPlanFromXPDL()");

    FileInputStream fis = null;
    long id = -1;

    try {
      Plan plan = WFObjectFactory.getPlan();
      plan.setWFSession(wfSession);

      fis = new FileInputStream(fileName);
      plan.convertFromXPDL(fis);
      // createProcessDef returns a new Plan, and the id returned is that object's id, not the id
      // of plan.
      Plan newPlan = plan.createProcessDef();
      tRecorder.markPassed("Plan.createPlanFromXPDL()");
      id = newPlan.getId();
    } catch (Exception e) {
      logException("createPlanFromXPDL() - Possibly because of Plan.convertFromXPDL()", e);
    } finally {
      if (fis != null)
        fis.close();
    }

    return id;
  }

  public long createProcess(long planId) throws Exception {

    debug("createProcess()");

    long id = -1;

    try {
      Plan plan = WFObjectFactory.getPlan(planId, wfSession);
      ProcessInstance pi = plan.createProcessInstance();
      pi.start();

      tRecorder.markPassed("ProcessInstance.start()");
      // The wait of SLEEP_TIME comes right after start, before the id is read and handed to the
      // JMS test.
      Thread.sleep(SLEEP_TIME);
      id = pi.getId();
    } catch (Exception e) {
      logException("createProcess() - Possibly because of Plan.createProcessInstance()", e);
    }
    return id;

  }

  private void testJMSInterface() throws Exception {

    debug("testJMSInterface()");
    try {

      // Locate the testbed system settings by name.
      ResourceBundle sysSettings = ResourceBundle.getBundle("iFlowClient");

      // Set up the JNDI properties.
      Properties JmsProperties = new Properties();

      JmsProperties.put(Context.INITIAL_CONTEXT_FACTORY, sysSettings.getString(NAMING_PROVIDER));
      JmsProperties.put(Context.PROVIDER_URL, sysSettings.getString(NAMING_PROVIDER_URL));
      JmsFactory = sysSettings.getString(JMS_FACTORY);
      JmsCommandTopic = sysSettings.getString(JMS_CMD_TOPIC);

      // Getting the TopicConnectionFactory from the naming provider
      Context intCtx = new InitialContext(JmsProperties);
      TopicConnectionFactory factory = (TopicConnectionFactory) intCtx.lookup(JmsFactory);
      Topic cmdTopic = (Topic) intCtx.lookup(JmsCommandTopic);
      // The context can be closed once both objects are looked up; the factory and topic are used
      // after it.
      intCtx.close();
      intCtx = null;

      // Create connection to PE, and publisher.
      connect = factory.createTopicConnection();
      // Publishing and receiving use separate sessions, since a JMS session is single-threaded and
      // the listener runs on the provider's delivery thread.
      pubSession = connect.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      cmdPublisher = pubSession.createPublisher(cmdTopic);

      // create a temprary topic for the reply purpose.
      subSession = connect.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      // A temporary topic exists only while its connection is open. It is sent as JMSReplyTo, so
      // the reply comes back here.
      tp = subSession.createTemporaryTopic();
      subscriber = subSession.createSubscriber(tp);

      // Start listening for responses.
      subscriber.setMessageListener(this);
      connect.start();

      sendMessage();
    } catch (Exception e) {
      logException("testJMS() - Unable create setup the JMS Topic/Session/Connection for the test", e);
    } finally {
      // The connection is closed whether or not sending worked. Closing it also ends the temporary
      // topic and the listener.
      try {
        if (connect != null)
          connect.close();
      } catch (Exception e) {
        logException("testJMS() - Unable to close the JMS connection", e);
      }
    }
  }

  private void sendMessage() throws Exception {

    debug("sendMessage()");

    try {
      // This is command 5 with a getMyWorkitems scope. The user name and password come from the
      // test properties.
      String xcom = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
          .append("<iFlowJMSCommand cmdId=\"5\">").append("<user>").append("<name>")
          .append(tRecorder.getRequiredProperty("username")).append("</name>").append("<password>")
          .append(tRecorder.getRequiredProperty("password")).append("</password>").append("</user>")
          .append("<workitemScope>").append("<getMyWorkitems/>").append("</workitemScope>")
          .append("</iFlowJMSCommand>").toString();

      TextMessage msg = pubSession.createTextMessage();
      msg.setText(xcom);
      msg.setJMSReplyTo(tp);
      // There is no timeout here: the call returns only after onMessage calls notifyAll on this
      // object.
      synchronized (this) {
        cmdPublisher.publish(msg);
        this.wait();
      }
    } catch (Exception e) {
      logException("sendMessage() - Possibly unable to publish the JMS message", e);
    }

  }

  /**
   * This runs on the JMS delivery thread. It wakes sendMessage as soon as the text is read, before
   * the result is recorded. Exceptions here are printed and recorded as failures, and never reach
   * runTests.
   */
  public void onMessage(Message msg) {
    debug("onMessage()");

    try {
      TextMessage textMessage = (TextMessage) msg;
      String strMsg = textMessage.getText();

      synchronized (this) {
        this.notifyAll();
      }

      // 12 is the length of "<workItemId>", so "<workItemId>42</workItemId>" gives "42". If either
      // tag is absent, substring throws and the reply is recorded as failed.
      String workitemIdStr = strMsg.substring(strMsg.indexOf("<workItemId>") + 12, strMsg.indexOf("</workItemId>"));
      // A processId element in the reply is what counts as a successful retrieval.
      if (strMsg.indexOf("<processId>") != -1) {
        tRecorder.markPassed(new StringBuffer().append("WorkItem with id ").append(workitemIdStr).append(
            " was sucessfully retreived.").toString());
      } else {
        tRecorder.markFailed("Unable to get 'MyWorkItems'", "Possible because of no process existe");
      }

    } catch (Exception e) {
      e.printStackTrace();
      tRecorder.markFailed("Unable to read the JMS reply", e.toString());
    }
  }

  private void handleWorkItems(long procInstId) throws Exception {

    debug("handleWorkItems()");

    try {
      // Each pass re-reads this instance's work items, completes one picked at random with a
      // random choice, and waits SLEEP_TIME. The loop ends when the list comes back null or empty.
      while (true) {
        // Work items of this process instance (filter field 5, list class 11)
        WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);
        wfol.addFilter(5, "=", new StringBuffer().append("'").append(procInstId).append(
            "'").toString());
        wfol.openBatchedList(11);
        Object[] workItemList = wfol.getNextBatch(0, 99);
        if (workItemList == null || workItemList.length == 0)
          break;
        Random randNo = new Random();
        WorkItem workItem = (WorkItem) workItemList[randNo.nextInt(workItemList.length)];
        String[] choices = workItem.getChoices();
        // A work item with no choices makes nextInt(0) throw IllegalArgumentException, which ends
        // the loop through logException.
        workItem.makeChoice(choices[randNo.nextInt(choices.length)]);
        Thread.sleep(SLEEP_TIME);
      }
      debug("No more Wotkitems on this process for this user to make choice on.");
    } catch (Exception e) {
      logException("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
    }

  }

  private void checkResultUDA(long procInstId) throws Exception {

    debug("checkResultUDA()");
    try {
      ProcessInstance pi = WFObjectFactory.getProcessInstance(procInstId, wfSession);

      DataItem di = null;
      try {
        // A missing UDA is recorded as a test failure and returns normally, so runTests still logs
        // out.
        di = pi.getDataItem(RESULT_UDA);
      } catch (Exception e) {
        tRecorder.markFailed(new StringBuffer().append("Unable to get UDA named '").append(RESULT_UDA).append("'")
            .toString(), "May be the UDA is missing");
        return;
      }

      // The comparison ignores case, so "PASSED" passes; any other value, "Failed" included,
      // fails.
      if (di.getValue().equalsIgnoreCase(RESULT_PASSED)) {
        tRecorder.markPassed("Test case passed");
      } else {
        tRecorder.markFailed("Test case failed", "The Result UDA value is wrong");
      }

    } catch (Exception e) {
      logException("checkResultUDA() - Possibly because of ProcessInstance.getDataItem()", e);
    }

  }

  /**
   * Login to the iFlow Server.
   */
  public void logIn() throws Exception {
    debug("logIn(server=" + tRecorder.getRequiredProperty("servername") + ", user="
        + tRecorder.getRequiredProperty("username") + ")");
    try {

      tRecorder.getRequiredProperty("TWFTransportType");
      wfSession = WFObjectFactory.getWFAdminSession();
      wfSession.initForApplication();
      // The server name is the "servername" property with "Flow" appended, so "host1" becomes
      // "host1Flow".
      wfSession.logIn(tRecorder.getRequiredProperty("servername") + "Flow", tRecorder
          .getRequiredProperty("username"), tRecorder.getRequiredProperty("password"));
    } catch (Exception e) {
      logException("Failed to Login", e);
    }
  }

  /**
   * Logout from the iFlow Server.
   */
  public void logOut() throws Exception {
    debug("logOut()");
    try {

      wfSession.logOut();

    } catch (Exception e) {
      logException("Failed to Logout ", e);
    }
  }

  public void debug(String msg) {
    tRecorder.log(msg);
  }

  /**
   * This always throws after logging and marking a fatal error, so no caller runs past it.
   */
  public void logException(String message, Exception e) throws Exception {
    tRecorder.log(message);
    tRecorder.markFatalError(e);
    throw new ExceptionWrapper(message, e);
  }
}
