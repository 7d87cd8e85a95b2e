/*
 * Runs the Java actions of an action set, parsed from XML and executed in array order. Each action
 * either calls a public method on a new instance of a class loaded from the action's class path,
 * or calls a business method on an EJB found through JNDI and created through its home. Arguments
 * come from process attributes, quoted literals, evaluated script expressions or the enactment
 * context itself, and are converted to typed values by their attribute type codes. A non-null
 * result is written back to a named process attribute as a string. Failures are rethrown as
 * ServerOperationFailed code 18117, which stops the remaining actions of the set.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.actions.DBActions;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.javaaction.JavaAction;
import com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.RulesParser;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Executes the Java actions of a Java action set, either as plain Java methods or as EJB methods.
 */
public class JavaActionEngine {

	/**
	 * Shared trace log for all engine methods; the TRACE_INF checks around its calls skip building
	 * messages when tracing is off.
	 */
	private static DebugLog dLog = new DebugLog("JavaActionEngine");

	/*
	 * Cached class objects, resolved on first use.
	 */
	static Class stringClass;
	/**
	 * Each cached Class is assigned on first use inside a conditional expression at the point of
	 * need. Concurrent first uses may each assign the field, but they store the same Class object.
	 */
	static Class bigDecimalClass;
	static Class dateClass;
	static Class iflowContextIntfClass;
	static Class serverContextImplClass;
	/**
	 * Parameter type used when the context itself is passed for the token sec.
	 */
	static Class serverContextClass;
	static Class ejbHomeClass;

	/**
	 * A null or empty XML string runs nothing. Otherwise the string is trimmed before parsing, and
	 * the resulting set's name and actions are passed to the array overload.
	 */
	public static void executeJavaActionSet(String xmlString, ServerEnactmentContext sec, ServerEnvServices svcs)
		throws PrivateDataException, ServerOperationFailed {
		if ((xmlString != null) && (xmlString.length() > 0)) {
			xmlString = xmlString.trim();
			JavaActionSet actionSet = (JavaActionSet) JavaActionSet.convertFromXML(xmlString);
			executeJavaActionSet(actionSet.getActionSetName(), actionSet.getJavaActionsArray(), sec, svcs);
		}
	}

	/**
	 * Actions run one after another on the same context. The first action that throws
	 * ServerOperationFailed ends the loop, so later actions in the array are not run.
	 */
	private static void executeJavaActionSet(String setName, JavaAction[] actions, ServerEnactmentContext sec, ServerEnvServices svcs)
		throws ServerOperationFailed {
		if (DebugLog.TRACE_INF)
			dLog.prn("executeJavaActionSet(JavaAction[])");

		for (int i = 0; i < actions.length; i++) {
			executeJavaAction(setName, actions[i], sec, svcs);
		}
	}

	private static void executeJavaAction(String setName, JavaAction action, ServerEnactmentContext sec, ServerEnvServices svcs)
		throws ServerOperationFailed {
		// A bean name that is non-blank after trimming selects the EJB path; a null or blank name
		// selects the plain Java method path.
		String beanName = action.getBeanName();
		if (beanName != null && beanName.trim().length() > 0)
			executeBeanMethod(setName, action, sec, svcs);
		else
			executeJavaMethod(setName, action, sec, svcs);
	}

