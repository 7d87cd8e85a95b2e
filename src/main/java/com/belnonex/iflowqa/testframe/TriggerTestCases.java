/*
 * Exercises a workflow server's trigger handler by sending event XML files read from a local test
 * directory and checking which process instances start, which choices are made, and whether mapped
 * process data matches XPath lookups into the event. runTests logs in and imports templates
 * through init, backs up the server's trigger definition file in the DMS config folder (or
 * installs the working one), runs three test groups in order, then restores the backup and logs
 * out. The wfsess, docrepos and dmsConfDirPath fields are set during init and used by every later
 * DMS and trigger call, so init must run first. Plan ids recorded during import drive the cleanup,
 * which deletes their instances and plans through an admin session.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfadapter.DMSObject;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfadapter.Folder;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.DMS;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * Test driver whose test groups share one logged-in user session and one document repository
 * handle, and which swaps the server-side trigger definition file between groups.
 */
public class TriggerTestCases extends BPMTestBase {

	private static final String IFLOW_HOST_PROP_KEY = "servername";
	private static final String IFLOW_LOGIN_PROP_KEY = "username";
	private static final String IFLOW_PWD_PROP_KEY = "password";
	private static final String ADMIN_LOGIN_PROP_KEY = "adminusername";
	private static final String ADMIN_PWD_PROP_KEY = "adminpassword";
	private static final String TEST_FILES_DIR_NAME = "Triggers";
	private static final String TMPLT_XPDLS_PROP_KEY = "load_xpdls";
	private static final String SIMPLE_START_PROC_XML = "shiporder1.xml";
	private static final String DO_NOT_START_PROC_XML = "shiporder2.xml";
	private static final String INVALID_XML = "invalid.xml";
	private static final String EMP_INSERT_PROC_XML = "employee_insert1.xml";
	private static final String EMP_UPDATE_PROC_XML = "employee_update1.xml";
	/**
	 * Local source file names under CONFIGDIR/Triggers; whichever is copied always lands on the
	 * server as TRIG_EVT_CONFIG_FILE_NAME.
	 */
	private static final String WORKING_TRIG_DEF_FILE = "TriggerEventDef.xml";
	private static final String NON_WORKING_HOST_TRIG_DEF_FILE = "TriggerEventDef2.xml";

	private static final String TRIG_EVT_CONFIG_FILE_NAME = "TriggerEventDef.xml";
	private static final String TRIG_DEF_ORIG_FILE_NAME = "TriggerEventDef.xml.orig";
	private static final int LITTLE_MORE_THAN_A_MINUTE_MS = 65000;

	private WFSession wfsess;
	private DocRepository docrepos;
	private String dmsConfDirPath;
	/**
	 * Set by runTests and read by the helpers that take no recorder parameter, such as iFlowLogin,
	 * copyConfigFile, logError and getXPath.
	 */
	TestRecorder tr;
	/**
	 * Holds Long plan ids added by importTemplates and read by cleanUpAndClose; ids added before a
	 * failed import are still cleaned up.
	 */
	private List importedTemplateIds = new ArrayList();

	public void runTests(final TestRecorder ntr) throws Exception {
		this.tr = ntr;
		init(this.tr);
		try {
			// When a server copy exists it is preserved as the .orig file so cleanup can restore
			// it; otherwise the working definition is installed and no .orig is written.
			if (doesFileExistInConfigDir(TRIG_EVT_CONFIG_FILE_NAME)) {
				tr.log("Backing up original " + TRIG_EVT_CONFIG_FILE_NAME + " to " + TRIG_DEF_ORIG_FILE_NAME);
				copyConfigFile(TRIG_EVT_CONFIG_FILE_NAME, TRIG_DEF_ORIG_FILE_NAME);

			} else
				copyTriggerEventFile(WORKING_TRIG_DEF_FILE);
			// This inner finally restores the definition file before the outer finally runs
			// cleanUpAndClose, which logs the user session out and replaces docrepos with one
			// bound to the admin login.
			try {

				testStartProcessTriggers(tr);
				testSsaDbTriggers(tr);
				testXmlObjCache(tr);

			} catch (final Exception e) {
				tr.log("TriggerTestCases caught exception: ");
				tr.markFatalError(e);
				throw e;
			} finally {
				cleanUpTriggerEventDefFile();
			}
		} catch (final Exception e) {
			tr.log("TriggerTestCases Exception during setup or cleanup: ");
			tr.markFatalError(e);
			throw e;
		} finally {
			cleanUpAndClose();
		}

	}

