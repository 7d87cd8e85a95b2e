package com.belnonex.iflow.webservices;

import com.belnonex.iflow.common.DebugLog;

import java.io.FileInputStream;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;

/**
 * Class used to invoke a web service from the iflow plan
 */
public class IFWebServiceCall {
	/**
	 * Every message from this class goes through this log; the error paths below write at level 0
	 * without checking any trace flag.
	 */
	public DebugLog dLog = new DebugLog("IFWebServiceCall");
	
	/**
	 * Constructor 
	 */
	
	public IFWebServiceCall() {
		if (DebugLog.TRACE_INF) dLog.prn("IFWebServiceCall:IN");
	}
	
	
	/**
	 * invoke a web service with a specified wsdl file
	 * @param url String url of wsdl file
	 * @param namespace String service's namespace
	 * @param servicename String valid service name
	 * @param portname String valid port name 
	 * @param opname String operation name to be invoked.
	 * @param value String[value] the first value[0] is ignored 
	 * @return String (result as a string)
	 */

	public String invokeServiceFromURL(String url, String namespace, String servicename,
		String portname, String opname, String value[]) throws Exception {
		
		if (DebugLog.TRACE_INF) dLog.prn("ifwsc.invokeServiceFromURL:IN");

		// Stays empty when the WSDL return type's local name contains none of "string", "int",
		// "float", "boolean" or "long". These are tested in that order by substring, so the first
		// match decides the cast.
		String result = "";

		//set up the service and port name qnames.
		QName servQN = new QName(namespace,servicename);
		// The service and the port share the namespace that is passed in.
		QName portQN = new QName(namespace,portname);

		// ServiceException extends Exception, so its catch must come first or the compiler rejects
		// the second one. Both are logged and rethrown unchanged.
		try {
			//check for the ending "?wsdl" if not there the add it.

			if(url.indexOf("?wsdl") == -1) {
				url = url + "?wsdl";
			}

			//set up the service using the wsdl url
			javax.xml.rpc.Service service = new org.apache.axis.client.Service(new java.net.URL(url), servQN);

			//create the call to the service.
			Call call = (Call)service.createCall(portQN, opname);

			//get the return type from the wsdl.
			String retType = call.getReturnType().getLocalPart();

			//fill in the object array with the passed in values.

			Object[] objs = new Object[value.length-1];
			// value[0] is skipped, so objs holds value.length-1 arguments in the same order. An
			// empty value array throws NegativeArraySizeException above.
			for(int i=1;i<value.length;i++) {
				objs[i-1] = value[i];
			}
			
			//call the method

			Object retObj = call.invoke(objs);
			
			//get the result and return it.

			if(retType.lastIndexOf("string") != -1)
				result = (String)retObj;
			else
			if(retType.indexOf("int") != -1)
				result = ((Integer)retObj).toString();
			else 
			if(retType.indexOf("float") != -1)
				result = ((Float)retObj).toString();
			else 
			if(retType.indexOf("boolean") != -1)
				result = ((Boolean)retObj).toString();
			else 
			if(retType.indexOf("long") != -1)
				result = ((Long)retObj).toString();
	

		} 
        
		catch (ServiceException se) {
			dLog.prn(0,"ifwsc.invokeServiceFromURL:service exc="+se);
			throw se;
		}
		catch(Exception e) {
			dLog.prn(0,"ifwsc.invokeServiceFromURL:error="+e);
			throw e;
		}
	
		if (DebugLog.TRACE_INF) dLog.prn("ifwsc.invokeServiceFromURL:result="+result);

		return result;
	}
	
	/**
	 * invoke a web service with a specified wsdl file
	 * @param fname file name to the wsdl
	 * @param namespace String service's namespace
	 * @param servicename String valid service name
	 * @param portname String valid port name 
	 * @param opname String operation name to be invoked.
	 * @param value String[value] the first value[0] is ignored 
	 * @return String (result as a string)
	 */

