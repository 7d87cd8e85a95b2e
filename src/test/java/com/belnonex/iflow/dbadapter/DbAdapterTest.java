/*
 * Runs the DB adapter against a file-based H2 database in MSSQLServer mode. The database is
 * created fresh in a temporary directory for each test and initialised from config/schema.sql.
 * connect() sets the static SystemEnvironment database settings and opens the adapter;
 * disconnect() closes it after each test. Tests lease DbConnection objects from the adapter, write
 * structs filled by filled(), read them back and release the connection. Some tests instead
 * exercise the pool's leasing, id blocks, transactions and SQL error handling.
 */
package com.belnonex.iflow.dbadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.*;
import com.belnonex.iflow.dbadapter.impl.DbAdapterImpl;
import com.belnonex.iflow.dbadapter.impl.DbConnectionImpl;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DB adapter over H2 with the shipped schema, as the workflow server uses it. */
class DbAdapterTest {
    /**
     * Each test gets a new directory, so no rows carry over between tests.
     */
    @TempDir Path dir;
    DbAdapterImpl adapter;

    @BeforeEach
    void connect() throws Exception {
        SystemEnvironment.vDBANumConnection = 3;
        // H2's INIT runs on every connection it opens, and the script path is relative, so the
        // tests must run from the directory that holds config/schema.sql. The URL is kept here so
        // a test can open its own JDBC connection to the same file.
        SystemEnvironment.vDBADriverUrl = "jdbc:h2:" + dir.resolve("twf") + ";MODE=MSSQLServer;INIT=RUNSCRIPT FROM 'config/schema.sql'";
        SystemEnvironment.vDBALoginName = "sa";
        SystemEnvironment.vDBALoginPassword = "pw";
        adapter = new DbAdapterImpl("DBAdapter", false, 3, null);
        adapter.connect("org.h2.Driver", SystemEnvironment.vDBADriverUrl, "sa", "pw");
    }

    @AfterEach
    void disconnect() throws Exception {
        adapter.disconnect();
    }

    /** Null strings become "", null byte arrays empty, as the server fills its structs. */
    static <T> T filled(T struct) throws Exception {
        // getFields covers only public fields, inherited ones included. Fields of other types and
        // values already set are left alone, so a null label becomes "" while a label of "x" stays
        // "x".
        for (Field f : struct.getClass().getFields()) {
            if (f.getType() == String.class && f.get(struct) == null) f.set(struct, "");
            if (f.getType() == byte[].class && f.get(struct) == null) f.set(struct, new byte[0]);
        }
        return struct;
    }

    long id(DbObjectTypeEnum type) throws Exception {
        // Reserves a block of one id; as getMaxIdHandsOutDistinctBlocks shows, each call returns a
        // value not handed out before.
        return adapter.getMaxId(type, (short) 1);
    }

