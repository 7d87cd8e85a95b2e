package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * JSProcessInstantiator Object class This class is registered into Java Script engine as the
 * ProcessInstantiator Object class 
 */
public class JSProcessInstantiatorObject extends ScriptableObject
{
	/**
	 * CEH services
	 */
	public static ServerEnvServices svcs = null;

	private static String UDA_PROPERTY_NAME = "uda";

	/**
	 * ArrayList of Listeners.
	 */
	protected ArrayList lstnrs = new ArrayList();
	

	BaseProcessDefinitionIntf procDef = null;
	long procDefId = -1;
	ProcessDefinitionStruct procDefStruct = null;
	/** DebugLog instance */
	protected DebugLog dLog = null;

	/**
	 * Keyed by the original dataset name, not the name the script used. Values are held as strings
	 * until startNewProcess.
	 */
	Hashtable udaValues = new Hashtable();
	Hashtable udaNameMappings = null; //Initialised on need-to-know basis
	
	/**
	 * Constructor method to initialise class-level variables 
	 */
	public JSProcessInstantiatorObject()
	{
		dLog = new DebugLog( "JSProcessInstantiatorObject");
	}



	/**
	 * Constructor for the Java script client. It is called by the JS engine when an object of
	 * this class is instantiated by NEW operation as in NEW ProcessInstantiator( procDefId).
	 * 
	 * @param procDefId
	 *            Process Definition id associated with the instantiator
	 */
	public void jsConstructor( Double procDefId) throws Exception
	{
		// The procDefId argument is ignored. The object stays unbound until jsFunction_setProcDef
		// is called.
		dLog = new DebugLog( "JSProcessInstantiatorObject");
	}


	/**
	 * Getter method to return process definition id of the definition
	 * @return Double Process definition Id
	 */
	public Double jsFunction_getProcDefId()
	{
		// Returns -1.0 until a definition is set.
		return( new Double( Long.toString( this.procDefId)));
	}
	
	
	/**
	 * Method to set associate ProcessInstantiator Object with the Process Definition Id
	 * @param pdId Process Definition Id to be associated with the current Object
	 * @throws Exception upon failure to set ProcessDefintion Id.	 
	 */
	public void jsFunction_setProcDef( String pdId) throws Exception
	{
		dLog = new DebugLog( "JSProcessInstantiatorObject:"+pdId+":");
		// Unbound until the new definition and its details have been fetched.
		procDefId = -1;
		procDef = null;
		procDefStruct = null;
		udaNameMappings = null; // rebuilt on demand by isValidUda
		//Force get/put methods to start again.
		udaValues.clear();
		// parseLong rejects "12.0" and other non-integer text with NumberFormatException.
		long newProcDefId = Long.parseLong( pdId);
		BaseProcessDefinitionIntf newProcDef = locateProcessDefinition( newProcDefId);
		// Fetched once. UDA names and types come from this snapshot until the next setProcDef.
		ProcessDefinitionStruct newProcDefStruct = newProcDef.getAllDetails();
		procDefStruct = newProcDefStruct;
		procDef = newProcDef;
		procDefId = newProcDefId;
	}
	
	/**
	 * Method to start a new process
	 * @throws Exception upon failure to get process instance id
	 */
	public void jsFunction_startNewProcess() throws Exception
	{
		dLog.prn( 2, "startNewProcess()");
		try
		{
			ProcessInstanceAVLElement[] piavl = new ProcessInstanceAVLElement[0];
			NameValueStruct[] attachments = new NameValueStruct[0];
			// Hashtable enumeration order is unspecified, so the UDAs reach the server in no fixed
			// order. Only UDAs assigned by the script are sent.
			NameValueStruct[] udaAvl = new NameValueStruct[udaValues.size()];
			String key;
			Enumeration enumeration = udaValues.keys();
			int i=0;
			while( enumeration.hasMoreElements())
			{
				udaAvl[i] = new NameValueStruct();
				key = (String) enumeration.nextElement();
				udaAvl[i].name = key;
				udaAvl[i].ve.value = (String) udaValues.get( key);
				udaAvl[i].ve.type = getUdaType( key);
				i++;
			}
			BaseProcessInstanceIntf pi = startProcessWithData( procDef, piavl, udaAvl, attachments);
			// Listeners hear of the start only after the process has been created. A listener
			// exception then surfaces from this call.
			fireTriggerFiredEvent( pi.getTWFElementId());
		}
		catch( Exception e)
		{
			dLog.prn( 0, "Failed to start a new process.");
			dLog.prn( e);
			throw e;
		}
	}



