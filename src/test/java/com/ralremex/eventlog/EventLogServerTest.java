/*
 * Binds an EventLogServerImpl in an RMI registry on a free port, then drives it through
 * EventLogClient. Events and process XPDL land in an H2 database under the temporary folder set as
 * vmae.data, and firstRow reads that database back directly. Other tests check the messages for
 * malformed input, the connection error for a closed port, and how ClassFileServer treats paths.
 */
package com.ralremex.eventlog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event-log server started as its main does (class server, RMI name), driven through
 * EventLogClient; the analytics engine behind it is the stand-in in stubs/, recording under a
 * temporary folder.
 */
class EventLogServerTest {

    /**
     * Static, so the server set up in startServer and the queries in firstRow share one folder for
     * the whole class.
     */
    @TempDir
    static Path store;
    static String port;

    /**
     * Builds one XPDLogEvent in which only the system and the sequence id vary, so the F_Events
     * row checked below is known in full.
     */
    static String event(String system, int sequenceId) {
        return "<XPDLogEvent ProcessId=\"7\" BlockId=\"-2\" ActivityId=\"3\" Timestamp=\"2024-05-01T10:00:00\""
                + " SequenceId=\"" + sequenceId + "\" EventType=\"COMPLETEACTIVITY\" System=\"" + system + "\""
                + " WorkflowInstanceId=\"9\" ParentInstanceId=\"9\" ProcessInstanceId=\"9\" ServerSeqId=\"-1\">"
                + "<Participants><Participant ParticipantId=\"anna\"/></Participants>"
                + "<DataFields><DataField Id=\"amount\" Name=\"amount\" Type=\"double\"><PCDataField>12.5</PCDataField>"
                + "</DataField></DataFields></XPDLogEvent>";
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Set before the server object is created, so the engine records under the temporary
        // folder.
        System.setProperty("vmae.data", store.toString());
        // The client installs an RMISecurityManager; the shipped policy lets the suite's code work.
        System.setProperty("java.security.policy", "config/eventlog.policy");
        // The socket is closed at once; only its free port number is kept for the registry.
        try (ServerSocket s = new ServerSocket(0)) {
            port = String.valueOf(s.getLocalPort());
        }
        LocateRegistry.createRegistry(Integer.parseInt(port));
        // rebind replaces any earlier binding of the name instead of failing.
        Naming.rebind("//localhost:" + port + "/EventLogServer", new EventLogServerImpl(store.toString()));
    }

    /** Later tests in this JVM run without the client's security manager. */
    @AfterAll
    static void dropSecurityManager() {
        System.setSecurityManager(null);
    }

    @Test
    void eventsAndProcessesReachTheEngine() throws Exception {
        EventLogClient client = new EventLogClient("localhost", port);
        // Before any write, the latest id for TWFServer is 0.
        assertEquals(0, client.getLatestEventId("TWFServer"));
        client.writeLogMessage("<XPDLogEvents>" + event("TWFServer", 41) + "</XPDLogEvents>", 0);

        // Past 63000 characters the server hands the engine a temporary file instead.
        StringBuilder big = new StringBuilder("<XPDLogEvents>");
        int last = 99;
        // Appends events numbered from 100 upward until the text passes 63000 characters. last
        // ends as the highest id written.
        while (big.length() <= 63000)
            big.append(event("TWFServer", ++last));
        client.writeLogMessage(big.append("</XPDLogEvents>").toString(), 10);
        // Ordered by SequenceId, the first row is 41 from the small write, since the big batch
        // starts at 100. The columns follow system, sequence id, event type, process id, activity
        // id, instance id, timestamp, participant and data fields.
        assertEquals("TWFServer\t41\tCOMPLETEACTIVITY\t7\t3\t9\t2024-05-01T10:00:00\tanna\tamount=12.5",
                firstRow("SELECT * FROM F_Events ORDER BY SequenceId"));
        // The latest id equals the highest one in the big batch, so the file-based write reached
        // the engine.
        assertEquals(last, client.getLatestEventId("TWFServer"));

        client.writeProcessXPDL("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"Orders\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"101\" Name=\"Order approval\"/></WorkflowProcesses></Package>", true, 2);
        // The 2 and true passed in come first, followed by the package Id and the process Id and
        // Name.
        assertEquals("2\ttrue\tOrders\t101\tOrder approval", firstRow("SELECT * FROM D_Process"));
    }

