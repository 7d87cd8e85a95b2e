/*
 * Wires the flow engine in-process over a DbAdapterImpl on a fresh H2 file for each test.
 * ServerEnvServices is filled by hand, and a dynamic-proxy DirSession resolves the Clerks role.
 * startPlan writes a process definition straight through a DbConnection, then starts it through
 * the LifeCycleController. The flow engine's dispatcher works on its own thread, so awaitActivity
 * and workItems poll the database. defIds maps node labels to definition ids so that those polls
 * can find activity instances by label.
 */
package com.belnonex.iflow.server.impl.wfengine;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.*;
import com.belnonex.iflow.dbadapter.impl.DbAdapterImpl;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.LocalDbAdapterImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationEngine;
import com.belnonex.iflow.server.impl.serverimpl.Authenticator;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine as the server wires it, over the DB adapter on H2: starting an instance posts its
 * start event, the flow engine's dispatcher runs it through the Start node and activates the
 * first activity, which gives its role's member a work item.
 */
class FlowEngineTest {
    @TempDir Path dir;

    /**
     * Only public fields are touched, and only null String and null byte[] fields, which become ""
     * and an empty array. Fields the test never sets therefore go to the adapter empty rather than
     * null. The same object is returned so the call can wrap a constructor.
     */
    static <T> T filled(T struct) throws Exception {
        for (Field f : struct.getClass().getFields()) {
            if (f.getType() == String.class && f.get(struct) == null) f.set(struct, "");
            if (f.getType() == byte[].class && f.get(struct) == null) f.set(struct, new byte[0]);
        }
        return struct;
    }

    /**
     * Each node takes its id from db.getMaxId and gets empty timer and trigger arrays; callers set
     * role and other fields afterwards.
     */
    static ActivityDefinitionStruct node(DbAdapterImpl db, long pdId, String label, ActivityTypeEnum type) throws Exception {
        ActivityDefinitionStruct a = filled(new ActivityDefinitionStruct());
        a.activityDefinitionId = db.getMaxId(DbObjectTypeEnum.ActivityDefinition, (short) 1);
        a.processDefinitionId = pdId;
        a.label = label;
        a.activityTypeId = type.value();
        a.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        a.triggerDefinitions = new TriggerDefinitionStruct[0];
        return a;
    }

    /**
     * The arrow links its two nodes by their definition ids, so both nodes must already have ids.
     */
    static ArrowDefinitionStruct arrow(DbAdapterImpl db, long pdId, String label, ActivityDefinitionStruct from, ActivityDefinitionStruct to) throws Exception {
        ArrowDefinitionStruct a = filled(new ArrowDefinitionStruct());
        a.arrowDefinitionId = db.getMaxId(DbObjectTypeEnum.ArrowDefinition, (short) 1);
        a.processDefinitionId = pdId;
        a.label = label;
        a.srcActivityDefinitionId = from.activityDefinitionId;
        a.targetActivityDefinitionId = to.activityDefinitionId;
        return a;
    }

    DbAdapterImpl adapter;
    ServerEnvServices svcs;
    Map<String, Long> defIds = new HashMap<>();

