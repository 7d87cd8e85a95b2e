package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DataTypeEnum;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * Java Script extension class to pass in process specific 
 * process attribute information to the java script classes.
 */
public class JSUDAObject extends ScriptableObject {

	/**
	 * Server machine specific enactment context - used for 
	 * getting and setting process attribute values.
	 */
	IflowEnactmentContextIntf iec;

	/**
	 * A list of all user defined attributes in the 
	 * current process instance
	 */
	AVLElement[] udaList = null;

	/**
	 * Holds the sanitized UDA name as the key, and the original name
	 *  as the value
	 */
	Hashtable udaNameMappings = null;

	DebugLog dLog = new DebugLog("JSUDAObject");

    /**
     * Shared by all instances and filled on first use, so each Class.forName lookup runs at most
     * once per class.
     */
    static Class bigDecimalClass, dateClass;

	
	public JSUDAObject() {
		dLog.prn(2,"JSUDAObject()");
	}

	/**
	 * Allow the calling class to set the enactment context for this usage
	 * of the js extension object. It also causes the initialization
	 * of the local data members to hold the process specific information.
	 * 
	 * @param iec
	 * @throws Exception
	 */
	public void setEnactmentContext(IflowEnactmentContextIntf iec) throws Exception {
		dLog.prn(2,"setEnactmentContext(IflowEnactmentContextIntf)");
		// Each call replaces the context, the attribute list and the name mappings. Attributes are
		// read once here and not refreshed on later gets.
		initialize(iec);
	}

	/*
	 * (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
    public String getClassName() {
    	dLog.prn(2,"getClassName()");
    	return "JSUDAObject";
    }
    
    /*
     * (non-Javadoc)
     * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
     */
    public Object get(String udaName, Scriptable start) {

    	dLog.prn(2,"get(Name:"+udaName+":)");
    	
    	// Stays null when the attribute is unknown or its conversion fails or yields null. The
    	// lookup then falls back to the ordinary script property of that name.
    	Object val = null;
    	// Map the name used by the JavaScript code through its sanitized
    	// form back to the original UDA name
    	if (iec != null) {
    		try {
    			String sUdaName = null;
    			String strVal = null;
    			// The mappings are keyed by sanitized name, so the script-side name must be
    			// sanitized before lookup.
    			sUdaName = UdaNameSanitizer.getSanitizedString(udaName);
    			// With no attributes the mappings are null and this throws. The catch below turns
    			// that into the plain-property fallback.
    			strVal = iec.getProcessAttribute((String)udaNameMappings.get(sUdaName));
    			val = getValueAsJSObject((String)udaNameMappings.get(sUdaName),strVal);
    		} catch (Exception e) {
    			if (DebugLog.TRACE_INF) {
    				dLog.prn(2,"Failed to get value for attribute :" + udaName);
    				dLog.prn(e);
    			}
    		}
    	}
    	if (val != null) {
    		return val;
    	} else {
    		return super.get(udaName,start);
    	}
    }
	
    /*
     * (non-Javadoc)
     * @see org.mozilla.javascript.ScriptableObject#put(java.lang.String, org.mozilla.javascript.Scriptable, java.lang.Object)
     */
    public void put(String udaName, Scriptable start, Object value) {

    	dLog.prn(2,"put(Name "+udaName+" Value "+value+")");

    	// If the write to the process does not complete, the value is kept only as a local script
    	// property on this object.
    	boolean success = false;
    	if (iec != null) {
    		try {
    			String orgUDAname = (String)udaNameMappings.get(UdaNameSanitizer.getSanitizedString(udaName));
    			// getUdaType throws when the name is not a known attribute. That lands in the
    			// catch, so unknown names become local properties.
    			iec.setProcessAttribute(orgUDAname, DataTypeEnum.from_int(getUdaType(orgUDAname)).toString(), getValueFromJSObject(orgUDAname, value));
    			success = true;
    		} catch (Exception e) {
    			if (DebugLog.TRACE_INF) {
    				dLog.prn(2,"Failed to set value for attribute :" + udaName + " value :" + value+":");
    				dLog.prn(e);
    			}
    		}
    	}
    	if (!success) {
        	super.put(udaName,start, value);
    	}
    }

	
	/*------------------------------------------------------------------
	 * Library/helper methods
	 -----------------------------------------------------------------*/
    