    @Test
    void storesAndReadsAProcessWithItsInstanceWorkItemHistoryAndTimer() throws Exception {
        DbAdapterImpl.maxPSTCachePerDbConn = 2;   // reading the two activities caches more statements than that
        DbConnection db = adapter.getConnection();
        // Every write up to commitTransaction runs in one transaction; the reads after it see the
        // committed rows.
        db.beginTransaction();
        ProcessDefinitionStruct pd = filled(new ProcessDefinitionStruct());
        pd.processDefinitionId = 7;
        pd.label = "Order";
        pd.initScript = "uda.x = 1;";
        ActivityDefinitionStruct start = filled(new ActivityDefinitionStruct());
        start.activityDefinitionId = id(DbObjectTypeEnum.ActivityDefinition);
        start.processDefinitionId = 7;
        start.label = "Start";
        start.bodyScript = "run();";
        start.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        start.triggerDefinitions = new TriggerDefinitionStruct[0];
        // The copy keeps processDefinitionId 7, the scripts and the empty timer and trigger
        // arrays, and gets its own id and label.
        ActivityDefinitionStruct exit = filled(start.cloneStruct());
        exit.activityDefinitionId = id(DbObjectTypeEnum.ActivityDefinition);
        exit.label = "Exit";
        ArrowDefinitionStruct arrow = filled(new ArrowDefinitionStruct());
        arrow.arrowDefinitionId = id(DbObjectTypeEnum.ArrowDefinition);
        arrow.processDefinitionId = 7;
        arrow.srcActivityDefinitionId = start.activityDefinitionId;
        arrow.targetActivityDefinitionId = exit.activityDefinitionId;
        pd.activityDefinitions = new ActivityDefinitionStruct[] { start, exit };
        pd.arrowDefinitions = new ArrowDefinitionStruct[] { arrow };
        pd.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        TriggerDefinitionStruct trigger = filled(new TriggerDefinitionStruct());
        trigger.id = 11;
        trigger.processDefinitionId = 7;
        trigger.activityDefinitionId = -1;
        trigger.conditions = "a < b && c";
        trigger.actions = "start();";
        pd.triggerDefinitions = new TriggerDefinitionStruct[] { trigger };
        db.createProcessDefinition(pd);

        ProcessInstanceStruct pi = filled(new ProcessInstanceStruct());
        pi.processInstanceId = id(DbObjectTypeEnum.ProcessInstance);
        pi.processDefinitionId = 7;
        pi.createdTime = 1000L;
        pi.closedTime = -1;
        pi.owners = "alice";
        pi.activities = new ActivityInstanceStruct[2];
        for (int i = 0; i < 2; i++) {
            pi.activities[i] = filled(new ActivityInstanceStruct());
            pi.activities[i].activityInstanceId = id(DbObjectTypeEnum.ActivityInstance);
            pi.activities[i].processInstanceId = pi.processInstanceId;
            pi.activities[i].activityDefinitionId = pd.activityDefinitions[i].activityDefinitionId;
            pi.activities[i].timers = new TimerInstanceStruct[0];
            // Each data set is keyed by the id of the instance that owns it.
            pi.activities[i].dataSet = new DataSetInstanceStruct(pi.activities[i].activityInstanceId, new byte[0]);
        }
        pi.arrows = new ArrowInstanceStruct[0];
        pi.customFields = new NameValueStruct[0];
        pi.timers = new TimerInstanceStruct[0];
        pi.dataSet = new DataSetInstanceStruct(pi.processInstanceId, new byte[0]);
        db.createProcessInstance(pi);

        WorkItemStruct wi = filled(new WorkItemStruct());
        wi.workItemId = id(DbObjectTypeEnum.WorkItem);
        wi.processInstanceId = pi.processInstanceId;
        // 42 is not the id of either activity instance created here; the lookup below finds the
        // work item by this value and alice.
        wi.activityInstanceId = 42;
        wi.responsible = "alice";
        db.createWorkItem(wi);

        HistoryStruct h = filled(new HistoryStruct());
        h.historyId = id(DbObjectTypeEnum.History);
        h.processInstanceId = pi.processInstanceId;
        h.producerType = DbObjectTypeEnum.ProcessType;
        h.consumerType = DbObjectTypeEnum.ActivityType;
        h.timestamp = 5000L;
        h.isHandled = 1;
        db.createHistory(h);

        TimerInstanceStruct t = filled(new TimerInstanceStruct());
        t.timerInstanceId = id(DbObjectTypeEnum.TimerInstance);
        t.processInstanceId = pi.processInstanceId;
        t.realTimeInMillis = 123456789L;
        t.producerType = DbObjectTypeEnum.ArrowType;
        t.consumerType = DbObjectTypeEnum.ActivityType;
        db.createTimerInstance(t);
        db.commitTransaction();

        ProcessDefinitionStruct pd2 = db.getProcessDefinition(7);
        assertEquals("Order", pd2.label);
        assertEquals("uda.x = 1;", pd2.initScript);
        assertEquals(2, pd2.activityDefinitions.length);
        assertEquals(1, pd2.arrowDefinitions.length);
        assertEquals("a < b && c", pd2.triggerDefinitions[0].conditions);   // kept through the scripts XML
        assertEquals("start();", pd2.triggerDefinitions[0].actions);
        ProcessInstanceStruct pi2 = db.getProcessInstance(pi.processInstanceId);
        assertEquals("alice", pi2.owners);
        assertEquals(2, pi2.activities.length);
        // filled() left processDefinitionLabel as "", so reading back "Order" shows the label is
        // filled in from the process definition on read.
        WorkItemStruct wi2 = db.getWorkItem(42, "alice");
        assertEquals(wi.workItemId, wi2.workItemId);
        assertEquals("Order", wi2.processDefinitionLabel);
        HistoryStruct h2 = db.getHistory(h.historyId);
        assertSame(DbObjectTypeEnum.ActivityType, h2.consumerType);
        assertEquals(123456789L, db.getTimerInstance(t.timerInstanceId).realTimeInMillis);

        // History replay query of the event dispatcher: handled rows after a start time.
        IteratorSet rows = db.getIteratorValues("History", new String[] { "historyId" }, -1, 100,
            new OrderByStruct[] { new OrderByStruct("createdTime", true) },
            new CriteriaStruct[] { new CriteriaStruct("isHandled = 1", "OR", "isHandled = 6"),
                new CriteriaStruct("createdTime", ">", db.getDateForDb(4000L)) });
        assertEquals(1, rows.rows.length);
        assertEquals(Long.toString(h.historyId), rows.rows[0][0].value);

        // Returns 1 for the single history row and sets its isHandled to 2.
        assertEquals(1, db.updatePFisHandled(DbObjectTypeEnum.History, h.historyId, 2));
        assertEquals(2, db.getHistory(h.historyId).isHandled);

        db.deleteProcessDefinition(7);   // cascades to the instance and its rows
        // Once the work item row is gone, the lookup by id throws DbOperationFailed instead of
        // returning null.
        assertThrows(DbOperationFailed.class, () -> db.getWorkItemWIId(wi.workItemId));
        adapter.releaseConnection(db);
    }

