/*
 * Starts a complete workflow server inside the test JVM, once for the class, and drives it through
 * the client API. The server runs on an H2 database, an LDAP directory read from an LDIF file, an
 * RMI event-log server, a GreenMail SMTP host and a watched input folder. Each test builds a plan
 * with newPlan, stores and publishes it with publish, starts instances, and then polls with await
 * for effects the server produces in the background, such as work items, data item values, states,
 * mails or database rows. Every session connects through props, so startStack must finish before
 * any test opens one. All tests share one database, so each assertion picks out its own instance
 * by id or by a data item value.
 */
package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.TestStack;
import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.ActivityNode;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import asappeer.RemoteProcessPeer;
import com.ralremex.eventlog.EventLogServerImpl;
import com.belnonex.iflow.server.impl.timerfactoryimpl.BusinessCalendar;
import com.belnonex.iflow.common.server.privatedata.javaaction.JavaAction;
import com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import directory.LdapStandIn;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Engine jobs on the server as ServerBootstrap starts it (TransportFactory.initialize,
 * createServer, run), over the DB, DD-framework and directory adapters on H2 and the LDAP
 * stand-in, on free ports with a private copy of twf.ini, driven through the client API.
 */
class EngineJobsTest
{
    // The server runs on until the JVM ends and keeps writing here, so the folder stays.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    /**
     * Holds only the RMI provider URL, set in startStack; every session and admin session passes
     * it to initForApplication.
     */
    static Properties props = new Properties();
    /**
     * Id of the instance that startStack starts and closes at once; closedInstanceIsArchived
     * expects a lookup of it to throw once it is archived.
     */
    static long archivedId;
    /**
     * SMTP host that receives the mails of timer mail actions; awaitMail reads its received
     * messages.
     */
    static GreenMail mail;


    /**
     * The servers are started in dependency order: directory, event-log registry, ini file,
     * adapters, mail adapter, then the engine itself.
     */
    @BeforeAll
    static void startStack() throws Exception
    {
        // Port 0 lets the directory pick any free port; getListenPort reads back the one it bound.
        int ldap = LdapStandIn.start("stubs/directory.ldif", 0, null).getListenPort();
        int rmi = TestStack.freePort(), analytics = TestStack.freePort();
        // The event-log server with the analytics engine's stand-in, recording under dir.
        System.setProperty("vmae.data", dir.resolve("analytics").toString());
        // Policy file for the security manager that dropSecurityManager removes after the class.
        System.setProperty("java.security.policy", "config/eventlog.policy");
        // Naming.rebind needs a registry listening on that port, so the registry must be created
        // first.
        LocateRegistry.createRegistry(analytics);
        Naming.rebind("//localhost:" + analytics + "/EventLogServer", new EventLogServerImpl(dir.resolve("analytics").toString()));
        // Copied into a HashMap because Map.of is immutable and TWFServerRoot and SMTPServerPort
        // are added later. In the H2 URL, AUTO_SERVER=TRUE lets the test's own JDBC connections
        // open the same database file while the server holds it. INIT runs the schema script on
        // every connection. AutoProcessArchive=true turns on the archiving that two tests check.
        Map<String, String> set = new java.util.HashMap<>(Map.of("RMIPort", "" + rmi,
            "DBADriverUrl", "jdbc:h2:" + dir.resolve("twf") + ";MODE=MSSQLServer;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'config/schema.sql'",
            "DIRAdapterURL", "ldap://localhost:" + ldap + "/o=company.example",
            "DMSRoot", dir.resolve("dms/FormsRepository").toString(),
            "SMSAdapterName", "", "JmsFactory", "", "TWFServerProactiveNotification", "false", "AutoProcessArchive", "true", "AnalyticsServerPort", "" + analytics));
        // The server's file listener watches the folder its FileListener.xml names.
        Path root = Files.createDirectories(dir.resolve("root"));
        // The input folder must exist before the listener scans it;
        // triggerEventStartsAnInstanceWithTheEventData drops its event file here.
        Files.createDirectories(dir.resolve("in"));
        // Processed files are moved to done on success or to error on failure, so a dropped file
        // is handled only once.
        Files.writeString(root.resolve("FileListener.xml"), "<FileListenerConfiguration><Directory><Path>" + dir.resolve("in")
            + "</Path><ScanInterval>100</ScanInterval><StableTime>100</StableTime><OnSuccess><Move>" + dir.resolve("done")
            + "</Move></OnSuccess><OnError><Move>" + dir.resolve("error") + "</Move></OnError></Directory></FileListenerConfiguration>");
        // The server reads FileListener.xml from this root folder.
        set.put("TWFServerRoot", root.toString());
        // The mail host of the e-mail adapter.
        int smtp = TestStack.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        set.put("SMTPServerPort", "" + smtp);
        // writeIni writes the settings into an ini file and returns its path; every later
        // component reads that path.
        Path iniFile = TestStack.writeIni(dir, set);
        // Appended to the written file rather than put in the map, so the ini also names the
        // analytics host the event-log registry runs on.
        Files.writeString(iniFile, "AnalyticsServerName=localhost\n", java.nio.file.StandardOpenOption.APPEND);
        // The returned environment is shared by the mail adapter and the engine.
        SystemEnvironment sysEnv = TestStack.startAdapters(iniFile);
        // Assigned before createEmailAdapter, so the adapter works from the same environment as
        // the engine.
        com.belnonex.iflow.notificationadapters.emailadapter.Env.sysEnv = sysEnv;
        com.belnonex.iflow.notificationadapters.emailadapter.impl.TransportFactory.createEmailAdapter(SystemEnvironment.vSMTPAdapterName, iniFile.toString());
        com.belnonex.iflow.notificationadapters.emailadapter.impl.TransportFactory.run();
        // Every session opened by session or admin connects through this URL, on the engine's RMI
        // port.
        props.setProperty("java.naming.provider.url", "rmi://localhost:" + rmi);
        // Sends debug output to the server log file, which planCommitBeanActionCallsTheBean
        // searches for its error line.
        new com.belnonex.iflow.common.DebugLog("EngineJobsTest").setOutput(SystemEnvironment.vTWFServerLogFile, false);
        // Engine start-up in the order initialize, createServer, run; sessions can be opened only
        // after run.
        TransportFactory.initialize(sysEnv);
        TransportFactory.createServer(sysEnv);
        TransportFactory.run();

        // Closed at once; archived 30 s later (ArchiveTimerTask), while the other tests run.
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Archived");
        // Start leads straight to Exit, so the instance closes as soon as it starts.
        plan.addNode("Start", Node.START).addArrow("go", 0, plan.addNode("Exit", Node.EXIT));
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        // Only the id is kept; closedInstanceIsArchived checks it about 30 s later.
        archivedId = pi.getId();
    }