    /** The first row the query gives from the engine's database, its columns joined by tabs. */
    static String firstRow(String sql) throws Exception {
        // AUTO_SERVER lets this connection open the database while the engine holds it open too.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + store + "/vmae;AUTO_SERVER=TRUE", "sa", "");
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            // With no row, getString throws, which fails the calling test.
            rs.next();
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                row.append('\t').append(rs.getString(i));
            return row.toString();
        }
    }

    @Test
    void engineStatusComesBackAsTheServersMessage() {
        EventLogClient client = new EventLogClient("localhost", port);
        // Cases: truncated XML, an unknown root element, an event lacking required attributes, an
        // unterminated Package and an empty Package. Each comes back with its own message text.
        assertEquals("XML parse error.", assertThrows(EventLogException.class,
                () -> client.writeLogMessage("<XPDLogEvents><XPDLogEvent", 0)).getMessage());
        assertEquals("Unknown XML element.", assertThrows(EventLogException.class,
                () -> client.writeLogMessage("<Events/>", 0)).getMessage());
        assertEquals("Missing XML attribute.", assertThrows(EventLogException.class,
                () -> client.writeLogMessage("<XPDLogEvents><XPDLogEvent SequenceId=\"1\"/></XPDLogEvents>", 0)).getMessage());
        assertEquals("Error reading XML.", assertThrows(EventLogException.class,
                () -> client.writeProcessXPDL("<Package>", false, 1)).getMessage());
        assertEquals("An XML element is missing..", assertThrows(EventLogException.class,
                () -> client.writeProcessXPDL("<Package Id=\"empty\"/>", false, 1)).getMessage());
    }

    /** The workflow server reconnects on a connection error and gives up the event on any other. */
    @Test
    void unreachableServerIsAConnectionError() throws Exception {
        // The port comes from a socket that is then closed, so nothing listens there.
        String free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = String.valueOf(s.getLocalPort());
        }
        EventLogClient client = new EventLogClient("localhost", free);
        assertThrows(EventLogConnectionException.class, () -> client.writeLogMessage(event("TWFServer", 1), 0));
        assertThrows(EventLogConnectionException.class, () -> client.getLatestEventId("TWFServer"));
        // assertThrows also accepts subclasses, so this only requires some EventLogException from
        // the no-argument client.
        assertThrows(EventLogException.class, () -> new EventLogClient().writeLogMessage(event("TWFServer", 1), 0));
    }

    @Test
    void classServerServesOnlyFilesOfItsClassDirectory(@TempDir Path root) throws Exception {
        Path classes = Files.createDirectories(root.resolve("classes/com/x"));
        Files.write(classes.resolve("A.class"), new byte[] { (byte) 0xCA, (byte) 0xFE });
        Files.writeString(root.resolve("secret.txt"), "no");
        int p;
        try (ServerSocket s = new ServerSocket(0)) {
            p = s.getLocalPort();
        }
        // Constructing the server starts it on port p, and the test keeps no reference to it.
        new ClassFileServer(p, root.resolve("classes").toString());
        String base = "http://localhost:" + p + "/";
        assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE }, new URL(base + "com/x/A.class").openStream().readAllBytes());
        assertThrows(FileNotFoundException.class, () -> new URL(base + "com/x/B.class").openStream());
        // A path that climbs out of the class directory is refused like a missing file, so
        // secret.txt one level up is not served.
        assertThrows(FileNotFoundException.class, () -> new URL(base + "../secret.txt").openStream());
    }
}