	public String invokeServiceFromFile(String fname, String namespace, String servicename,
		String portname, String opname, String value[]) throws Exception {
	
		if (DebugLog.TRACE_INF) dLog.prn("ifwsc.invokeServiceFromFile:IN");

		// Stays empty when the return type matches none of the substrings tested below.
		String result = "";

		//set up the service and port name qnames.
		QName servQN = new QName(namespace,servicename);
		QName portQN = new QName(namespace,portname);

		try {
			FileInputStream fis = new FileInputStream(fname);
			Call call;
			try {

			//set up the service using the wsdl file
	        javax.xml.rpc.Service service = new org.apache.axis.client.Service(fis, servQN);
			 
	        //create the call to the service.
			call = (Call)service.createCall(portQN, opname);
			} finally {
			// Closed once the service and the call have been built from the WSDL stream, or when building them fails.
			fis.close();
			}
			
			//get the return type from the wsdl.
			String retType = call.getReturnType().getLocalPart();
	
			//fill in the object array with the passed in values.

			Object[] objs = new Object[value.length-1];
			// As in invokeServiceFromURL, value[0] is skipped and value must not be empty.
			for(int i=1;i<value.length;i++) {
				objs[i-1] = value[i];
			}
			
			//call the method

			Object retObj = call.invoke(objs);
			
			//get the result and return it.

			if(retType.lastIndexOf("string") != -1)
				result = (String)retObj;
			else
			if(retType.indexOf("int") != -1)
				result = ((Integer)retObj).toString();
			else 
			if(retType.indexOf("float") != -1)
				result = ((Float)retObj).toString();
			else 
			if(retType.indexOf("boolean") != -1)
				result = ((Boolean)retObj).toString();
			else 
			if(retType.indexOf("long") != -1)
				result = ((Long)retObj).toString();
	

		} 
        
		catch (ServiceException se) {
			dLog.prn(0,"ifwsc.invokeServiceFromFile:service exc="+se);
			throw se;
		}
		catch(Exception e) {
			dLog.prn(0,"ifwsc.invokeServiceFromFile:error="+e);
			throw e;
		}
	
		if (DebugLog.TRACE_INF) dLog.prn("ifwsc.invokeServiceFromFile:result="+result);
		
		return result;
	}
	
