/*
 * Starts one server setup that all the tests share. The static fields carry its state: the client
 * session Properties, the broker URL, and the id of the instance left waiting by the killed child
 * server. The child is a separate JVM on the same H2 file. Once it is gone, the server in this JVM
 * must pick up its pending timer, which timerPendingAtRestartFiresAndTheWorkGoesOn checks. The
 * server works asynchronously, so await, workItem and awaitClosed poll the client API until a
 * condition holds or a deadline fails the test.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import java.util.Map;
import com.belnonex.iflow.TestStack;
import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.impl.ServerBootstrap;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.sun.net.httpserver.HttpServer;
import directory.LdapStandIn;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workflow server as ServerBootstrap starts it (TransportFactory.initialize, createServer,
 * run) over the DB, DD-framework and directory adapters on H2 and the LDAP stand-in, driven
 * through the client API. The server first runs as its own process on the same database: it
 * leaves an instance waiting on a delay timer and is killed; the server of this JVM then
 * starts on that database and must carry the instance on. The server root holds one action
 * agent, @Http, the HTTP agent; proactive notification and JMS commands go through the JMS stand-in.
 */
class ServerImplTest
{
    @TempDir
    static Path dir;
    /**
     * Client session settings (RMI naming URL, transport type 1) set in startStack and read by
     * session and adminSession.
     */
    static Properties props = new Properties();
    static Process first;
    /**
     * Id of the instance the child server left waiting on its timer; only the restart test uses
     * it.
     */
    static long pendingId;
    static String jmsUrl;

    @BeforeAll
    static void startStack() throws Exception
    {
        // The LDAP server listens on a port it picks from 0; that actual port goes into
        // DIRAdapterURL.
        int ldap = LdapStandIn.start("stubs/directory.ldif", 0, null).getListenPort();
        int rmi = TestStack.freePort();
        jmsUrl = jms.JmsStandIn.start(0).getTransportConnectors().get(0).getPublishableConnectString();
        Files.createDirectories(dir.resolve("agents"));
        // ConfigFile points at http.xml, which does not exist yet;
        // agentActivityKeepsTheAgentsAnswerAndTakesItsChoice writes it once its HTTP peer has a
        // port.
        Files.writeString(dir.resolve("agents/agentsConfig.xml"), "<ActionAgentList><ActionAgent><Name>@Http</Name>"
            + "<RetryInterval>1</RetryInterval><EscalationInterval>3</EscalationInterval>"
            + "<ClassName>com.belnonex.iflow.server.impl.actionagent.httpservice.HTTPServiceAgent</ClassName>"
            + "<ConfigFile>" + dir.resolve("http.xml") + "</ConfigFile></ActionAgent></ActionAgentList>");
        // AUTO_SERVER=TRUE lets the child JVM and this JVM open the same H2 file. INIT runs
        // config/schema.sql each time a connection opens.
        Path iniFile = TestStack.writeIni(dir, Map.of("RMIPort", "" + rmi,
            "DBADriverUrl", "jdbc:h2:" + dir.resolve("twf") + ";MODE=MSSQLServer;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'config/schema.sql'",
            "DIRAdapterURL", "ldap://localhost:" + ldap + "/o=company.example",
            "DMSRoot", dir.resolve("dms/FormsRepository").toString(),
            "SMTPAdapterName", "", "SMSAdapterName", "", "java.naming.provider.url", jmsUrl, "TWFServerRoot", dir.toString()));
        // sysEnv is kept so that TransportFactory can later start the in-JVM server on the same
        // settings, including the same RMI port.
        SystemEnvironment sysEnv = TestStack.startAdapters(iniFile);
        // Clients find the server through the RMI registry on the port written into the ini.
        props.setProperty("java.naming.provider.url", "rmi://localhost:" + rmi);
        props.setProperty("TWFTransportType", "1");

        // The server as its own process: a plan waits 3 s in a delay node, then gives Managers a
        // work item. The process is killed while the timer is pending.
        first = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            ServerBootstrap.class.getName(), iniFile.toString()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("first.out").toFile()).start();
        // Polls until the child has bound /TWFServer. If the child exits first, the isAlive
        // assertion fails at once rather than after 60 s; the child's output is in first.out.
        await(() -> {
            assertTrue(first.isAlive(), "first server ended");
            return List.of(Naming.list("rmi://localhost:" + rmi)).toString().contains("/TWFServer");
        }, 60000);
        WFAdminSession admin = adminSession();
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        plan.setName("Pending");
        // The delay timer reads this data item, so each instance of this plan waits 3000.
        plan.addDataItemRef("Wait", "LONG", "3000");
        Node start = plan.addNode("Start", Node.START), delay = plan.addNode("Delay", Node.DELAY);
        Node review = plan.addNode("Review", Node.ACTIVITY), exit = plan.addNode("Exit", Node.EXIT);
        review.setRole("Managers");
        delay.addTimer(timer("Wait"));
        start.addArrow("go", 0, delay);
        delay.addArrow("waited", 0, review);
        review.addArrow("Approve", 0, exit);
        // createProcessDef returns the stored plan, and it is that plan's id that gets published.
        plan = plan.createProcessDef();
        admin.publishPlan(plan.getId());
        ProcessInstance pi = WFObjectFactory.getPlan(plan.getId(), admin).createProcessInstance();
        pi.start();
        pendingId = pi.getId();
        // The child is killed only after the Delay node reports state 3, and the 3 s timer has to
        // still be pending when that happens.
        await(() -> state(WFObjectFactory.getProcessInstance(pendingId, admin), "Delay") == 3, 20000);
        // waitFor makes sure the child has ended before this JVM's server binds the same RMI port
        // and opens the same database.
        first.destroyForcibly().waitFor();

