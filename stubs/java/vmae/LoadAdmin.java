/*
 * Stand-in for the Windows COM analytics engine's process-load object, ProgID "VMAE.LoadAdmin"
 * (reached through the com.jacob stand-in; the COM server can't be had here). It checks each XPDL
 * package it is handed, records its workflow processes as rows of the table D_Process (region,
 * simulation, package Id, process Id, process Name) in DataCollection's database and answers the
 * engine's load status codes, which EventLogServerImpl maps to its messages.
 */
package vmae;

import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class LoadAdmin {

	static final int LOAD_OK = 0;
	static final int LOAD_XML_ELEMENT_MISSING = 2;
	static final int LOAD_XML_ATTRIBUTE_MISSING = 3;
	static final int LOAD_DB_ERROR = 4;
	static final int LOAD_XML_ERROR = 5;
	static final int LOAD_RES_ERROR = 6;

	public Variant LoadProcessXMLRegion(Variant xpdl, Variant simulation, Variant regionId, Variant errorMsg) {
		return new Variant(load((String) xpdl.toJavaObject(), simulation, regionId));
	}

	public Variant LoadProcessFileRegion(Variant file, Variant simulation, Variant regionId, Variant errorMsg) {
		try {
			return new Variant(load(Files.readString(new File((String) file.toJavaObject()).toPath()), simulation, regionId));
		} catch (IOException e) {
			return new Variant(LOAD_RES_ERROR);
		}
	}

	private int load(String xpdl, Variant simulation, Variant regionId) {
		Element pkg = DataCollection.parse(xpdl);
		if (pkg == null) {
			return LOAD_XML_ERROR;
		}
		if (!pkg.getLocalName().equals("Package")) {
			return LOAD_XML_ELEMENT_MISSING;
		}
		List<String[]> rows = new ArrayList<>();
		for (Element group : DataCollection.children(pkg)) {
			if (group.getLocalName().equals("WorkflowProcesses")) {
				for (Element process : DataCollection.children(group)) {
					if (!process.hasAttribute("Id")) {
						return LOAD_XML_ATTRIBUTE_MISSING;
					}
					rows.add(new String[] { regionId.toJavaObject().toString(), simulation.toJavaObject().toString(),
							pkg.getAttribute("Id"), process.getAttribute("Id"), process.getAttribute("Name") });
				}
			}
		}
		if (rows.isEmpty()) {
			return LOAD_XML_ELEMENT_MISSING;
		}
		try {
			DataCollection.insert("INSERT INTO D_Process VALUES (?, ?, ?, ?, ?)", rows);
		} catch (SQLException e) {
			return LOAD_DB_ERROR;
		}
		System.out.println("Analytics engine stand-in: loaded " + rows.size() + " process(es)");
		return LOAD_OK;
	}
}