	/** 
	 * Method to get JSProcessInstantiator Object's class name
	 * @return Class name as string
	 */
	public String getClassName()
	{
		dLog.prn( 2, "getClassName()");
		return( "JSProcessInstantiatorObject");
	}

	/**
	 * Support method to get the value stored for the given UDA name.
	 * @param udaName - name of UDA whose value is required.
	 * @return String UDA value
	 */
	private String getUdaValue( String udaName) throws ServerOperationFailed
	{
		String val = null;
		if( isValidUda( udaName))
		{
			// The script name is mapped to the original dataset name before the value is looked
			// up.
			val = (String)udaValues.get( udaNameMappings.get( udaName));
		}
		return val;
	}

	/**
	 * Support method to store the name/value UDA pair.
	 * @param udaName
	 * @param udaValue
	 */
	private void setUdaValue( String udaName, String udaValue) throws ServerOperationFailed
	{
		if( isValidUda( udaName))
		{
			dLog.prn( 2, udaName+" is a valid uda.");
			udaValues.put( udaNameMappings.get( udaName), udaValue);
		}
	}

	/**
	 * Method to get UDA Value for the Supplied Name
	 * @param udaName Name of the UDA for which the value is to be returned.
	 * @return Value of the supplied UDA Name
	 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
	 */
	public Object get( String udaName, Scriptable start)
	{
		dLog.prn( 2, "get(name="+udaName+")");
		Object val = null;
		if( udaName.equals( UDA_PROPERTY_NAME))
		{
			// Returning this makes obj.uda.X and obj.X resolve through the same lookup.
			val = this;
		}
		else
		if( procDef != null)
		{
			// An unknown name throws and an unset UDA yields null. Both fall back to the ordinary
			// script property.
			try
			{
				val = getUdaValue( udaName);
			}
			catch (Exception e)
			{
				// Just try the super class method.
				if( DebugLog.TRACE_INF)
				{
					dLog.prn( 2, "Failed to get value for attribute : "+udaName);
				}
			}
		}
		if( val != null)
		{
			return( val);
		}
		return super.get( udaName, start);
	}

  /**
	 * Method to set value for an UDA
	 * @param udaName Name of the UDA
	 * @param value Value to be set for the UDA
	 * @see org.mozilla.javascript.ScriptableObject#put(java.lang.String, org.mozilla.javascript.Scriptable, java.lang.Object)
	 */
	public void put( String udaName, Scriptable start, Object value)
	{
		dLog.prn( 2, "put(name="+udaName+",value="+value+")");
		boolean success = false;
		// "uda" itself, any put before setProcDef, and names that are not UDAs become ordinary
		// script properties. A null value throws in toString and also falls back.
		if( ! udaName.equals( UDA_PROPERTY_NAME) && procDef != null)
		{
			try
			{
				setUdaValue( udaName, value.toString());
				success = true;
			}
			catch (Exception e)
			{
				// Falls back to the super class method below.
				if( DebugLog.TRACE_INF)
				{
					dLog.prn( 2, "Failed to set value for attribute : "+udaName+" value : "+value);
					dLog.prn( e);
				}
			}
		}
		if( ! success)
		{
			super.put( udaName, start, value);
		}
	}



	/**
	 * Support method to get a ProcessDefinition
	 */
	protected BaseProcessDefinitionIntf locateProcessDefinition( long procDefId)
		 throws ServerOperationFailed
	{
		try
		{
			return ( BaseProcessDefinitionIntf ) svcs.lc.getTWFElement(
					TWFElementTypeEnum.ProcessDefinitionElement,
					procDefId, null);
		}
		catch( Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(
							10410, String.valueOf( procDefId));
			dLog.prn( 0, "locateProcessInstance: "+sof.getMessage());
			// A ServerOperationFailed passes through as is. Any other failure becomes code 10410
			// carrying the definition id.
			if( e instanceof ServerOperationFailed)
			{
				throw (ServerOperationFailed)e;
			}	
			throw sof;
		}
	}



