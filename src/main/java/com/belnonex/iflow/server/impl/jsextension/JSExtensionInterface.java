/*
 * Gives script code one object whose calls are passed on to a TWFScriptExtension kept in a static
 * field. One of the two init methods has to set that field first. initForRmi looks the extension
 * up in an RMI registry on the configured interpreter host and port, and initForMicroiflow gets it
 * from a static getter through reflection. Each forwarding method calls the shared extension. On
 * any exception it wraps the failure in a JSExtensionException with code 10462, stores the call's
 * name as param 0, logs it at level 0 and rethrows it. Because the field is static, every instance
 * uses whichever extension the most recent init stored.
 */
package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.JSExtensionException;
import com.belnonex.iflow.common.exceptions.ScriptOperationFailed;
import com.belnonex.iflow.server.intf.TWFScriptExtension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * An instance holds only its debug log, and the remote state lives in the static fields, so
 * creating more instances opens no new connections and does not reset the extension.
 */
public class JSExtensionInterface
{
	/**
	 * Public and static, so all instances share it and code outside the class can read or replace
	 * it. Until an init method succeeds it stays null, and any forwarding call then fails with a
	 * NullPointerException, reported as code 10462.
	 */
	public static TWFScriptExtension scriptExtension;
	/**
	 * Each call to initForRmi overwrites this registry handle. Only initForRmi uses it, and it is
	 * kept after the lookup.
	 */
	private static Registry         reg          = null;

	/**
	 * A per-instance logger tagged with the class name. All failures below are written through it
	 * at level 0.
	 */
	private DebugLog                dLog         = new DebugLog ("JSExtensionInterface");

	// Constructor
  public JSExtensionInterface() {
    // The trace line is written only when DebugLog.TRACE_INF is set, so building an instance has
    // no side effect otherwise.
    if (DebugLog.TRACE_INF) {
      dLog.prn ("JSExtensionInterface()");
    }
  }

	/**
	 * Returns the ior argument as it is and reads neither ORB class name. It stores nothing, so
	 * calling it does not make scriptExtension usable.
	 */
	public String init (String ior, String orbClass, String orbSingletonClass) throws ScriptOperationFailed {
		return ior;
	}

  // returns the object name bound to RMI Registry
	public String initForRmi (String scriptExtnObjectName) throws JSExtensionException {
		// lookup the TWFScriptExtension object
        try {
        		// getRegistry only builds a client stub for the host and port from
        		// SystemEnvironment. A registry that cannot be reached usually shows up at the
        		// lookup below, with code 10544, rather than here with 10130.
        		reg = LocateRegistry.getRegistry(SystemEnvironment.vTWFJSInterpreterHost,
        										 SystemEnvironment.vRMIPort);
        } catch (Exception e) {
        		// Code 10130 is kept apart from the lookup failure so the log can tell a bad host
        		// or port from a missing binding. The message carries the host and the cause's
        		// text.
        		JSExtensionException jse = new JSExtensionException(10130, "RMI Registry for ScriptExtension Host " + SystemEnvironment.vTWFJSInterpreterHost + " : " + e);
        		dLog.prn (0, "initForRmi: " + jse);
        		throw jse;
        }
        try {
            // The cast makes a bound object of the wrong type fail here as a ClassCastException,
            // which is reported with code 10544 like a missing name.
            scriptExtension = (TWFScriptExtension)reg.lookup(scriptExtnObjectName);
        	// Returns the name it was given, not anything read from the registry. A normal return
        	// means the extension field now holds the looked-up object.
        	return scriptExtnObjectName;
        } catch (Exception e) {
        	JSExtensionException jse = new JSExtensionException(10544,e);
        	dLog.prn (0, "initForRmi: " + jse);
        	throw jse;
        }
	}

