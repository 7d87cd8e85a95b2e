/*
 * Drives a set of remote workflow operations over SOAP 1.1 RPC with Apache Axis, either from the
 * interactive menu in main or by calling the operation methods directly. Each operation method
 * follows the same sequence: init() builds a fresh Service, a Call is created with the endpoint
 * from target_url and an operation name in the target_urn namespace, username and password are
 * registered as the first two parameters, and invoke sends them with the operation's own
 * arguments. For most operations a String result from invoke is treated as a server error text,
 * while arrays are cast to the expected bean or String arrays and sent to debug. The static Class
 * fields cache the serializer classes that the type mappings need, shared by all instances.
 * Exceptions caught in the operation methods are rethrown as ExceptionWrapper with an
 * operation-specific message.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.webservices.ObjList;
import com.belnonex.iflow.webservices.UdaStruct;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axis.client.Call;

/* iFlow Web Services API Java Client Sample 
 */

public class IFWSClient
{
	public static final String USERNAME = "username";

	public static final String PASSWORD = "password";

	/**
	 * Static reader over standard input, used by getInput for every menu prompt; keeping one
	 * reader means characters it has already buffered from earlier lines are not lost between
	 * prompts.
	 */
	final static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Axis service that every operation uses to create its Call; it is null until the first
	 * operation runs, because only init() assigns it.
	 */
	org.apache.axis.client.Service srv;

	// Login Credential & URN & Endpoint URL
	String username;

	String password;

	String target_url;

	String target_urn;

	/**
	 * Stores the credentials and endpoint and makes no network contact; the URL string is only
	 * checked when an operation builds a java.net.URL from it, and a malformed value then fails
	 * inside that operation.
	 */
	public IFWSClient(String uid, String pwd, String url, String urn)
	{
		debug("IFWSClient(username, password, webservice_url, webservice_urn");

		this.username = uid;
		this.password = pwd;
		this.target_url = url;
		this.target_urn = urn;
	}

	/**
	 * initialize org.apache.axis.client.Service
	 **/
	void init() throws Exception
	{
		debug("init()");

		try
		{
			// A new Service is built on each operation, so no Call configuration or type mapping
			// carries over from one operation to the next; any construction failure becomes
			// ExceptionWrapper.
			srv = new org.apache.axis.client.Service();
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to initialize IFWSClient", e);
		}
	}

	/**
	 * getMyPlans() - Returns plans the user is allowed to start/model/administer.
	 *
	 * @return the list of ObjList
	 */
	ObjList[] getMyPlans() throws Exception
	{
		debug("getMyPlans():ObjList[]");
		// getMyPlans, getMyProcesses and getMyWorkItems differ only in the server operation name
		// passed to the shared list fetch; here it is getMyTemplateList.
		return getMyIFlowObjects("getMyTemplateList");
	}

	/**
	 * getMyProcesses() - Returns the processes the user is allowed to view/administer.
	 *
	 * @return the list of ObjList
	 */
	ObjList[] getMyProcesses() throws Exception
	{
		debug("getMyProcesses():ObjList[]");
		return getMyIFlowObjects("getMyProcessList");
	}

	/**
	 * getMyWorkItems() - Retrieves the list of work items which are waiting for user action.
	 *
	 * @return the list of ObjList
	 */
	ObjList[] getMyWorkItems() throws Exception
	{
		debug("getMyWorkItems():ObjList[]");
		return getMyIFlowObjects("getMyWorkItemList");
	}