        // Because sysEnv is reused, clients built from props reach this server exactly as they
        // reached the child.
        TransportFactory.initialize(sysEnv);
        TransportFactory.createServer(sysEnv);
        TransportFactory.run();
    }

    @AfterAll
    static void stop()
    {
        // This only has an effect if startStack failed between launching the child and killing it.
        if (first != null) first.destroyForcibly();
    }

    /**
     * Calls found every 100 ms. A result counts when it is non-null and not Boolean.FALSE, so the
     * same helper waits for boolean conditions and for lookups that return null until found. The
     * deadline is checked after each call, so found runs at least once. An exception thrown by
     * found ends the wait at once.
     */
    static <T> T await(Callable<T> found, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T t = found.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            if (System.currentTimeMillis() > end) fail("not reached within " + millis + " ms");
            Thread.sleep(100);
        }
    }

    /**
     * Returns the state of the first node instance with that name, or -1 if there is none yet, so
     * a poll comparing against 3 simply keeps waiting.
     */
    static int state(ProcessInstance pi, String node)
    {
        for (NodeInstance ni : pi.getNodeInstances())
            if (ni.getName().equals(node)) return ni.getState();
        return -1;
    }

    /**
     * setTime receives the name of a data item, so the delay comes from the instance's value of
     * that item.
     */
    static TimerDef timer(String uda)
    {
        TimerDef t = WFObjectFactory.getTimerDef(0);
        t.setName("after " + uda);
        t.setTime(uda);
        return t;
    }

    /**
     * Logs in to TWFServer; a refused log-in throws ModelException, which
     * logInTakesTheDirectoryPasswordOnly relies on.
     */
    static WFSession session(String user, String password) throws ModelException
    {
        WFSession s = WFObjectFactory.getWFSession();
        s.initForApplication(null, props);
        s.logIn("TWFServer", user, password);
        return s;
    }

    static WFAdminSession adminSession() throws ModelException
    {
        WFAdminSession s = WFObjectFactory.getWFAdminSession();
        s.initForApplication(null, props);
        s.logIn("TWFServer", "admin", "admin");
        return s;
    }

    /**
     * Polls for up to 20 s and returns the user's first work item for this instance. The list is
     * closed each round before its contents are checked.
     */
    static WorkItem workItem(WFSession user, long piId) throws Exception
    {
        return await(() -> {
            WFObjectList list = WFObjectFactory.getWFObjectList(user);
            // The instance id is passed as a quoted string literal inside the filter value.
            list.addFilter(5, "=", "'" + piId + "'");
            list.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
            Object[] items = list.getAllObjects();
            list.closeList();
            return items.length > 0 ? (WorkItem) items[0] : null;
        }, 20000);
    }

    static void awaitClosed(WFSession s, long piId) throws Exception
    {
        // A process instance is fetched again on each poll, so its state reflects the server's
        // latest change.
        await(() -> WFObjectFactory.getProcessInstance(piId, s).getState() == ProcessInstance.CLOSED, 20000);
    }

    @Test
    void logInTakesTheDirectoryPasswordOnly() throws Exception
    {
        WFSession jdoe = session("jdoe", "jdoe");
        assertEquals("jdoe", jdoe.getUserName());
        jdoe.logOut();
        // The same user and password that just opened a session are refused on an admin session,
        // so admin rights are checked apart from the password.
        assertThrows(ModelException.class, () -> session("jdoe", "wrong"));
        WFAdminSession notAdmin = WFObjectFactory.getWFAdminSession();
        notAdmin.initForApplication(null, props);
        assertThrows(ModelException.class, () -> notAdmin.logIn("TWFServer", "jdoe", "jdoe"));
    }

    @Test
    void newVersionCopiesThePlanAsTheNextDraftOfItsName() throws Exception
    {
        WFAdminSession admin = adminSession();
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        plan.setName("Expense");
        Node start = plan.addNode("Start", Node.START), review = plan.addNode("Review", Node.ACTIVITY), exit = plan.addNode("Exit", Node.EXIT);
        review.setRole("Managers");
        start.addArrow("Submit", 0, review);
        review.addArrow("Approve", 0, exit);
        plan = plan.createProcessDef();
        admin.publishPlan(plan.getId());

        // A new version is made from the published Expense plan. The copy gets a new id, starts as
        // a draft and keeps all 3 nodes.
        Plan copy = admin.createPlanVersion("Expense", "second", "1.0");
        assertNotEquals(plan.getId(), copy.getId());
        assertEquals(Plan.DRAFT, copy.getState());
        assertEquals(3, copy.getNodes().length);
        // Two entries: the published original and this copy. No other test uses the name Expense.
        assertEquals(2, admin.getPlanVersionHistory("Expense").length);
        admin.logOut();
    }

    @Test
    void splitConditionDelayAndSubProcessRunToTheJoinAndExit() throws Exception
    {
        WFAdminSession admin = adminSession();
        Plan child = WFObjectFactory.getPlan();
        child.setWFSession(admin);
        child.setName("Child");
        Node cs = child.addNode("Start", Node.START), ce = child.addNode("Exit", Node.EXIT);
        cs.addArrow("through", 0, ce);
        child = child.createProcessDef();
        admin.publishPlan(child.getId());

        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        plan.setName("Parallel");
        // Amount 500 is compared against 100 on both branches, so only the big branch may fire;
        // the final assertFalse checks that Small never completed.
        plan.addDataItemRef("Amount", "INTEGER", "500");
        plan.addDataItemRef("Wait", "LONG", "500");
        Node start = plan.addNode("Start", Node.START), split = plan.addNode("Split", Node.OR);
        Node check = plan.addNode("Check", Node.CONDITION), delay = plan.addNode("Delay", Node.DELAY);
        Node sub = plan.addNode("Sub", Node.SUBPROCESS), join = plan.addNode("Join", Node.AND);
        Node exit = plan.addNode("Exit", Node.EXIT), small = plan.addNode("Small", Node.EXIT);
        start.addArrow("go", 0, split);
        split.addArrow("a", 0, check);
        split.addArrow("b", 0, sub);
        check.addArrow("big", 0, delay);
        check.addArrow("small", 0, small);
        ConditionSpec cond = check.getConditionSpec();
        cond.setConditionAttribute("Amount");
        cond.setCondBranchSpecInfo("big", 4, "100", false);
        cond.setCondBranchSpecInfo("small", 3, "100", true);
        delay.addTimer(timer("Wait"));
        // The sub-process refers to Child by name, so Child is published first.
        sub.setSubPlanName("Child");
        delay.addArrow("waited", 0, join);
        sub.addArrow("done", 0, join);
        join.addArrow("end", 0, exit);
        plan = plan.createProcessDef();
        admin.publishPlan(plan.getId());

        ProcessInstance pi = WFObjectFactory.getPlan(plan.getId(), admin).createProcessInstance();
        pi.start();
        awaitClosed(admin, pi.getId());
        List<String> done = new ArrayList<>();
        for (NodeInstance ni : WFObjectFactory.getProcessInstance(pi.getId(), admin).getNodeInstances())
            if (ni.getState() == 5) done.add(ni.getName());
        // Join completing shows that both branches of the split arrived, the delayed one and the
        // sub-process one.
        assertTrue(done.containsAll(List.of("Split", "Check", "Delay", "Sub", "Join", "Exit")), done.toString());
        assertFalse(done.contains("Small"), done.toString());
        admin.logOut();
    }

    /** The work item of the role is accepted and its choice closes the instance, with its history. */
    @Test
    void timerPendingAtRestartFiresAndTheWorkGoesOn() throws Exception
    {
        WFSession jdoe = session("jdoe", "jdoe");
        // pendingId was created by the killed child; a work item appearing here means this JVM's
        // server fired the timer it found pending in the database.
        WorkItem wi = workItem(jdoe, pendingId);
        wi.accept();
        wi.makeChoice("Approve");
        awaitClosed(jdoe, pendingId);
        StringBuilder history = new StringBuilder();
        // The history entries of the listed kinds are joined into one string. __TimerEvent shows
        // the timer fired, and Approve shows the choice was recorded.
        for (IflowEnumeration e = WFObjectFactory.getProcessInstance(pendingId, jdoe).getHistory(new int[] {30, 31, 32, 40}); e.hasMoreElements();)
            history.append(e.nextElement());
        assertTrue(history.toString().contains("__TimerEvent") && history.toString().contains("Approve"), history.toString());
        jdoe.logOut();
    }

    /** An @agent activity: the HTTP agent posts the request UDA to the stand-in, keeps its answer and chooses. */
    @Test
    void agentActivityKeepsTheAgentsAnswerAndTakesItsChoice() throws Exception
    {
        // The HTTP peer starts on a free port, and http.xml is written with that port before the
        // plan runs.
        HttpServer peer = httppeer.HttpPeerStandIn.start(0);
        try {
            Files.writeString(dir.resolve("http.xml"), "<HTTPAgent><HTTPBaseURL method=\"POST\" followRedirects=\"false\">http://127.0.0.1:"
                + peer.getAddress().getPort() + "/order</HTTPBaseURL><HTTPRequestUDA>Req</HTTPRequestUDA>"
                + "<HTTPAgentStatusUDA>Status</HTTPAgentStatusUDA><HTTPResponseUDA>Resp</HTTPResponseUDA></HTTPAgent>");
            WFAdminSession admin = adminSession();
            Plan plan = WFObjectFactory.getPlan();
            plan.setWFSession(admin);
            plan.setName("Agent");
            plan.addDataItemRef("Req", "STRING", "ship it");
            plan.addDataItemRef("Status", "STRING", "");
            plan.addDataItemRef("Resp", "STRING", "");
            Node start = plan.addNode("Start", Node.START), call = plan.addNode("Call", Node.ACTIVITY), exit = plan.addNode("Exit", Node.EXIT);
            // The role names the @Http agent from agentsConfig.xml, so no user gets the item; the
            // agent completes the activity and takes the Done choice.
            call.setRole("@Http");
            start.addArrow("go", 0, call);
            call.addArrow("Done", 0, exit);
            plan = plan.createProcessDef();
            admin.publishPlan(plan.getId());
            ProcessInstance pi = WFObjectFactory.getPlan(plan.getId(), admin).createProcessInstance();
            pi.start();
            awaitClosed(admin, pi.getId());
            pi = WFObjectFactory.getProcessInstance(pi.getId(), admin);
            assertEquals(5, state(pi, "Exit"));
            // Status holds the HTTP answer's code and reason. Resp containing the Req text shows
            // the peer's answer was kept as sent back.
            assertEquals("200,OK", pi.getDataItemValue("Status"));
            assertTrue(pi.getDataItemValue("Resp").contains(">ship it</Body>"), pi.getDataItemValue("Resp"));
            admin.logOut();
        } finally {
            peer.stop(0);
        }
    }

    /** Command 5 on the JMS command topic answers the user's open work items at its JMSReplyTo, a refused log-in an error. */
    @Test
    void jmsCommandAnswersMyWorkItems() throws Exception
    {
        WFAdminSession admin = adminSession();
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        // The XPDL path is relative to the working directory the tests run in.
        try (FileInputStream in = new FileInputStream("config/qa/SimpleFlow.xpdl")) {
            plan.convertFromXPDL(in);
        }
        ProcessInstance pi = plan.createProcessDef().createProcessInstance();
        pi.start();
        // Waiting for the admin's work item first guarantees that the JMS reply has one to list.
        WorkItem wi = workItem(admin, pi.getId());
        TopicConnection c = new ActiveMQConnectionFactory(jmsUrl).createTopicConnection();
        try {
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The reply subscriber is created and the connection started before any command is
            // published, so no reply is lost on the temporary topic.
            TemporaryTopic replyTo = s.createTemporaryTopic();
            TopicSubscriber replies = s.createSubscriber(replyTo);
            c.start();
            String[] got = new String[2];
            // Round 0 uses the right password and round 1 a wrong one. Both replies arrive on the
            // same topic and are taken in order, each with a 20 s wait.
            for (int i = 0; i < 2; i++) {
                TextMessage m = s.createTextMessage("<iFlowJMSCommand cmdId=\"5\"><user><name>admin</name><password>" + (i == 0 ? "admin" : "wrong")
                    + "</password></user><workitemScope><getMyWorkitems/></workitemScope></iFlowJMSCommand>");
                m.setJMSReplyTo(replyTo);
                s.createPublisher(s.createTopic("iflowCommandTopic")).publish(m);
                got[i] = ((TextMessage) replies.receive(20000)).getText();
            }
            // The correct log-in's reply must list this work item together with its instance id.
            assertTrue(got[0].contains("<workItem><workItemId>" + wi.getId() + "</workItemId><processId>" + pi.getId() + "</processId>"), got[0]);
            // The refused log-in's reply must carry the error element and no work item at all.
            assertTrue(got[1].contains("<error code=\"10125\">") && !got[1].contains("<workItem>"), got[1]);
        } finally {
            c.close();
        }
        admin.logOut();
    }
}