    @Test
    void readsPlanCreationTimeAndBothRunsOfALoopedStep() throws Exception {
        DbConnection db = adapter.getConnection();
        ProcessDefinitionStruct pd = filled(new ProcessDefinitionStruct());
        pd.processDefinitionId = 8;
        pd.label = "Loop";
        ActivityDefinitionStruct step = filled(new ActivityDefinitionStruct());
        step.activityDefinitionId = id(DbObjectTypeEnum.ActivityDefinition);
        step.processDefinitionId = 8;
        step.label = "Step";
        step.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        step.triggerDefinitions = new TriggerDefinitionStruct[0];
        pd.activityDefinitions = new ActivityDefinitionStruct[] { step };
        pd.arrowDefinitions = new ArrowDefinitionStruct[0];
        pd.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        pd.triggerDefinitions = new TriggerDefinitionStruct[0];
        // The trailing 123 checks that creation time keeps its milliseconds through the store and
        // the version history read.
        pd.creationTime = 1700000000123L;
        db.createProcessDefinition(pd);
        assertEquals(1700000000123L, db.getProcDefVersionHistory("Loop")[0].creationTime);

        ProcessInstanceStruct pi = filled(new ProcessInstanceStruct());
        pi.processInstanceId = id(DbObjectTypeEnum.ProcessInstance);
        pi.processDefinitionId = 8;
        pi.createdTime = 1000L;
        pi.closedTime = -1;
        pi.activities = new ActivityInstanceStruct[2];   // the step ran twice
        for (int i = 0; i < 2; i++) {
            pi.activities[i] = filled(new ActivityInstanceStruct());
            pi.activities[i].activityInstanceId = id(DbObjectTypeEnum.ActivityInstance);
            pi.activities[i].processInstanceId = pi.processInstanceId;
            pi.activities[i].activityDefinitionId = step.activityDefinitionId;
            pi.activities[i].timers = new TimerInstanceStruct[0];
            pi.activities[i].dataSet = new DataSetInstanceStruct(pi.activities[i].activityInstanceId, new byte[0]);
        }
        pi.arrows = new ArrowInstanceStruct[0];
        pi.customFields = new NameValueStruct[0];
        pi.timers = new TimerInstanceStruct[0];
        pi.dataSet = new DataSetInstanceStruct(pi.processInstanceId, new byte[0]);
        db.createProcessInstance(pi);
        // Both instances point to the one definition, and the second still carries the label
        // "Step", so each instance row gets its definition's label.
        ActivityInstanceStruct[] read = db.getProcessInstance(pi.processInstanceId).activities;
        assertEquals(2, read.length);
        assertEquals("Step", read[1].activityLabel);
        adapter.releaseConnection(db);
    }

    static ProcessDefinitionStruct emptyPlan(long id, String label) throws Exception {
        // Starts from a plan with no activities, arrows, timers or triggers; callers add the parts
        // a test needs.
        ProcessDefinitionStruct pd = filled(new ProcessDefinitionStruct());
        pd.processDefinitionId = id;
        pd.label = label;
        pd.activityDefinitions = new ActivityDefinitionStruct[0];
        pd.arrowDefinitions = new ArrowDefinitionStruct[0];
        pd.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        pd.triggerDefinitions = new TriggerDefinitionStruct[0];
        return pd;
    }