	protected void init(final TestRecorder tr) throws Exception {
		wfsess = WFObjectFactory.getWFSession();
		iFlowLogin(tr.getRequiredProperty(IFLOW_HOST_PROP_KEY), tr.getRequiredProperty(IFLOW_LOGIN_PROP_KEY),
				tr.getRequiredProperty(IFLOW_PWD_PROP_KEY), wfsess);
		debug(tr, "Logged into iFlow");

		// DMSRoot is a comma-separated list; only the first token containing "FormsRepository" is
		// used as the base of the config path.
		final StringTokenizer st = new StringTokenizer(wfsess.getServerOption("DMSRoot"), ",");
		final StringBuffer srvrPath = new StringBuffer();
		while (st.hasMoreTokens()) {
			final String one = st.nextToken();
			if (one.indexOf("FormsRepository") != -1) {
				srvrPath.append(one);
				break;
			}
		}

		srvrPath.append("../");

		srvrPath.append("Config").append("/");
		dmsConfDirPath = srvrPath.toString();
		// The token "data/dms/FormsRepository" gives "data/dms/FormsRepository../Config/". If no
		// DMSRoot token contains "FormsRepository", the path is just "../Config/". The trailing '/'
		// lets file names be appended directly.

		final String s = tr.getRequiredProperty(TMPLT_XPDLS_PROP_KEY);
		debug(tr, "import templates=" + s);
		if (s != null) {
			final StringTokenizer st2 = new StringTokenizer(s, ",");
			// countTokens is read before any token is consumed, so the array matches the token
			// count; "a.xpdl,,b.xpdl" gives 2 because StringTokenizer skips empty tokens.
			debug(tr, "import N templates=" + st2.countTokens());
			final String names[] = new String[st2.countTokens()];
			int i = 0;
			while (st2.hasMoreTokens()) {
				names[i] = st2.nextToken();
				debug(tr, "template name=" + names[i]);
				i++;
			}

			importTemplates(names, tr);

		}

	}

	private void testStartProcessTriggers(final TestRecorder tr) throws Exception {
		String testCtxt = "Simple Start Process Trigger";
		String eventXml = loadXmlFile(SIMPLE_START_PROC_XML);
		TriggerResult rslt = runEventXml(eventXml);
		// handleTrigTestFailure throws when the result carries exceptions; otherwise it only
		// records a failure and the checks below still run.
		if (!rslt.succeeded())
			handleTrigTestFailure(rslt, tr, testCtxt);
		long[] startedProcIds = rslt.getStartedProcessInstanceIds();
		if (startedProcIds.length < 1)
			tr.markFailed(testCtxt, "Event did not start a process.");
		else
			tr.markPassed(testCtxt + " started piid=" + startedProcIds[0]);

		testCtxt = "Test Data Mapping on Simple Start Process Trigger";
		// Data mapping is checked only when at least one instance started, since it reads each
		// started instance's data items.
		if (startedProcIds.length > 0) {
			if (wasDataMappingSuccessful(startedProcIds, eventXml))
				tr.markPassed(testCtxt + " DataMapping correct on piid=" + startedProcIds[0]);
			else
				tr.markFailed(testCtxt, "Data Mapping incorrect - check the log file.");
		}

		// The filter case passes only when the handler accepts the event but starts no process.
		testCtxt = "Event Filter Not Start Process Trigger";
		eventXml = loadXmlFile(DO_NOT_START_PROC_XML);
		rslt = runEventXml(eventXml);
		if (!rslt.succeeded())
			handleTrigTestFailure(rslt, tr, testCtxt);
		startedProcIds = rslt.getStartedProcessInstanceIds();
		if (startedProcIds.length > 0)
			tr.markFailed(testCtxt, "Event SHOULD NOT HAVE started a process.");
		else
			tr.markPassed(testCtxt);

		testCtxt = "Invalid XML causes error";
		rslt = runEventXml(loadXmlFile(INVALID_XML));
		// Here a result reported as succeeded is the failure case; handleTrigTestFailure dumps its
		// details before the failure is recorded.
		if (rslt.succeeded()) {
			handleTrigTestFailure(rslt, tr, testCtxt);
			tr.markFailed(testCtxt, "Event SHOULD have caused errors in the Trigger Handler.");
		} else
			tr.markPassed(testCtxt);
	}

