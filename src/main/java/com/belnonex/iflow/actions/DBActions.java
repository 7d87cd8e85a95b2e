/*
 * Runs one parameterized SQL statement against a named data source and moves values between
 * process attributes and the statement. executeQuery parses the XML mapping string with
 * getMappings into INPUTn and OUTPUTn entries, binds the inputs from the enactment context, and
 * for a select writes result columns back into process attributes. getConnection reads the driver
 * class, URL and credentials through getDetails, which parses a data source definition file found
 * on local disk or, failing that, fetched over HTTP. The driver is loaded through a static
 * URLClassLoader shared by all instances and built over the jars that buildJavaActionClassPathUrls
 * finds.
 */
package com.belnonex.iflow.actions;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DBActions {

	/**
	 * Appended to the server base URL when the definition file has to be fetched over HTTP.
	 */
	private final static String DATASOURCE_CONFIG_FILE_IN_DMS = "/Config/DataSourceDefinition.xml";
	/**
	 * Mapping type keys are compared against these names case-insensitively, so "Integer" in a
	 * mapping matches TYPE_INTEGER.
	 */
	private static final String TYPE_BOOLEAN = "BOOLEAN";
	private static final String TYPE_INTEGER = "INTEGER";
	private static final String TYPE_FLOAT = "FLOAT";
	private static final String TYPE_STRING = "STRING";
	private static final String TYPE_LONG = "LONG";
	private static final String TYPE_BIGDECIMAL = "BIGDECIMAL";
	private static final String TYPE_DATE = "DATE";

	private static final String SELECT_STATEMENT = "select";
	private static final String UPDATE_STATEMENT = "update";
	private static final String DELETE_STATEMENT = "delete";
	private static final String INSERT_STATEMENT = "insert";

	private static DebugLog dLog = new DebugLog("DBActions");

	/**
	 * Shared by every instance and guarded by the synchronized getDriverClassLoader;
	 * driverClassLoaderUrls holds the URL array the current loader was built from.
	 */
	private static URLClassLoader driverClassLoader = null;
	private static URL[] driverClassLoaderUrls = null;

	/**
	 * Four-argument form that always runs the statement as a select.
	 */
	public boolean executeQuery(String sqlQuery, String dataMappings, String dataSource, IflowEnactmentContextIntf iec)
			throws Exception {
		return executeQuery(sqlQuery, dataMappings, dataSource, SELECT_STATEMENT,iec);
	}

	/**
	 * Returns true on every path that does not throw; any exception is logged at level 0 and
	 * rethrown unchanged.
	 */
	public boolean executeQuery(String sqlQuery, String dataMappings, String dataSource,String statType, IflowEnactmentContextIntf iec)
			throws Exception {
		// A null sqlQuery throws here, before any connection is opened.
		String sqlQueryUp = sqlQuery.trim();
		log("Orginal Sql Query: " + sqlQuery);
		log("Updated Sql Query: " + sqlQueryUp);
		Connection con = null;
		ResultSet rs = null;
		try {
			
			con = getConnection(iec, dataSource);
			PreparedStatement pstmtQ = con.prepareStatement(sqlQueryUp);
			String paramVal = null;
			int k = 1;
			// The table holds both INPUTn and OUTPUTn keys, so size counts both kinds: with two
			// inputs and two outputs size is 4, INPUT1 to INPUT4 are looked up, and INPUT3 and
			// INPUT4 are null and skipped.
			Hashtable queryParam = getMappings(dataMappings);
			int size = queryParam.size();
			for (int i = 0; i < size; i++) {
				k = i+1;
				// k is both the mapping position and the JDBC parameter index, so INPUT1 binds the
				// first '?'.
				Hashtable ip = (Hashtable) queryParam.get("INPUT" + k);
				if (ip == null)
					continue;
				// getMappings puts a single type-to-attribute entry into each inner table, so this
				// loop binds one value per position.
				for (Enumeration enumeration = ip.keys(); enumeration.hasMoreElements();) {
					String type = (String) enumeration.nextElement();
					String udaName = (String) ip.get(type);

					// STRING
					if (type.equalsIgnoreCase(TYPE_STRING) && udaName != null) {
						// The attribute value read from the context is bound unchanged, including
						// null.
						paramVal = iec.getProcessAttribute(udaName);
						pstmtQ.setString(k, paramVal);
					}

					// INTEGER
					if (type.equalsIgnoreCase(TYPE_INTEGER) && udaName != null) {
						paramVal = iec.getProcessAttribute(udaName);
						// A value that is not a valid int, or null, throws NumberFormatException,
						// which reaches the catch below and is rethrown.
						pstmtQ.setInt(k, Integer.parseInt(paramVal));
					}

					// FLOAT
					if (type.equalsIgnoreCase(TYPE_FLOAT) && udaName != null) {
						paramVal = iec.getProcessAttribute(udaName);
						pstmtQ.setFloat(k, Float.parseFloat(paramVal));
					}

					// LONG
					if (type.equalsIgnoreCase(TYPE_LONG) && udaName != null) {
						paramVal = iec.getProcessAttribute(udaName);
						pstmtQ.setLong(k, Long.parseLong(paramVal));
					}

					// DATE
					if (type.equalsIgnoreCase(TYPE_DATE) && udaName != null) {
						paramVal = iec.getProcessAttribute(udaName);
						// Date.valueOf only accepts the yyyy-[m]m-[d]d form and throws
						// IllegalArgumentException otherwise.
						pstmtQ.setDate(k, Date.valueOf(paramVal));
					}

					// BOOLEAN
					if (type.equalsIgnoreCase(TYPE_BOOLEAN) && udaName != null) {
						paramVal = iec.getProcessAttribute(udaName);
						// Boolean.valueOf yields true only for "true" in any case; any other text
						// or null binds false.
						pstmtQ.setBoolean(k, Boolean.valueOf(paramVal));
					}

					// BIGDECIMAL
					if (type.equalsIgnoreCase(TYPE_BIGDECIMAL) && udaName != null) {
						paramVal = iec.getProcessAttribute(udaName);
						pstmtQ.setBigDecimal(k, new BigDecimal(paramVal));
					}

				}

			}
			// statType is matched exactly and case-sensitively after trimming. "update", "insert"
			// and "delete" run executeUpdate, "select" reads rows, and any other value returns true
			// without executing the statement.
			if(statType.trim().equals(UPDATE_STATEMENT) || statType.trim().equals(INSERT_STATEMENT) || statType.trim().equals(DELETE_STATEMENT)){
				pstmtQ.executeUpdate();
				return true;
			}else if (statType.trim().equals(SELECT_STATEMENT)){			
				rs = pstmtQ.executeQuery();

				// Each row writes to the same attributes, so after the loop they hold the last
				// row's values; with no rows they are left unchanged.
				while (rs.next()) {
					for (int i = 0; i < size; i++) {
						k = i + 1;
						// OUTPUTk is read from result column k, so OUTPUT2 takes the second
						// selected column.
						Hashtable ip = (Hashtable) queryParam.get("OUTPUT" + k);
						if (ip == null)
							continue;
						for (Enumeration enumeration = ip.keys(); enumeration.hasMoreElements();) {

							String type = (String) enumeration.nextElement();
							String udaName = (String) ip.get(type);
							// STRING
							if (type.equalsIgnoreCase(TYPE_STRING) && udaName != null) {
								String res = rs.getString(k);
								// SQL NULL is stored as an empty string rather than null.
								if (rs.wasNull()) {
									res = "";
								}
								log("UDAName: " + udaName + ", " + TYPE_STRING + ", Result " + res);
								iec.setProcessAttribute(udaName, TYPE_STRING, res);
							}

							// INTEGER
							if (type.equalsIgnoreCase(TYPE_INTEGER) && udaName != null) {
								// getInt returns 0 for SQL NULL, so a NULL column is stored as
								// "0".
								int res = rs.getInt(k);
								log("UDAName: " + udaName + ", " + "Integer" + ", Result " + res);
								iec.setProcessAttribute(udaName, TYPE_INTEGER, res + "");
							}

							// LONG
							if (type.equalsIgnoreCase(TYPE_LONG) && udaName != null) {
								long res = rs.getLong(k);
								log("UDAName: " + udaName + ", " + "Long" + " , Result " + res);
								iec.setProcessAttribute(udaName, TYPE_LONG, res + "");
							}

							// FLOAT
							if (type.equalsIgnoreCase(TYPE_FLOAT) && udaName != null) {
								float res = rs.getFloat(k);
								log("UDAName: " + udaName + ", " + "Float" + ", Result " + res);
								iec.setProcessAttribute(udaName, TYPE_FLOAT, res + "");
							}

							// DATE
							if (type.equalsIgnoreCase(TYPE_DATE) && udaName != null) {
								Date res = rs.getDate(k);
								log("UDAName: " + udaName + ", " + "Date" + ", Result " + res);
								if (rs.wasNull()) {
									// A NULL date is stored as "0"; otherwise toString gives the
									// yyyy-mm-dd form.
									iec.setProcessAttribute(udaName, TYPE_DATE, 0 + "");
								} else {
									iec.setProcessAttribute(udaName, TYPE_DATE, res.toString());
								}

							}

							// BIGDECIMAL
							if (type.equalsIgnoreCase(TYPE_BIGDECIMAL) && udaName != null) {
								BigDecimal res = rs.getBigDecimal(k);

								log("UDAName: " + udaName + ", " + "BigDecimal" + ", Result " + res);
								if (rs.wasNull()) {
									iec.setProcessAttribute(udaName, TYPE_BIGDECIMAL, 0 + "");
								} else {
									iec.setProcessAttribute(udaName, TYPE_BIGDECIMAL, res.toString());
								}

							}

							// BOOLEAN
							if (type.equalsIgnoreCase(TYPE_BOOLEAN) && udaName != null) {
								// getBoolean returns false for SQL NULL.
								boolean res = rs.getBoolean(k);
								log("UDAName: " + udaName + ", " + "Boolean" + ", Result " + res);
								iec.setProcessAttribute(udaName, TYPE_BOOLEAN, res + "");
							}
						}
					}
				}
				return true;
			}
			return true;
		} catch (Exception ex) {
			dLog.prn(0, "executeQuery() Error.", ex);
			throw ex;
		} finally {
			// Runs on success and on failure, so the connection opened by getConnection is closed
			// when this call ends.
			if (rs != null) {
				rs.close();
			}
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Looks up the data source entries with getDetails, loads the driver class, instantiates it
	 * and calls connect directly with user and password properties. A missing driver class, URL or
	 * user name throws the configuration error at the end; failures after the class is loaded are
	 * wrapped in ServerOperationFailed.
	 */
	protected Connection getConnection(IflowEnactmentContextIntf iec, String dataSource) throws Exception {
		Connection con = null;

		Hashtable dsDetails = getDetails(iec, dataSource);
		String driverClassName = (String) dsDetails.get("DriverClassName");
		String dbURL = (String) dsDetails.get("URL");
		String userName = (String) dsDetails.get("UserName");
		String password = (String) dsDetails.get("Password");

		log("DriverClassName:" + driverClassName);
		log("DBURL:" + dbURL);
		log("UserName:" + userName);
		// Only whether a password is set is logged, never its text.
		log("Password:" + (password != null ? "****" : null));
		
		// Password is not checked here; Properties is a Hashtable and rejects a null value, so a
		// missing Password entry ends in the ServerOperationFailed below.
		if (driverClassName != null && dbURL != null && userName != null) {

			// ensure driver library is loaded
			Class drvrClass = null;
			// Jars from the server's lib directory are searched through a shared URLClassLoader,
			// rebuilt when the jar list changes.
			// The system class loader is used only when no jar URLs are found.
			URL[] urlList = buildJavaActionClassPathUrls(SystemEnvironment.vTWFServerRoot,null);
			// Called with a null action class path, so only jars under the server's lib directory
			// are listed.
			if (urlList!=null && urlList.length>0) {
				URLClassLoader urlClassLoader = getDriverClassLoader(urlList);
				// loadClass does not initialize the class; the newInstance call below does.
				drvrClass = urlClassLoader.loadClass(driverClassName);
				log("Loading Driver using URL class LOADER ");
			} else {
				drvrClass = Class.forName(driverClassName, true, ClassLoader.getSystemClassLoader());
				log("Loading Driver using System class LOADER ");
			}

			try {
				Driver drvr = (Driver) drvrClass.newInstance();
				log("Constructed the Driver");

				Properties props = new Properties();
				props.put("user", userName);
				props.put("password", password);

				// Under JDBC, connect returns null when the driver does not accept this URL, and
				// that null is handed back to the caller.
				con = drvr.connect(dbURL, props);
				return con;
			} catch (Exception e) {
				log("ERROR - loading the jdbc driver." + e.getMessage());
				// The same code 14700 is used for the configuration error below, so callers tell
				// the two apart only by message.
				throw new ServerOperationFailed(14700, e, "Error loading JDBC driver for SQL Java Action. Driver:" + driverClassName);
			}
		}		
		log("CONFIGURATION ERROR - DataSource configuration incorrect or incomplete.");
		throw new ServerOperationFailed(14700, "CONFIGURATION ERROR - DataSource configuration missing driver class, url, or user name.");
	}

	private static synchronized URLClassLoader getDriverClassLoader(URL[] urlList) {
		// Arrays.equals compares the URLs element by element, so the same jars in a different
		// order also build a new loader.
		if (driverClassLoader == null || !Arrays.equals(driverClassLoaderUrls, urlList)) {
			driverClassLoader = new URLClassLoader(urlList);
			driverClassLoaderUrls = urlList;
		}
		return driverClassLoader;
	}

	/**
	 * Reads every element with the root's tag name; its children with type="1" hold inputs and
	 * with type="2" hold outputs. Each element inside such a child is numbered from 1 in document
	 * order and stored as INPUTn or OUTPUTn, mapping its type attribute to its value attribute.
	 * For example, <Position type="Integer" value="X"/> as the first input becomes INPUT1 =
	 * {Integer=X}, and executeQuery then reads attribute X.
	 */
	protected Hashtable getMappings(String dataMappings) throws Exception {
		Hashtable ht = new Hashtable();
		try {

			log("DataMappings:" + dataMappings);
			Document doc = null;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the supplied mappings
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(dataMappings)));
			Element element = doc.getDocumentElement();
			// Because the lookup uses the root's own tag name, nested elements with that name are
			// processed too.
			NodeList nl = doc.getElementsByTagName(element.getTagName());
			int length = nl.getLength();

			for (int i = 0; i < length; i++) {
				Node node = nl.item(i);
				Element elem = (Element) node;
				String name = "";
				String id = "";
				String type = "";
				NodeList childnl = node.getChildNodes();
				int len = childnl.getLength();
				for (int j = 0; j < len; j++) {
					Node childNode = childnl.item(j);
					int nodeType = childNode.getNodeType();
					if (nodeType == Node.ELEMENT_NODE) {
						Element childElem = (Element) childNode;
						type = childElem.getAttribute("type");
						// count restarts at 1 for each type="1" child, so a second input section
						// overwrites INPUT1, INPUT2 and so on.
						if (type.equals("1")) {
							NodeList grandChildren = childNode.getChildNodes();
							int childCount = grandChildren.getLength();
							int count = 0;

							for (int k = 0; k < childCount; k++) {
								id = "";
								name = "";
								String dtype = "";
								String value = "";
								Hashtable inputs = new Hashtable();
								Node entry = grandChildren.item(k);
								if (entry.getNodeType() == Node.ELEMENT_NODE) {
									count++;
									Element element1 = (Element) entry;
									id = element1.getAttribute("id");
									name = element1.getAttribute("name");
									dtype = element1.getAttribute("type");
									value = element1.getAttribute("value");
									inputs.put(dtype, value);
									log("Added: INPUT" + count + "  " + inputs);
									ht.put("INPUT" + count, inputs);
								}

							}
						}
						if (type.equals("2")) {
							NodeList grandChildren = childNode.getChildNodes();
							int childCount = grandChildren.getLength();
							int count = 0;
							for (int k = 0; k < childCount; k++) {
								id = "";
								name = "";
								String dtype = "";
								String value = "";
								Hashtable outputs = new Hashtable();
								Node entry = grandChildren.item(k);
								if (entry.getNodeType() == Node.ELEMENT_NODE) {
									++count;
									Element element1 = (Element) entry;
									id = element1.getAttribute("id");
									name = element1.getAttribute("name");
									dtype = element1.getAttribute("type");
									value = element1.getAttribute("value");
									outputs.put(dtype, value);
									log("Added: OUTPUT" + count + "  " + outputs);
									ht.put("OUTPUT" + count, outputs);
								}

							}
						}
					}

				}
			}

		} catch (Exception e) {
			log(e.toString());
			throw e;
		}

		return ht;

	}	
	

	/**
	 * Collects, for every DataSource element whose name attribute equals the argument exactly,
	 * each child element's name attribute mapped to its trimmed text. Duplicate data source names
	 * overwrite earlier keys; no match returns an empty table, which makes getConnection throw its
	 * configuration error.
	 */
	private Hashtable getDetails(IflowEnactmentContextIntf iec, String DataSource) throws Exception {
		log("in getDetails() DataSourceName: " + DataSource);

		Document doc = null;
		Hashtable ht = new Hashtable();

		doc = getXMLDocument(iec);

		Element element = doc.getDocumentElement();
		NodeList nl = doc.getElementsByTagName("DataSource");
		int length = nl.getLength();

		for (int i = 0; i < length; i++) {
			Node node = nl.item(i);
			Element elem = (Element) node;
			String dsname = elem.getAttribute("name");
			if (dsname.equals(DataSource)) {
				NodeList childnl = node.getChildNodes();
				int len = childnl.getLength();
				for (int j = 0; j < len; j++) {
					String name = "";
					String value = "";
					Node childNode = childnl.item(j);
					int type = childNode.getNodeType();
					if (type == Node.ELEMENT_NODE) {
						Element elem1 = (Element) childNode;
						name = elem1.getAttribute("name");
						// Only the first child node's value is used, trimmed; an empty element
						// gives an empty string.
						value = childNode.getFirstChild() != null ? childNode.getFirstChild().getNodeValue().trim() : "";
					}
					log("in getDetails: " + name);
					log("in getDetails: " + value);
					ht.put(name, value);

				}
			}
		} // end of outter for loop

		return ht;

	}
	
	// fetch document object from local disk file or via http
	private Document getXMLDocument(IflowEnactmentContextIntf iec) throws Exception {
		File f = locateDataSourcesConfigFile(iec);
		if (f != null && f.exists()) {
			log("getXMLDocument() loading DataSources from file");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			return builder.parse(f);
		} else {
			log("getXMLDocument() did not find DataSourcesDefinition file locally - will attempt HTTP connection");
			return getXMLDocumentViaHttp(iec);
		}

	}

	private Document getXMLDocumentViaHttp(IflowEnactmentContextIntf iec) throws Exception {
		Document dsConfigDoc = null;
		HttpURLConnection conn = null;
		try {
			// The URL is formed by plain concatenation, so the base URL must not end with a slash
			// to avoid a double one.
			URL xmlConfUrl = new URL(SystemEnvironment.vTWFServerBaseURL + DATASOURCE_CONFIG_FILE_IN_DMS);
			log("Getting XML Conf file at :" + xmlConfUrl.toString());
			conn = (HttpURLConnection) xmlConfUrl.openConnection();
			// Any status other than 200 throws with the response code in the message.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Object xmlIs = conn.getInputStream();
				if (xmlIs instanceof InputStream) {
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = docFactory.newDocumentBuilder();
					dsConfigDoc = builder.parse((InputStream) xmlIs);
				} else {
					throw new Exception("Unable to fetch " + xmlConfUrl.toString());
				}
			} else {
				throw new Exception("DBAction.getXMLDocument() Attempted http get from: " + xmlConfUrl.toString() + " failed with response code: " + conn.getResponseCode());
			}

		} catch (Exception ex) {
			// The failure is logged and rethrown, and the finally block still disconnects.
			dsConfigDoc = null;
			log("EXCEPTION:" + ex.getMessage());
			throw ex;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return dsConfigDoc;
	}

	// check for DataSourceDefinition.xml file locally
	// @return the file object located
	private File locateDataSourcesConfigFile(IflowEnactmentContextIntf iec) throws Exception {

		log("locateDataSourcesConfigFile()");
		int index = 0;
		StringTokenizer st = new StringTokenizer(SystemEnvironment.vDMSRoot, ",");
		String path = null;
		while (st.hasMoreTokens()) {
			path = st.nextToken();
			if (path != null) {
				if ((index = path.indexOf("FormsRepository")) != -1) {
					path = path.substring(0, (index - 1)) + System.getProperty("file.separator") + "Config" + System.getProperty("file.separator") + "DataSourceDefinition.xml";
					break;
				}
			}
		} // endwhile

		log("locateDataSourcesConfigFile() looking in path" + path);

		// A null return happens when no entry contains "FormsRepository".
		if (path != null && index != -1) {
			return new File(path);
		} else {
			return null;
		}

	}

	/**
	 * Writes only when DebugLog.TRACE_INF is set.
	 */
	public void log(String st) throws Exception {
		if (DebugLog.TRACE_INF)
			dLog.prn(st);
	}

	/**
	 * Runs the sample mapping with a null context; it yields INPUT1, INPUT2, OUTPUT1 and OUTPUT2,
	 * and each value attribute is what executeQuery passes as a process attribute name.
	 */
	public static void main(String[] args) throws Exception {
		DBActions db = new DBActions();
		String dm = "<DataMappings><InputQueryParam type=\"1\"><Position id=\"1\" name=\"empno\" type=\"Integer\" value=\"7902\"/>"
				+ "<Position id=\"2\" name=\"sal\" type=\"Integer\" value=\"3000\"/></InputQueryParam><OutputQueryParam type=\"2\"><Position id=\"1\" name=\"ename\" type=\"String\" value=\"EmpName\"/>"
				+ "<Position id=\"2\" name=\"deptno\" type=\"Integer\" value=\"Dept\"/></OutputQueryParam></DataMappings>";

		db.executeQuery("select ename,deptno from emp where empno=? and sal=?;", dm, "employeeDB", null);
	}
	
	
	/**
	 * Builds up ClassPathUrls for java src actions  
	 * @param iflowServerRoot
	 * @return [] of URL
	 * @throws IOException
	 */
	public static  URL[] buildJavaActionClassPathUrls(String iflowServerRoot, String actionClassPath) throws IOException { 
		// Builds the URL list in order: the action class path first, if given, then every .jar or
		// .zip file in root/lib in the order listFiles returns them. A URLClassLoader made from
		// this array asks its parent first and then searches the URLs in array order.
		dLog.prn(2, "buildJavaActionClassPathUrls(" + actionClassPath+ ")");
		ArrayList<URL> urls = new ArrayList<URL>(); 
		
		// 1st add all action specific libraries specified
		String actCp = actionClassPath;
		if (actCp!=null && actCp.length()>0) {
			urls.add(new File(actCp).toURL());
		}
		
		final String libDir="lib";
		// 2nd add all libraries found under %vTWFServerRoot%/lib 
		dLog.prn(2, "buildJavaActionClassPathUrls serverRoot is:" + iflowServerRoot);
		if (iflowServerRoot!=null && iflowServerRoot.length()>0) {
			File f;
			f= new File(iflowServerRoot,libDir);
			if (f.exists() && f.isDirectory()) {
				File[] jars = f.listFiles(new JarZipFileFilter());
				for (int i=0; i<jars.length; i++) {
					urls.add(jars[i].toURL());
				}
			}
		}
		if(DebugLog.TRACE_INF) {
			for (int i=0; i<urls.size(); i++)	{
				dLog.prn("ClassPath includes:" + urls.get(i)+":");
			}
		}
		
		// Returns an empty array when neither input yields a URL, which makes getConnection fall
		// back to the system class loader.
		return urls.toArray(new URL[urls.size()]);
	}

	/**
	 * FilenameFilter for jar/zip files only
	 */
	private static class JarZipFileFilter implements FilenameFilter {
		public JarZipFileFilter() {
			super();
		}
		/**
		 * Matching ignores case, so "Driver.JAR" is accepted, and it checks only the name, so a
		 * directory ending in .jar is accepted too.
		 */
		public boolean accept(File dir, String name) {
			boolean rslt = false;
			if (name.toLowerCase().endsWith(".jar") || name.toLowerCase().endsWith(".zip")) {
				rslt=true;
			}
			return rslt;
		}
	}	
}