	/**
	 * Initialize the Java Script Extension UDA object.
	 * 
	 * Gets the list of UDA values in the process instance and builds
	 * the UDA name mappings from it.
	 * 
	 * @param iec
	 * @throws ServerOperationFailed 
	 * @throws RemoteException 
	 */
    private void initialize(IflowEnactmentContextIntf iec) throws ServerOperationFailed, RemoteException  {

    	this.iec = iec;

    	udaList = iec.getAllProcessAttributes();
    	
    	// An empty or null list leaves udaNameMappings null. get and put then always take their
    	// fallback paths.
    	if (udaList != null && udaList.length > 0) {
			udaNameMappings = getUdaNameMappings(udaList);
		}

    }
    
    
	/**
	 * Builds a hash table that contains the sanitized UDA name as the 
	 * key and the original UDA name as the value.
	 * 
	 * @param udaList
	 * @return the name mappings
	 */
	private Hashtable getUdaNameMappings(AVLElement[] udaList) {

		String[] unSanitizedNames = new String[udaList.length];
		for (int i=0;i<udaList.length;i++) {
			unSanitizedNames[i] = new String(udaList[i].name);
		}
		
		return UdaNameSanitizer.getReverseLookup(unSanitizedNames);
		
	}
    
    /**
     * Converts the value passed in, inspects the uda type and converts it 
     * suitably.
     * 
     * @param udaName
     * @param jsObj
     * @return the value as a string
     * @throws Exception 
     */
    private String getValueFromJSObject(String udaName, Object jsObj) throws Exception {

    	dLog.prn(2,"getValueFromJSObject("+jsObj+")");
    	// Throws ServerOperationFailed before any conversion if the name is not in udaList.
    	int udaType = getUdaType(udaName);

    	String value = null;
    	try {
    		switch (udaType) {
    		case 0 :
    		case 1 :
    		case 2 :
    		case 3 :
    		case 4 :
    		{
    			if (jsObj instanceof NativeJavaObject) {
    				NativeJavaObject no = (NativeJavaObject)jsObj;
    				dLog.prn(2,"Got a NativeJavaObject : "+no);
    				Object pmtveObj = no.unwrap();
    				dLog.prn(2,"Unwrapped NativeJavaObject  = "+pmtveObj+","+pmtveObj.getClass().getName());
        			// Types 0 to 4 are stored as the plain toString of the unwrapped Java value, or
        			// as the script's own text of the value (the number 42 as "42", not "42.0").
        			value = pmtveObj.toString();

    			} else {
    				value = Context.toString(jsObj);
    			}
                break;
    		}
    		case 8 :{
    			if (jsObj instanceof NativeJavaObject) {
    				NativeJavaObject no = (NativeJavaObject)jsObj;
    				dLog.prn(2,"Got a NativeJavaObject : "+no);
    				Object bigD = no.unwrap();
    				dLog.prn(2,"Unwrapped NativeJavaObject  = "+bigD+","+bigD.getClass().getName());
        			value = bigD.toString();
                    
    			} else {
    				value = jsObj.toString();	
    			}
    	
                break;
    		}
    		case 9 :
    		{
    			if (jsObj instanceof ScriptableObject) {
    				ScriptableObject so = (ScriptableObject)jsObj;
    				dLog.prn(2,"Got a ScriptableObject : "+so);
    				Object[]   args = new Object[0];
    				// Script Date objects return their time as a Double of milliseconds. A getTime
    				// of 1000.0 is stored as "1000".
    				Object timeValue = ScriptableObject.callMethod(so, "getTime", args);
    				dLog.prn(2,"result of getTime() : "+timeValue+", "+timeValue.getClass().getName());
    				if (DebugLog.TRACE_INF) {
    					Date rslt = new Date(((Double)timeValue).longValue());
    					dLog.prn(2,"got Date:"+rslt);
    				}
    				value = Long.toString(((Double)timeValue).longValue());

    			} else if (jsObj instanceof NativeJavaObject) { // the wrapped object is assumed to be a Date
    				NativeJavaObject no = (NativeJavaObject)jsObj;
    				dLog.prn(2,"Got a NativeJavaObject : "+no);
    				// Throws ClassCastException if the wrapped object is not a Date. It is logged
    				// and rethrown below.
    				Date date = (Date) no.unwrap();
					dLog.prn(2,"Unwrapped Date Object is : "+date);
    				value = Long.toString(date.getTime());
    				
    			} else {
        			value = jsObj.toString();
    			}	
    			break;
    		}
    	default:
    		dLog.prn(0,"Unknown data type : "+udaType+" for uda : "+udaName);
        	// A null result for an unknown type is still passed to setProcessAttribute by put.
        	value = null;
    	}
    	} catch (Exception e) {
    		dLog.prn(0,"Failed to convert value to JSObjectType.\n" +
		    		"udaName = "+udaName+ " udaType = "+udaType+" udaValue=:" +jsObj+":");
    		throw e;
    	}
    	dLog.prn(2,"Returning value :"+value+":, for uda "+udaName);
    	return value;
	}
	