	private void testSsaDbTriggers(final TestRecorder tr) throws Exception {

		// wait a little over a minute so the trigger handler picks up the changed definition file
		copyTriggerEventFile(WORKING_TRIG_DEF_FILE);
		Thread.sleep(LITTLE_MORE_THAN_A_MINUTE_MS);

		String testCtxt = "Employee Insert Start Process Trigger";
		String eventXml = loadXmlFile(EMP_INSERT_PROC_XML);
		TriggerResult rslt = runEventXml(eventXml);
		if (!rslt.succeeded())
			handleTrigTestFailure(rslt, tr, testCtxt);

		final long[] startedProcIds = rslt.getStartedProcessInstanceIds();
		if (startedProcIds.length < 1)
			tr.markFailed(testCtxt, "Event did not start a process.");
		else
			tr.markPassed(testCtxt + " started piid=" + startedProcIds[0]);

		testCtxt = "Test Data Mapping on Simple Start Process Trigger";
		if (startedProcIds.length > 0) {
			if (wasDataMappingSuccessful(startedProcIds, eventXml))
				tr.markPassed(testCtxt + " DataMapping correct on piid=" + startedProcIds[0]);
			else
				tr.markFailed(testCtxt, "Data Mapping incorrect - check the log file.");
		}
		testCtxt = "Employee Update Start Process Trigger";
		rslt = runEventXml(loadXmlFile(EMP_UPDATE_PROC_XML));

		if (!rslt.succeeded())
			handleTrigTestFailure(rslt, tr, testCtxt);

		// The update event is judged by the choices it made on existing instances rather than by
		// started processes; a null or empty array counts as failure.
		final TriggerResult.TriggerChoiceMade[] choices = rslt.getChoicesMade();
		if (choices == null || choices.length < 1)
			tr.markFailed(testCtxt, "Event did not make a choice.");
		else
			tr.markPassed(testCtxt + " made N choices=" + choices.length);
	}

	private void testXmlObjCache(final TestRecorder tr) throws Exception {
		// Passing depends on the handler reloading the replaced definition: the same insert event
		// that started a process in testSsaDbTriggers must now start none.
		copyTriggerEventFile(NON_WORKING_HOST_TRIG_DEF_FILE);
		Thread.sleep(LITTLE_MORE_THAN_A_MINUTE_MS);
		final String testCtxt = "Test XmlObjCache check on File modification time.";
		final String eventXml = loadXmlFile(EMP_INSERT_PROC_XML);
		final TriggerResult rslt = runEventXml(eventXml);
		if (!rslt.succeeded())
			handleTrigTestFailure(rslt, tr, testCtxt);
		final long[] startedProcIds = rslt.getStartedProcessInstanceIds();
		if (startedProcIds.length > 0)
			tr.markFailed(testCtxt, "Event started a process when it should NOT have." + startedProcIds[0]);
		else
			tr.markPassed(testCtxt + " Trigger Handler caught file mod time change on " + TRIG_EVT_CONFIG_FILE_NAME);
	}


