package com.belnonex.iflow.model.wfcore;

import java.util.Map;
import com.belnonex.iflow.TestStack;
import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.impl.ServerBootstrap;
import directory.LdapStandIn;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client API against a stack started as bin/stack starts it, on free ports with a private
 * copy of the ini: the LDAP stand-in and the DB (H2 in a temporary folder), DD-framework and
 * directory adapters in this JVM, the workflow server (ServerBootstrap) as its own process.
 * The README example's plan is imported from the shipped XPDL and published once.
 */
class ClientApiTest
{
    /**
     * Static so the one stack, its H2 files and server.out live for all tests of the class, as a
     * static BeforeAll method needs; JUnit shares a static TempDir across the class.
     */
    @TempDir
    static Path dir;
    /**
     * Filled only at the end of server startup, so a session opened before startStack finishes
     * would have no provider URL.
     */
    static Properties props = new Properties();
    /**
     * Stays null if startup fails before the process is created, which stopServer checks.
     */
    static Process server;
    /**
     * Id of the stored and published expense plan, as returned by createProcessDef, not of the
     * in-memory plan read from XPDL.
     */
    static long planId;

    @BeforeAll
    static void startStack() throws Exception
    {
        int ldap = LdapStandIn.start("stubs/directory.ldif", 0, null).getListenPort();
        int rmi = TestStack.freePort();
        // The H2 URL runs in MSSQLServer mode, and its INIT runs the shipped schema script on
        // connect, so the database is built fresh in the temporary folder; the SMTP and SMS
        // adapter names are set empty and proactive notification false.
        Path iniFile = TestStack.writeIni(dir, Map.of("RMIPort", "" + rmi,
            "DBADriverUrl", "jdbc:h2:" + dir.resolve("twf") + ";MODE=MSSQLServer;INIT=RUNSCRIPT FROM 'config/schema.sql'",
            "DIRAdapterURL", "ldap://localhost:" + ldap + "/o=company.example",
            "DMSRoot", dir.resolve("dms/FormsRepository").toString(),
            "SMTPAdapterName", "", "SMSAdapterName", "", "TWFServerProactiveNotification", "false"));
        // The adapters read the same ini and are started in this JVM before the server process is
        // launched.
        TestStack.startAdapters(iniFile);
        // The server runs on the same java executable and class path as this test, in its own
        // process; stdout and stderr both go to server.out in the temporary folder, the place to
        // look when startup stalls.
        server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            ServerBootstrap.class.getName(), iniFile.toString()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("server.out").toFile()).start();
        // Waits until the registry on the RMI port lists a TWFServer binding; if the process has
        // died, the isAlive assertion fails at once instead of waiting out the 60 s.
        await(() -> {
            assertTrue(server.isAlive(), "server ended");
            return Arrays.toString(Naming.list("rmi://localhost:" + rmi)).contains("/TWFServer");
        });
        props.setProperty("java.naming.provider.url", "rmi://localhost:" + rmi);
        props.setProperty("TWFTransportType", "1");