	/**
	 * @param objType
	 * @throws Exception
	 */
	ObjList[] getMyIFlowObjects(String objType) throws Exception
	{
		// Sends the operation named objType with only the credentials, then hands the raw reply to
		// printObjListArray, which checks it, logs it and returns it as ObjList[].
		debug("getMyIFlowObjects(objectType):ObjList[]");

		Call call = null;

		ObjList[] objs = null;

		try
		{
			init();
			call = (Call) srv.createCall();

			String target_object_urn = target_urn;
			// The ObjList mapping must be registered before invoke so that array elements of XML
			// type ObjList in the target_urn namespace are built as ObjList beans through the bean
			// deserializer; each ternary loads its class on first use and caches it in the static
			// field.
			QName qn = new QName(target_object_urn, "ObjList");
			call.registerTypeMapping(objListClass == null
					? (objListClass = loadClass("com.belnonex.iflow.webservices.ObjList"))
					: objListClass, qn,
					beanSerializerFactoryClass == null
							? (beanSerializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanSerializerFactory"))
							: beanSerializerFactoryClass,
					beanDeserializerFactoryClass == null
							? (beanDeserializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanDeserializerFactory"))
							: beanDeserializerFactoryClass);

			call.setTargetEndpointAddress(new java.net.URL(target_url));

			call.setOperationName(new QName(target_urn, objType));

			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			// The order of addParameter calls fixes the positional order of the invoke argument
			// array, so username must come first and password second here and in the Object[]
			// below.
			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);

			// The return type only says a SOAP array is expected; the element type comes from the
			// ObjList mapping, and printObjListArray performs the cast.
			call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

			Object result = call.invoke(new Object[] {this.username, this.password});

			objs = printObjListArray(result);
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getMyIFlowObjects", e);
		}
		finally
		{
			call.removeAllParameters();
		}

		return objs;
	}

	// MODELLING

	/**
	 * startProcess -- starts process corresponding to the given plan ID
	 * 
	 * @return processID
	 * 
	 */
	long startProcess(long planid) throws Exception
	{
		debug("startProcess(planId)");

		Call call = null;

		long processId = -1;

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));
			call.setOperationName(new QName(target_urn, "startProcess"));
			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			// The plan id is declared as xsd:long and passed boxed as the third invoke argument,
			// matching this registration order.
			call.addParameter("planid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_LONG);

			Object result = call.invoke(new Object[] {username, password, new Long(planid)});
			// A String reply is taken as error text even though xsd:long was requested; any other
			// reply is converted through toString, so a Long 42 gives processId 42, and a null
			// reply fails on toString and is wrapped below.
			if (result instanceof String)
			{
				throw new Exception("getTemplateList:ret error=" + result);
			}
			processId = Long.parseLong(result.toString());

			debug("Process Id= " + processId);
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to startProcess", e);
		}
		finally
		{
			call.removeAllParameters();
		}