	private void iFlowLogin(final String host, final String user, final String pwd, final WFSession useSess)
			throws Exception {

		final Properties props = tr.props;
		// The value is discarded; the call only makes the transport type property required before
		// initForApplication reads the same Properties.
		tr.getRequiredProperty("TWFTransportType");
		useSess.initForApplication(null, props);

		// For host "srv1" the naming context is "TwfNameFactory_srv1/1" and the login target is
		// "srv1Flow".
		useSess.setNamingContext("TwfNameFactory_" + host + "/1");
		useSess.logIn(host + "Flow", user, pwd);
		final DMS dms = WFObjectFactory.getDMS(useSess, useSess.getUserName(), pwd);
		// docrepos is replaced on every login, so after the admin login in cleanUpAndClose it
		// belongs to the admin user.
		docrepos = WFObjectFactory.getDocRepository(dms);

	}

	private void importTemplates(final String[] templateNames, final TestRecorder tr) throws Exception {
		final File dir = new File(System.getProperty("CONFIGDIR") + System.getProperty("file.separator")
				+ TEST_FILES_DIR_NAME);
		debug(tr, "importing templates from dir=" + dir.getCanonicalPath());

		for (int i = 0; i < templateNames.length; i++) {
			final File f = new File(dir, templateNames[i]);
			debug(tr, "importing template=" + f.getCanonicalPath());

			Plan p = WFObjectFactory.getPlan();
			p.setWFSession(wfsess);
			// The stream is closed even when XPDL conversion fails; the exception still propagates
			// and stops further imports.
			final FileInputStream fis = new FileInputStream(f);
			try {
				p.convertFromXPDL(fis);
			} finally {
				fis.close();
			}
			// p is replaced by the created process definition, and that object's id is what
			// cleanup later deletes.
			p = p.createProcessDef();

			debug(tr, "Imported Template:" + f.getCanonicalPath());
			importedTemplateIds.add(new Long(p.getId()));
		}
	}

	private void cleanUpAndClose() throws Exception {
		try {
			wfsess.logOut();
			final WFAdminSession adminSess = WFObjectFactory.getWFAdminSession();
			// Cleanup runs as the admin user, whose session is passed to every delete call below.
			iFlowLogin(tr.getRequiredProperty(IFLOW_HOST_PROP_KEY), tr.getRequiredProperty(ADMIN_LOGIN_PROP_KEY),
					tr.getRequiredProperty(ADMIN_PWD_PROP_KEY), adminSess);
			Long planid;
			// remove processes and plans created by the test
			final Iterator itr = importedTemplateIds.iterator();
			while (itr.hasNext()) {
				planid = (Long) itr.next();
				removeProcsAndPlan(adminSess, planid);
			}
			adminSess.logOut();
		} catch (final ModelException mex) {
			// logError always throws an ExceptionWrapper, so a ModelException here is recorded and
			// then propagates wrapped.
			logError("iFlow Logout failed.", mex);
		}
	}

	private void removeProcsAndPlan(final WFAdminSession adminSess, final long planId) {
		WFObjectList lstr = null;
		try {
			lstr = WFObjectFactory.getWFObjectList(adminSess);
			// Filters column 0 on the quoted plan id, so plan 42 gives the value "'42'".
			lstr.addFilter(0, "=", "'" + planId + "'");
			lstr.openBatchedList(WFObjectListImpl.LIST_INSTANCES);
			// Instances are fetched ten at a time until getNextBatch returns null, and the plan is
			// deleted only after all its instances.
			Object[] procs = lstr.getNextBatch(10);
			while (procs != null) {
				for (int i = 0; i < procs.length; i++) {
					final ProcessInstance one = (ProcessInstance) procs[i];
					adminSess.deleteProcessInstance(one.getId());
				}

				procs = lstr.getNextBatch(10);
			}
			adminSess.deletePlan(planId);
		} catch (final Throwable giveUp) {
			// cleanup is best effort
		} finally {
			// The list is closed whether or not deletion succeeded; any failure in deletion or
			// closing is swallowed so the remaining plans are still processed.
			try {
				if (lstr != null)
					lstr.closeList();
			} catch (final ModelException giveup) {
			}
		}
	}