    @Test
    void triggerScriptsWithLineBreaksBetweenTagsReadBackAsStored() throws Exception {
        DbConnection db = adapter.getConnection();
        ProcessDefinitionStruct pd = emptyPlan(9, "Ship");
        TriggerDefinitionStruct trigger = filled(new TriggerDefinitionStruct());
        trigger.id = 12;
        trigger.processDefinitionId = 9;
        trigger.activityDefinitionId = -1;
        pd.triggerDefinitions = new TriggerDefinitionStruct[] { trigger };
        db.createProcessDefinition(pd);
        // Writes the scripts column over plain JDBC, outside the adapter, to store XML with
        // newlines and indentation between tags. The exact asserted strings show that whitespace
        // is not part of the values and that &lt; is decoded to <.
        try (Connection c = DriverManager.getConnection(SystemEnvironment.vDBADriverUrl, "sa", "pw");
             PreparedStatement ps = c.prepareStatement("UPDATE TriggerDefinition SET scripts = ? WHERE id = ?")) {
            ps.setString(1, "<scripts>\n  <conditions>a &lt; b</conditions>\n  <actions>start();</actions>\n</scripts>");
            ps.setLong(2, 12);
            ps.executeUpdate();
        }
        TriggerDefinitionStruct read = db.getTriggerDefinition(12);
        assertEquals("a < b", read.conditions);
        assertEquals("start();", read.actions);
        adapter.releaseConnection(db);
    }

    @Test
    void aStaleProcessDefinitionUpdateIsRefused() throws Exception {
        DbConnection db = adapter.getConnection();
        ProcessDefinitionStruct pd = emptyPlan(10, "Draft");
        db.createProcessDefinition(pd);
        // Both copies are read from the same stored state; after the first is saved, saving the
        // other must throw and leave the label as "First".
        ProcessDefinitionStruct first = db.getProcessDefinition(10);
        ProcessDefinitionStruct stale = db.getProcessDefinition(10);
        first.label = "First";
        db.updateProcessDefinition(first);
        stale.label = "Stale";
        assertThrows(DbOperationFailed.class, () -> db.updateProcessDefinition(stale));
        assertEquals("First", db.getProcessDefinition(10).label);
        adapter.releaseConnection(db);
    }

    @Test
    void updatingAnActivityDataSetDefinitionKeepsEveryElement() throws Exception {
        DbConnection db = adapter.getConnection();
        DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
        ds.definitionId = 21;
        ds.elements = new DataSetDefinitionElementStruct[2];
        for (int i = 0; i < 2; i++) {
            ds.elements[i] = new DataSetDefinitionElementStruct();
            ds.elements[i].name = "a" + i;
            ds.elements[i].type = 1;
        }
        db.createActivityDataSetDefinition(ds);
        // Only the second element changes from type 1 to 2. A sum of 3 over two elements shows
        // both survived with types 1 and 2, whatever their order.
        ds.elements[1].type = 2;
        db.updateActivityDataSetDefinition(ds);
        DataSetDefinitionElementStruct[] read = db.getActivityDataSetDefinition(21).elements;
        assertEquals(2, read.length);
        assertEquals(3, read[0].type + read[1].type);
        adapter.releaseConnection(db);
    }

    @Test
    void archivedInstanceKeepsNonAsciiXml() throws Exception {
        DbConnection db = adapter.getConnection();
        ArchivedProcessInstanceStruct a = new ArchivedProcessInstanceStruct();
        a.id = 5;
        a.label = "Order";
        a.processDefinitionId = 7;
        a.timeCreated = 1000L;
        a.timeCompleted = 2000L;
        // ü and ß must come back unchanged, compared character by character with the stored
        // string.
        a.xmlString = "<pi owner=\"J\u00fcrgen\">Stra\u00dfe</pi>";
        db.createArchivedProcessInstance(a);
        assertEquals(a.xmlString, db.getArchivedProcessInstance(5).xmlString);
        adapter.releaseConnection(db);
    }

    @Test
    void getMaxIdHandsOutDistinctBlocks() throws Exception {
        // A block of 10 moves the counter by 10: if first is 100 then second is 110, and the next
        // call returns something other than 110.
        long first = adapter.getMaxId(DbObjectTypeEnum.ProcessInstance, (short) 10);
        long second = adapter.getMaxId(DbObjectTypeEnum.ProcessInstance, (short) 1);
        assertEquals(first + 10, second);
        assertNotEquals(second, adapter.getMaxId(DbObjectTypeEnum.ProcessInstance, (short) 1));
    }