    /** Later test classes in this JVM run without the event-log client's security manager. */
    @AfterAll
    static void dropSecurityManager()
    {
        // Clears the security manager that the event-log client set up, so other test classes in
        // this JVM run without it.
        System.setSecurityManager(null);
    }

    /**
     * Same as await with a 20000 ms limit.
     */
    static <T> T await(Callable<T> found) throws Exception
    {
        return await(found, 20000);
    }

    /**
     * Calls found about every 100 ms and returns its first result that is neither null nor
     * Boolean.FALSE, so a Callable<Boolean> keeps polling while it returns false and any other
     * object counts as found. The deadline is checked after each call, so found runs at least once
     * even with millis 0. An exception thrown by found ends the wait at once and is not retried.
     * With 20000 ms that is about 200 calls before fail.
     */
    static <T> T await(Callable<T> found, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T t = found.call();
            // The null check comes first; the FALSE check lets Boolean predicates and object
            // lookups share one loop.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            // fail throws, so the loop ends here on time-out.
            if (System.currentTimeMillis() > end) fail("not reached within " + millis + " ms");
            Thread.sleep(100);
        }
    }

    static WFSession session(String user) throws ModelException
    {
        // Each call opens a new session that is never logged out; the password is the user name.
        WFSession s = WFObjectFactory.getWFSession();
        s.initForApplication(null, props);
        s.logIn("TWFServer", user, user);
        return s;
    }

    static WFAdminSession admin() throws ModelException
    {
        // Logs in as admin, with admin as the password, on the same TWFServer server name that
        // session uses.
        WFAdminSession s = WFObjectFactory.getWFAdminSession();
        s.initForApplication(null, props);
        s.logIn("TWFServer", "admin", "admin");
        return s;
    }

    static Plan newPlan(WFAdminSession admin, String name)
    {
        // The plan needs the admin session before it is stored; a null name is allowed, and
        // convertFromXPDL then supplies one.
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        plan.setName(name);
        return plan;
    }

    static Plan publish(WFAdminSession admin, Plan plan) throws ModelException
    {
        // createProcessDef stores the plan and returns the stored copy, whose id is published.
        plan = plan.createProcessDef();
        admin.publishPlan(plan.getId());
        // Reloads the published plan from the server, so callers see the ids of stored nodes and
        // the stored timers; eeTriggerObjectsStartLocateAndChoose and
        // processTimerRunsItsScriptTask depend on that.
        return WFObjectFactory.getPlan(plan.getId(), admin);
    }

    static WorkItem workItem(WFSession user, long piId) throws Exception
    {
        // Polls the user's work-item list for up to 20 s until it holds an item of that instance,
        // then returns the first such item; the list is opened and closed on each poll.
        return await(() -> {
            WFObjectList list = WFObjectFactory.getWFObjectList(user);
            // The instance id is compared as a quoted string value.
            list.addFilter(5, "=", "'" + piId + "'");
            list.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
            Object[] items = list.getAllObjects();
            list.closeList();
            return items.length > 0 ? (WorkItem) items[0] : null;
        });
    }

    /** Start and epilogue scripts through uda and sec, the activity's body script through the JS extension functions. */
    @Test
    void scriptsSetDataItemsThroughUdaSecAndTheExtensionFunctions() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Scripted");
        plan.addDataItemRef("Amount", "LONG", "40");
        plan.addDataItemRef("Status", "STRING", "new");
        plan.addDataItemRef("Seen", "STRING", "");
        Node start = plan.addNode("Start", Node.START), review = plan.addNode("Review", Node.ACTIVITY);
        Node exit = plan.addNode("Exit", Node.EXIT);
        // Runs at start: Amount 40 + 2 gives 42, and Status becomes 'started ' plus the process
        // name, 'started Scripted'.
        plan.setInitScript("uda.Amount = uda.Amount + 2; uda.Status = 'started ' + sec.getProcessName();");
        review.setRole("Managers");
        // Runs when Review is reached, after the start script, so it reads the new Status and Seen
        // becomes 'started Scripted at Review'.
        review.setPrologueScript("setProcessAttribute('Seen', 'STRING', getProcessAttribute('Status') + ' at ' + getActivityName());");
        // Runs after the choice, so the actor is the user who made it, jdoe.
        review.setEpilogueScript("uda.Status = 'reviewed by ' + sec.getActor();");
        start.addArrow("go", 0, review);
        review.addArrow("Done", 0, exit);
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();

        // Waiting for jdoe's work item ensures the start script and the prologue have run before
        // the values are read.
        WorkItem wi = workItem(session("jdoe"), pi.getId());
        ProcessInstance read = WFObjectFactory.getProcessInstance(pi.getId(), admin);
        // LONG values come back as strings, so 42 is compared as "42".
        assertEquals("42", read.getDataItemValue("Amount"));
        assertEquals("started Scripted", read.getDataItemValue("Status"));
        assertEquals("started Scripted at Review", read.getDataItemValue("Seen"));
        wi.makeChoice("Done");
        // The epilogue runs after makeChoice returns, so its result is polled for rather than read
        // once.
        await(() -> "reviewed by jdoe".equals(WFObjectFactory.getProcessInstance(pi.getId(), admin).getDataItemValue("Status")));
    }

    /** A trigger's scripts read the event XML (sent, or a file dropped) and start an instance with its data. */
    @Test
    void triggerEventStartsAnInstanceWithTheEventData() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Shipping");
        plan.addDataItemRef("OrderId", "STRING", "");
        Node start = plan.addNode("Start", Node.START), review = plan.addNode("Ship", Node.ACTIVITY);
        review.setRole("Managers");
        start.addArrow("go", 0, review);
        review.addArrow("Shipped", 0, plan.addNode("Exit", Node.EXIT));
        // The condition holds only for a document with a shiporder root; the action copies its
        // orderid attribute into OrderId before starting the instance.
        trigger(plan, "eventData.getXMLData('count(/shiporder)') > 0",
            "pi.uda.OrderId = eventData.getXMLData('/shiporder/@orderid'); pi.startNewProcess();");
        publish(admin, plan);

        WFSession jdoe = session("jdoe");
        // Well-formed XML without a shiporder root fails the condition, so no instance starts.
        TriggerResult none = WFObjectFactory.processTriggerEvent("<invoice/>", jdoe);
        assertEquals(0, none.getStartedProcessInstanceIds().length);
        // Malformed XML is reported as a parse error, not as a failed condition.
        assertTrue(WFObjectFactory.processTriggerEvent("<shiporder", jdoe).wasEventParseError());
        // Sets OrderId to 889923 in the one instance it starts.
        TriggerResult result = WFObjectFactory.processTriggerEvent("<shiporder orderid='889923'><to>A</to></shiporder>", jdoe);
        assertTrue(result.succeeded());
        long[] started = result.getStartedProcessInstanceIds();
        assertEquals(1, started.length);
        assertEquals("889923", WFObjectFactory.getProcessInstance(started[0], admin).getDataItemValue("OrderId"));
        // Taking Shipped leads to Exit and closes the started instance.
        workItem(jdoe, started[0]).makeChoice("Shipped");

        // The same through the server's file listener: an event file dropped into its folder.
        Files.writeString(dir.resolve("in/order.xml"), "<shiporder orderid='F-1'/>");
        // The instance id of the dropped file is not known, so jdoe's work items are scanned for
        // one whose instance holds OrderId F-1.
        await(() -> {
            WFObjectList list = WFObjectFactory.getWFObjectList(jdoe);
            list.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
            Object[] items = list.getAllObjects();
            list.closeList();
            for (Object o : items)
                if ("F-1".equals(WFObjectFactory.getProcessInstance(((WorkItem) o).getProcessInstanceId(), admin).getDataItemValue("OrderId")))
                    return true;
            return false;
        });
    }

    /** The plan's one process trigger; it gets its id when the plan is stored. */
    static void trigger(Plan plan, String conditions, String actions) throws Exception
    {
        // state 1 and the label order are passed to the plan as they stand; description and hint
        // are both set to the empty string.
        TriggerDefinitionStruct t = new TriggerDefinitionStruct();
        t.state = 1;
        t.label = "order";
        t.description = t.hint = "";
        t.conditions = conditions;
        t.actions = actions;
        // Plan has no setter for its triggers, so the private field is set through reflection.
        // getDeclaredField finds only a field declared in the plan's own runtime class, and throws
        // NoSuchFieldException otherwise.
        Field triggers = plan.getClass().getDeclaredField("triggers");
        triggers.setAccessible(true);
        // Replaces any earlier triggers of the plan with this single one.
        triggers.set(plan, new TriggerDefinitionStruct[] {t});
    }

    /** The shipped Employee plan: its Review activity's trigger (read from the XPDL) runs with that activity's id as adid and takes the choice of the instance it locates. */
    @Test
    void activityTriggerTakesTheChoiceOfTheInstanceItLocates() throws Exception
    {
        WFAdminSession admin = admin();
        Path samples = Path.of("config/qa/Triggers");
        // The trigger event definitions go into dms/Config beside the forms repository, replacing
        // a copy left by an earlier run.
        Files.createDirectories(dir.resolve("dms/Config"));
        Files.copy(samples.resolve("TriggerEventDef.xml"), dir.resolve("dms/Config/TriggerEventDef.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // No name is given; the XPDL import supplies it.
        Plan plan = newPlan(admin, null);
        try (java.io.InputStream in = Files.newInputStream(samples.resolve("Employee.xpdl"))) {
            plan.convertFromXPDL(in);
        }
        publish(admin, plan);
        WFSession user = session("admin");
        // The insert event must start exactly one instance.
        long[] started = WFObjectFactory.processTriggerEvent(Files.readString(samples.resolve("employee_insert1.xml")), user).getStartedProcessInstanceIds();
        assertEquals(1, started.length);
        // Waiting for the work item ensures the instance has reached Review before the update
        // event tries to take its choice.
        workItem(user, started[0]);
        TriggerResult result = WFObjectFactory.processTriggerEvent(Files.readString(samples.resolve("employee_update1.xml")), user);
        // The message supplier lists the trigger's exceptions only when the count is wrong.
        assertEquals(1, result.getChoicesMade().length, () -> java.util.Arrays.toString(result.getExceptions()));
        assertEquals(started[0], result.getChoicesMade()[0].getProcessInstanceId());
        await(() -> WFObjectFactory.getProcessInstance(started[0], admin).getState() == ProcessInstance.CLOSED);
    }

    /** With ServerType=EE the trigger objects are the EE ones: pi starts an instance, piLocator finds it by its data item, piObj takes its choice. */
    @Test
    void eeTriggerObjectsStartLocateAndChoose() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "EE shipping");
        plan.addDataItemRef("OrderId", "STRING", "");
        plan.addDataItemRef("__usedWithLists", "STRING", "OrderId"); // the data items the locator can match
        Node start = plan.addNode("Start", Node.START), ship = plan.addNode("Ship", Node.ACTIVITY);
        ship.setRole("Managers");
        start.addArrow("go", 0, ship);
        ship.addArrow("Shipped", 0, plan.addNode("Exit", Node.EXIT));
        // Without a shipped attribute the script starts an instance holding the order id. With
        // one, it locates the instance by the activity id in shipped and OrderId, then makes the
        // choice Shipped in the first instance found.
        trigger(plan, "eventData.getXMLData('count(/eeorder)') > 0",
            "var id = eventData.getXMLData('/eeorder/@id'), step = eventData.getXMLData('/eeorder/@shipped');"
            + "if (!step) { pi.uda.OrderId = id; pi.startNewProcess(); }"
            + "else { piLocator.setActDef(step); piLocator.addCorrelationMap('OrderId', id);"
            + " piObj.setProcInst('' + piLocator.locateProcessInstances()[0]); piObj.makeChoice(Number(step), 'Shipped'); }");
        // Node ids exist only after the plan is stored, so Ship's id is read from the reloaded,
        // published plan.
        long shipId = 0;
        for (Node n : publish(admin, plan).getNodes())
            if ("Ship".equals(n.getName())) shipId = n.getNodeId();
        WFSession jdoe = session("jdoe");
        // vServerType is a static setting of the whole server; the old value is restored in
        // finally so other tests see it.
        String type = SystemEnvironment.vServerType;
        SystemEnvironment.vServerType = "EE";
        try {
            // No shipped attribute, so this event takes the start branch.
            long[] started = WFObjectFactory.processTriggerEvent("<eeorder id='E-7'/>", jdoe).getStartedProcessInstanceIds();
            assertEquals(1, started.length);
            workItem(jdoe, started[0]);
            // Passes Ship's node id as shipped, which takes the choice branch for order E-7.
            TriggerResult result = WFObjectFactory.processTriggerEvent("<eeorder id='E-7' shipped='" + shipId + "'/>", jdoe);
            assertTrue(result.succeeded(), () -> java.util.Arrays.toString(result.getExceptions()));
            assertEquals(started[0], result.getChoicesMade()[0].getProcessInstanceId());
            await(() -> WFObjectFactory.getProcessInstance(started[0], admin).getState() == ProcessInstance.CLOSED);
            // A well-formed event whose script fails (no instance of that order) fails the trigger, not the event.
            TriggerResult unknown = WFObjectFactory.processTriggerEvent("<eeorder id='E-0' shipped='" + shipId + "'/>", jdoe);
            // Both flags are checked, so a malformed event would not pass here.
            assertTrue(unknown.wasTriggerEvaluationError() && !unknown.wasEventParseError());
        } finally {
            SystemEnvironment.vServerType = type;
        }
    }

    /** Three assignees vote; the majority's arrow is taken once all have voted. */
    @Test
    void votingActivityTakesTheMajoritysArrow() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Vote");
        Node start = plan.addNode("Start", Node.START), vote = plan.addNode("Ballot", Node.VOTING);
        Node yes = plan.addNode("Carried", Node.ACTIVITY), exit = plan.addNode("Exit", Node.EXIT);
        // The three voters below act in the iFlowReport role; Carried goes to Managers.
        vote.setRole("iFlowReport");
        yes.setRole("Managers");
        start.addArrow("go", 0, vote);
        vote.addArrow("Yes", 0, yes);
        vote.addArrow("No", 0, exit);
        yes.addArrow("Done", 0, exit);
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        // Two votes for Yes against one for No, so the majority arrow is Yes, which leads to
        // Carried.
        for (String[] v : new String[][] {{"jdoe", "Yes"}, {"admin", "No"}, {"iflow", "Yes"}})
            workItem(session(v[0]), pi.getId()).makeChoice(v[1]);
        // Polls jdoe's work item until it is named Carried, since the Ballot item may still be
        // listed first; each poll also runs workItem's own wait.
        assertEquals("Carried", await(() -> {
            WorkItem wi = workItem(session("jdoe"), pi.getId());
            return wi.getName().equals("Carried") ? wi.getName() : null;
        }));
    }

    /**
     * An activity's timers run their tasks: one mails the message its data items make up, one runs
     * the script its data item holds; a later one whose mail names no sender fails, which puts
     * the instance in its exception state (10), as every event that fails in the background does.
     */
    @Test
    void activityTimerRunsItsScriptTask() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Timed");
        // Due (300) is less than Later (1500), so the mail and script timers fire before the
        // failing one.
        plan.addDataItemRef("Due", "LONG", "300");
        plan.addDataItemRef("Later", "LONG", "1500");
        plan.addDataItemRef("OnDue", "STRING", "uda.Escalated = 'yes at ' + getActivityName();");
        plan.addDataItemRef("Escalated", "STRING", "no");
        Node start = plan.addNode("Start", Node.START), wait = plan.addNode("Wait", Node.ACTIVITY);
        wait.setRole("Managers");
        // mailAction also adds MailTo, MailFrom, MailSubject and MailBody, so it must run before
        // the failing action below names MailTo.
        wait.addTimer(timer("Due", mailAction(plan, "Activity reminder")));
        // The script action names the data item OnDue, which holds the script it runs, not the
        // script text itself.
        TimerAction script = WFObjectFactory.getTimerAction(TimerAction.SCRIPT);
        script.setScriptAction("OnDue");
        wait.addTimer(timer("Due", script));
        // Only a recipient is set, no sender; this is the mail that fails.
        TimerAction failing = WFObjectFactory.getTimerAction(TimerAction.SEND_MAIL);
        failing.setSendMailActionTo("MailTo");
        wait.addTimer(timer("Later", failing));
        start.addArrow("go", 0, wait);
        wait.addArrow("Done", 0, plan.addNode("Exit", Node.EXIT));
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        // Waits for the Due mail first, then the script's effect, then the state set by the
        // failing Later timer.
        awaitMail("Activity reminder");
        await(() -> "yes at Wait".equals(WFObjectFactory.getProcessInstance(pi.getId(), admin).getDataItemValue("Escalated")));
        await(() -> WFObjectFactory.getProcessInstance(pi.getId(), admin).getState() == 10);
    }

    /** A relative timer due after the time the data item holds, with its actions. */
    static TimerDef timer(String time, TimerAction... actions)
    {
        // Kind 0 is used for every relative timer built here.
        TimerDef t = WFObjectFactory.getTimerDef(0);
        // Name and time are both the data item's name; the time is read from that data item.
        t.setName(time);
        t.setTime(time);
        // Actions are added in the order given; processTimerRunsItsScriptTask reads the mail
        // action back at index 2.
        for (TimerAction a : actions)
            t.addTimerAction(a);
        return t;
    }

    /** With AutoProcessArchive, the instance closed at start-up is archived after the archive timer. */
    @Test
    void closedInstanceIsArchived() throws Exception
    {
        WFAdminSession admin = admin();
        // The list holds the archived processes' labels, so the plan name Archived is searched
        // for; 45 s covers the 30 s archive delay.
        await(() -> {
            WFObjectList list = WFObjectFactory.getWFObjectList(admin);
            list.openList(WFObjectListImpl.LIST_ARCHIVED_PROCESSES);
            Object[] labels = list.getAllObjects();
            list.closeList();
            return java.util.Arrays.asList(labels).contains("Archived");
        }, 45000);
        // Once archived, the instance is no longer found, so reading its state throws
        // ModelException.
        assertThrows(ModelException.class, () -> WFObjectFactory.getProcessInstance(archivedId, admin).getState());
    }

    /** An archived instance keeps the timers still pending for it, not those of another instance. */
    @Test
    void archiveKeepsOnlyTheInstancesOwnTimers() throws Exception
    {
        WFAdminSession admin = admin();
        Plan waiting = newPlan(admin, "Waiting");
        // Due is large, so the other instance's timer is still pending when this test's instance
        // is archived.
        waiting.addDataItemRef("Due", "LONG", "3600000");
        waiting.addDataItemRef("OnDue", "STRING", "uda.Due = 1;");
        Node start = waiting.addNode("Start", Node.START), wait = waiting.addNode("Wait", Node.ACTIVITY);
        wait.setRole("Managers");
        TimerAction script = WFObjectFactory.getTimerAction(TimerAction.SCRIPT);
        script.setScriptAction("OnDue");
        wait.addTimer(timer("Due", script));
        start.addArrow("go", 0, wait);
        wait.addArrow("Done", 0, waiting.addNode("Exit", Node.EXIT));
        // The other instance waits at Wait with that timer pending while the next instance is
        // archived.
        ProcessInstance other = publish(admin, waiting).createProcessInstance();
        other.start();
        // Waiting for jdoe's work item ensures the other instance has reached Wait, and so its
        // timer, first.
        WorkItem wi = workItem(session("jdoe"), other.getId());
        Plan plan = newPlan(admin, "Archived alone");
        plan.addNode("Start", Node.START).addArrow("go", 0, plan.addNode("Exit", Node.EXIT));
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        // Reads the archived XML straight from the server's H2 file, polling up to 45 s until a
        // row with this instance's id appears.
        String xml = await(() -> {
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:" + dir.resolve("twf") + ";AUTO_SERVER=TRUE", "sa", "iflow");
                    java.sql.PreparedStatement ps = c.prepareStatement("SELECT xmlString FROM ArchivedProcessInstance WHERE id = ?")) {
                ps.setLong(1, pi.getId());
                java.sql.ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        }, 45000);
        // Turns the stored XML back into the archived instance's structure.
        var archived = (com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct)
            com.belnonex.iflow.common.server.privatedata.PrivateDataXML.fromXML(xml);
        // Archived alone has no timers, so a nonzero count would mean timers of another instance
        // were archived with it.
        assertEquals(0, archived.unHandledTimerEvents.length);
        // Ends the other instance so it no longer waits on its timer.
        wi.makeChoice("Done");
    }

    /** Remote sub-process nodes create their instance at the ASAP and SWAP peer, with the mapped data. */
    @Test
    void remoteSubProcessCreatesTheInstanceAtThePeer() throws Exception
    {
        // Port 0 lets the peer choose a free port, read back from its address.
        int port = RemoteProcessPeer.start(0, "admin", "admin", "Ref").getAddress().getPort();
        WFAdminSession admin = admin();
        // The same plan is built for each protocol, with the protocol in the plan name and the
        // data, so the two runs are told apart.
        for (String protocol : new String[] {"asap", "swap"}) {
            Plan plan = newPlan(admin, "Remote" + protocol);
            plan.addDataItemRef("Order", "STRING", "PO-" + protocol);
            Node start = plan.addNode("Start", Node.START), remote = plan.addNode("Peer", Node.REMOTE_SUBPROCESS);
            // The sub-plan name is the protocol, a colon and the peer's factory URL.
            remote.setSubPlanName(protocol + ":http://127.0.0.1:" + port + "/factory");
            remote.addDataMappingElement("Order", "Ref", 1);
            start.addArrow("go", 0, remote);
            remote.addArrow("done", 0, plan.addNode("Exit", Node.EXIT));
            ProcessInstance pi = publish(admin, plan).createProcessInstance();
            pi.start();
            // Picks the peer's record of a created instance that ends with the mapped data,
            // Ref=PO-asap or Ref=PO-swap.
            String made = await(() -> RemoteProcessPeer.created().stream().filter(c -> c.endsWith("Ref=PO-" + protocol)).findFirst().orElse(null));
            // The record must start with the protocol, a space and an instance URL on the peer's
            // port.
            assertTrue(made.startsWith(protocol + " http://127.0.0.1:" + port + "/instance/"), made);
        }
    }

    /** A chained process node creates and starts the named plan's instance, with the mapped data, and the parent goes on. */
    @Test
    void chainedProcessStartsTheNamedPlan() throws Exception
    {
        WFAdminSession admin = admin();
        Plan child = newPlan(admin, "ChainedChild");
        child.addDataItemRef("Ref", "STRING", "");
        Node cs = child.addNode("Start", Node.START), ship = child.addNode("Ship", Node.ACTIVITY);
        ship.setRole("Managers");
        cs.addArrow("go", 0, ship);
        ship.addArrow("Shipped", 0, child.addNode("Exit", Node.EXIT));
        // The child plan is published first, so the chain node can find it by name.
        publish(admin, child);
        Plan plan = newPlan(admin, "Chaining");
        plan.addDataItemRef("Order", "STRING", "PO-7");
        Node start = plan.addNode("Start", Node.START), chain = plan.addNode("Chain", Node.CHAINED_PROCESS);
        chain.setSubPlanName("ChainedChild");
        chain.addDataMappingElement("Order", "Ref", 1);
        start.addArrow("go", 0, chain);
        chain.addArrow("done", 0, plan.addNode("Exit", Node.EXIT));
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        WFSession jdoe = session("jdoe");
        // The child's id is not returned to the parent, so jdoe's items are scanned for the one
        // whose instance got Ref PO-7 through the mapping.
        WorkItem wi = await(() -> {
            WFObjectList list = WFObjectFactory.getWFObjectList(jdoe);
            list.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
            Object[] items = list.getAllObjects();
            list.closeList();
            for (Object o : items)
                if ("PO-7".equals(WFObjectFactory.getProcessInstance(((WorkItem) o).getProcessInstanceId(), admin).getDataItemValue("Ref")))
                    return (WorkItem) o;
            return null;
        });
        assertEquals("Ship", wi.getName());
        // The parent closes while the child is still open, which shows that it does not wait for
        // the child.
        await(() -> WFObjectFactory.getProcessInstance(pi.getId(), admin).getState() == ProcessInstance.CLOSED);
        wi.makeChoice("Shipped");
        // Choosing Shipped closes the child instance as well.
        await(() -> WFObjectFactory.getProcessInstance(wi.getProcessInstanceId(), admin).getState() == ProcessInstance.CLOSED);
    }

    /**
     * With AnalyticsServerName set, the engine's history reaches the analytics engine as VM events,
     * two for the start that reaches an activity and two for the choice that ends the instance.
     */
    @Test
    void analyticsEventsReachTheEventLogServer() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Measured");
        Node start = plan.addNode("Start", Node.START), step = plan.addNode("Step", Node.ACTIVITY);
        step.setRole("Managers");
        start.addArrow("go", 0, step);
        step.addArrow("Done", 0, plan.addNode("Exit", Node.EXIT));
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        workItem(session("jdoe"), pi.getId()).makeChoice("Done");
        // Two events come from the start that reaches Step and two from the choice that ends the
        // instance, in sequence order.
        String expected = "[WORKFLOWCREATE, ARRIVEACTIVITY, COMPLETEACTIVITY, WORKFLOWTERMINATE]";
        await(() -> {
            java.util.List<String> types = new java.util.ArrayList<>();
            // Reads the analytics database kept under dir/analytics.
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:" + dir + "/analytics/vmae;AUTO_SERVER=TRUE", "sa", "");
                    java.sql.PreparedStatement ps = c.prepareStatement("SELECT EventType FROM F_Events WHERE ProcessInstanceId = ? ORDER BY SequenceId")) {
                // The instance id is stored as text.
                ps.setString(1, "" + pi.getId());
                java.sql.ResultSet rs = ps.executeQuery();
                while (rs.next()) types.add(rs.getString(1));
            }
            // The whole list is compared, so an extra, missing or reordered event keeps polling
            // until the time-out.
            return types.toString().equals(expected);
        });
    }

    /**
     * The due date comes from the Default business calendar (BD(1): one business day on); a
     * relative timer's escalate task hands the work item to the users its data item names.
     */
    @Test
    void dueDateFromTheBusinessCalendarAndEscalation() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "Escalated");
        // The due date is the calendar expression BD(1) read from a data item, not a fixed time.
        plan.addDataItemRef("Due", "STRING", "BD(1)");
        plan.addDataItemRef("Soon", "LONG", "300");
        plan.addDataItemRef("EscalateTo", "STRING", "iflow");
        Node start = plan.addNode("Start", Node.START);
        ActivityNode review = (ActivityNode) plan.addNode("Review", Node.ACTIVITY);
        review.setRole("Managers");
        // Kind 4 is used for the due-date timer.
        TimerDef due = WFObjectFactory.getTimerDef(4);
        due.setName("due");
        due.setTime("Due");
        review.setDueDateDef(due);
        TimerAction escalate = WFObjectFactory.getTimerAction(TimerAction.ESCALATE);
        // Escalation hands the item to the users named in the data item EscalateTo, here iflow.
        escalate.setEscalateActionNameList("EscalateTo");
        review.addTimer(timer("Soon", escalate));
        start.addArrow("go", 0, review);
        review.addArrow("Done", 0, plan.addNode("Exit", Node.EXIT));
        // before and after bracket the moment the instance starts, so the due date must fall
        // between the two computed times, with 1 s of slack on each side.
        long before = BusinessCalendar.computeTimerTime(System.currentTimeMillis(), "BD(1)", "Default", "config/calendars");
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        // Looked up through iflow, the user EscalateTo names.
        WorkItem escalated = workItem(session("iflow"), pi.getId());
        long after = BusinessCalendar.computeTimerTime(System.currentTimeMillis(), "BD(1)", "Default", "config/calendars");
        Date dueDate = escalated.getDueDate();
        assertTrue(dueDate.getTime() >= before - 1000 && dueDate.getTime() <= after + 1000, dueDate + " " + new Date(before));
        escalated.makeChoice("Done");
    }

    /** A process timer of the plan runs its script, Java-action and mail tasks. */
    @Test
    void processTimerRunsItsScriptTask() throws Exception
    {
        WFAdminSession admin = admin();
        Plan plan = newPlan(admin, "ProcessTimed");
        plan.addDataItemRef("Due", "LONG", "300");
        plan.addDataItemRef("OnDue", "STRING", "uda.Reminded = 'yes';");
        plan.addDataItemRef("Reminded", "STRING", "no");
        plan.addDataItemRef("NewName", "STRING", "Reminded order");
        // Calls setProcessName with the values of NewName and __IEC as arguments; the empty class
        // path adds nothing.
        JavaAction rename = new JavaAction();
        rename.actionName = "rename";
        rename.classPath = "";
        rename.className = "com.belnonex.iflow.actions.IflowActions";
        rename.methodName = "setProcessName";
        rename.argumentsUDANames = "NewName,__IEC";
        JavaActionSet actions = new JavaActionSet();
        actions.actionSetName = "OnDue";
        actions.javaActions = new JavaAction[] {rename};
        // The action set is stored as XML in a data item, and the timer action refers to that item
        // by name.
        plan.addDataItemRef("OnDueActions", "STRING", JavaActionSet.convertToXML(actions));
        Node start = plan.addNode("Start", Node.START), wait = plan.addNode("Wait", Node.ACTIVITY);
        wait.setRole("Managers");
        start.addArrow("go", 0, wait);
        wait.addArrow("Done", 0, plan.addNode("Exit", Node.EXIT));
        TimerAction script = WFObjectFactory.getTimerAction(TimerAction.SCRIPT);
        script.setScriptAction("OnDue");
        TimerAction java = WFObjectFactory.getTimerAction(TimerAction.JAVA_ACTION_SET);
        java.setJavaActionSet("OnDueActions");
        // One timer carries three actions in order: script, Java action set, mail.
        plan.addTimer(timer("Due", script, java, mailAction(plan, "Order reminder")));
        // Reloads the plan so the assertion below sees the stored timer.
        plan = publish(admin, plan);
        // The stored mail action holds the data item name MailSubject, not the subject text.
        assertEquals("MailSubject", plan.getTimers()[0].getTimerActions()[2].getSendMailActionSubject());

        ProcessInstance pi = plan.createProcessInstance();
        pi.start();
        await(() -> "yes".equals(WFObjectFactory.getProcessInstance(pi.getId(), admin).getDataItemValue("Reminded")));
        // The new name comes from the Java action's setProcessName call with NewName.
        assertEquals("Reminded order", WFObjectFactory.getProcessInstance(pi.getId(), admin).getName());
        awaitMail("Order reminder");
        // Ends the instance once its timer's effects are seen.
        workItem(session("jdoe"), pi.getId()).makeChoice("Done");
    }

    /** A mail action to jdoe@localhost with the subject given, each part in a data item of the plan. */
    static TimerAction mailAction(Plan plan, String subject)
    {
        // Each call adds the four data items to the plan, so it is called once per plan here.
        plan.addDataItemRef("MailTo", "STRING", "jdoe@localhost");
        plan.addDataItemRef("MailFrom", "STRING", "iflow@localhost");
        plan.addDataItemRef("MailSubject", "STRING", subject);
        plan.addDataItemRef("MailBody", "STRING", "Please ship.");
        TimerAction mail = WFObjectFactory.getTimerAction(TimerAction.SEND_MAIL);
        mail.setSendMailActionTo("MailTo");
        mail.setSendMailActionFrom("MailFrom");
        mail.setSendMailActionSubject("MailSubject");
        mail.setSendMailActionBody("MailBody");
        return mail;
    }

    static void awaitMail(String subject) throws Exception
    {
        // Polls the received messages for one with this subject whose first recipient is the
        // address in MailTo.
        await(() -> java.util.Arrays.stream(mail.getReceivedMessages()).anyMatch(m -> {
            try {
                return m.getSubject().equals(subject) && m.getAllRecipients()[0].toString().equals("jdoe@localhost");
            } catch (Exception e) {
                // A message that cannot be read counts as no match, so polling goes on.
                return false;
            }
        }));
    }

    /** A plan-commit bean action calls the example bean through the EJB host stand-in and keeps its answer; a bean name that is not bound ends in 18117. */
    @Test
    void planCommitBeanActionCallsTheBean() throws Exception
    {
        WFAdminSession admin = admin();
        // The bean's hello method receives EjbUDA's value TEST.
        ProcessInstance hello = startBeanPlan(admin, "com.belnonex.iflow.test.EjbProxyExample");
        await(() -> WFObjectFactory.getProcessInstance(hello.getId(), admin).getState() == ProcessInstance.CLOSED);
        // The answer Hello, TEST! replaces PlanCommitJAS.
        assertEquals("Hello, TEST!", WFObjectFactory.getProcessInstance(hello.getId(), admin).getDataItemValue("PlanCommitJAS"));

        ProcessInstance unbound = startBeanPlan(admin, "com.belnonex.iflow.test.NotDeployed");
        // An unbound bean leaves no answer, so the test polls the server log for error 18117,
        // which names the action, the set and this instance's id.
        await(() -> Files.readString(Path.of(SystemEnvironment.vTWFServerLogFile)).contains(
            "18117: Java action PlanCommitJAS of action set BeanTest failed in process instance " + unbound.getId()));
        // After the failure PlanCommitJAS keeps its initial value, TEST.
        assertEquals("TEST", WFObjectFactory.getProcessInstance(unbound.getId(), admin).getDataItemValue("PlanCommitJAS"));
    }

    static ProcessInstance startBeanPlan(WFAdminSession admin, String beanName) throws Exception
    {
        // The bean name is part of the plan name, so the two calls create different plans.
        Plan plan = newPlan(admin, "Bean " + beanName);
        plan.addDataItemRef("EjbUDA", "STRING", "TEST");
        plan.addDataItemRef("PlanCommitJAS", "STRING", "TEST");
        var actions = WFObjectFactory.getJavaActionSet();
        actions.setActionSetName("BeanTest");
        // An array of one Java action, filled in below and then set back into the action set.
        var bean = actions.createJavaActions(1);
        bean[0].setActionName("PlanCommitJAS");
        bean[0].setBeanName(beanName);
        bean[0].setBeanMethodName("hello");
        bean[0].setBeanMethodArgumentsUDANames("EjbUDA");
        // The bean's return value is written into PlanCommitJAS, which starts as TEST.
        bean[0].setReturnValueUDAName("PlanCommitJAS");
        actions.setJavaActions(bean);
        plan.setCommitJavaActionSet(actions);
        // Start leads straight to Exit, so the commit action set runs and the instance closes
        // without any work item.
        plan.addNode("Start", Node.START).addArrow("go", 0, plan.addNode("Exit", Node.EXIT));
        ProcessInstance pi = publish(admin, plan).createProcessInstance();
        pi.start();
        return pi;
    }
}