	private String loadXmlFile(final String eventFileName) throws Exception {
		final File f = new File(System.getProperty("CONFIGDIR") + System.getProperty("file.separator")
				+ TEST_FILES_DIR_NAME + System.getProperty("file.separator") + eventFileName);
		if (!f.exists())
			throw new FileNotFoundException("Cannot find Trigger event file ->" + f.getCanonicalPath());
		// The buffer is sized in bytes; UTF-8 decoding never yields more chars than bytes, so len
		// ends at or below the size, e.g. a 10-byte file holding one two-byte character yields 9
		// chars.
		final char buff[] = new char[(int) f.length()];
		final FileInputStream fis = new FileInputStream(f);
		int len = 0;
		try {
			final Reader rdr = new InputStreamReader(fis, "UTF-8");
			int n;
			// Reads until the buffer is full or read returns -1, since one read call may return
			// fewer chars than requested.
			while (len < buff.length && (n = rdr.read(buff, len, buff.length - len)) > 0)
				len += n;
			rdr.close();
		} finally {
			fis.close();
		}
		return new String(buff, 0, len);
	}

	private TriggerResult runEventXml(final String eventXml) throws Exception {
		debug(tr, "Send XML to TriggerHandler:" + eventXml);
		// Every event runs under the user session from init, so the handler acts with that user's
		// rights.
		return WFObjectFactory.processTriggerEvent(eventXml, wfsess);
	}

	private void handleTrigTestFailure(final TriggerResult result, final TestRecorder tr, final String context)
			throws Exception {
		long ids[] = result.getStartedProcessInstanceIds();
		debug(tr, "started N processes:" + ids.length);
		if (ids.length > 0)
			for (int i = 0; i < ids.length; i++)
				debug(tr, "Started Process with ID:" + ids[i]);
		TriggerResult.TriggerChoiceMade[] choices = result.getChoicesMade();
		debug(tr, "made N choices:" + choices.length);
		if (choices.length > 0)
			for (int i = 0; i < choices.length; i++)
				debug(tr, "Made Choice:" + choices[i].getChoiceMade() + "," + choices[i].getActivityInstanceId() + ","
						+ choices[i].getProcessInstanceId());
		Exception errs[] = result.getExceptions();
		if (errs != null && errs.length > 0) {
			for (int i = 0; i < errs.length; i++)
				logError("Trigger Exceptions:", errs[i]);

			tr.markFatalError(errs[0]);
			throw new ModelException(0, "Trigger test failed:" + context);
		} else
			tr.markFailed(context, "Event caused unexpected results.");
	}

	/**
	 * For each started instance, compares every data item named in its plan's first trigger data
	 * map against the text the mapped XPath selects from the event XML; mismatches surface as
	 * exceptions wrapped in ModelException.
	 */
	private boolean wasDataMappingSuccessful(final long[] piids, final String eventXml) throws Exception {
		boolean rslt = true;
		for (int i = 0; i < piids.length; i++) {

			final ProcessInstance pi = WFObjectFactory.getProcessInstance(piids[i], wfsess);
			final Plan theplan = pi.getPlan();
			final TriggerDef[] tds = theplan.getTriggers();
			// Only the first trigger of the plan is consulted; its data map pairs data item names
			// with XPath expressions.
			final Hashtable datamap = tds[0].getDataMap();
			Document doc;
			try {
				final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// External entities are disabled so parsing the event text cannot pull in outside
				// content.
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFactory.setExpandEntityReferences(false);
				final DocumentBuilder builder = docFactory.newDocumentBuilder();
				doc = builder.parse(new InputSource(new StringReader(eventXml)));

				String udaName;
				String procValue;
				for (final Iterator itr = datamap.keySet().iterator(); itr.hasNext();) {
					udaName = (String) itr.next();
					procValue = pi.getDataItemValue(udaName);
					debug(tr, "testing data map for uda:" + udaName + " value = " + procValue);
					// A null data item value raises NullPointerException here, which the catch
					// below wraps like any other failure.
					if (!procValue.equals((getXPath(doc, (String) datamap.get(udaName))))) {
						rslt = false;
						throw new Exception("Data Mapping failed for:" + udaName + " in processInstance " + piids[i]
								+ ". Uda Value is:" + procValue + " for Template:" + theplan.getName());
					}
				}
			} catch (final Exception xmlex) {
				// ModelException is rethrown unchanged; anything else is wrapped with code 0 and a
				// fixed message.
				if (xmlex instanceof ModelException)
					throw (ModelException) xmlex;
				else
					throw new ModelException(xmlex, 0, "Exception while testing Data Map");
			}
		}
		return rslt;
	}