	protected BaseProcessInstanceIntf startProcessWithData( BaseProcessDefinitionIntf pDef,
																													ProcessInstanceAVLElement[] piavl,
											             						       					NameValueStruct[] udaAvl,
											        				       					NameValueStruct[] attachments)
		throws RemoteException, ServerOperationFailed
	{ 
	  return pDef.startNewProcessWithData( piavl, 
	                                       udaAvl, 
	                                       attachments,
	                                       svcs.au.getServerInternalContext( "iflowTrigger")
	                );	    
	}
	
	
	private int getUdaType( String udaName)
		throws com.belnonex.iflow.common.exceptions.ServerOperationFailed
	{
		boolean exists = false;
		int type = -1;
		for( int i=0; i<procDefStruct.dataset.elements.length; i++)
		{
			String name = new String( procDefStruct.dataset.elements[i].name);
			if( name.equals( udaName))
			{
				exists = true;
				type = procDefStruct.dataset.elements[i].type;
				break;
			}	
		}
		// Fails with 19503, carrying the name and the definition label, rather than returning -1.
		if( ! exists)
		{
			ServerOperationFailed sof =  new ServerOperationFailed( 19503);
			sof.setParam( 0, udaName);
			sof.setParam(1, this.procDefStruct.label);	
			throw sof;
		}	
		return type;
	}

	private Hashtable getUdaNameMappings( ProcessDefinitionStruct procDefStruct)
	{
		String[] unSanitizedNames = new String[this.procDefStruct.dataset.elements.length];
		for( int i=0; i<this.procDefStruct.dataset.elements.length; i++)
		{
			unSanitizedNames[i] = new String( procDefStruct.dataset.elements[i].name);
		}	
		// Maps each script-visible name to its original dataset name. getUdaType relies on the
		// values being those original names.
		return UdaNameSanitizer.getReverseLookup( unSanitizedNames);
	}
	
	/**
	 * Support method to check if the supplied name occurs as a UDA name in this process definition.
	 * @return true if the name is a uda.
	 * @throws com.belnonex.iflow.common.exceptions.ServerOperationFailed if the name is not a uda.
	 */
	private boolean isValidUda( String udaName)
		throws ServerOperationFailed
	{
		boolean exists = false;
		// Built once per bound definition. setProcDef clears it.
		if( udaNameMappings == null)
		{
			udaNameMappings = getUdaNameMappings(procDefStruct);
		}
		if( udaNameMappings.containsKey( udaName))
		{
			exists = true;
		}
		if( ! exists)
		{
			ServerOperationFailed sof =  new ServerOperationFailed( 19503, udaName);
			sof.setParam(1, this.procDefStruct.label);	
			dLog.prn( 2, "isValidUda: "+sof);
			throw sof;
		}	
		// Never returns false. A non-UDA name always throws instead.
		return exists;
	}

	/**
	 * Register a listener
	 * @param lstnr
	 */
	public void addTriggerFiredListener( TriggerFiredListener lstnr)
	{
		// Null is ignored. The same listener can be added twice and is then notified twice.
		if( lstnr != null)
		{
			lstnrs.add( lstnr);
		}
	}
	
	/**
	 * Remove a listener
	 * @param lstnr
	 */
	public void removeTriggerFiredListener( TriggerFiredListener lstnr)
	{
		if( lstnr != null)
		{
			lstnrs.remove( lstnr);
		}
	}

	/**
	 * Notifies the registered listeners that a process was started.
	 */
	private void fireTriggerFiredEvent( long procInstId)
	{
		// The event object is built only when someone is listening.
		if( lstnrs.size() > 0)
		{
			TriggerFiredEvent evt = new TriggerFiredEvent( this,
																					procInstId);		
			Iterator itr = lstnrs.iterator();
			TriggerFiredListener lstnr = null;
			while( itr.hasNext())
			{
				lstnr = (TriggerFiredListener)itr.next();
				lstnr.processStarted( evt);
			}	
		}	
	}
}