	/**
	 * Web service call with target endpoint set in the program. 
	 * TargetEndpoint and soapaction for this service is specified. Calls to this 
	 * service does not contain a wsdl file, so this also calls it accordingly.
	 * all of the parameters, their types and values are set in the plan. Types of users set in
	 * plan are string, boolean, integer, long and float.
	 * Other information comes from the plan as well. The application to which this 
	 * is called in needs to specify a service name, url for it and any
	 * top-level elements in the operation, i.e. the first element in the array.
	 * @param url Target endpoint address for the web service
	 * @param namespace Any specific namespace or can be set to null
	 * @param name Name of the top-level element within the operation name, i.e. the name of the op
	 * @param param A string array containing the names of the parameters,i.e. arguments for the op
	 * @param type A string array containing the type names for the parameters in the param array
	 * @param value A string array which has the values filled in against the parameters
	 * @param retType Set in the plan, return types can be string, boolean, integer, long and float
	 * @return The return value of the target op as a string.
	 */
	public String invokeService(String url, String namespace,
                                String name, String[] param, String[] type, String[] value, String retType ) throws Exception {

		if (DebugLog.TRACE_INF) dLog.prn("ifwsc.invokeService");

		// Set only by one of the return-type branches. Every other path throws.
		String strRetVal = new String();
		org.apache.axis.client.Service srv = null;
  
  		try {
			// No WSDL is used here, so the endpoint, action, encoding, parameters and return type
			// are all set by hand below.
			srv = new org.apache.axis.client.Service();
		}
		catch (Exception e) {
			dLog.prn(0,"invokeService:exception="+e.getMessage());
			throw e;
		}
    
		org.apache.axis.client.Call call = 
			(org.apache.axis.client.Call) srv.createCall();
    
		// The endpoint and the operation name are required. A null or empty namespace is allowed.
		if (url == null || name == null) {
			String strErr = "Cannot invoke Web service: URL endpoint or service name is invalid";
			dLog.prn(0,strErr);
			throw new Exception(strErr);
		}
    
		call.setTargetEndpointAddress(new java.net.URL(url));

		call.setUseSOAPAction(true); 
    
		// The SOAPAction URI is the operation name itself.
		call.setSOAPActionURI(name); 
		
		// Uses the SOAP 1.1 encoding style, so arguments are sent with their xsd types.
		call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		
		if (namespace != null && namespace.length() > 0) call.setOperationName(new QName(namespace, name));
		else call.setOperationName(new QName(name));
   
		//Make sure all three parameter lists are non-null
		if (param == null || type == null || value == null) {
			String strErr = "Cannot invoke Web service: param, type or value array is null.";
			dLog.prn(0,strErr);
			throw new Exception(strErr);
		}
    
		//parameter lists must all have the same length
		
		if  (param.length != type.length || param.length != value.length) {
			String strErr = "Cannot invoke Web service: param, type and value arrays are out of sync.";
			dLog.prn(0,strErr);
			throw new Exception(strErr);
		}

		// Only a starting value. Every iteration sets qn before it is used.
		QName qn = org.apache.axis.Constants.XSD_STRING;
		Object[] objs = new Object[param.length-1];
		// Index 0 of param, type and value is skipped. Example: lengths of 3 send two arguments,
		// from indexes 1 and 2. Type names are exact and case-sensitive ("integer", not "int").
		// new Boolean gives false for anything but "true" in any case, and a non-numeric integer,
		// long or float value throws NumberFormatException.
		for (int i = 1; i <  param.length; i++) {       
			if (type[i].equals("string")) {
				qn = org.apache.axis.Constants.XSD_STRING;
				objs[i-1] = value[i];
			} 
			else if (type[i].equals("boolean")) {
				qn = org.apache.axis.Constants.XSD_BOOLEAN;
				objs[i-1] = new Boolean(value[i]);
			} 
			else if (type[i].equals("integer")) {
				qn = org.apache.axis.Constants.XSD_INT;
				objs[i-1] = new Integer(value[i]);
			} 
			else if (type[i].equals("long")) {
				qn = org.apache.axis.Constants.XSD_LONG;
				objs[i-1] = new Long(value[i]);
			} 
			else if (type[i].equals("float")) {
				qn = org.apache.axis.Constants.XSD_FLOAT;
				objs[i-1] = new Float(value[i]);
			}
			else {
				String strErr = "Cannot invoke Web service: invalid parameter type (" + type[i] + ") specified.";
				dLog.prn(0,strErr);
				throw new Exception(strErr);
			}
				
			// Parameters are declared in the same order as objs, each as IN with the xsd type
			// chosen above.
			call.addParameter(param[i], qn, javax.xml.rpc.ParameterMode.IN);
    	}
    
		//If return type is null, then throw an exception
    
		if (retType == null) {
			String strErr = "Cannot invoke Web service: invalid return type specified.";
			dLog.prn(0,strErr);
			throw new Exception(strErr);
		}
		
		//Make the actual call with required return type
		
		Object result = new Object();
		
		// The return type is set before the call, so the result comes back as the wrapper type
		// that the cast on each branch expects.
		if (retType.equals("string")) {
			call.setReturnType(org.apache.axis.Constants.XSD_STRING);
			result = makeCall(call, objs);
			strRetVal = (String)result;
		} 
		else if (retType.equals("boolean")) {
			call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);
			result = makeCall(call, objs);
			strRetVal = ((Boolean)result).toString();
		} 
		else if (retType.equals("integer")) {
			call.setReturnType(org.apache.axis.Constants.XSD_INT);
			result = makeCall(call, objs);
			strRetVal = ((Integer)result).toString();
    	} 
		else if (retType.equals("long")) {
			call.setReturnType(org.apache.axis.Constants.XSD_LONG);
			result = makeCall(call, objs);
			strRetVal = ((Long)result).toString();
    	} 
		else if (retType.equals("float")) {
			call.setReturnType(org.apache.axis.Constants.XSD_FLOAT);
			result = makeCall(call, objs);
			strRetVal = ((Float)result).toString();
		} 
		else {
			String strErr = "Cannot invoke Web service: '" + retType + "' is not a valid return type.";
			dLog.prn(0,strErr);
			throw new Exception(strErr);
		}
    
		return strRetVal;
	}
    

	 /**
	  * makeCall method makes the actual call with required return type
	  */
	private Object makeCall(Call call, Object[] objs) throws Exception {
		// A null result is rejected here, so the casts in invokeService never see null. An
		// operation with no return value always fails.
		Object result = call.invoke(objs);
		if (result == null) {
			String strErr = "Cannot invoke Web service: returned empty object.";
			dLog.prn(0,strErr);
			throw new Exception(strErr);
		}
		return result;
	}

}
