package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstanceObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstantiatorObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessLocatorObject;
import com.belnonex.iflow.server.impl.jsextension.JSUDAObject;
import com.belnonex.iflow.server.impl.jsextension.JSXMLObjCache;
import com.belnonex.iflow.server.impl.jsextension.JSXMLObject;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;
import com.belnonex.iflow.serveree.impl.jsextension.JSProcessInstanceObjectEE;
import com.belnonex.iflow.serveree.impl.jsextension.JSProcessInstantiatorObjectEE;
import com.belnonex.iflow.serveree.impl.jsextension.JSProcessLocatorObjectEE;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Properties;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Utility class for using Java Script to read event/process data
 * or obtain process/activity information
 *
 * Javascript is used in three contexts :
 *
 * 1. Enactment where only SEC is available. User defined UDA extraction is not allowed
 * 2. Enactment where SEC and UDA can be accessed.
 * 3. Events (and Timeout events) where only event data is relevant.
 *
 * The methods to call these differ, so a single instance of this class cannot cater for
 * all contexts.
 *
 */
public class JavaScriptUtil
{

	private static DebugLog dLog = new DebugLog("JavaScriptUtil");
	/**
	 * Built once per JVM by the first constructor and shared by every instance. Each instance's
	 * own scope only adds names on top of it.
	 */
	private static ScriptableObject sharedScope = null;
	private static volatile boolean sharedScopeReady = false;
	private Scriptable scope;
	private ServerEnactmentContext sec;
	private TriggerFiredListener tfl;
	private JSProcessLocatorObject sJSloc;
	private JSProcessInstantiatorObject jsPiInst;
	private JSProcessInstanceObject jspio;
	private JSXMLObject jsXml;


	/**
	 * Constructor
	 *
	 * @param  nsec            The server enactment context
	 *
	 * @exception  ServerOperationFailed Server Operation failed.
	 */
	public JavaScriptUtil(ServerEnactmentContext nsec)
						   throws ServerOperationFailed
	{
		if(DebugLog.TRACE_INF) dLog.prn("JavaScriptUtil( ServerEnactmentContext )");

		sec = nsec;

		// Context.enter binds a Rhino context to the current thread. The finally block must always
		// pair it with Context.exit.
		Context cx = dynamicScopeFactory.enterContext();

		try
		{
			// initialise Shared javascript scope if not done yet
			if (!sharedScopeReady)
			{
				// The check above is not synchronized, so initializeSharedScope checks again under
				// its lock. Two threads racing here still load the shared scope only once.
				initializeSharedScope(cx);
			}

			// The per-instance scope has the shared scope as both parent and prototype. Names not
			// found locally resolve there: standard objects, loaded script functions and the
			// loadJavaClass objects. Names put here stay private to this instance.
			scope = cx.newObject(sharedScope);
			scope.setPrototype(sharedScope);
			// Without a parent scope, the shared functions' dynamic scope is this one.
			scope.setParentScope(null);

			// set some variables in the local scope to make them easily accessible
			scope.put("procId", scope, new Long(sec.getCurrentProcessId()));
			// procId and activityId are read from the SEC once, at construction, and do not follow
			// later changes.
			scope.put("activityId", scope, new Long(sec.getCurrentActivityId()));

			// set up the UDA object. In order to be backwards compatible then
			// it must have access to a SEC, so must make available an IEC
			JSUDAObject jsUda = (JSUDAObject) defineJSObject(cx, "uda", JSEXTENSIONS_PKG + "JSUDAObject", null, scope);
			// JSUDAObject works through the IEC interface, so the SEC is wrapped in a LegacyIEC
			// adapter.
			jsUda.setEnactmentContext( new LegacyIEC(sec) );

			// set up the sec object
			Scriptable secObj = Context.toObject(sec, scope);
			scope.put("sec", scope, secObj);

			// Runs on every construction and rebinds the configured objects in the shared scope.
			// Each new instance therefore replaces the objects every other instance sees.
			loadJavaClass();
		}
		catch (Exception e)
		{
			dLog.prn(0,e);
			dLog.prn(e);
			// Any failure, including one from loading the shared scope, surfaces as code 0
			// carrying only the cause's toString.
			ServerOperationFailed sof = new ServerOperationFailed(
				0, e.toString());
			sof.setParam(0 , "at JavaScriptUtil( ServerEnactmentContext )");
			dLog.prn(0,sof.getMessage());
			throw sof;
		}
		finally{
		Context.exit();
	 }
	}

