package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.IdlEnumToDBFieldName;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;

import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * JSProcessInstance Object class This class is registered into Java Script engine as the
 * ProcessInstance Object class 
 */

public class JSProcessInstanceObject extends ScriptableObject
{

	/**
	 * Sub-set of CEH services
	 */
	public static ServerEnvServices svcs = null;
	
	/**
	 * ArrayList of Listeners.
	 */
	protected ArrayList lstnrs = new ArrayList();
	
	private static String UDA_PROPERTY_NAME = "uda";

	/**
	 * Process Instance Interface of the current iFlow Process.
	 */
	protected BaseProcessInstanceIntf procInst = null;
	/**
	 * Stays -1 until jsFunction_setProcInst succeeds, so jsFunction_getProcInstId returns -1.0 on
	 * an unbound object.
	 */
	long procInstId = -1;
	/**
	 * Null until initialize runs. Until then a read of "uda" falls through to the ordinary script
	 * property.
	 */
	JSUDAObject udaObject = null;

	/** DebugLog instance */
	protected DebugLog dLog = new DebugLog( "JSProcessInstanceObject");


	/**
	 * Constructor method to initialise class-level variables This is called by JS engine when
	 * constructing object
	 *  
	*/
	public JSProcessInstanceObject()
	{
		dLog.prn( 2, "JSProcessInstanceObject()");
	}



	/**
	 * Method to initialise object and local objects
	 * 
	 * @param processInstanceId
	 *            process instance id associated to the object
	 * @throws java.lang.Exception
	 */
	private void initialize( Double processInstanceId) throws Exception
	{
		dLog.prn( 2, "initialize()");
		// The fraction is dropped, so "12.7" binds to instance 12.
		procInstId = processInstanceId.longValue();
		procInst = locateProcessInstance( procInstId);
		ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl( procInst, -1);
		udaObject = new JSUDAObject();
		udaObject.setEnactmentContext( new LegacyIEC( sec));
	}

	/**
	 * Getter method to return process instance id of the current process
	 * @return Double Process Instance Id
	 */
	public Double jsFunction_getProcInstId()
	{
		dLog.prn( 2, "jsFunction_getProcInstId()");
		// Goes through the decimal string of the long. Ids above 2^53 lose precision in the
		// Double.
		return( new Double( Long.toString( this.procInstId)));
	}
	
	
	/**
	 * Method to set associate ProcessInstance Object with the Process Instance Id
	 * @param procInstId Process Instance Id to be associated with the current Object
	 * @throws Exception upon failure to set ProcessInstance Id.	 
	 */
	public void jsFunction_setProcInst( String procInstId) throws Exception
	{
		dLog.prn( 2, "jsFunction_setProcInst("+procInstId+")");
		// new Double throws NumberFormatException for non-numeric text before any lookup is made.
		initialize( new Double( procInstId));
	}
	
	/**
	 * Method to make a Trigger Choice
	 * @param activityDefinitionId Activity Definition Id containing the Trigger to make choice
	 * @param choiceName Name of the Choice to be taken
	 * @throws Exception upon failure to make choice.
	 */
	public void jsFunction_makeChoice( Double activityDefinitionId, String choiceName) throws Exception
	{
		dLog.prn( 2, "jsFunction_makeChoice(actDefId = "+activityDefinitionId+
						", choiceName=:"+choiceName+":");	
		try
		{
			// This one snapshot supplies the activity lookup, the edit commit and the event's
			// process id.
			ProcessInstanceStruct piStruct = procInst.getAllDetails( null);
			long actDefId = activityDefinitionId.longValue();
			// Each lookup throws if nothing matches, so no choice is made unless all three ids are
			// found.
			long actInstId = getActInstId( actDefId, piStruct);
			long workItemId = getWorkItemId( actDefId, actInstId);
			long arrowInstId = getArrowInstId( actInstId, choiceName);
			dLog.prn( 2, "Data for makeChoice, workItemId = "+workItemId+ ", actInstId = "+actInstId+
								 ", arrowInstId = "+arrowInstId);
			// A pending edit is committed before the choice is made, and the snapshot read above
			// is marked as modified.
			if( procInst.isLockedForEdit( null))
			{
				ProcessEditStruct pes = new ProcessEditStruct();
				pes.procInstStruct = piStruct;
				pes.dataSetModified = true;
				procInst.commitEditForEnactment( null, pes);
			}
			procInst.connectormakeChoice( workItemId,
														 				actInstId,
											            arrowInstId, 
																	getServerInternalContext( "iflowTrigger"));
			// Listeners hear of the choice only after connectormakeChoice returns. A failure above
			// skips the event.
			fireTriggerFiredEvent( piStruct.processInstanceId, actInstId, choiceName);
		}
		catch( Exception e)
		{
			dLog.prn( 0, "Failed to make choice.");
			dLog.prn( e);
			// The original exception is rethrown unchanged after logging.
			throw e;
		}
	}
	
	
	/**
	 * Support method to retrive a server internal context
	 */
	protected String getServerInternalContext( String contextName) throws ServerOperationFailed
	{
		// svcs is static and must be assigned before any script calls a method that reaches here.
		return svcs.au.getServerInternalContext( contextName);
	}



