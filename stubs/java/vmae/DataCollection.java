/*
 * Stand-in for the Windows COM analytics engine's data-collection object, ProgID
 * "VMAE.DataCollection" (reached through the com.jacob stand-in; the COM server can't be had here).
 * It checks each XPDLogEvents message it is handed, records its events as rows of the table
 * F_Events (System, SequenceId, EventType, ProcessId, ActivityId, ProcessInstanceId, Timestamp,
 * participants, data fields) in the H2 database <vmae.data, default data/analytics>/vmae (user
 * sa, empty password, AUTO_SERVER so readers such as the QA suites share it) and answers the
 * engine's write status codes, which EventLogServerImpl maps to its messages.
 */
package vmae;

import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DataCollection {

	static final int WRITE_OK = 0;
	static final int WRITE_XML_PARSE_ERROR = 1;
	static final int WRITE_XML_UNKNOWN_ELEMENT = 2;
	static final int WRITE_XML_ATTRIBUTE_MISSING = 3;
	static final int WRITE_DB_ERROR = 5;

	private static final String[] EVENT_ATTRIBUTES = { "ProcessId", "BlockId", "ActivityId", "Timestamp",
			"SequenceId", "EventType", "System", "WorkflowInstanceId", "ParentInstanceId", "ProcessInstanceId" };
	private static final Set<String> EVENT_CHILDREN = Set.of("Participants/Participant", "DataFields/DataField");

	/** Answers the latest SequenceId recorded for the server, 0 when none, -1 when the store can't be read. */
	public Variant InitDataCollection(Variant serverName, Variant system) {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("SELECT COALESCE(MAX(SequenceId), 0) FROM F_Events WHERE System = ?")) {
			ps.setString(1, (String) serverName.toJavaObject());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return new Variant(rs.getInt(1));
			}
		} catch (SQLException e) {
			return new Variant(-1);
		}
	}

	public Variant WriteLogMessage(Variant xml, Variant commitBatchSize) {
		return new Variant(write((String) xml.toJavaObject()));
	}

	public Variant LoadLogFile(Variant file, Variant commitBatchSize) {
		try {
			return new Variant(write(Files.readString(new File((String) file.toJavaObject()).toPath())));
		} catch (IOException e) {
			return new Variant(WRITE_XML_PARSE_ERROR);
		}
	}

	private int write(String xml) {
		Element root = parse(xml);
		if (root == null) {
			return WRITE_XML_PARSE_ERROR;
		}
		if (!root.getTagName().equals("XPDLogEvents")) {
			return WRITE_XML_UNKNOWN_ELEMENT;
		}
		List<String[]> rows = new ArrayList<>();
		for (Element event : children(root)) {
			if (!event.getTagName().equals("XPDLogEvent")) {
				return WRITE_XML_UNKNOWN_ELEMENT;
			}
			for (String name : EVENT_ATTRIBUTES) {
				if (!event.hasAttribute(name)) {
					return WRITE_XML_ATTRIBUTE_MISSING;
				}
			}
			try {
				Integer.parseInt(event.getAttribute("SequenceId"));
			} catch (NumberFormatException e) {
				return WRITE_XML_PARSE_ERROR;
			}
			StringBuilder participants = new StringBuilder();
			StringBuilder fields = new StringBuilder();
			for (Element group : children(event)) {
				if (!group.getTagName().equals("Participants") && !group.getTagName().equals("DataFields")) {
					return WRITE_XML_UNKNOWN_ELEMENT;
				}
				for (Element item : children(group)) {
					if (!EVENT_CHILDREN.contains(group.getTagName() + "/" + item.getTagName())) {
						return WRITE_XML_UNKNOWN_ELEMENT;
					}
					if (item.getTagName().equals("Participant")) {
						participants.append(participants.length() > 0 ? "," : "").append(item.getAttribute("ParticipantId"));
					} else {
						fields.append(fields.length() > 0 ? "," : "").append(item.getAttribute("Name")).append('=')
								.append(item.getTextContent().trim());
					}
				}
			}
			rows.add(new String[] { event.getAttribute("System"), event.getAttribute("SequenceId"),
					event.getAttribute("EventType"), event.getAttribute("ProcessId"), event.getAttribute("ActivityId"),
					event.getAttribute("ProcessInstanceId"), event.getAttribute("Timestamp"), participants.toString(),
					fields.toString() });
		}
		try {
			// An event is its server's SequenceId: the workflow server sends again the events around
			// the latest one recorded when it reconnects, and those replace the rows they match.
			insert("MERGE INTO F_Events KEY (System, SequenceId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
		} catch (SQLException e) {
			return WRITE_DB_ERROR;
		}
		System.out.println("Analytics engine stand-in: recorded " + rows.size() + " event(s)");
		return WRITE_OK;
	}

	/** The document element of the text, or null when it is not well-formed XML. */
	static Element parse(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The engine's database, its tables made on first use. */
	static Connection connect() throws SQLException {
		String dir = new File(System.getProperty("vmae.data", "data/analytics")).getAbsolutePath();
		Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/vmae;AUTO_SERVER=TRUE", "sa", "");
		try (Statement st = c.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS F_Events (System VARCHAR, SequenceId INT, EventType VARCHAR, ProcessId VARCHAR,"
					+ " ActivityId VARCHAR, ProcessInstanceId VARCHAR, Timestamp VARCHAR, Participants VARCHAR, DataFields VARCHAR)");
			st.execute("CREATE TABLE IF NOT EXISTS D_Process (RegionId VARCHAR, Simulation VARCHAR, PackageId VARCHAR,"
					+ " ProcessId VARCHAR, Name VARCHAR)");
		} catch (SQLException e) {
			c.close();
			throw e;
		}
		return c;
	}

	/** Runs the statement once for each row, all in one transaction. */
	static void insert(String sql, List<String[]> rows) throws SQLException {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			c.setAutoCommit(false);
			for (String[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					ps.setString(i + 1, row[i]);
				}
				ps.addBatch();
			}
			ps.executeBatch();
			c.commit();
		}
	}
}