	/**
	 * Constructor. This case is when a script is in a trigger.
	 * At that stage, the sec does not exist.
	 *
	 * @param  eventFileName    The file for the native Xml Data(optional)
	 * @param  eventXml		    The native Xml Data(optional)
	 * @param  lstnr			The listener
	 *
	 * @exception  ServerOperationFailed Server Operation failed.
	 */

	public JavaScriptUtil(String         eventFileName,
								 String         eventXml,
								 TriggerFiredListener lstnr)
								 throws ServerOperationFailed
	{
		if(DebugLog.TRACE_INF) dLog.prn("JavaScriptUtil( procDefId,  actDefId, lstnr)");

		tfl = lstnr;

		Context cx = dynamicScopeFactory.enterContext();

		try
		{
			// initialise Shared javascript scope if not done yet
			if (!sharedScopeReady)
			{
				initializeSharedScope(cx);
			}

			scope = cx.newObject(sharedScope);
			scope.setPrototype(sharedScope);
			scope.setParentScope(null);

			// set up the JSXMLObject
			jsXml = (JSXMLObject) defineJSObject(cx, "eventData", JSEXTENSIONS_PKG + "JSXMLObject", null, scope);
			// A non-null file name wins and eventXml is ignored. Otherwise eventXml is used as
			// given, even when null.
			if(eventFileName != null)
			{
                if(DebugLog.TRACE_INF) dLog.prn(eventFileName);
				jsXml.setXMLFile(eventFileName);
			}
			else
			{
                if(DebugLog.TRACE_INF) dLog.prn(eventXml);
				jsXml.setXMLString(eventXml);
			}

			// set up the pi object
			Object[] piArgs = {
				Long.toString(1L)
			};

			// Server type "EE", in any case, selects the EE subclasses, and the same test picks
			// all three objects. pi and piLocator are built with id "1"; setIdsForTrigger sets
			// their definition ids later.
			if (SystemEnvironment.vServerType.equalsIgnoreCase("EE"))
				jsPiInst = (JSProcessInstantiatorObjectEE)
					defineJSObject(cx, "pi", "com.belnonex.iflow.serveree.impl.jsextension.JSProcessInstantiatorObjectEE", piArgs, scope);
			else
				jsPiInst = (JSProcessInstantiatorObject)
					defineJSObject(cx, "pi", JSEXTENSIONS_PKG + "JSProcessInstantiatorObject", piArgs, scope);

			// pi and piObj both report to the listener passed to this constructor.
			jsPiInst.addTriggerFiredListener(tfl);

			// set up the locator object
			Object[] args = {
				Long.toString(1L),
				Long.toString(1L)
				};

			if (SystemEnvironment.vServerType.equalsIgnoreCase("EE"))
				sJSloc = (JSProcessLocatorObjectEE)defineJSObject(
					cx, "piLocator",
					"com.belnonex.iflow.serveree.impl.jsextension.JSProcessLocatorObjectEE",
					args, scope);
			else
				sJSloc = (JSProcessLocatorObject)defineJSObject(
					cx, "piLocator",
					JSEXTENSIONS_PKG + "JSProcessLocatorObject",
					args, scope);

			// set up the process instance object

			if (SystemEnvironment.vServerType.equalsIgnoreCase("EE"))
				jspio = (JSProcessInstanceObjectEE)
					defineJSObject(cx, "piObj", "com.belnonex.iflow.serveree.impl.jsextension.JSProcessInstanceObjectEE", null, scope);
			else
				jspio = (JSProcessInstanceObject)
					defineJSObject(cx, "piObj", JSEXTENSIONS_PKG + "JSProcessInstanceObject", null, scope);

			jspio.addTriggerFiredListener(tfl);

			loadJavaClass();
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(
				0, e.toString());
			sof.setParam(0 , "at JavaScriptUtil(eventFileName, eventXml, procDefId,  actDefId, lstnr)");
			dLog.prn(0,sof.getMessage());
			throw sof;
		}
		finally{
		Context.exit();
	 }
	}