		return processId;

	}

	/**
	 * Class objects for the type mappings, filled by loadClass the first time a method needs them
	 * and reused by later calls and by all instances; the bean serializer and deserializer factory
	 * pair is shared by the ObjList and UdaStruct mappings.
	 */
	static Class objListClass;

	static Class beanSerializerFactoryClass;

	static Class beanDeserializerFactoryClass;

	/**
	 * Used only by getUserData for its UdaStruct mapping.
	 */
	static Class udaStructClass;

	/**
	 * This and the two JAF factory fields are used only by getAttachment for its DataHandler
	 * mapping.
	 */
	static Class dataHandlerClass;

	static Class jafDataHandlerSerializerFactoryClass;

	static Class jafDataHandlerDeserializerFactoryClass;

	/**
	 * getUserData method -- returns UserDataItem array list assoicated with the given process id
	 * 
	 * @return UdaStruct[]
	 */
	UdaStruct[] getUserData(long processid) throws Exception
	{
		// Fetches the user data items of one process as UdaStruct beans and logs each item's name,
		// type and value through debug.
		debug("getUserData");

		Call call = null;

		UdaStruct[] udas = null;

		try
		{
			init();
			call = (Call) srv.createCall();

			// Register UdaStruct type mapping
			String target_base_urn = target_urn;
			// Same registration pattern as the ObjList mapping, here so the array elements of XML
			// type UdaStruct become UdaStruct beans.
			QName qn = new QName(target_base_urn, "UdaStruct");
			call.registerTypeMapping(udaStructClass == null
					? (udaStructClass = loadClass("com.belnonex.iflow.webservices.UdaStruct"))
					: udaStructClass, qn,
					beanSerializerFactoryClass == null
							? (beanSerializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanSerializerFactory"))
							: beanSerializerFactoryClass,
					beanDeserializerFactoryClass == null
							? (beanDeserializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanDeserializerFactory"))
							: beanDeserializerFactoryClass);

			call.setTargetEndpointAddress(new java.net.URL(target_url));

			call.setOperationName(new QName(target_urn, "getUserData"));

			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			// Add Parameters

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("processid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

			Object result = call.invoke(new Object[] {this.username, this.password, new Long(processid)});

			if (result instanceof String)
			{
				throw new Exception("getUserData: error= " + result);
			}
			else
			{
				// If the server returns an array of another type, this cast throws
				// ClassCastException, which the catch below wraps.
				udas = (UdaStruct[]) result;
			}

			// A null or empty array is returned unchanged with nothing logged.
			if ((udas != null) && (udas.length != 0))
			{
				for (int i = 0; i < udas.length; i++)
				{
					debug("Uda Name= " + udas[i].getName());
					debug("Uda Type= " + udas[i].getType());
					debug("Uda Value= " + udas[i].getValue());
				}
			}
			return udas;

		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getUserData", e);
		}
		finally
		{
			call.removeAllParameters();
		}
	}

	/**
	 * addUserDataItem method -- adds UdaItem as userdata of the process
	 * 
	 * @return boolean: the result reported by the server
	 */

	boolean addUserDataItem(long processid, String udaName, String udaType, String udaValue)
			throws Exception
	{
		// Adds one named, typed user data item to a process; name, type and value all travel as
		// xsd:string, so the type is a text name such as the ones main lists in its prompt.
		debug("addUserDataItem");

		Call call = null;

		boolean retVar = false;

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));

			call.setOperationName(new QName(target_urn, "addUserDataItem"));

			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			// Add Parameters

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("processid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("userdataname", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("userdatatype", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("userdatavalue", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);

			// Argument positions follow the six addParameter calls: credentials, process id, then
			// name, type and value.
			Object result = call.invoke(new Object[] {this.username, this.password,
					new Long(processid), udaName, udaType, udaValue});

			// Check if Object contains fault string
			if (result instanceof String)
			{
				throw new Exception("addUserDataItem:error= " + result);
			}

			// Boolean built from text is true only when the text equals "true" ignoring case, so a
			// Boolean.TRUE reply gives true and any other non-String reply gives false.
			retVar = new Boolean(result.toString()).booleanValue();
			debug("addUserDataItem= " + result.toString());
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to addUserDataItem", e);
		}
		finally
		{
			call.removeAllParameters();
		}

		return retVar;
	}

	/**
	 * modifyUserDataItem method -- modifies UdaItem as userdata of the process
	 */
	void modifyUserDataItem(long processid, String udaName, String udaValue) throws Exception
	{
		// Changes the value of an existing named item; no type is sent, and the server's reply is
		// only logged, so a false reply raises no error here.
		debug("modifyUserDataItem");

		Call call = null;

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));

			call.setOperationName(new QName(target_urn, "modifyUserDataItem"));

			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			// Add Parameters

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("processid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("userdataname", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("userdatavalue", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);

			Object result = call.invoke(new Object[] {this.username, this.password,
					new Long(processid), udaName, udaValue});

			// Check if Object contains fault string
			if (result instanceof String)
			{
				throw new Exception("modifyUserDataItem:error= " + result);
			}
			debug("modifyUserDataItem= " + result.toString());
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to modifyUserDataItem", e);
		}
		finally
		{
			call.removeAllParameters();
		}
	}

	/**
	 * getWorkItemChoices method -- get all choices for the WorkItem waiting for user action
	 * 
	 * @return String: the last choice, or an empty string if there are no choices
	 */
	String getWorkItemChoices(long workitemid) throws Exception
	{
		debug("getWorkItemChoices");

		Call call = null;

		// Stays empty when the server returns a null or empty array.
		String choice = "";

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));
			call.setOperationName(new QName(target_urn, "getWorkItemChoices"));
			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			//Parameters
			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("workitemid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

			Object result = call.invoke(new Object[] {username, password, new Long(workitemid)});

			// Check if Object contains fault string
			if (result instanceof String)
			{
				throw new Exception("getWorkItemChoices:error= " + result);
			}
			else
			{
				String[] choices = (String[]) result;

				if ((choices != null) && (choices.length != 0))
				{
					debug("Choices: ");
					for (int i = 0; i < choices.length; i++)
					{
						debug(choices[i]);
						// Overwritten on every pass, so only the last choice is returned: for
						// {"Approve", "Reject"} the method returns "Reject", and earlier entries
						// reach only debug.
						choice = choices[i];
					}
				}
				return choice;
			}
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getWorkItemChoices", e);
		}
		finally
		{
			call.removeAllParameters();
		}
	}

	/**
	 * submitWorkItem method -- submittes the given workitem with given choice
	 */
	void submitWorkItem(long workitemid, String choice) throws Exception
	{
		// Sends the choice text exactly as given; a false reply from the server is only logged and
		// does not throw.
		debug("submitWorkItem");

		Call call = null;

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));
			call.setOperationName(new QName(target_urn, "submitWorkItem"));
			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			//Parameters

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("workitemid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("choice", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);

			Object result = call.invoke(new Object[] {username, password, new Long(workitemid),
					choice});

			// Check if Object contains fault string
			if (result instanceof String)
			{
				throw new Exception("submitWorkItem:error= " + result);
			}
			else
			{
				debug("submitWorkItem: " + result.toString());
			}
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to submitWorkItem", e);
		}
		finally
		{
			call.removeAllParameters();
		}
	}

	// STATE

	/**
	 * getPlanState method -- return string representing plan state for the given planId
	 * 
	 */
	String getPlanState(long planid) throws Exception
	{
		debug("getPlanState");

		Call call = null;

		String planState = "";

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));

			// The server operation queried is getTemplateState, while the argument is registered
			// under the name planid.
			call.setOperationName(new QName(target_urn, "getTemplateState"));

			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			// Add Parameters

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("planid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_STRING);

			Object result = call.invoke(new Object[] {this.username, this.password, new Long(planid)});

			// Here a String is the expected reply rather than an error; any other reply type,
			// including null, leaves planState empty, so an empty result means no text state came
			// back.
			if (result instanceof String)
			{
				debug("getPlanState: " + result);
				planState = (String) result;
			}

		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getPlanState", e);
		}
		finally
		{
			call.removeAllParameters();
		}

		return planState;
	}

	/**
	 * getProcessState method -- return string representing Process state for the given processID
	 * 
	 */
	String getProcessState(long processid) throws Exception
	{
		debug("getProcessState");

		Call call = null;

		String piState = "";

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));
			call.setOperationName(new QName(target_urn, "getProcessState"));
			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			//Parameters
			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("processid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_STRING);

			Object result = call.invoke(new Object[] {username, password, new Long(processid)});

			// Same rule as getPlanState: a String reply is the state, and anything else leaves
			// piState empty.
			if (result instanceof String)
			{
				debug("getProcessState: " + result);
				piState = (String) result;
			}
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getProcessState", e);
		}
		finally
		{
			call.removeAllParameters();
		}

		return piState;
	}

	/**
	 * getWorkItemState method -- return string representing WorkItem state for the given workitemid
	 * 
	 */
	String getWorkItemState(long workitemid) throws Exception
	{
		debug("getWorkItemState");

		Call call = null;

		String workItemState = "";

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));

			call.setOperationName(new QName(target_urn, "getWorkItemState"));

			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			// Add Parameters

			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("workitemid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.XSD_STRING);

			Object result = call.invoke(new Object[] {this.username, this.password,
					new Long(workitemid)});

			// Same rule: only a String reply is kept, and anything else returns the empty string.
			if (result instanceof String)
			{
				debug("getWorkItemState: " + result);
				workItemState = (String) result;
			}

		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getWorkItemState", e);
		}
		finally
		{
			call.removeAllParameters();
		}

		return workItemState;
	}

	//ATTACHMENTS

	/**
	 * getAttachmentList method -- get Attachments List for a process with the given processid
	 * 
	 * @return String
	 */
	String getAttachmentList(long processid) throws Exception
	{
		debug("getAttachmentList");

		Call call = null;

		// Stays empty when the process has no attachments or the server returns null.
		String attachment = "";

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));
			call.setOperationName(new QName(target_urn, "getAttachmentList"));
			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			//Parameters
			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("processid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

			Object result = call.invoke(new Object[] {username, password, new Long(processid)});

			if (result instanceof String)
			{
				throw new Exception("getAttachmentList:error " + result);
			}
			else
			{
				String[] attachments = (String[]) result;

				if ((attachments != null) && (attachments.length != 0))
				{
					debug("Attachments :");
					for (int i = 0; i < attachments.length; i++)
					{
						debug(attachments[i]);
						// Overwritten on every pass, so the method returns only the last
						// attachment name; earlier names reach only debug.
						attachment = attachments[i];
					}
				}
				return attachment;
			}
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getAttachmentList", e);
		}
		finally
		{
			call.removeAllParameters();
		}
	}

	/**
	 * getAttachment method -- get Attachment file from the given process id
	 * 
	 * @return true if an attachment was received, false otherwise
	 */
	boolean getAttachment(long processid, String attachmentName) throws Exception
	{
		debug("getAttachment");

		Call call = null;

		boolean success = false;

		try
		{
			init();
			call = (Call) srv.createCall();

			call.setTargetEndpointAddress(new java.net.URL(target_url));
			call.setOperationName(new QName(target_urn, "getAttachment"));
			call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);

			//Parameters
			call.addParameter("username", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("password", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("processid", org.apache.axis.Constants.XSD_LONG,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("attachmentname", org.apache.axis.Constants.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);

			// Registering DataHandler lets Axis return the attachment as a javax.activation
			// DataHandler, and unlike the other operations the return type is this mapped QName
			// rather than a built-in XSD or SOAP type.
			QName attachmentQN = new QName(target_urn, "DataHandler");

			call.registerTypeMapping(dataHandlerClass == null
					? (dataHandlerClass = loadClass("javax.activation.DataHandler"))
					: dataHandlerClass, attachmentQN,
					jafDataHandlerSerializerFactoryClass == null
							? (jafDataHandlerSerializerFactoryClass = loadClass("org.apache.axis.encoding.ser.JAFDataHandlerSerializerFactory"))
							: jafDataHandlerSerializerFactoryClass,
					jafDataHandlerDeserializerFactoryClass == null
							? (jafDataHandlerDeserializerFactoryClass = loadClass("org.apache.axis.encoding.ser.JAFDataHandlerDeserializerFactory"))
							: jafDataHandlerDeserializerFactoryClass);
			call.setReturnType(attachmentQN);

			// Three outcomes follow: a String is thrown as error text, a DataHandler has its
			// content read and sets success true, and any other reply, including null, returns
			// false without throwing.
			Object result = call.invoke(new Object[] {username, password, new Long(processid),
					attachmentName});

			// Check if Object contains fault string
			if (result instanceof String)
			{
				throw new Exception("getAttachment:error " + result);
			}
			else if (result instanceof DataHandler)
			{

				DataHandler dh = (DataHandler) result;

				String fileName = dh.getName();
				debug("Received File: " + fileName);

				File recFile = new File(fileName);

				// The inner finally closes the stream even if writeTheFile throws, before the
				// outer catch wraps that failure.
				InputStream is = dh.getInputStream();
				try
				{
					writeTheFile(is);
				}
				finally
				{
					is.close();
				}
				success = true;
			}
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getAttachment", e);
		}
		finally
		{
			call.removeAllParameters();
		} //finally
		return success;
	}

	/**
	 * @param is the attachment content, written to the debug output
	 */
	void writeTheFile(InputStream is) throws Exception
	{
		try
		{
			// The buffer is sized to the bytes available now but at least 1, because available()
			// may report 0 and read on a zero-length buffer returns 0 rather than -1, which would
			// never end the loop; with 0 available, bytes are read one at a time.
			byte[] bytes = new byte[Math.max(is.available(), 1)];

			int tmp = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StringBuffer sb = new StringBuffer();
			// Reads until end of stream; each read may fill only part of the buffer, so exactly
			// tmp bytes are copied.
			while ((tmp = is.read(bytes)) != -1)
			{
				// The bytes are collected and decoded once with the platform default charset.
				bos.write(bytes, 0, tmp);
			}
			// Decoding the whole content at once keeps a multi-byte character from being split
			// across two buffer reads.
			sb.append(new String(bos.toByteArray()));
			debug("The content of Attachment: ");
			// The content goes only to debug, whose body is empty, so the attachment bytes are
			// read and then discarded.
			debug(sb.toString());
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to writeTheFile", e);
		}
	}

	ObjList[] printObjListArray(Object result) throws Exception
	{
		// Checks and logs the raw invoke result for the list operations; a String reply becomes an
		// error and an array is returned as ObjList[].
		debug("printObjListArray");

		Call call = null;

		ObjList[] objs = null;

		try
		{
			// Check if Object contains fault string
			if (result instanceof String)
			{
				throw new Exception("printObjListArray: error=" + result);
			}
			else
			{
				// A reply of another array type fails here with ClassCastException, which the
				// catch below wraps.
				objs = (ObjList[]) result;

			}
			if ((objs != null) && (objs.length != 0))
			{
				for (int i = 0; i < objs.length; i++)
				{
					debug("Name= " + objs[i].getName());
					debug("Id= " + objs[i].getId());
				}
			}
			return objs;

		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to printObjListArray", e);
		}
	}

	public static void main(String[] s)
	{
		try
		{
			// Fewer than four arguments prints the usage line and exits with status 0.
			if (s.length < 4)
			{
				prn("Usage: java IFWSClient username password WEBSERVICE_URL WebService_URN");
				System.exit(0);
			}
			// The arguments are read in order: username, password, endpoint URL, then namespace
			// URN.
			IFWSClient client = new IFWSClient(s[0], s[1], s[2], s[3]);

			int option = 0;

			// Repeats until option 15; any exception from an operation or from parsing typed input
			// jumps to the outer catch and ends the whole session, not just the current choice.
			do
			{
				option = client.getOptions();

				switch (option)
				{

					case 1 :
						// Return values of the operations are discarded here, and debug prints
						// nothing, so the menu shows no results.
						client.getMyPlans();
						break;

					case 2 :
						client.getMyProcesses();
						break;

					case 3 :
						client.getMyWorkItems();
						break;

					case 4 :
						{
							// Long.parseLong throws NumberFormatException for blank or non-numeric
							// input, which ends the session through the outer catch.
							long planid = Long.parseLong(getInput("Plan Id"));
							client.startProcess(planid);
							break;
						}

					case 5 :
						{
							long processid = Long.parseLong(getInput("Process Id"));
							client.getUserData(processid);
							break;
						}

					case 6 :
						{
							long processid = Long.parseLong(getInput("Process Id"));
							String udaName = getInput("UserDataItem Name:");
							// The supported type names are printed before the type prompt so the
							// user can enter one of them as text.
							prn("Supported Types: BOOLEAN,INTEGER,FLOAT,STRING,LONG");
							String udaType = getInput("UserDataItem Type:");
							String udaValue = getInput("UserDataItem Value:");
							client.addUserDataItem(processid, udaName, udaType, udaValue);
							break;
						}

					case 7 :
						{
							long processid = Long.parseLong(getInput("Process Id"));
							String udaName = getInput("UserDataItem Name:");
							String udaValue = getInput("UserDataItem Value:");
							client.modifyUserDataItem(processid, udaName, udaValue);
							break;
						}
					case 8 :
						{
							long workitemid = Long.parseLong(getInput("WorkItem Id"));
							client.getWorkItemChoices(workitemid);
							break;
						}
					case 9 :
						{
							long workitemid = Long.parseLong(getInput("WorkItem Id"));
							String choice = getInput("Choice");
							client.submitWorkItem(workitemid, choice);
							break;
						}
					case 10 :
						{
							long planid = Long.parseLong(getInput("Plan Id"));
							client.getPlanState(planid);
							break;
						}
					case 11 :
						{
							long processid = Long.parseLong(getInput("Process Id"));
							client.getProcessState(processid);
							break;
						}
					case 12 :
						{
							long workitemid = Long.parseLong(getInput("WorkItem Id"));
							client.getWorkItemState(workitemid);
							break;
						}
					case 13 :
						{
							long processid = Long.parseLong(getInput("Process Id"));
							client.getAttachmentList(processid);
							break;
						}
					case 14 :
						{
							long processid = Long.parseLong(getInput("Process Id"));
							String attachmentName = getInput("Attachment Name");
							client.getAttachment(processid, attachmentName);
							break;
						}
					case 15 :
						// Prints the farewell; the loop condition then stops the menu.
						prn("bye..bye..");
						break;

					default :
						// Out-of-range numbers such as 0 or 16 land here and the menu is shown
						// again.
						prn("Invalid Option.");
						break;
				} //switch
			}
			while (option != 15);

		}
		catch (Exception e)
		{
			// Error objects such as NoClassDefFoundError from loadClass are not Exceptions and
			// pass this catch.
			System.out.println("FATAL ERROR, EXCEPTION = " + e.toString());
			e.printStackTrace();
			System.out.println("IFWSClient.java ABORTED");
		}
	}

	int getOptions() throws Exception
	{
		prn("*** IFWSClient Options ***");
		prn("1. getMyPlans");
		prn("2. getMyProcesses");
		prn("3. getMyWorkItems");
		prn("4. startProcess");
		prn("5. getUserData");
		prn("6. addUserDataItem");
		prn("7. modifyUserDataItem");
		prn("8. getWorkItemChoices");
		prn("9. submitWorkItem");
		prn("10. getPlanState");
		prn("11. getProcessState");
		prn("12. getWorkItemState");
		prn("13. getAttachmentList");
		prn("14. getAttachment");
		prn("15. Exit.");

		// readLine returns null at end of input, and parseInt rejects null or non-numeric text
		// with NumberFormatException, which is not wrapped here.
		int input = Integer.parseInt(getInput("Option[1-15]:"));
		return input;
	}

	static String getInput(String title) throws Exception
	{
		String input = "";

		try
		{
			prn("Enter value for " + title);
			// Returns null once standard input is exhausted; an IOException from the reader is
			// wrapped.
			input = br.readLine();
			return input;
		}
		catch (Exception e)
		{
			throw new ExceptionWrapper("unable to getInput", e);
		}
	}

	/**
	 * Every debug call in the class lands here, and the empty body discards all of them, including
	 * server replies and attachment content.
	 */
	void debug(String msg)
	{
		// debug output is disabled
	}

	static void prn(String s)
	{
		System.out.println(s);
	}

	static void prn(String s, Exception e)
	{
		// Prints the message to standard output, then the stack trace to standard error.
		prn(s);
		e.printStackTrace();
	}

	static Class loadClass(String className)
	{
		try
		{
			// Class.forName uses the class loader of this class; a missing class becomes
			// NoClassDefFoundError, an Error that passes the catch (Exception) blocks and is never
			// wrapped in ExceptionWrapper.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