        // An admin session imports the shipped sample plan, stores it and publishes it;
        // publishPlan needs the stored id, which is why createProcessDef's result is used.
        WFAdminSession admin = WFObjectFactory.getWFAdminSession();
        admin.initForApplication(null, props);
        admin.logIn("localhostFlow", "admin", "admin");
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        try (FileInputStream in = new FileInputStream("config/samples/ExpenseApproval.xpdl")) {
            plan.convertFromXPDL(in);
        }
        planId = plan.createProcessDef().getId();
        admin.publishPlan(planId);
        admin.logOut();
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // destroyForcibly is followed by waitFor, so the process has ended before the class-level
        // temporary folder is removed.
        if (server != null)
            server.destroyForcibly().waitFor();
    }

    /**
     * Calls found every 100 ms until it returns something other than null or Boolean.FALSE, and
     * returns that value. One helper thus serves boolean checks, which return TRUE, and lookups,
     * which return the object found. After 60 s fail ends the test. An exception thrown by found
     * is not caught and ends the wait at once.
     */
    static <T> T await(Callable<T> found) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            T t = found.call();
            // Both null and FALSE mean not yet; any other value, including an empty string, counts
            // as found.
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            // The deadline is checked after each call, so the condition gets one last try after 60
            // s have passed.
            if (System.currentTimeMillis() > end)
                fail("not reached within 60 s");
            Thread.sleep(100);
        }
    }

    /**
     * Opens a session with the shared props against the node localhostFlow; the caller logs it
     * out.
     */
    static WFSession session(String user, String password) throws ModelException
    {
        WFSession s = WFObjectFactory.getWFSession();
        s.initForApplication(null, props);
        s.logIn("localhostFlow", user, password);
        return s;
    }

    /**
     * Loads the published plan through the given session and sets Amount and Requester on it
     * before creating the instance, so the instance starts with those values. Requester is the
     * session's own user name.
     */
    static ProcessInstance start(WFSession s, String amount) throws Exception
    {
        Plan plan = WFObjectFactory.getPlan(planId, s);
        plan.getDataItemRef("Amount").setValue(amount);
        plan.getDataItemRef("Requester").setValue(s.getUserName());
        ProcessInstance pi = plan.createProcessInstance();
        pi.start();
        return pi;
    }

    /**
     * Each pass opens the caller's own work item list filtered to this instance, reads all items,
     * closes the list and returns the first item. An empty list yields null, which keeps await
     * polling until an item appears.
     */
    static WorkItem myWorkItem(WFSession s, long piId) throws Exception
    {
        return await(() -> {
            WFObjectList list = WFObjectFactory.getWFObjectList(s);
            // WFObjectListRulesTest shows field 5 with a quoted number such as '42' turned into
            // processInstanceId = 42.
            list.addFilter(5, "=", "'" + piId + "'");
            list.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
            Object[] items = list.getAllObjects();
            list.closeList();
            return items.length > 0 ? (WorkItem) items[0] : null;
        });
    }

    /**
     * The README example: start with data items, accept the work item of my list, choose,
     * read the history. A finished work item answers COMPLETED and is in my completed list (13), and an instance object made
     * before another session changed a data item reads the server's value.
     */
    @Test
    void exampleFlowRunsToTheEnd() throws Exception
    {
        // A wrong password must fail at login with the server's login error text, not later on
        // first use.
        ModelException refused = assertThrows(ModelException.class, () -> session("jdoe", "not-the-password"));
        assertTrue(refused.getMessage().contains("10125: Unable to complete the login request"), refused.getMessage());
        WFSession jdoe = session("jdoe", "jdoe");
        ProcessInstance pi = start(jdoe, "250");
        WorkItem wi = myWorkItem(jdoe, pi.getId());
        assertEquals("Review", wi.getName());
        wi.accept();
        assertEquals(WorkItem.ACCEPTED, new WorkItemImpl(wi.getId(), jdoe).getState());
        assertEquals(Set.of("Approve", "Reject"), Set.of(wi.getChoices()));

        // Decision is empty until some session sets it.
        assertEquals("", pi.getDataItemValue("Decision"));
        Properties decision = new Properties();
        decision.setProperty("Decision", "approved");
        WFSession admin = session("admin", "admin");
        WFObjectFactory.getProcessInstance(pi.getId(), admin).setDataItemValues(decision);
        admin.logOut();
        assertEquals("approved", pi.getDataItemValue("Decision"));
        // Amount is read after the admin's write to show that writing only Decision left the other
        // data item as started.
        assertEquals("250", pi.getDataItemValue("Amount"));

        wi.makeChoice("Approve");
        // The instance closes only some time after makeChoice returns, so its state is polled.
        await(() -> pi.getState() == ProcessInstance.CLOSED);
        assertEquals(WorkItem.COMPLETED, new WorkItemImpl(wi.getId(), jdoe).getState());
        WFObjectList completed = WFObjectFactory.getWFObjectList(jdoe);
        completed.addFilter(5, "=", "'" + pi.getId() + "'");
        completed.openList(WFObjectListImpl.LIST_MY_COMPLETED_WORK_ITEMS);
        // The completed list, filtered to this instance, must hold the very work item that was
        // chosen.
        assertEquals(wi.getId(), ((WorkItem) completed.getAllObjects()[0]).getId());
        StringBuilder history = new StringBuilder();
        // The history elements are joined into one string; the choice must appear as Approve:<work
        // item id>.
        for (IflowEnumeration e = pi.getHistory(new int[] { 30, 31, 32, 40 }); e.hasMoreElements();)
            history.append(e.nextElement());
        assertTrue(history.toString().contains("Approve:" + wi.getId()), history.toString());
        // Expects that no work item with an id 1000 above this one exists in the fresh database,
        // so the constructor fails with ERR_NOT_FOUND.
        ModelException none = assertThrows(ModelException.class, () -> new WorkItemImpl(wi.getId() + 1000, jdoe));
        assertEquals(WFSessionImpl.ERR_NOT_FOUND, none.getErrorCode());
        jdoe.logOut();
    }

    /**
     * A plan read from the server is stored as a new major version of its name with new ids and
     * no parent version; the stored plan stays as it was.
     */
    @Test
    void planVersionFromAStoredPlanIsACopy() throws Exception
    {
        WFAdminSession admin = WFObjectFactory.getWFAdminSession();
        admin.initForApplication(null, props);
        admin.logIn("localhostFlow", "admin", "admin");
        Plan stored = WFObjectFactory.getPlan(planId, admin);
        String name = stored.getName();
        // The version is made from the plan object just read from the server, under that plan's
        // own name.
        Plan copy = admin.createPlanVersion(name, "copied", stored);
        assertNotEquals(planId, copy.getId());
        assertEquals(planId, stored.getId());
        // Comparing the first node of each plan is enough to show that the copy got new node ids.
        assertNotEquals(stored.getNodes()[0].getNodeId(), copy.getNodes()[0].getNodeId());
        // The stored plan is read again from the server to show that its node count did not
        // change.
        assertEquals(stored.getNodes().length, WFObjectFactory.getPlan(planId, admin).getNodes().length);
        // The last history entry is the newest version, which must be the copy.
        PlanVersionHistoryElement last = admin.getPlanVersionHistory(name)[admin.getPlanVersionHistory(name).length - 1];
        assertEquals(copy.getId(), last.getPlanId());
        assertEquals(0, last.getMinorVersion());
        assertTrue(last.getMajorVersion() > 1);
        // A null or empty parent version both mean none.
        assertTrue(last.getParentVersion() == null || last.getParentVersion().isEmpty(), last.getParentVersion());
        admin.logOut();
    }

    /**
     * An owner's draft plan is among "my plans", another user's only once published, and answers its state once published; an edit of
     * an instance locks it, so an attachment can be added; a suspended instance's work item
     * leaves the work item lists.
     */
    @Test
    void draftPlanAttachmentAndSuspendedWorkItem() throws Exception
    {
        WFAdminSession admin = WFObjectFactory.getWFAdminSession();
        admin.initForApplication(null, props);
        admin.logIn("localhostFlow", "admin", "admin");
        Plan draft = WFObjectFactory.getPlan();
        draft.setWFSession(admin);
        try (FileInputStream in = new FileInputStream("config/samples/ExpenseApproval.xpdl")) {
            draft.convertFromXPDL(in);
        }
        // Renamed, so this draft is a plan apart from the published expense plan of the same XPDL.
        draft.setName("DraftOfAdmin");
        Plan stored = draft.createProcessDef();
        WFSession jdoe = session("jdoe", "jdoe");
        // myPlans returns 0 or 1 because it filters on a single plan id.
        assertEquals(1, myPlans(admin, stored.getId()));
        assertEquals(0, myPlans(jdoe, stored.getId()));
        // State 1 is the state the my-plans criteria admit for plans the user does not own (see
        // WFObjectListRulesTest).
        assertNotEquals(1, stored.getState());
        admin.publishPlan(stored.getId());
        // The same stored object now answers 1, so getState reads the state back from the server.
        assertEquals(1, stored.getState());
        assertEquals(1, myPlans(jdoe, stored.getId()));

        // The instance is of the published expense plan, not of this draft.
        ProcessInstance pi = start(jdoe, "30");
        // Waits until the instance has its work item before editing it.
        myWorkItem(jdoe, pi.getId());
        // startEdit takes the lock that addAttachment needs, and commitEdit writes the attachment;
        // a fresh instance object then reads its path back.
        pi.startEdit();
        pi.addAttachment("receipt", "config/qa/attachment.txt");
        pi.commitEdit();
        assertEquals("config/qa/attachment.txt", WFObjectFactory.getProcessInstance(pi.getId(), jdoe).getAttachment("receipt").getPath());
        // The admin suspends the instance, and then the general work item list filtered to this
        // instance must be empty at once, without polling.
        WFObjectFactory.getProcessInstance(pi.getId(), admin).suspend();
        WFObjectList list = WFObjectFactory.getWFObjectList(jdoe);
        list.addFilter(5, "=", "'" + pi.getId() + "'");
        list.openList(WFObjectListImpl.LIST_WORK_ITEMS);
        assertEquals(0, list.getAllObjects().length);
        list.closeList();
        jdoe.logOut();
        admin.logOut();
    }

    /** A suspended instance refuses an edit and leaves no edit lock behind, so it resumes. */
    @Test
    void suspendedInstanceRefusesAnEditAndResumes() throws Exception
    {
        WFSession jdoe = session("jdoe", "jdoe");
        WFSession admin = session("admin", "admin");
        ProcessInstance started = start(jdoe, "30");
        // Waiting for the work item makes sure the instance is running before it is suspended.
        myWorkItem(jdoe, started.getId());
        ProcessInstance pi = WFObjectFactory.getProcessInstance(started.getId(), admin);
        pi.suspend();
        // The structural edit is refused; resume and the state check then show that the refused
        // edit left no lock that would block resuming.
        assertThrows(ModelException.class, pi::startStructuralEdit);
        pi.resume();
        assertNotEquals(ProcessInstance.SUSPENDED, pi.getState());
        jdoe.logOut();
        admin.logOut();
    }

    /** How many of the user's plans (list 9) have the id. */
    private static int myPlans(WFSession s, long planId) throws Exception
    {
        WFObjectList plans = WFObjectFactory.getWFObjectList(s);
        // Field 0 with a quoted plan id narrows the list to that plan; the rules test shows field
        // 0 mapped to processDefinitionId.
        plans.addFilter(0, "=", "'" + planId + "'");
        plans.openList(WFObjectListImpl.LIST_MY_PLANS);
        int n = plans.getAllObjects().length;
        plans.closeList();
        return n;
    }

    /** A list opened with notification hands the caller its items and reports a new one. */
    @Test
    void listWithNotificationSeesANewWorkItem() throws Exception
    {
        WFSession jdoe = session("jdoe", "jdoe");
        // An earlier instance's work item, awaited so it is in the list before the list is opened.
        long before = myWorkItem(jdoe, start(jdoe, "10").getId()).getId();
        LinkedBlockingQueue<Object> added = new LinkedBlockingQueue<>();
        WFObjectList list = WFObjectFactory.getWFObjectList(jdoe);
        // Only additions are recorded; the blocking queue lets the test thread wait up to 30 s for
        // the listener's call.
        list.openListWithNotification(WFObjectListImpl.LIST_WORK_ITEMS, new WFObjectListListener() {
            public void objectAdded(Object o) { added.add(o); }
            public void objectModified(Object o) { }
            public void objectRemoved(Object o) { }
        });
        List<Long> read = new ArrayList<>();
        for (Object o : list.getAllObjects())
            read.add(((WorkItem) o).getId());
        // Items that existed when the list was opened come back from getAllObjects.
        assertTrue(read.contains(before), read.toString());

        ProcessInstance pi = start(jdoe, "20");
        WorkItem wi = (WorkItem) added.poll(30, TimeUnit.SECONDS);
        assertNotNull(wi, "no work item reported");
        assertEquals(pi.getId(), wi.getProcessInstanceId());
        // Exactly one addition is reported, for the new instance; the items read at open time are
        // not reported as added.
        assertTrue(added.isEmpty(), added.toString());
        list.closeListWithNotification(null);
        jdoe.logOut();
    }

    /** A data item name the instance lacks is refused without leaving the instance locked. */
    @Test
    void unknownDataItemLeavesTheInstanceEditable() throws Exception
    {
        WFSession jdoe = session("jdoe", "jdoe");
        // The instance is started by the user, then changed through admin sessions.
        long id = start(jdoe, "40").getId();
        jdoe.logOut();
        WFSession admin = session("admin", "admin");
        ProcessInstance pi = WFObjectFactory.getProcessInstance(id, admin);
        Properties unknown = new Properties();
        unknown.setProperty("NoSuchItem", "x");
        assertThrows(ModelException.class, () -> pi.setDataItemValues(unknown));
        Properties decision = new Properties();
        decision.setProperty("Decision", "approved");
        // A second admin session does the write, so a lock left behind by the first session's
        // refused call would stop it.
        WFSession other = session("admin", "admin");
        WFObjectFactory.getProcessInstance(id, other).setDataItemValues(decision);
        other.logOut();
        // The first session's instance object reads the value written by the other session.
        assertEquals("approved", pi.getDataItemValue("Decision"));
        admin.logOut();
    }

    /**
     * UTF8Test's plan: its node of type 9 is a chained process on the server; its work item's
     * list, polled by getNextBatch(0, 99) before the item comes (the plan waits 3 s), reads empty.
     */
    @Test
    void utf8PlanChainsAndItsListReadsEmptyBeforeItsWorkItem() throws Exception
    {
        WFAdminSession admin = WFObjectFactory.getWFAdminSession();
        admin.initForApplication(null, props);
        admin.logIn("localhostFlow", "admin", "admin");
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        try (FileInputStream in = new FileInputStream("config/qa/UTF8/utf8testV1.xpdl")) {
            plan.convertFromXPDL(in);
        }
        // From here on, plan is the stored plan, whose id the server knows.
        plan = plan.createProcessDef();
        // Reads the stored definition straight from the server and requires the labelled activity
        // to have the chained-process type id.
        assertTrue(Arrays.stream(ProcessDefinitionProxy.get((WFSessionImpl) admin, plan.getId()).getStruct().activityDefinitions)
            .anyMatch(a -> a.label.equals("開放文學修改規格") && a.activityTypeId == ActivityTypeEnum.ChainedProcessNode.value()));
        ProcessInstance pi = plan.createProcessInstance();
        pi.start();
        WFObjectList list = WFObjectFactory.getWFObjectList(admin);
        list.addFilter(5, "=", "'" + pi.getId() + "'");
        // A batched list is read page by page through getNextBatch rather than all at once.
        list.openBatchedList(WFObjectListImpl.LIST_WORK_ITEMS);
        assertEquals(0, list.getNextBatch(0, 99).length);
        // Polled until the work item exists; the first item of a batch must carry the expected
        // name.
        assertEquals("下載地址", await(() -> {
            Object[] items = list.getNextBatch(0, 99);
            return items.length > 0 ? ((WorkItem) items[0]).getName() : null;
        }));
        admin.logOut();
    }
}