	/**
	 * Sets the data of the definitions that such an object is watching for.
	 * @param actDefId
	 * @param procDefId
	 *
	 */
	public void setIdsForTrigger(long procDefId, long actDefId) throws ServerOperationFailed {

		// set up some variables in the local scope to make them easily accessible
		// some may not be set, hence must set these every time in case previous values
		// are still hanging around.
		scope.put("pdid", scope, new Long(procDefId));
		// pdid and adid are stored before the try, so they stay set even if the calls below fail.
		scope.put("adid", scope, new Long(actDefId));

		try
		{
			// pi and piLocator exist only on instances built by the trigger constructor. On an
			// SEC-built instance they are null and this ends in ServerOperationFailed.
			jsPiInst.jsFunction_setProcDef(Long.toString(procDefId));
			sJSloc.jsFunction_setProcDef(Long.toString(procDefId));
			sJSloc.jsFunction_setActDef(Long.toString(actDefId));
		}
 		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(
				0, e.toString());
			sof.setParam(0 , "at JavaScriptUtil(eventFileName, eventXml, procDefId,  actDefId, lstnr)");
			dLog.prn(0,sof.getMessage());
			throw sof;
		}
	}

	/**
	 * Method to evaluate script
	 *
	 * @param  script      The script to evaluate
	 * @param  scriptName  The name of the script
	 *
	 * @return         The result of the evaluation
	 *
	 * @exception ServerOperationFailed The script has thrown an exception
	 */
	public String evaluateScript(String script, String scriptName) throws ServerOperationFailed {

        if(DebugLog.TRACE_INF) dLog.prn("evaluateScript : script :"+ script + "Name :" + scriptName);

		// if we have no data to parse, then we return an empty string
		if(script == null || script.trim().length() == 0)
		{
			// A null or blank script returns "" without entering a Rhino context.
			return "";
		}

		// JavaScript's parser requires an end of line character at end of script
		int len = script.length();
		// The blank check above guarantees len is at least 1.
		if(script.charAt(len - 1) != '\n')
		{
			script += "\n";
		}

		Context cx = dynamicScopeFactory.enterContext();

		try
		{
			// Error positions name scriptName and count lines from 1.
			Object result = cx.evaluateString(scope, script, scriptName, 1, null);
			// Rhino's string conversion turns an undefined result into "undefined" and null into
			// "null".
			return Context.toString(result);
		}
		catch(Exception ex)
		{
			dLog.prnEx(ex, " : evaluateScript");
			// Every evaluation error becomes code 10405, with the cause text as parameter 0.
			ServerOperationFailed sof = new ServerOperationFailed(10405);
			sof.setParam(0,ex.toString());
			dLog.prn(0, sof);
			throw sof;
		}
		finally
		{
			Context.exit();
		}
	}

	private static final String JSEXTENSIONS_PKG = "com.belnonex.iflow.server.impl.jsextension.";

	// Contexts with dynamic scope: functions resolve free names from the scope they are called
	// from, so shared functions can see per-instance names such as sec or procId.
	private static final ContextFactory dynamicScopeFactory = new ContextFactory()
	{
		protected boolean hasFeature(Context cx, int featureIndex)
		{
			if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE) return true;
			return super.hasFeature(cx, featureIndex);
		}
	};

	/**
	 * Builds the JVM-wide scope in this order: standard objects, xmlFileCache, system properties,
	 * then each script file from the commands-file setting.
	 */
	private static synchronized void initializeSharedScope(Context cx) throws IflowException
	{
		// check again for thread safety
		if (sharedScopeReady) return;

		sharedScope = cx.initStandardObjects(null, false);

		String jsFunctionsFileName = null;
		LineNumberReader jsFunctionReader = null;

        String cmdFiles = SystemEnvironment.vTWFServerJSExtCmdsFile;
        // Entries are trimmed. An empty entry, such as the middle one in "a.js,,b.js", throws
        // 10413. A trailing comma ("a.js,") adds no entry, and a null or empty setting loads no
        // files.
        String[] parserCmds = LegacyIEC.splitString(cmdFiles);

		try
		{
            // support emulation of predefined functions. This setup must be available before we load
            // the outside scripts as they may implement method calls
			JSXMLObjCache sJSXMLObjCache = (JSXMLObjCache) defineJSObject(
				cx, "xmlFileCache", JSEXTENSIONS_PKG + "JSXMLObjCache", null, sharedScope);

			// inject some system configuration values as properties, so the xmlFileCache can
			// make the values available as functions
			Properties prop = new Properties();
			// Properties rejects null values, so an unset setting throws here and is reported as
			// 10413 with no file name.
			prop.put( "DDAdapterHost",   SystemEnvironment.vTWFDDAdapterHost );
			prop.put( "ServerBaseURL",   SystemEnvironment.vTWFServerBaseURL );
			prop.put( "DMSRoot",         SystemEnvironment.vDMSRoot );

			JSXMLObjCache.setSysProperties( prop );             //	share the system config parameters

            // read in the iFlow functions. We do this here so the Object naming is available to the scripts
            for (int i = 0; i < parserCmds.length; i++)
            {
                jsFunctionsFileName = parserCmds[i].trim();
                if (jsFunctionsFileName == null || jsFunctionsFileName.length() <= 0)
                {
                    IflowException sof = new IflowException(10413);
                    throw sof;
                }
                jsFunctionReader = null;
                jsFunctionReader = new LineNumberReader(new InputStreamReader(new FileInputStream(jsFunctionsFileName)));
                try
                {
                    cx.evaluateReader(sharedScope, jsFunctionReader, jsFunctionsFileName, 1, null);
                }
                finally
                {
                    jsFunctionReader.close();
                }
            }
            sharedScopeReady = true;
		}
		catch (Exception e)
		{
			dLog.prn(e);
			dLog.prn(-1,e);
			// Parameter 0 is the file being read. Parameter 1, added only once a reader was
			// opened, is that reader's current line.
			IflowException sof = new IflowException(10413, e);
			sof.setParam(0, jsFunctionsFileName);
			if (jsFunctionReader != null)
				sof.setParam(1, "line=" + jsFunctionReader.getLineNumber());
			dLog.prn(0, sof);
			throw sof;
		}
	}

	/**
	 * The JS class is always defined in the shared scope, whatever a_scope is, and is found
	 * through the prototype chain. The instance is created by the simple class name
	 * ("...jsextension.JSXMLObject" gives "JSXMLObject") and bound as a_objName in a_scope. Null
	 * a_args means no constructor arguments.
	 */
	private static Scriptable defineJSObject(Context a_cx, String a_objName, String a_objClass, Object[] a_args, Scriptable a_scope) throws Exception {
		Class javaScriptClass = Class.forName(a_objClass);
		ScriptableObject.defineClass(sharedScope, javaScriptClass);
		int pos = a_objClass.lastIndexOf(".");
		String shortName = a_objClass.substring(pos+1);
		Scriptable newObj = a_cx.newObject(a_scope, shortName, a_args);
		a_scope.put(a_objName, a_scope, newObj);
		return newObj;
	}

	/**
	 * Each class in the comma-separated setting needs a public no-argument constructor. Its
	 * instance is stored in the shared scope as "__" + simple name + "Obj": "pkg\\sub\\Foo"
	 * becomes "pkg.sub.Foo" and "__FooObj". An empty setting or a trailing comma gives an empty
	 * name, which fails with 10449. A null setting throws NullPointerException before the try.
	 */
	void loadJavaClass() throws Exception {
		int sPos = 0;
		String fullClassName = null;
		String classesString = SystemEnvironment.vTWFServerJSExtCmdsClasses;
		int index = 0;

		while (index >= 0) {
			index = classesString.indexOf(",",sPos);

			if (index == -1) {
				fullClassName = classesString.substring(sPos).trim();
			}
			else {
				fullClassName = classesString.substring(sPos, index).trim();
			}
			// When index is -1 this resets sPos to 0, but the loop ends after this pass.
			sPos = index + 1;

			try {
				fullClassName = fullClassName.replace('\\', '.');
				int endIndex = fullClassName.lastIndexOf(".");
				String objName = "__" + fullClassName.substring(endIndex + 1) + "Obj";
				Class javaScriptClass = Class.forName(fullClassName);
				Object javaScriptObject = javaScriptClass.newInstance();

				sharedScope.put(objName, sharedScope, javaScriptObject);
			}
			catch(Exception e) {
				dLog.prnEx(e,"javaScriptUtil");
				ServerOperationFailed sof = new ServerOperationFailed(
					10449, e);
				sof.setParam(0, fullClassName);
				throw sof;
			}
		}

    	return;
	}

}