    @Test
    void userProfilesAreFoundByIdAndByAddressAndPin() throws Exception {
        DbConnection db = adapter.getConnection();
        UserProfileStruct carol = new UserProfileStruct();
        carol.userProfileId = "carol";
        carol.profile = new ProfileElementStruct[0];   // stored as NULL
        db.createUserProfile(carol);
        UserProfileStruct bob = new UserProfileStruct();
        bob.userProfileId = "bob";
        bob.profile = new ProfileElementStruct[] { new ProfileElementStruct() };
        bob.profile[0].fieldName = "pin";
        bob.profile[0].value = "1234";
        db.createUserProfile(bob);

        assertEquals(0, db.getUserProfile("carol").profile.length);
        // The key with a comma matches bob by his pin 1234, though bob has no address field
        // stored. A wrong pin gives null rather than an exception.
        assertEquals("bob", db.getUserProfile("+4917012345,1234").userProfileId);
        assertNull(db.getUserProfile("+4917012345,9999"));
        adapter.releaseConnection(db);
    }

    @Test
    void versionOfAPlanWhoseNameHasAQuoteIsFound() throws Exception {
        DbConnection db = adapter.getConnection();
        // The apostrophe in the plan name must survive both the insert and the lookup by name.
        db.createProcessDefinitionVersion(new ProcessDefinitionVersionStruct("Bob's order", 5, 1, 2, 5), "Bob's order");
        assertEquals(5, db.getProcessDefinitionVersionStruct("Bob's order").latestProcessDefinitionId);
        adapter.releaseConnection(db);
    }

    @Test
    void rollbackLeavesNothingAndRefusesALaterCommit() throws Exception {
        DbConnection db = adapter.getConnection();
        db.beginTransaction();
        ProcessTypeStruct type = filled(new ProcessTypeStruct());
        type.processTypeId = 3;
        type.name = "Standard";
        db.createProcessType(type);
        db.rollbackTransaction();
        // After the rollback the connection refuses to commit and throws DbOperationFailed.
        assertThrows(DbOperationFailed.class, db::commitTransaction);
        adapter.releaseConnection(db);   // a rolled-back connection is closed, not pooled

        DbConnection other = adapter.getConnection();
        // The rolled-back connection was not put back into the pool, so a different object is
        // handed out.
        assertNotSame(db, other);
        assertNull(other.getProcessType(3).name);   // no row: an empty struct
        adapter.releaseConnection(other);
    }

    @Test
    void poolLeasesEachConnectionOnceUntilReleased() throws Exception {
        DbConnection a = adapter.getConnection();
        DbConnection b = adapter.getConnection();
        assertNotSame(a, b);
        // lease() on a connection that is already out returns false, and getActive counts the two
        // leased connections.
        assertFalse(a.lease());
        assertEquals(2, adapter.getActive());
        adapter.releaseConnection(a);
        assertEquals(1, adapter.getActive());
        // Releasing a connection that is no longer leased throws.
        assertThrows(DbOperationFailed.class, () -> adapter.releaseConnection(a));
        adapter.releaseConnection(b);
    }

    @Test
    void aPooledConnectionLeasedElsewhereIsNotHandedOut() throws Exception {
        DbConnection a = adapter.getConnection();
        adapter.releaseConnection(a);
        DbConnection b = adapter.getConnection();
        assertTrue(a.lease());   // a holder of the old reference leases it again
        // a is now leased by its old holder, so the pool must hand out a different connection.
        DbConnection c = adapter.getConnection();
        assertNotSame(a, c);
        adapter.releaseConnection(c);
        adapter.releaseConnection(b);
    }

    @Test
    void deadlocksAreRetriedUpToTenTimesOtherErrorsRollBack() throws Exception {
        DbConnectionImpl db = (DbConnectionImpl) adapter.getConnection();
        // The first argument is the attempt count. At 9 the deadlock returns for another try and
        // no rollback is flagged. At 10 it throws with code 14701 and sets the rollback status.
        SQLException deadlock = new SQLException("deadlock", "40001", 1205);
        db.handleSQLException(9, "op: ", 14706, deadlock);         // retried: returns
        assertFalse(db.getRollBackStatus());
        DbOperationFailed e = assertThrows(DbOperationFailed.class,
            () -> db.handleSQLException(10, "op: ", 14706, deadlock));
        assertEquals(14701, e.getErrorCode());
        assertTrue(db.getRollBackStatus());

        DbConnectionImpl db2 = (DbConnectionImpl) adapter.getConnection();
        // Any other SQL error throws at once with the caller's code 14706 and flags the rollback,
        // even on the first attempt.
        e = assertThrows(DbOperationFailed.class,
            () -> db2.handleSQLException(1, "op: ", 14706, new SQLException("bad", "42000", 42)));
        assertEquals(14706, e.getErrorCode());
        assertTrue(db2.getRollBackStatus());
        adapter.releaseConnection(db);
        adapter.releaseConnection(db2);
    }
}