	/**
	 * Builds the argument values and parameter types, loads the class, invokes the method
	 * reflectively on a fresh instance and stores the result. Any exception is wrapped in
	 * ServerOperationFailed 18117, and a class loader created here is always closed in the finally
	 * block.
	 */
	private static void executeJavaMethod(String setName, JavaAction action, ServerEnactmentContext sec, ServerEnvServices svcs)
		throws ServerOperationFailed {
		if (DebugLog.TRACE_INF)
			dLog.prn("executeJavaMethod(action) " + action);

		Object returnValue = null;
		// Stays -1 in the error parameters if the failure happens before the process id is read.
		long procId = -1;
		URLClassLoader urlClassLoader = null;
		try {
			String classPath = action.getClassPath();
			// Backslashes are normalized so that the class path builds URLs with '/' separators.
			// A null class path means the default class loader (buildJavaActionClassPathUrls takes null).
			if (classPath != null)
				classPath = classPath.replace('\\', '/');
			// the '/' might get converted to '\\' depending on the Platform, we need to convert it back to '/'
			String className = action.getClassName();
			String methodName = action.getMethodName();
			String inputUDAList = action.getArgumentsUDANames();
			String returnUDA = action.getReturnValueUDAName();
			Object[] inputValue = null;
			Class[] parameterType = null;

			// Read before argument handling, so a failure reading it leaves procId at -1 in the
			// error report.
			procId = sec.getCurrentProcessId();

			//get the data type of arguments and return value
			methodName = methodName.trim();
			// A method name may declare its parameter types, for example "compute(INT, STRING)".
			// That yields the name "compute" and the types int and String. The substring up to
			// length() - 1 drops the last character, so the ")" is expected to end the text.
			if (methodName.indexOf("(") != -1 && methodName.indexOf(")") != -1) //if the method name declares its parameter types
				{
					String commaSepStr = methodName.substring(methodName.indexOf("(") + 1, methodName.length() - 1);
					methodName = methodName.substring(0, methodName.indexOf("("));

					StringTokenizer st = new StringTokenizer(commaSepStr, ",");
					// The array is sized to the token count. An unrecognized token leaves null in
					// its slot and only logs a trace line.
					parameterType = new Class[st.countTokens()];
					String token;
					int i = 0;

					while (st.hasMoreTokens()) {
						token = st.nextToken().trim();
						if (token.equalsIgnoreCase("STRING") || token.equalsIgnoreCase("java.lang.String")) {
							// Type names match case-insensitively, both as short names and as
							// fully qualified names. INT, FLOAT, BOOLEAN and LONG map to primitive
							// types rather than wrapper classes.
							parameterType[i] = (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
						}
						else if (token.equalsIgnoreCase("INT")) {
							parameterType[i] = Integer.TYPE;
						}
						else if (token.equalsIgnoreCase("FLOAT")) {
							parameterType[i] = Float.TYPE;
						}
						else if (token.equalsIgnoreCase("BOOLEAN")) {
							parameterType[i] = Boolean.TYPE;
						}
						else if (token.equalsIgnoreCase("LONG")) {
							parameterType[i] = Long.TYPE;
						}
						else if (token.equalsIgnoreCase("BIGDECIMAL") || token.equalsIgnoreCase("java.math.BigDecimal")) {
							parameterType[i] = (bigDecimalClass == null) ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass;
						}
						else if (token.equalsIgnoreCase("DATE") || token.equalsIgnoreCase("java.util.Date")) {
							parameterType[i] = (dateClass == null) ? (dateClass = classForName("java.util.Date")) : dateClass;
						}
						else if (token.equalsIgnoreCase("IflowEnactmentContextIntf") || token.equalsIgnoreCase("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf")) {
							parameterType[i] =
								(iflowContextIntfClass == null)
									? (iflowContextIntfClass = classForName("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
									: iflowContextIntfClass;
						}
						else if (token.equalsIgnoreCase("ServerEnactmentContextImpl") || token.equalsIgnoreCase("com.belnonex.iflow.server.impl.ServerEnactmentContextImpl")) {
							parameterType[i] =
								(serverContextImplClass == null)
									? (serverContextImplClass = classForName("com.belnonex.iflow.server.impl.ServerEnactmentContextImpl"))
									: serverContextImplClass;
						}
						else {
							if (DebugLog.TRACE_INF)
								dLog.prn("Input Type is Ivalid");
						}
						i++;
					}
				}
			//Map the UDA Names to Static array of NameValueStruct`'s if its defiend
			if (inputUDAList != null && inputUDAList.length() > 0) {

				// The argument list is split with JavaAction.getParametersList. Its entries line
				// up by index with the declared types from the method name, when those were given.
				String[] list = JavaAction.getParametersList(inputUDAList);
				inputValue = new Object[list.length];
				// Declared types are kept for script mode, where they decide how each evaluated
				// string is converted; without them every slot starts as null.
				if (parameterType == null) {
					parameterType = new Class[list.length];
				}

				//If Java Script is involoved gather the arguments as eval script values
				//<E></E> will be added if its defiend in Java script mode
				if ((inputUDAList.indexOf("<E>") != -1) && (inputUDAList.indexOf("</E>") != -1)) {
					StringBuffer jScriptBuff = new StringBuffer();
					// The buffer is empty here, so this length is 0 and setLength below clears the
					// buffer before each expression.
					int jScriptBuffTrimLen = jScriptBuff.length();
					for (int i = 0; i < list.length; i++) {
						String token = list[i].trim();
						//ServerEnactmentsec object needs to be passed as an argument
						if (token.equalsIgnoreCase("sec")) {
							inputValue[i] = sec;
							parameterType[i] =
								(serverContextClass == null)
									? (serverContextClass = classForName("com.belnonex.iflow.server.intf.ServerEnactmentContext"))
									: serverContextClass;
						}
						//EnactmentContext to be passed as a Legacy object.
						else if (token.equalsIgnoreCase("__IEC")) {
							inputValue[i] = new LegacyIEC(sec);
							parameterType[i] =
								(iflowContextIntfClass == null)
									? (iflowContextIntfClass = classForName("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
									: iflowContextIntfClass;
						} else {
							// An empty entry becomes an empty String value without evaluation, and
							// its parameter type stays as declared.
							if (token.length() == 0) {
								inputValue[i] = new String("");
								continue;
							}
							jScriptBuff.setLength(jScriptBuffTrimLen);
							jScriptBuff.append(token);
							if (DebugLog.TRACE_INF)
								dLog.prn("Evaluating expression : " + token);
							//Evaluate script and get the out put as string
							String valStr = sec.evaluateScript(jScriptBuff.toString(), "Java Action Script");
							if (DebugLog.TRACE_INF)
								dLog.prn("Result from the Expression : " + valStr);
							// Conversion follows the declared type. For example, result "42" with
							// a declared INT becomes Integer 42, and with STRING stays "42". When
							// no type was declared for this slot, no branch matches and the value
							// stays null.
							if (parameterType[i] == ((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass)) {
								inputValue[i] = new String(valStr);
							}
							else if (parameterType[i] == Integer.TYPE) {
								inputValue[i] = new Integer(valStr);
							}
							else if (parameterType[i] == Float.TYPE) {
								inputValue[i] = new Float(valStr);
							}
							else if (parameterType[i] == Boolean.TYPE) {
								inputValue[i] = new Boolean(valStr);
							}
							else if (parameterType[i] == Long.TYPE) {
								inputValue[i] = new Long(valStr);
							}
							else if (parameterType[i] == ((bigDecimalClass == null) ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass)) {
								inputValue[i] = new BigDecimal(valStr);
							}
							else if (parameterType[i] == ((dateClass == null) ? (dateClass = classForName("java.util.Date")) : dateClass)) {
								// DateFormat.getInstance() parses with the default locale's short
								// date and time style. A ParseException, like a
								// NumberFormatException from the numeric branches, reaches the
								// catch below.
								DateFormat dateFmt = DateFormat.getInstance();
								inputValue[i] = dateFmt.parse(valStr);
							}
						}
					}
				}
				// Get simple UDA Names	
				else {
					// Without script markers the names come from RulesParser.getUdaNames. All
					// three arrays are replaced here, so any types declared in the method name are
					// ignored and each type comes from the attribute or token instead.
					list = RulesParser.getUdaNames(inputUDAList);

					inputValue = new Object[list.length];

					parameterType = new Class[list.length];

					for (int i = 0; i < list.length; i++) {
						String token = list[i].trim();
						// Each token is first turned into a single NameValueStruct. The shared
						// block after the branches then converts that element into an argument, so
						// literals, context tokens and attributes all go through one conversion.
						NameValueStruct[] nvs = new NameValueStruct[1];
						// A quoted token is a string literal: "\"abc\"" becomes name and value abc
						// with type code 1. After its quotes are stripped, a literal whose text is
						// sec or __IEC is treated the same as those bare tokens below.
						if (token.length() > 0 && token.startsWith("\"") && token.endsWith("\"")) {
							token = token.substring(1, token.length() - 1);
							NameValueStruct nv = new NameValueStruct(token, new ValueElement(token, 1));
							nvs[0] = nv;
						}
						//ServerEnactmentsec has to be set as an argument.
						else if (token.equalsIgnoreCase("sec")) {
							// sec and __IEC are marked with type 1 and an empty value. The shared
							// block below recognizes them by name and passes the context object or
							// a LegacyIEC wrapper instead of a string.
							NameValueStruct nv = new NameValueStruct("sec", new ValueElement("", 1));
							nvs[0] = nv;
						}
						//If Context has to be set as a argument
						else if (token.equalsIgnoreCase("__IEC")) {
							NameValueStruct nv = new NameValueStruct("__IEC", new ValueElement("", 1));
							nvs[0] = nv;
						}
						else {
							//Get the data type of the input parameter.
							int type = sec.getProcessAttributeType(token);
							//Get the value of input parameters
							String value = sec.getProcessAttribute(token);
							NameValueStruct nv = new NameValueStruct(token, new ValueElement(value, type));
							nvs[0] = nv;
						}

						if (nvs != null && nvs.length > 0) {
							String name = nvs[0].name;
							int type = nvs[0].ve.type;
							String value = nvs[0].ve.value;
							// Type codes map to argument types: 0 boolean, 1 String, 2 int, 3
							// float, 4 long, 5 double, 8 BigDecimal and 9 Date. For example, code
							// 2 with value "7" gives Integer 7 with type int, and reflection
							// unboxes it at the call.
							if (type == 1) {
								if (name.equalsIgnoreCase("sec")) {
									inputValue[i] = sec;
									parameterType[i] =
										(serverContextClass == null)
											? (serverContextClass =
												classForName("com.belnonex.iflow.server.intf.ServerEnactmentContext"))
											: serverContextClass;
								}
								else if (name.equalsIgnoreCase("__IEC")) {
									inputValue[i] = new LegacyIEC(sec);
									parameterType[i] =
										(iflowContextIntfClass == null)
											? (iflowContextIntfClass =
												classForName("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
											: iflowContextIntfClass;
								}
								else {
									inputValue[i] = new String(value);
									parameterType[i] =
										(stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
								}
							}
							else if (type == 2) {
								inputValue[i] = new Integer(value);
								parameterType[i] = Integer.TYPE;
							}
							else if (type == 3) {
								inputValue[i] = new Float(value);
								parameterType[i] = Float.TYPE;
							}
							else if (type == 5) {
								inputValue[i] = new Double(value);
								parameterType[i] = Double.TYPE;
							}
							else if (type == 0) {
								inputValue[i] = new Boolean(value);
								parameterType[i] = Boolean.TYPE;
							}
							// Support for additional data types
							else if (type == 4) {
								inputValue[i] = new Long(value);
								parameterType[i] = Long.TYPE;
							}
							else if (type == 8) {
								inputValue[i] = new BigDecimal(value);
								parameterType[i] = (bigDecimalClass == null) ?
								(bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass;
							}
							else if (type == 9) {
								// A Date attribute holds epoch milliseconds as text, so "1500"
								// becomes new Date(1500). Non-numeric text throws
								// NumberFormatException, which is reported as 18117.
								long longValue = Long.parseLong(value);
								inputValue[i] = new Date(longValue);
								parameterType[i] = (dateClass == null) ?
								(dateClass = classForName("java.util.Date")) : dateClass;
							}
							else {
								if (DebugLog.TRACE_INF)
									dLog.prn("Input Type is Ivalid");
							}
						}
					}
				}
			}

			Class exeClass = null;

			//Load the java action Class from the Classpath defined 
			URL[] urlList = DBActions.buildJavaActionClassPathUrls(SystemEnvironment.vTWFServerRoot, classPath);
			if (urlList != null && urlList.length > 0) {
				dLog.prn(2, "executeJavaMethod() using URLClassLoader ");
				// A new loader is created on every call, so the class is defined afresh each time
				// unless the parent loader already sees it; it is closed when the call ends.
				urlClassLoader = new URLClassLoader(urlList);
				exeClass = urlClassLoader.loadClass(className);
				dLog.prn(2, "loaded the class for the JavaAction with with ClassLoader " + exeClass.getClassLoader());
			}
			else {
				// With no URLs the class is loaded and initialized through the system class
				// loader.
				exeClass = Class.forName(className, true, ClassLoader.getSystemClassLoader());
			}

			//fireIFlowRules needs a context to run
			if (methodName.equals("fireIFlowRules") && sec == null) {
				ServerOperationFailed sof = new ServerOperationFailed(19702);
				dLog.prn(sof);
				throw sof;
			}

			if (DebugLog.TRACE_INF) {
				dLog.prn("Printing inputValues: ");
				if (inputValue != null)
					for (int i = 0; i < inputValue.length; i++) {
						dLog.prn("inputValue = " + inputValue[i]);
					}

			}
			if (DebugLog.TRACE_INF) {
				dLog.prn("Printing parameterType: ");
				if (parameterType != null)
					for (int i = 0; i < parameterType.length; i++) {
						dLog.prn("parameterType = " + parameterType[i]);
					}

			}
			//Method Accessor object based on the action recieved is used to invoke
			Method exeMethod = exeClass.getMethod(methodName, parameterType);

			//Invoke the Java Action Method
			returnValue = exeMethod.invoke(exeClass.newInstance(), inputValue);

			//if return UDA is defiend set the execution results into the attribute
			if (returnUDA != null && returnValue != null && returnUDA.length() > 0) {
				String type = "";
				String name = returnUDA.trim();
				// The stored value is the result's toString(), except for Date, which is stored as
				// epoch milliseconds. For example, a Date whose getTime() is 1500 is stored as
				// "1500", matching how type code 9 is read back.
				String value = returnValue.toString();

				if (returnValue instanceof Integer) {
					type = "Integer";
				}
				else if (returnValue instanceof Float) {
					type = "Float";
				}
				else if (returnValue instanceof String) {
					type = "String";
				}
				else if (returnValue instanceof Boolean) {
					type = "Boolean";
				}
				// Support for additional data types
				else if (returnValue instanceof Long) {
					type = "Long";
				}
				else if (returnValue instanceof BigDecimal) {
					type = "BigDecimal";
				}
				else if (returnValue instanceof Date) {
					type = "Date";
					long time = ((Date) returnValue).getTime();
					value = String.valueOf(time);
				}
				else {
					if (DebugLog.TRACE_INF)
						dLog.prn("Return Type is Ivalid");
				}

				sec.setProcessAttribute(name, value);
			}
		}
		catch (Exception e) {
			ServerOperationFailed sof = null;
			// report the exception thrown by the invoked method rather than its wrapper
			if (e instanceof InvocationTargetException) {
				dLog.prn(0, " InvocationTargetException : " + ((InvocationTargetException) e).getTargetException().getMessage());
				sof = new ServerOperationFailed(18117, ((InvocationTargetException) e).getTargetException());
			}
			else
				sof = new ServerOperationFailed(18117, e);
			// The error parameters are the action name, the set name and the process id, in that
			// order.
			sof.setParam(0, action.getActionName());
			sof.setParam(1, setName);
			sof.setParam(2, Long.toString(procId));
			//Exceptions are to be logged
			dLog.prnEx(e, "executeJavaMethod");
			dLog.prn(0, "executeJavaMethod: " + sof);
			dLog.prn(
				0,
				"Method:"
					+ action.getClassName()
					+ ","
					+ action.getMethodName()
					+ ","
					+ action.getArgumentsUDANames()
					+ ","
					+ action.getReturnValueUDAName());

			throw sof;
		}
		finally {
			// Closing releases the loader's open resources; a failure to close is ignored so that
			// it cannot replace the outcome of the call.
			if (urlClassLoader != null)
				try { urlClassLoader.close(); } catch (java.io.IOException e) {}
		}
	}

	/**
	 * Invokes a business method on an EJB. The home is looked up by the action's bean name, a bean
	 * is created, the method is called with arguments from process data, and the bean is removed.
	 * The result is written back like in the Java path, and errors are wrapped as 18117.
	 */
	private static void executeBeanMethod(String setName, JavaAction action, ServerEnactmentContext sec, ServerEnvServices svcs)
		throws ServerOperationFailed {
		if (DebugLog.TRACE_INF)
			dLog.prn("executeBeanMethod(action) ");

		Object returnValue = null;
		long procId = -1;
		try {
			String beanName = action.getBeanName();
			String methodName = action.getBeanMethodName();
			String inputUDAList = action.getBeanMethodArgumentsUDANames();
			String returnUDA = action.getReturnValueUDAName();
			int tokenCount = 0;
			StringTokenizer st = null;
			String[] inputUDA = null;
			Object[] inputValue = null;
			Class[] parameterType = null;

			procId = sec.getCurrentProcessId();

			Method exeMethod = null;
			if (inputUDAList != null && inputUDAList.length() > 0) {
				// Arguments here are only attribute names split on commas. There are no quoted
				// literals or script expressions, and there are no type declarations in the method
				// name.
				st = new StringTokenizer(inputUDAList, ",");
				tokenCount = st.countTokens();
			}
			else {
				if (DebugLog.TRACE_INF)
					dLog.prn("No Input UDAs");
			}

			// With no tokens, all three arrays stay null, which means a no-argument business
			// method.
			if (tokenCount > 0) {
				inputUDA = new String[tokenCount];
				inputValue = new Object[tokenCount];
				parameterType = new Class[tokenCount];
			}
			if (st != null) {
				int count = 0;
				while (st.hasMoreTokens()) {
					String uda = st.nextToken();
					inputUDA[count] = uda.trim();
					count++;
				}
				//Get the Process Data elements using the ServerEnactmentContext object
				NameValueStruct nvs[] = ((ServerEnactmentContextImpl) sec).getProcessDataSetElements(inputUDA);
				if (nvs != null) {
					for (int i = 0; i < nvs.length; i++) {
						String name = nvs[i].name;
						int type = nvs[i].ve.type;
						String value = nvs[i].ve.value;
						// This path handles codes 0, 1, 2, 3, 4, 5, 8 and 9. Any other
						// code leaves the value and type null.
						if (type == 1) {
							// sec and __IEC are only recognized when the element returned for them
							// has type code 1.
							if (name.equalsIgnoreCase("sec")) {
								inputValue[i] = sec;
								parameterType[i] = (serverContextClass == null)
									? (serverContextClass = classForName("com.belnonex.iflow.server.intf.ServerEnactmentContext"))
									: serverContextClass;
							}
							else if (name.equalsIgnoreCase("__IEC")) {
								inputValue[i] = new LegacyIEC(sec);
								parameterType[i] =
									(iflowContextIntfClass == null)
										? (iflowContextIntfClass =
											classForName("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
										: iflowContextIntfClass;
							}
							else {
								inputValue[i] = new String(value);
								parameterType[i] =
									(stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
							}
						}
						else if (type == 2) {
							inputValue[i] = new Integer(value);
							parameterType[i] = Integer.TYPE;
						}
						else if (type == 3) {
							inputValue[i] = new Float(value);
							parameterType[i] = Float.TYPE;
						}
						else if (type == 5) {
							inputValue[i] = new Double(value);
							parameterType[i] = Double.TYPE;
						}
						else if (type == 0) {
							inputValue[i] = new Boolean(value);
							parameterType[i] = Boolean.TYPE;
						}
						// Support for additional data types
						else if (type == 4) {
							inputValue[i] = new Long(value);
							parameterType[i] = Long.TYPE;
						}
						else if (type == 8) {
							inputValue[i] = new BigDecimal(value);
							parameterType[i] = (bigDecimalClass == null) ?
							(bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass;
						}
						else if (type == 9) {
							long longValue = Long.parseLong(value);
							inputValue[i] = new Date(longValue);
							parameterType[i] = (dateClass == null) ?
							(dateClass = classForName("java.util.Date")) : dateClass;
						}
					}
				}
			}

			// The bean name is trimmed and used as the JNDI name of the home.
			EJBHome myHome = lookupHome(beanName.trim());

			// create the bean through its home interface
			Method createMethod = myHome.getClass().getDeclaredMethod("create", null);

			// create is found by reflection as a no-argument method declared directly on the
			// runtime class of the home object, and invoked with no arguments.
			Object bean = createMethod.invoke(myHome, null);

			Class exeClass = bean.getClass();

			// getDeclaredMethod finds only methods declared directly on the bean's runtime class,
			// with exactly these parameter types.
			Method busMethod = exeClass.getDeclaredMethod(methodName, parameterType);

			// remove runs even when the business method throws. If remove itself throws, its
			// exception is the one reported instead of the business method's.
			try {
				returnValue = busMethod.invoke(bean, inputValue);
			}
			finally {
				// remove the bean after the call
				Method removeMethod = exeClass.getDeclaredMethod("remove", null);
				removeMethod.invoke(bean, null);
			}
			//if return UDA is defiend set the execution results into the attribute
			if (returnUDA != null && returnValue != null && returnUDA.length() > 0) {
				String type = "";
				String name = returnUDA.trim();
				String value = returnValue.toString();

				if (returnValue instanceof Integer) {
					type = "Integer";
				}
				else if (returnValue instanceof Float) {
					type = "Float";
				}
				else if (returnValue instanceof String) {
					type = "String";
				}
				else if (returnValue instanceof Boolean) {
					type = "Boolean";
				}
				// Support for additional data types
				else if (returnValue instanceof Long) {
					type = "Long";
				}
				else if (returnValue instanceof BigDecimal) {
					type = "BigDecimal";
				}
				else if (returnValue instanceof Date) {
					type = "Date";
					long time = ((Date) returnValue).getTime();
					value = String.valueOf(time);
				}
				else {
					if (DebugLog.TRACE_INF)
						dLog.prn("Return Type is Ivalid");
				}
				sec.setProcessAttribute(name, value);
			}

		}
		catch (Exception e) {
			// Errors are reported with the same code and the same three parameters as in the plain
			// Java path.
			ServerOperationFailed sof = null;
			// report the exception thrown by the invoked method rather than its wrapper
			if (e instanceof InvocationTargetException) {
				dLog.prn(0, " InvocationTargetException : " + ((InvocationTargetException) e).getTargetException().getMessage());
				sof = new ServerOperationFailed(18117, ((InvocationTargetException) e).getTargetException());
			}
			else
				sof = new ServerOperationFailed(18117, e);

			dLog.prnEx(e, "executeBeanMethod");
			sof.setParam(0, action.getActionName());
			sof.setParam(1, setName);
			sof.setParam(2, Long.toString(procId));
			dLog.prn(0, "executeBeanMethod: " + sof);
			throw sof;
		}

	}

	/**
	 * Looks up a home interface by JNDI name using a fresh initial context, and closes that
	 * context whether or not the lookup succeeds.
	 */
	private static EJBHome lookupHome(String jndiName) throws Exception {
		if (DebugLog.TRACE_INF)
			dLog.prn("lookupHome()");
		Context ctx = getInitialContext();
		try {
			// A name that is not bound throws a NamingException, and an object that is not an
			// EJBHome throws ClassCastException; the caller reports either as 18117.
			Object obj = ctx.lookup(jndiName);
			// The RMI stub returned by the lookup is cast to EJBHome.
			return (EJBHome) obj;
		}
		finally {
			ctx.close();
		}
	}

	/**
	 * Builds a JNDI context from the resource bundle iFlowEJBJavaAction, using its NamingProvider
	 * as the initial context factory and its NamingProviderUrl as the provider URL.
	 */
	private static Context getInitialContext() throws Exception {
		if (DebugLog.TRACE_INF)
			dLog.prn("getInitialConetxt()");
		Properties env = new Properties();
		String iFlowPropFile = "iFlowEJBJavaAction";
		// getBundle throws MissingResourceException when the bundle cannot be found, and getString
		// does the same for a missing key; both surface as 18117 through the bean path.
		ResourceBundle bundle = ResourceBundle.getBundle(iFlowPropFile);

		if (bundle != null) {
			String namingProvider = bundle.getString("NamingProvider");
			String namingProviderUrl = bundle.getString("NamingProviderUrl");

			env.put(Context.INITIAL_CONTEXT_FACTORY, namingProvider.trim());

			env.put(Context.PROVIDER_URL, namingProviderUrl.trim());
		}

		// A new context is created on every lookup; lookupHome closes it after use.
		return new InitialContext(env);
	}

	// Loads a class, rethrowing a missing class as NoClassDefFoundError
	static Class classForName(String className) {
		try {
			// Because a missing class becomes an Error rather than an Exception, it passes through
			// the catch (Exception) blocks of the execute methods instead of being wrapped as
			// ServerOperationFailed.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