	private String getXPath(final Document xml, final String xpathExpr) throws Exception {
		// Concatenates the values of all matched nodes, so matches "A" and "B" give "AB" and no
		// match gives "".
		final NodeIterator nl = XPathAPI.selectNodeIterator(xml, xpathExpr);

		final StringBuffer sb = new StringBuffer();
		Node node;
		while ((node = nl.nextNode()) != null)
			// NodeValue works for attribute values
			sb.append(node.getNodeValue());

		debug(tr, "getXPath(" + xpathExpr + ") matched " + sb.toString());
		return sb.toString();
	}

	private void copyTriggerEventFile(final String sourceFileName) throws Exception {
		final File srcFile = new File(System.getProperty("CONFIGDIR") + System.getProperty("file.separator")
				+ TEST_FILES_DIR_NAME + System.getProperty("file.separator") + sourceFileName);

		// The destination name is always TRIG_EVT_CONFIG_FILE_NAME, so each call overwrites the
		// active trigger definition on the server.
		copyLocalFileToConfigDir(srcFile, TRIG_EVT_CONFIG_FILE_NAME);
	}

	/**
	 * Copies one server config file to another name by checking it out to a local temp file and
	 * checking that file in under the new name.
	 */
	private void copyConfigFile(final String srcFileName, final String dstFileName) throws Exception {
		tr.log(new Date() + ":Copying Config files From: " + srcFileName + " To: " + dstFileName);
		File tempFile = null;

		try {
			tempFile = File.createTempFile("bckup", ".xml");
			final String srcPath = dmsConfDirPath + srcFileName;
			debug(tr, "checking out config file:" + srcPath);
			debug(tr, "to local file:" + tempFile.getCanonicalPath());
			docrepos.checkOut(srcPath, tempFile, false);

			copyLocalFileToConfigDir(tempFile, dstFileName);

		} catch (final Exception ex) {
			logError("error copying server config file", ex);
			throw ex;
		} finally {
			if (tempFile != null)
				tempFile.delete();
		}

	}

	/**
	 * Records the failure and the exception on the recorder, then always throws, so no caller
	 * continues past a call to this method.
	 */
	public void logError(final String msg, final Exception e) throws Exception
	{
		tr.markFailed("CAUGHT AN EXCEPTION", msg);
		tr.markFatalError(e);
		throw new ExceptionWrapper(msg, e);
	}

	void debug(final TestRecorder tr, final String msg)

	{
		tr.log(msg);
	}

	private void copyLocalFileToConfigDir(final File src, final String dstFileName)
			throws ModelException, IOException {
		// The file may be checked-out from the server - must check-in as current
		final String srvrPath = dmsConfDirPath + dstFileName;

		// For dmsConfDirPath "data/dms/FormsRepository../Config/" and TriggerEventDef.xml the
		// server path is "data/dms/FormsRepository../Config/TriggerEventDef.xml".
		docrepos.checkInNew(srvrPath, src.getCanonicalPath(), true);
	}

	private void cleanUpTriggerEventDefFile() throws Exception {
		// Restores only when a backup exists; the .orig file is left on the server afterwards.
		if (doesFileExistInConfigDir(TRIG_DEF_ORIG_FILE_NAME))
			copyConfigFile(TRIG_DEF_ORIG_FILE_NAME, TRIG_EVT_CONFIG_FILE_NAME);
	}

	private boolean doesFileExistInConfigDir(final String fileName) throws ModelException {
		// Scans the config folder contents linearly for an exact, case-sensitive name match; an
		// empty folder yields false.
		final Folder configDir = docrepos.getFolder(dmsConfDirPath);
		final DMSObject[] files = configDir.getContents();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(fileName))
				return true;
		}
		return false;
	}

}
