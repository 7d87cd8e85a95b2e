/*
 * Stand-in for the Windows COM analytics engine's data-collection object, ProgID
 * "VMAE.DataCollection" (reached through the com.jacob stand-in; the COM server can't be had here).
 * It checks each XPDLogEvents message it is handed, records its events in
 * <vmae.data, default data/analytics>/events.txt (one tab-separated line per event: System,
 * SequenceId, EventType, ProcessInstanceId, ActivityId, Timestamp, participants, data fields) and
 * answers the engine's write status codes, which EventLogServerImpl maps to its messages.
 */
package vmae;

import com.jacob.com.Variant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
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
		int latest = 0;
		try {
			for (String line : read("events.txt")) {
				String[] f = line.split("\t");
				if (f[0].equals(serverName.toJavaObject())) {
					latest = Math.max(latest, Integer.parseInt(f[1]));
				}
			}
		} catch (IOException e) {
			return new Variant(-1);
		}
		return new Variant(latest);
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
		List<String> lines = new ArrayList<>();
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
			lines.add(String.join("\t", event.getAttribute("System"), event.getAttribute("SequenceId"),
					event.getAttribute("EventType"), event.getAttribute("ProcessInstanceId"),
					event.getAttribute("ActivityId"), event.getAttribute("Timestamp"), participants, fields)
					.replaceAll("[\r\n]", " "));
		}
		try {
			append("events.txt", lines);
		} catch (IOException e) {
			return WRITE_DB_ERROR;
		}
		System.out.println("Analytics engine stand-in: recorded " + lines.size() + " event(s)");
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

	private static File store(String name) {
		return new File(System.getProperty("vmae.data", "data/analytics"), name);
	}

	static List<String> read(String name) throws IOException {
		File f = store(name);
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
	}

	static synchronized void append(String name, List<String> lines) throws IOException {
		File f = store(name);
		f.getParentFile().mkdirs();
		try (FileWriter fw = new FileWriter(f, true)) {
			for (String line : lines) {
				fw.write(line + "\n");
			}
		}
	}
}