    @BeforeEach
    void engine() throws Exception {
        // The config path is relative to the working directory.
        SystemEnvironment sysEnv = new SystemEnvironment("config/twf.ini");
        // A new @TempDir per test gives each test its own database, created by the INIT script
        // when it connects.
        String url = "jdbc:h2:" + dir.resolve("twf") + ";MODE=MSSQLServer;INIT=RUNSCRIPT FROM 'config/schema.sql'";
        adapter = new DbAdapterImpl("DBAdapter", false, 3, null);
        adapter.connect("org.h2.Driver", url, "sa", "pw");

        // The server's wiring of the engine (ServerImpl), with a directory that knows the clerks.
        svcs = new ServerEnvServices(new LocalDbAdapterImpl(adapter), null, null, null, sysEnv);
        // TransportFactory's private static svcs is set by reflection, so code reaching services
        // through TransportFactory sees this instance; each test overwrites it.
        Field tf = TransportFactory.class.getDeclaredField("svcs");
        tf.setAccessible(true);
        tf.set(null, svcs);
        // The factory is given the static ServerEnvServices.dbAdapter, not the adapter field of
        // this test.
        svcs.dbObjectIDFactory = new ObjectIDFactory(ServerEnvServices.dbAdapter);
        svcs.au = new Authenticator(svcs);
        // The proxy answers getUserList("Clerks") with three users and every other call with null,
        // so each Clerks activity should yield three work items.
        svcs.dirSession = (DirSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DirSession.class},
            (p, m, a) -> m.getName().equals("getUserList") && "Clerks".equals(a[0]) ? new String[] {"alice", "bob", "carol"} : null);
        svcs.lc = new LifeCycleController(svcs);
        svcs.te = new TimerEngine(svcs);
        // The timer thread is started before the flow engine exists.
        svcs.te.startTimerThread();
        svcs.fe = new FlowEngine(svcs);
        svcs.ne = new NotificationEngine(svcs);
        svcs.nm = TransportFactory.createNotificationAgent(svcs.ne);
        // The dispatcher starts last, once every service field it may use has been assigned.
        svcs.fe.start();
    }

    @AfterEach
    void close() throws Exception {
        adapter.disconnect();
    }

    // Publishes Start -> <middle> (role Clerks) -> one Exit per choice label, and starts an instance.
    TWFProcessInstance startPlan(long pdId, ActivityTypeEnum middleType, String... choices) throws Exception {
        ProcessDefinitionStruct pd = filled(new ProcessDefinitionStruct());
        pd.processDefinitionId = pdId;
        pd.label = "Order" + pdId;
        pd.state = 1;
        pd.owner = "admin";
        ActivityDefinitionStruct start = node(adapter, pdId, "Start", ActivityTypeEnum.StartNode);
        ActivityDefinitionStruct middle = node(adapter, pdId, "Review", middleType);
        middle.role = "Clerks";
        // The array holds Start, Review and one Exit per choice, so two choices make four nodes
        // and three arrows.
        ActivityDefinitionStruct[] acts = new ActivityDefinitionStruct[2 + choices.length];
        // Only Review and the Exit-<choice> labels are recorded, because awaitActivity looks nodes
        // up by these labels.
        defIds.put("Review", middle.activityDefinitionId);
        ArrowDefinitionStruct[] arrows = new ArrowDefinitionStruct[1 + choices.length];
        acts[0] = start;
        acts[1] = middle;
        arrows[0] = arrow(adapter, pdId, "begin", start, middle);
        for (int i = 0; i < choices.length; i++) {
            acts[2 + i] = node(adapter, pdId, "Exit-" + choices[i], ActivityTypeEnum.ExitNode);
            defIds.put(acts[2 + i].label, acts[2 + i].activityDefinitionId);
            arrows[1 + i] = arrow(adapter, pdId, choices[i], middle, acts[2 + i]);
        }
        pd.activityDefinitions = acts;
        pd.arrowDefinitions = arrows;
        pd.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        pd.triggerDefinitions = new TriggerDefinitionStruct[0];
        pd.customFields = new NameValueStruct[0];
        pd.dataset = new DataSetDefinitionStruct();
        pd.dataset.definitionId = pdId;
        pd.dataset.elements = new DataSetDefinitionElementStruct[0];
        // The definition is committed before the lookup below, so the LifeCycleController can load
        // it from the database.
        DbConnection c = adapter.getConnection();
        c.beginTransaction();
        c.createProcessDefinition(pd);
        c.commitTransaction();
        adapter.releaseConnection(c);

        BaseProcessDefinitionIntf def = (BaseProcessDefinitionIntf) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, pdId, null);
        // The instance is started with no data, using the server's internal context.
        return (TWFProcessInstance) def.startNewProcessWithData(
            new com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement[0], new NameValueStruct[0],
            new NameValueStruct[0], svcs.au.getServerInternalContext("test"));
    }

    // The instance of the activity with this label, once the dispatcher has brought it to the state.
    ActivityInstanceStruct awaitActivity(long piId, String label, int state) throws Exception {
        // Polls up to 200 times at 25 ms, about 5 s, taking a fresh connection each round, and
        // returns null on timeout so that callers can assertNotNull.
        for (int i = 0; i < 200; i++) {
            DbConnection c = adapter.getConnection();
            try {
                for (ActivityInstanceStruct ai : c.getProcessInstance(piId).activities)
                    if (ai.activityDefinitionId == defIds.get(label) && ai.state == state)
                        return ai;
            } finally {
                adapter.releaseConnection(c);
            }
            Thread.sleep(25);
        }
        return null;
    }

    WorkItemStruct[] workItems(long actInstId) throws Exception {
        DbConnection c = adapter.getConnection();
        try {
            return c.getActivityWorkItems(actInstId);
        } finally {
            adapter.releaseConnection(c);
        }
    }

    @Test
    void startEventReachesTheFirstActivityAndGivesItsRoleWorkItems() throws Exception {
        TWFProcessInstance pi = startPlan(7, ActivityTypeEnum.ActivityNode, "done");

        ActivityInstanceStruct review = awaitActivity(pi.getTWFElementId(), "Review", 3);
        assertNotNull(review);
        WorkItemStruct[] wis = workItems(review.activityInstanceId);
        // One work item for each of the three users the proxy returns for Clerks.
        assertEquals(3, wis.length);
        assertEquals("Review", wis[0].label);
    }

    @Test
    void votingActivityTakesTheMajorityChoiceOnceEveryoneVoted() throws Exception {
        TWFProcessInstance pi = startPlan(8, ActivityTypeEnum.VotingActivityNode, "yes", "no");
        long piId = pi.getTWFElementId();
        ActivityInstanceStruct vote = awaitActivity(piId, "Review", 3);
        assertNotNull(vote);
        ArrowInstanceStruct yes = null, no = null;
        // Labels are read from the definition; any arrow not labelled yes is taken as no.
        for (ArrowInstanceStruct a : pi.getChoiceArrowInstances(vote.activityInstanceId, null)) {
            String label = pi.getProcessDefinition().getArrowDefinition(a.arrowDefinitionId).label;
            if (label.equals("yes")) yes = a; else no = a;
        }
        // The votes go yes, no, yes, so yes wins 2 to 1.
        String[] order = {"alice", "bob", "carol"};
        ArrowInstanceStruct[] votes = {yes, no, yes};
        for (int v = 0; v < 3; v++) {
            // Each voter chooses only on the work item that person is responsible for.
            for (WorkItemStruct wi : workItems(vote.activityInstanceId))
                if (wi.responsible.equals(order[v]))
                    pi.makeChoice(wi.workItemId, votes[v].arrowInstanceId, "@" + order[v], 0);
            if (v == 0) {
                // One vote in: the activity waits for the others and keeps the choice on the item.
                WorkItemStruct alice = null;
                // Polls for up to about 5 s until the first voter's item reaches Voted with its
                // choice stored.
                for (int i = 0; i < 200 && alice == null; i++, Thread.sleep(25))
                    for (WorkItemStruct wi : workItems(vote.activityInstanceId))
                        if (wi.responsible.equals("alice") && wi.state == WorkItemStatesEnum.Voted.value())
                            alice = wi;
                assertNotNull(alice);
                assertEquals("yes", alice.choice);
            }
        }
        // The last vote closes the activity on the majority, not on itself.
        assertNotNull(awaitActivity(piId, "Review", 5));
        DbConnection c = adapter.getConnection();
        for (ActivityInstanceStruct ai : c.getProcessInstance(piId).activities) {
            // The losing exit must still be in state 0 while the winning exit completes.
            if (ai.activityDefinitionId == defIds.get("Exit-no")) assertEquals(0, ai.state);
        }
        adapter.releaseConnection(c);
        // The yes exit reaching state 5 shows that the majority choice was followed, not the last
        // vote, which was also yes but came from a 2-to-1 count.
        assertNotNull(awaitActivity(piId, "Exit-yes", 5));
    }
}