	//returns the object name bound to microiflow solution
	public String initForMicroiflow(String scriptExtnObjectName) throws JSExtensionException {
		//lookup the TWFScriptExtension object for microflow
		try{
			// The class is loaded by name at run time, so it only needs to be on the classpath
			// when this method is called. If it is absent, Class.forName throws and the general
			// catch reports code 10544.
			String className = "com.belnonex.microiflow.server.impl.common.ServerEnvServices";
			Class exeClass = Class.forName(className);
			// A null parameter-type array asks for the no-argument getScriptExtension.
			Method exeMethod = exeClass.getMethod("getScriptExtension", null);
			
			// A null target invokes the method as static and the null argument array passes no
			// arguments. An instance method here would make invoke throw, which lands in the
			// general catch.
			Object returnObj = exeMethod.invoke(null, null);
			// Only a TWFScriptExtension result is stored. A null or other result leaves the field
			// as it was, and the name is still returned below as if the lookup worked.
			if(returnObj instanceof TWFScriptExtension){
				scriptExtension = (TWFScriptExtension)returnObj;
			}
			
			// As in initForRmi, the caller's name is echoed back. It is not checked against what
			// the getter returned.
			return scriptExtnObjectName;
		}
		catch(InvocationTargetException ite){
			ite.printStackTrace();
			
			// Reflection wraps anything the getter throws, so the target exception is unwrapped
			// here. That way the JSExtensionException carries the getter's own failure. This catch
			// has to come before the Exception one, or the general handler would take it.
			JSExtensionException jse = new JSExtensionException(10544,ite.getTargetException());
        	dLog.prn (0, "initForMicroiflow(: " + jse);
        	throw jse;
		}
		catch(Exception e){
			e.printStackTrace();
			
			// Class loading, method lookup and access failures all end here with the same code
			// 10544 as a failed RMI lookup, after the stack trace is printed.
			JSExtensionException jse = new JSExtensionException(10544,e);
        	dLog.prn (0, "initForMicroiflow(: " + jse);
        	throw jse;
		}
	}

