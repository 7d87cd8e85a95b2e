/*
 * Holds one configured action agent's settings, filled through the setters by ActionAgentParser,
 * and runs an agent's service class by reflection. invoke loads the class named by the agent,
 * creates an instance, and calls its invokeService method with the enactment context and the
 * agent's config file path. It returns the method's String result as the agent's choice. Failures
 * are reported as ServerOperationFailed code 19700, carrying the agent name and the cause text.
 */
package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ActionAgent implements Serializable{
	private DebugLog dLog = new DebugLog("ActionAgent");

	private String name;
	private String description;
	private long retryInterval;
	private long escalationInterval;
	private String className;
	private String classPath;
	private String configFile;
	/**
	 * Read and written only inside the synchronized updateIsWIAvailable, so a check and the new
	 * value are set as one step.
	 */
	private boolean isWIAvailable;

	/**
	 * Defaults stay in force when the agent's XML entry has no RetryInterval or EscalationInterval
	 * element.
	 */
	public ActionAgent(){
		retryInterval = 10;
		escalationInterval = 5;
	}

	public String getName(){
		return name;
	}
	public String getDescription(){
		return description;
	}
	public long getRetryInterval(){
		return retryInterval;
	}
	public long getEscalationInterval(){
		return escalationInterval;
	}
	public String getClassName(){
		return className;
	}
	public String getClassPath(){
		return classPath;
	}
	public String getConfigFile(){
		return configFile;
	}

	public void setName(String name){
		this.name = name;
	}
	public void setDescription(String description){
		this.description = description;
	}
	public void setRetryInterval(long interval){
		this.retryInterval = interval;
	}
	public void setEscalationInterval(long interval){
		this.escalationInterval = interval;
	}
	public void setClassName(String className){
		this.className = className;
	}
	public void setClassPath(String classPath){
		this.classPath = classPath;
	}
	public void setConfigFile(String file){
		this.configFile = file;
	}

	/**
	 * Swaps in the new value and returns the old one: if the flag is true,
	 * updateIsWIAvailable(false) returns true and a later call returns false.
	 */
	public synchronized boolean updateIsWIAvailable(boolean value){
		boolean previousValue = false;
		if(isWIAvailable){
			previousValue = true;
		}
		isWIAvailable = value;
		return previousValue;
	}

	/**
	 * All settings are read from the agent argument, not from this instance's fields.
	 */
	public String invoke(ActionAgent agent, IflowEnactmentContextIntf iec) throws Exception
	{
		if(DebugLog.TRACE_INF){
			dLog.prn("invoke(" + agent.getName() + ")");
		}
		String choice = null;
		URLClassLoader urlClassLoader = null;
		try {
			String classPath = agent.getClassPath();
			// Backslashes become forward slashes, so "lib\\svc.jar" is used as "lib/svc.jar".
			if(classPath != null) classPath = classPath.replace('\\', '/');

			String className = agent.getClassName();
			String methodName = "invokeService";

			String configFile = agent.getConfigFile();
			if(configFile != null) configFile = configFile.replace('\\','/');

			if(DebugLog.TRACE_INF){
				dLog.prn("Class name  : " + className);
				dLog.prn("Class path  : " + classPath);
				dLog.prn("Method name : " + methodName);
				dLog.prn("Config file : " + configFile);
			}

			Object[] inputValue = new Object[2];
			inputValue[0] = iec;
			inputValue[1] = configFile;
			// Both types are cached in static fields on first use; getMethod needs them to match
			// invokeService's declared parameters exactly.
			Class[] parameterType = new Class[]{iflowEnactmentContextIntfClass == null ? (iflowEnactmentContextIntfClass = classForName("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf")) : iflowEnactmentContextIntfClass
					, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass}; 

			Class exeClass = null;
			// A class path gets a new URLClassLoader over that one file or directory on every
			// call; an empty or null path falls back to the system class loader.
			if (classPath != null && classPath.length() > 0) {
				URL[] urlList = new URL[1];
				urlList[0] = new File(classPath).toURL();
				urlClassLoader = new URLClassLoader(urlList);
				exeClass = urlClassLoader.loadClass(className);
			}
			else {
				java.lang.ClassLoader defaultLoader = ClassLoader.getSystemClassLoader(); 
				exeClass = Class.forName(className, true, defaultLoader);
			}

			// The service class needs an accessible no-argument constructor.
			Object serviceObj = exeClass.newInstance();
			Method exeMethod = exeClass.getMethod(methodName, parameterType);
			Object returnObj = exeMethod.invoke(serviceObj, inputValue);
			// Any non-String result, including null or a void method, leaves choice as null.
			if(returnObj instanceof String){
				choice = returnObj.toString();
			}
			return choice;
			
			
		} catch (InvocationTargetException ite) {
			dLog.prnEx(ite, "@invoke");
			ServerOperationFailed sof = new ServerOperationFailed(19700, agent.getName());
			sof.setParam(1, ite.getTargetException().getMessage());
			dLog.prn(0, sof.getMessage());
			throw sof;
		} catch (Exception e) {
			dLog.prnEx(e, "@invoke");
			ServerOperationFailed sof = new ServerOperationFailed(19700, agent.getName());
			sof.setParam(1, e.toString());
			dLog.prn(0, sof.getMessage());
			throw sof;
		} finally {
			// Runs after the return value is computed, so each loader opened above is closed once
			// the call ends.
			if (urlClassLoader != null) {
				try {
					urlClassLoader.close();
				} catch (Exception ce) {
					dLog.prnEx(ce, "@invoke");
				}
			}
		}
	}
	
	static Class iflowEnactmentContextIntfClass;

	/**
	 * Resolves a class by name, turning a missing class into a
	 * NoClassDefFoundError.
	 */
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
	static Class stringClass;
}