    /**
     * Get the uda type and convert to a suitable Java Script type 
     * object.
     * 
     * @param udaName
     * @param strVal
     * @return the Java Script value
     * @throws Exception
     */
    private Object getValueAsJSObject(String udaName, String strVal) throws Exception {
    	int udaType = getUdaType(udaName);
    	Object value = null;

    	try {
    		switch (udaType) {
    		case 0 :
    			// Yields true only for "true" in any letter case. Any other text, including null,
    			// gives false.
    			value = new Boolean(strVal);
    			break;
    		case 1 :
    			value = strVal;
    			break;
    		case 2 :
    		case 3 :
    		case 4 :
    			// A non-numeric or null string throws here, which is logged and rethrown.
    			value = new Double(strVal);
    			break;
    		case 8 :{
    			// The value is wrapped as a Java object rather than turned into a script number,
    			// so scripts see BigDecimal methods and its full precision.
    			Object bd = new java.math.BigDecimal(strVal);

		        Context cx = Context.enter();
		        try {
		        WrapFactory wrapper = new WrapFactory();

		        value = wrapper.wrap(cx, this.getParentScope(), 
		            bd, bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass);
		        } finally {
		            Context.exit();
		        }

    			break;
    		}
    		case 9 :
				// The stored value is milliseconds since the epoch. "0" gives the epoch itself.
				value = new java.util.Date(Long.parseLong(strVal));
    			
				Context cx = Context.enter();
				try {
		        WrapFactory wrapper = new WrapFactory();

		        value = wrapper.wrap(cx, this.getParentScope(), 
		            value, dateClass == null ? dateClass = loadClass("java.util.Date") : dateClass);
				} finally {
					Context.exit();
				}
		        
    			break;
    		default:
    			dLog.prn(0,"Unknown data type : "+udaType+" for uda : "+udaName);
    			value = null;
    			break;
    		}

    	} catch (Exception e) {
    		dLog.prn(0,"Failed to convert value to JSObjectType.\n" +
    				"udaName = "+udaName+ " udaType = "+udaType+" udaValue=:" +strVal+":");
    		dLog.prnEx(e,"getValuesAsJSObject");
    		throw e;
    	}
    	return value;
	}

    /**
     * Looks at the list of UDA's in the current process instance and 
     * loops through till the uda is found and returns the uda type
     * for that uda
     * @param udaName - Name of the uda for which the type is required
     * @return -- uda type of the specified uda name.
     * @throws ServerOperationFailed
     */
    private int getUdaType(String udaName) throws ServerOperationFailed {
		boolean exists = false;
		int type = -1;
		// Linear, case-sensitive scan on the original name. The first match wins.
		for (int i=0; i<udaList.length;i++) {
			String name = new String(udaList[i].name);
			if (name.equals(udaName)) {
				exists = true;
				type = udaList[i].ve.type;
				break;
			}
		}
		if (!exists) { // Throw the error!
			// Error 19503 takes the attribute name as parameter 0 and the process definition name
			// as parameter 1.
			ServerOperationFailed sof = new ServerOperationFailed(19503);
			sof.setParam(0,udaName);
			sof.setParam(1,iec.getProcessDefinitionName());
			dLog.prn(0,"getUdaType: "+sof);
			throw sof;
		}
		return type;
	}

    /**
     * Loads a class by name.
     * @param className -- name of the class to get a reference to
     * @return the class object
     */
    static Class loadClass(String className) {

	try {
		return Class.forName(className);
	}
	catch(ClassNotFoundException cnfe) {
		// Turns the checked exception into an Error, so callers need no throws clause.
		throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }
}