	/**
	 * Passes the definition id to the extension and returns its boolean result. The false start
	 * value is never returned on failure, because the catch always rethrows.
	 */
	public boolean endProcessDefinition (int procDefId) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.endProcessDefinition (procDefId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		// Param 0 records which forwarding call failed, since every method in this class uses
    		// the same code 10462. Keep the label in step with the method when renaming.
    		jse.setParam (0, "endProcessDefinition(pdid)");
    		dLog.prn (0, "endProcessDefinition: " + jse);
    		throw jse;
    	}
    	return results;
	}

	/**
	 * Returns the extension's owner string as given, including null. The string is not split or
	 * checked here.
	 */
	public String getOwners (String procId) throws JSExtensionException {
	  String owners = null;
	  try {
	    owners = scriptExtension.getOwners (procId);
	  } catch (Exception e) {
	    JSExtensionException jse = new JSExtensionException(10462,e);
	    jse.setParam (0, "getOwners(pid)");
	    dLog.prn (0, "getOwners: " + jse);
	    throw jse;
	  }
	  return owners;
	}

	public boolean setOwners (String procId, String users) throws JSExtensionException {
    boolean results = false;
    try {
      results = scriptExtension.setOwners (procId, users);
    } catch (Exception e) {
      JSExtensionException jse = new JSExtensionException(10462,e);
      jse.setParam (0, "setOwners(pid, users)");
      dLog.prn (0, "setOwners: " + jse);
      throw jse;
    }
    return results;
	}

	/**
	 * The type argument is passed through as a plain int, and nothing here checks its range.
	 */
	public boolean addProcessDataSet (int procDefId, String name, int type) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.addProcessDataSet (procDefId, name, type);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "addProcessDataSet(pdid, name, type)");
    		dLog.prn (0, "addProcessDataSet: " + jse);
    		throw jse;
    	}
    	return results;
	}

    /**
     * The process and activity definition ids identify where the data set goes. Both are forwarded
     * unchanged, in this order.
     */
    public boolean addActivityDataSet (int procDefId, int activityDefinitionId,
            String name, int type) throws JSExtensionException {
            boolean results = false;
        try {
            results = scriptExtension.addActivityDataSet (procDefId, activityDefinitionId,
        	 										  name, type);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "addActivityDataSet(pdid, act, name, type)");
    		dLog.prn (0, "addActivityDataSet: " + jse);
    		throw jse;
    	}

        return results;
    }

    public String getInitiator (String procId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getInitiator (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getInitiator(pid)");
    		dLog.prn (0, "getInitiator: " + jse);
    		throw jse;
    	}
    	return results;
    }

    /**
     * roleName is passed on without checks, and the members string comes back in whatever format
     * the extension uses.
     */
    public String getMembers (String procId, String roleName) throws JSExtensionException {
      String results = null;
      try {
          results = scriptExtension.getMembers (procId, roleName);
      } catch (Exception e) {
          JSExtensionException jse = new JSExtensionException(10462, e);
              jse.setParam (0, "getMembers(pid, role)");
              dLog.prn (0, "getMembers: " + jse);
              throw jse;
      }
      return results;
    }

    /**
     * assignees is a single string forwarded as given. Any list format inside it is the
     * extension's concern, not this method's.
     */
    public boolean setActivityAssignees (String procId, String activityId, String assignees) throws JSExtensionException {
      boolean results = false;
      try {
          results = scriptExtension.setActivityAssignees (procId, activityId, assignees);
      } catch (Exception e) {
          JSExtensionException jse = new JSExtensionException(10462, e);
              jse.setParam (0, "setActivityAssignees(...)");
              dLog.prn (0, "setActivityAssignees: " + jse);
              throw jse;
      }
      return results;
    }

    public String getActivityAssignees (String procId, String activityId) throws JSExtensionException {
      String results = null;
      try {
          results = scriptExtension.getActivityAssignees (procId, activityId);
      } catch (Exception e) {
          JSExtensionException jse = new JSExtensionException(10462, e);
              jse.setParam (0, "getActivityAssignees(...)");
              dLog.prn (0, "getActivityAssignees: " + jse);
              throw jse;
      }
      return results;
    }

    /**
     * Fifteen arguments, several of them strings and ints, are forwarded by position. Because many
     * share a type, swapping two here or in the extension interface would still compile and
     * quietly store wrong values.
     */
    public boolean addArrowDefinition (int procDefId,
    									 int arrowDefinitionId,
    									int arrowTypeId,
    									String label,
    									String viewerScript,
    									String serverScript,
    									String timerScript,
    									String description,
    									int srcActivityDefinitionId,
    									int targetActivityDefinitionId,
    									String event,
    									int x1,
    									int y1,
    									int x2,
    									int y2 )throws JSExtensionException {
        boolean results = false;
	    try {
	        // The argument order must match the parameter order above exactly. For example, x1,
	        // y1, x2, y2 are the arrow's two end points, given in that sequence.
	        results = scriptExtension.addArrowDefinition (procDefId,
				    										arrowDefinitionId,
				    										arrowTypeId,
				    										label,
				    										viewerScript,
				    										serverScript,
				    										timerScript,
				    										description,
				    										srcActivityDefinitionId,
				    										targetActivityDefinitionId,
				    										event,
				    										x1,
				    										y1,
				    										x2,
				    										y2);

  		} catch (Exception e) {
  			JSExtensionException jse = new JSExtensionException(10462, e);
   			jse.setParam (0, "addArrowDefinition(...)");
        	dLog.prn (0, "addArrowDefinition: " + jse);
        	throw jse;
    	}

        return results;
    }

    /**
     * The same positional rule applies to this activity definition. The three script strings and
     * formPath are all strings, so their order cannot be checked by the compiler.
     */
    public boolean addActivityDefinition (int procDefId,
    										 int activityDefinitionId,
    										int activityTypeId,
    										String label,
    										int subProcessDefinitionId,
    										String role,
    										String roleScript,
    										String bodyScript,
    										String epilogueScript,
    										String workAssignmentScript,
    										int x,
    										int y,
    										String formPath,
    										String privateData,
    										String description ) throws JSExtensionException {
        boolean results = false;
	    try {
	        // The order must match the declared parameters one for one. The x and y coordinates
	        // sit between workAssignmentScript and formPath.
	        results = scriptExtension.addActivityDefinition (procDefId,
					    									activityDefinitionId,
					    									activityTypeId,
					    									label,
					    									subProcessDefinitionId,
					    									role,
					    									roleScript,
					    									bodyScript,
					    									epilogueScript,
					    									workAssignmentScript,
					    									x,
					    									y,
					    									formPath,
					    									privateData,
					    									description);
  		} catch (Exception e) {
  			JSExtensionException jse = new JSExtensionException(10462, e);
   			jse.setParam (0, "addActivityDefinition(...)");
        	dLog.prn (0, "addActivityDefinition: " + jse);
        	throw jse;
    	}

        return results;
    }

    /**
     * Twelve values describing a process definition are forwarded by position. Seven of them are
     * strings after label, so a reordered call would go unnoticed at compile time.
     */
    public boolean startProcessDefinition (int procDefId,
    										 int processTypeId,
    										String label,
    										String initScript,
    										String commitScript,
    										String processOwnerScript,
    										String owner,
    										String title,
    										String description,
    										String processOwnerRole,
    										String templateIdentifier,
    										String formPath ) throws JSExtensionException {
        boolean results = false;
	    try {
	        results = scriptExtension.startProcessDefinition (procDefId,
					    									processTypeId,
					    									label,
					    									initScript,
					    									commitScript,
					    									processOwnerScript,
					    									owner,
					    									title,
					    									description,
					    									processOwnerRole,
					    									templateIdentifier,
					    									formPath);
  		} catch (Exception e) {
  			JSExtensionException jse = new JSExtensionException(10462, e);
   			jse.setParam (0, "startProcessDefinition(...)");
        	dLog.prn (0, "startProcessDefinition: " + jse);
        	throw jse;
    	}

        return results;
    }

    /**
     * The type is sent as a string alongside name and value. Any conversion of value according to
     * type is left to the extension.
     */
    public boolean setProcessAttribute (String procId,
    										  String name,
    										  String type,
    										  String value ) throws JSExtensionException {
        boolean results = false;
	    try {
	        results = scriptExtension.setProcessAttribute (procId,
				    										name,
				    										type,
				    										value);

  		} catch (Exception e) {
  			JSExtensionException jse = new JSExtensionException(10462, e);
   			jse.setParam (0, "setProcessAttribute(...)");
        	dLog.prn (0, "setProcessAttribute: " + jse);
        	throw jse;
    	}

        return results;
    }

    /**
     * The addresses, subject and body are passed on as given. No checking or formatting of the
     * address strings happens here.
     */
    public boolean sendEmail ( String to,
    						   String from,
      					 	   String cc,
    					 	   String bcc,
    					 	   String subject,
    					 	   String body ) throws JSExtensionException {
        boolean results = false;
	    try {
	        results = scriptExtension.sendEmail (to,
													from,
													cc,
													bcc,
													subject,
													body);

  		} catch (Exception e) {
  			JSExtensionException jse = new JSExtensionException(10462, e);
   			jse.setParam (0, "sendEmail(...)");
        	dLog.prn (0, "sendEmail: " + jse);
        	throw jse;
    	}

        return results;
    }

    public String getProcessAttribute (String procId, String name) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getProcessAttribute (procId, name);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessAttribute(pid, name)");
    		dLog.prn (0, "getProcessAttribute: " + jse);
    		throw jse;
    	}
    	return results;
    }

    /**
     * The -1 start value can never reach the caller on failure, since the catch rethrows. Any -1
     * returned therefore came from the extension itself.
     */
    public int getProcessPriority (String procId) throws JSExtensionException {
    	int results = -1;
    	try {
        	results = scriptExtension.getProcessPriority (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessPriority(pid)");
    		dLog.prn (0, "getProcessPriority: " + jse);
    		throw jse;
    	}
    	return results;
    }

    /**
     * The priority is forwarded as an int with no range check at this level.
     */
    public boolean setProcessPriority (String procId, int priority) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.setProcessPriority (procId, priority);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "setProcessPriority(pid, priority)");
    		dLog.prn (0, "setProcessPriority: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getActor (String procId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getActor (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getActor(pid)");
    		dLog.prn (0, "getActor: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getActivityName (String procId, String activityId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getActivityName (procId, activityId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getActivityName(pid, act)");
    		dLog.prn (0, "getActivityName: " + jse);
    		throw jse;
    	}
    	return results;
	}

    /**
     * The title getter and setter below each make one remote call. Reading right after setting
     * goes to the extension again rather than to a cached value.
     */
    public String getProcessTitle (String procId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getProcessTitle (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessTitle(pid)");
    		dLog.prn (0, "getProcessTitle: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public boolean setProcessTitle (String procId, String title) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.setProcessTitle (procId, title);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "setProcessTitle(pid, title)");
    		dLog.prn (0, "setProcessTitle: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getProcessName (String procId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getProcessName (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessName(pid)");
    		dLog.prn (0, "getProcessName: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public boolean setProcessName (String procId, String label) throws JSExtensionException {
    	boolean results = false;
    	try {
        	results = scriptExtension.setProcessName (procId, label);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "setProcessName(pid, name)");
    		dLog.prn (0, "setProcessName: " + jse);
    		throw jse;
    	}
    	return results;
	}

    /**
     * Succeeds or fails only by the extension's answer and exceptions. An unknown attachment name
     * is reported however the extension chooses, often as false.
     */
    public boolean deleteAttachment (String procId, String attachmentName) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.deleteAttachment (procId, attachmentName);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "deleteAttachment(pid, name)");
    		dLog.prn (0, "deleteAttachment: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getProcessOwners (String procId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getProcessOwners (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessOwners(pid)");
    		dLog.prn (0, "getProcessOwners: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getProcessInitiator (String procId) throws JSExtensionException {
		String results = null;
    	try {
        	results = scriptExtension.getProcessInitiator (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessInitiator(pid)");
    		dLog.prn (0, "getProcessInitiator: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getProcessDescription (String procId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getProcessDescription (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessDescription(pid)");
    		dLog.prn (0, "getProcessDescription: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public boolean setProcessDescription (String procId, String description) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.setProcessDescription (procId, description);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "setProcessDescription(pid, desc)");
    		dLog.prn (0, "setProcessDescription: " + jse);
    		throw jse;
    	}
    	return results;
	}

    /**
     * attachmentPath is forwarded as a string. This method neither reads the file nor checks that
     * it exists.
     */
    public boolean addAttachment (String procId, String attachmentName,String attachmentPath) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.addAttachment (procId, attachmentName, attachmentPath);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "addAttachment(...)");
    		dLog.prn (0, "addAttachment: " + jse);
    		throw jse;
    	}
    	return results;
	}

    public String getGroupMembers (String procId, String groupName) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getGroupMembers (procId, groupName);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getGroupMembers(pid, name)");
    		dLog.prn (0, "getGroupMembers: " + jse);
    		throw jse;
    	}
    	return results;
	}

	/**
	 * Makes no remote call and cannot fail. It returns the id it was given, so it works even
	 * before an init method has run.
	 */
	public String getProcessId (String procId) { return procId; }

    public String getActivityActor (String procId, String activityId) throws JSExtensionException {
    	String results = null;
    	try {
        	results = scriptExtension.getActivityActor (procId, activityId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getActivityActor(pid, aid)");
    		dLog.prn (0, "getActivityActor: " + jse);
    		throw jse;
    	}
    	return results;
	}

	public boolean setProcessOwners (String procId, String users) throws JSExtensionException {
		boolean results = false;
    	try {
        	results = scriptExtension.setProcessOwners (procId, users);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "setProcessOwners(pid, users)");
    		dLog.prn (0, "setProcessOwners: " + jse);
    		throw jse;
    	}
    	return results;
	}

	/**
	 * The array from the extension is returned as it is, so it may be null or empty, and changes
	 * the caller makes are not sent back.
	 */
	public String[] getChoices (String procId, String activityId) throws JSExtensionException {
		String[] results = null;
    	try {
        	results = scriptExtension.getChoices (procId, activityId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getChoices(pid, aid)");
    		dLog.prn (0, "getChoices: " + jse);
    		throw jse;
    	}
    	return results;
	}

	/**
	 * The log line here uses another method's label, while param 0 names this call. Search by
	 * param when tracing failures.
	 */
	public String getAttachment (String procId, String attachmentName) throws JSExtensionException {
		String results = null;
    	try {
        	results = scriptExtension.getAttachment (procId, attachmentName);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getAttachment(pid, name)");
    		dLog.prn (0, "getGroupMembers: " + jse);
    		throw jse;
    	}
    	return results;
	}

	/**
	 * Returns the extension's array as is, possibly null or empty.
	 */
	public String[] getAllAttachmentNames (String procId) throws JSExtensionException {
		String[] results = null;
    	try {
        	results = scriptExtension.getAllAttachmentNames (procId);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getAllAttachmentNames(pid)");
    		dLog.prn (0, "getGroupMembers: " + jse);
    		throw jse;
    	}
    	return results;
	}

	/**
	 * As with getProcessPriority, -1 is only the start value. A returned -1 comes from the
	 * extension, since failures always leave through the throw.
	 */
	public int getProcessAttributeType (String procId, String udaName) throws JSExtensionException {
		int result = -1;
    	try {
        	result = scriptExtension.getProcessAttributeType (procId, udaName);
    	} catch (Exception e) {
    		JSExtensionException jse = new JSExtensionException(10462,e);
    		jse.setParam (0, "getProcessAttributeType(pid, name)");
    		dLog.prn (0, "getGroupMembers: " + jse);
    		throw jse;
    	}
    	return result;
	}
}