	/** 
	 * Method to get JSProcessInstance Object's class name
	 * @return Class name as string
	 */
	public String getClassName()
	{
		dLog.prn( 2, "getClassName()");
		return( "JSProcessInstanceObject");
	}

	/**
	 * Method to get UDA Value for the Supplied Name
	 * @param udaName Name of the UDA for which the value is to be returned.
	 * @return Value of the supplied UDA Name
	 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
	 */
	public Object get( String udaName, Scriptable start)
	{
		dLog.prn( 2, "get(Name "+udaName+")");
		Object val = null;
		// Only the name "uda" is served here, and only once initialized. Every other name is an
		// ordinary script property.
		if( udaName.equals( UDA_PROPERTY_NAME))
		{
			val = udaObject;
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
		dLog.prn( 2, "put(Name "+udaName+" Value "+value+")");

		super.put( udaName, start, value);
	}


	/**
	 * Support method to return the arrow instance identifier of  a trigger
	 * @param actInstId activity instance id of the trigger
	 * @param arrowLabel label of the arrow 
	 * @return arrow instance id of the arrow with associated with the supplied label
	 * @throws Exception upon failure to returned the associated arrow instance id
	 */
	private long getArrowInstId( long actInstId, String arrowLabel) throws Exception
	{
		dLog.prn( 2, "getArrowInstId(actDefId = "+actInstId+", arrowLabel=:"+arrowLabel+":)");
		long arrowInstId = -1;

		// The first arrow whose label equals the choice name exactly wins. -1 serves as "not
		// found", so a real id of -1 would read as a miss.
		ArrowInstanceStruct[] arrowInsts = procInst.getChoiceArrowInstances( actInstId, null);
		for( int i=0; i<arrowInsts.length; i++)
		{
			if( arrowInsts[i].label.equals( arrowLabel))
			{
				arrowInstId = arrowInsts[i].arrowInstanceId;
				break;
			}
		}
		if( arrowInstId == -1)
		{
			dLog.prn( 0, "Failed to find arrow instance id for activity instance id "+actInstId);
			throw( new Exception( "Failed to find arrow instance id for activity instance id "+actInstId));
		}
		return( arrowInstId);
	}

	/**
	 * Support method to return the activity instance containing a trigger
	 * @param actDefId activity definition id of  the trigger 
	 * @param piStruct serialised process instance containing the activity.
	 * @return activity instance id of the activity associated with the supplied activity definition in the serialised process instance
	 * @throws Exception upon failure to returned the activity instance id.
	 */
	private long getActInstId( long actDefId, ProcessInstanceStruct piStruct) throws Exception
	{
		dLog.prn( 2, "getActInstId()");
		long actInstId = -1;
		// Takes the first activity of that definition, even if the snapshot holds several
		// instances of it.
		for( int i=0; i<piStruct.activities.length; i++)
		{
			if( piStruct.activities[i].activityDefinitionId == actDefId)
			{
			  dLog.prn( 2,  "Found activity instance id : "+piStruct.activities[i].activityInstanceId+" for activity definition id : "+actDefId);
				actInstId = piStruct.activities[i].activityInstanceId;
				break;
			}
		}
		if( actInstId == -1)
		{
			dLog.prn( 0, "Failed to find activity instance id for activity definition id "+actDefId);
			throw( new Exception( "Failed to find activity instance id for activity definition id "+actDefId));
		}
		return( actInstId);
	}
	
	/**
	 * Support method to get workitem id of a workitem associated to an activiity with activity instance
	 * @param actDefId activity definition id of the associated activity.
	 * @param actInstId activity instance id of the associated activity
	 * @return workitem id of the workitem associated to the activity.
	 * @throws Exception upon failure to returned the associated workitem.
	 */
	private long getWorkItemId( long actDefId, long actInstId) throws Exception
	{
		dLog.prn( 2, "getWorkItemId()");
		String dbObjects = "WorkItemListView";
		TWFElementTypeEnum twfElemType = TWFElementTypeEnum.ListFieldsEnum;
		CriteriaStruct[] dbSelect = null;
	    // The criterion appears twice: as DB field names in dbSelect/dbProject and as enum field
	    // ids in filter. Both must name the same fields and value.
	    dbSelect = new CriteriaStruct[1];
		dbSelect[0] = new CriteriaStruct();
		dbSelect[0].field = getFieldName(
									twfElemType, ListFieldsEnum.LfWorkItemActivityInstanceId.value()
							);
		dbSelect[0].sqlOperator = "=";
		dbSelect[0].value = Long.toString( actInstId);
			
		dLog.prn( 2, "dbSelect[0] = "+dbSelect[0].toString());
		String[] dbProject = new String[1];
		dbProject[0] = getFieldName(
		                twfElemType, ListFieldsEnum.LfWorkItemId.value()
		       );
		dLog.prn( 2, "dbProject[0] = "+dbProject[0]);
		// No ordering is requested, so with several work items for the activity the one returned
		// is unspecified.
		OrderByStruct[] dbOrderBy = new OrderByStruct[0];
		TWFFilter filter = new TWFFilter();
		filter.select = new SelectElement[1];
		filter.select[0] = new SelectElement();
		filter.select[0].fieldId = ListFieldsEnum.LfWorkItemActivityInstanceId.value();
		filter.select[0].operation = dbSelect[0].sqlOperator;
		filter.select[0].value = dbSelect[0].value;
		
		filter.project = new int[1];
		filter.project[0] = ListFieldsEnum.LfWorkItemId.value();
		filter.orderBy = new OrderByElement[0];
		TWFElementIterator iter = getElementIterator( dbObjects,
		                dbSelect,
		                dbProject,
		                dbOrderBy,
		                filter);
		
		IteratorElement[] iterElems = null;
		// Only the first work item is read. Its value is parsed as a long and throws
		// NumberFormatException if not numeric.
		iterElems = iter.getNextN( 1);
		dLog.prn( 2, "Workitem Id : "+iterElems[0].values[0].value);
		return( Long.valueOf( iterElems[0].values[0].value).longValue());
	}	
	
	
	/**
	 * Support method to get a ProcessInstance
	 */
	protected BaseProcessInstanceIntf locateProcessInstance(long processInstanceId)
		throws ServerOperationFailed
	{
	  try
	  {
		  return ((BaseProcessInstanceIntf) svcs.lc.getTWFElement(
			  TWFElementTypeEnum.ProcessInstanceElement,
			  processInstanceId,
			  null));
	  }
   	catch( Exception e)
   	{
  		ServerOperationFailed sof = new ServerOperationFailed(
  								10409, Long.toString( processInstanceId));
  		dLog.prn( 0, "locateProcessInstance: "+sof.getMessage());
  		dLog.prn( e);
  		// A ServerOperationFailed passes through as is. Any other failure becomes code 10409
  		// carrying the instance id.
  		if( e instanceof ServerOperationFailed)
  		{
  			throw (ServerOperationFailed)e;
  		}	
	   	throw sof;
    }
	}

	/**
	 * Support method to get an element iterator
	 */
	protected TWFElementIterator getElementIterator( String dbObjects,
						 					            	CriteriaStruct[] dbSelect,
															String[] dbProject,
															OrderByStruct[] dbOrderBy,
															TWFFilter filter) throws ServerOperationFailed
	{
		return TransportFactory.createElementIterator(
									dbObjects,
									dbSelect,
									dbProject,
									dbOrderBy, 
									filter
								);		
	}


	/**
	 * Support method to get Field Names
	 */
	protected String getFieldName( TWFElementTypeEnum elementTypeEnum, int fieldEnum)
	throws ServerOperationFailed
	{
		return IdlEnumToDBFieldName.getFieldName( elementTypeEnum, fieldEnum);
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
			// ArrayList.remove drops only the first occurrence of a listener added more than once.
			lstnrs.remove( lstnr);
		}
	}

	/**
	 * Notifies the registered listeners that a choice was made.
	 */
	private void fireTriggerFiredEvent( long procInstId, long activityInstanceId, String choice)
	{
		// The event object is built only when someone is listening.
		if( lstnrs.size() > 0)
		{
			TriggerFiredEvent evt = new TriggerFiredEvent( this, procInstId, activityInstanceId, choice);		
			Iterator itr = lstnrs.iterator();
			// A listener that throws stops the rest and surfaces from makeChoice even though the
			// choice was already made.
			while( itr.hasNext())
			{
				((TriggerFiredListener)itr.next()).choiceMade( evt);
			}	
		}
	}	

}
