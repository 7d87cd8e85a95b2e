package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class defines the event handling behaviour for instances of
 * the ConditionSplit activity type
 *
 */

public class ConditionSplit extends ActivityType
{

	/**
	 * Debug logger instance
	 */
	private DebugLog dLog = new DebugLog("ConditionSplit");
	
	/**
	 * Creates the condition split activity type with the given name, type,
	 * description and script flags.
	 */
	public ConditionSplit(String name, int type, String desc, boolean workItem, boolean bodyScript, 
		boolean epilogueScript, ServerEnvServices svcs)
	{
		super(name, type, desc, workItem, bodyScript, epilogueScript, svcs);
	}


	/**
	 * Handles an event for the activity instance given as consumer of the event.
	 * Runs the body script and Java actions, evaluates the branches of the
	 * condition split, runs the epilogue script and Java actions, closes the
	 * activity and activates the arrows of the selected branches.
	 * If the branches can't be evaluated, the process is aborted.
	 * 
	 */
	public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)dLog.prn("handleEvent(event)");

		EventSet enactmentResult = new EventSet();
		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		ProcessInstanceTxn procInstTxn = null;
		ProcessDefinitionTxn procDefTxn = null;
		ActivityInstanceStruct actInst = null;
		ActivityDefinitionStruct actDef = null;
		ArrowInstanceStruct[] expts = null;
		int i = -1;

		try
		{
			/*
			 * get the data that we need!
			 */
			if ((procInst = (TWFProcessInstance) svcs.lc.getTWFElement(
				TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null)) == null)
			{
				throw new ServerOperationFailed(10005,
					"id : " + event.processInstanceId);
			}
			procDef = procInst.getProcessDefinition();

			procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
			procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForEnactment();

			/*
			* Get Activity instance -- If this is handing an event, the activity
			* instance id would have been passed in the TWFEvent
			*/
			actInst = (ActivityInstanceStruct) procInstTxn.activities.get(new Long(event.consumerId));

			if (procDef == null)
			{
				throw new ServerOperationFailed(10409,
					"" + event.processInstanceId);
			}
			if (procInstTxn == null)
			{
				throw new ServerOperationFailed(10005);
			}
			if (procDefTxn == null)
			{
				throw new ServerOperationFailed(10003);
			}
			if (actInst == null)
			{
				throw new ServerOperationFailed(10015,
				"Id: " + event.consumerId);
			}
			actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

			expts = procInst.getExpectations(actInst.activityInstanceId);
			// When the loop ends, i equals expts.length only if no expected arrow has a label
			// equal to the event type. The state check below relies on this.
			for(i=0;i<expts.length;i++)
			{
				ArrowDefinitionStruct arwDef = null;

				arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);
				if (event.eventType.equals(arwDef.label))
					break;
			}

			switch (actInst.state)
			{
				case 0:
				case 5:
					/*
					* We'll also have to check if the arrow this event has come from is 
					* one of the arrows that we are expecting to handle. An event that
					* matches none of the expected arrows (other than __EditActivate)
					* is rejected.
					*/
					if(i >= expts.length && !event.eventType.equals("__EditActivate"))
					{
						throw new ServerOperationFailed(10456, "Illegal event : " + event.eventType);
					}

					/*
					* Setup the enactment context and execute the activity body script
					*/
					ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);
					// Blank or whitespace-only scripts are skipped.
					if(actDef.bodyScript != null && actDef.bodyScript.trim().length() > 0)
					{
						sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
					}

					/*
					 * If there are any Java actions to execute ...
					 */
					if(actDef.bodyJavaActionSet != null && actDef.bodyJavaActionSet.length() > 0)
					{   
						JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec, svcs);
					}
					
					/*
					 * Extract the Condition Split activity private data
					 * from the definition
					 */
					ConditionSplitDPD privateData = null;
					
					// Collect the Arrow events here and send them after the 
					// processing of the activity completes
					Vector arrowEvents = new Vector();
					
					try
					{
						// Private data is stored as UTF-8 bytes of the ConditionSplitDPD XML.
						privateData = (ConditionSplitDPD)
								ConditionSplitDPD.convertFromXML(new String(actDef.privateData,"UTF-8"));
					
						String branches = null;
						
						branches = evaluateBranches( privateData, procInstTxn);
						
						StringTokenizer strTok = null;
						// StringTokenizer skips empty tokens, so the trailing comma from
						// evaluateBranches adds no token. For example, "A,B," gives 2 tokens and
						// "" gives 0.
						strTok = new StringTokenizer(branches, ",");
						int numToks = strTok.countTokens();						
						
						if(numToks == 0)
							throw new ServerOperationFailed(10207, "No Arrows found after evaluating branches");
						
						String branch = null;
						long arwInstId = -1L;
						long arwDefId = -1L;
						boolean foundArrow = false;
						
						// i is reused here as the token index. The expectation match index is no
						// longer needed after the state check.
						for(i=0; i< numToks; i++)
						{
							branch = strTok.nextToken();
							arwDefId = -1L;
							arwInstId = -1L;
							
							// The arrow must match the label and also start at this activity. The
							// same label may appear on arrows of other activities.
							for(int x = 0; x < procDefTxn.procDefStruct.arrowDefinitions.length; x++)
							{
								if(procDefTxn.procDefStruct.arrowDefinitions[x].label.equals(branch) &&
									procDefTxn.procDefStruct.arrowDefinitions[x].srcActivityDefinitionId == 
									actDef.activityDefinitionId )
								{
									arwDefId = procDefTxn.procDefStruct.arrowDefinitions[x].arrowDefinitionId;
									foundArrow = true;
									break;
								}
							}

							for(int x = 0; x < procInstTxn.procInstStruct.arrows.length; x++)
							{
								if(procInstTxn.procInstStruct.arrows[x].arrowDefinitionId == arwDefId)
								{
									arwInstId = procInstTxn.procInstStruct.arrows[x].arrowInstanceId;
									break;
								}
							}
							
							if(arwInstId == -1L)
								continue;

							/*
							 * Send out the Activate events on only the branch that is
							 * true
							 */						
							TWFEvent evt = new TWFEvent();
						
							evt.eventType = "__Activate";
							evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
							evt.eventData = WFElement.DEFAULT_BINARY_DATA;
							evt.timeStamp = (new java.util.Date()).getTime();
							evt.responsible = "__process";
							evt.isHandled = 0;
							/*
							 * Producer id will be the id of the current activity
							 */
							evt.producerType = WFElement.METATYPE_ACTIVITY;
							evt.producerId = event.consumerId;
							evt.consumerType = WFElement.METATYPE_ARROW;
							evt.consumerId = arwInstId;
							evt.processInstanceId = event.processInstanceId ;
						
							arrowEvents.add(evt);

						}
						
						// foundArrow becomes true once any token matched, so this throws only when
						// no token matched an arrow of this activity.
						if(!foundArrow)
							throw new ServerOperationFailed(10207, "No valid Arrows found : "+branches);

					}
					catch(Exception e)
					{
						/*
						 * the branches could not be evaluated so let's 
						 * abort the process
						 */
						dLog.prn(0, "handleEvent: Evaluate Branches failed: "+e);

						TWFEvent evt = new TWFEvent();
						
						// Only the abort event gets a history id, because it is written to history
						// before being returned.
						evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History); 
						evt.eventType = "__Abort";
						evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
						evt.eventData = WFElement.DEFAULT_BINARY_DATA;
						evt.timeStamp = (new java.util.Date()).getTime();
						evt.responsible = "__process";
						evt.isHandled = 0;
						/*
						 * Producer id will be the id of the current activity
						 */
						evt.producerType = WFElement.METATYPE_ACTIVITY;
						evt.producerId = event.consumerId;
						evt.consumerType = WFElement.METATYPE_PROCESS;
						evt.consumerId = event.processInstanceId;
						evt.processInstanceId = event.processInstanceId ;
						evt.updateDBObj();

						dbConnection.createHistory(evt.getDBObj());

						enactmentResult = new EventSet();
						enactmentResult.addEnactmentEvent(evt);

						return enactmentResult;						
					}
					
					/*
					 * Execute the epilogue script here
					 */
					if(actDef.epilogueScript != null && actDef.epilogueScript.trim().length() > 0)
					{
						// This is reached only when branch evaluation succeeded, because a failure
						// returns early.
						sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
					}

					/*
					 * If there are any Java actions to execute ...
					 */
					if(actDef.epilogueJavaActionSet != null && actDef.epilogueJavaActionSet.length() > 0)
					{   
						JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec, svcs);
					}


		
					/* 
					 * Change the state of the current activity to CLOSED
					 */
					for(i=0; i<procInstTxn.procInstStruct.activities.length; i++)
					{
						if(procInstTxn.procInstStruct.activities[i].activityInstanceId ==
							actInst.activityInstanceId)
						{
							procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
							break;
						}
					}

					actInst.state = ActivityInstanceStatesEnum.AisClosed.value();    

					/*
					 * Generate a State Changed notification event and add it
					 * to the enactmentResult.
					 */
					NotificationInfo ei = new NotificationInfo();
					AINotificationData aid = new AINotificationData();
					aid.eventType = NotificationTypeEnum.StateChange.value();
					aid.eventClass = NotificationClassEnum.ActivityInstance.value();
					aid.activityInstanceId = actInst.activityInstanceId;
					aid.processInstanceId = actInst.processInstanceId;
					aid.activityInstanceState = actInst.state;
					ei.data = aid;
					ei.serializedData = new byte[0];
					
					ei.serializedData = AINotificationData.convertToByteArray(aid);
					enactmentResult.addNotificationEvent(ei);

					//
					// Handle the activate events for the arrows of the selected branches
					//
					for(int k=0; k<arrowEvents.size(); k++)
					{
						TWFEvent aevt = (TWFEvent)arrowEvents.get(k);
							// A new Arrow handler is created for each activate event.
							ArrowType arrwType = new Arrow("Arrow", 
							ArrowTypeEnum.Arrow.value(),
							"Arrow", false, true, true, 
							svcs);
						arrwType.handleEvent(aevt, dbConnection, enactmentResult);
						enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW,
							new Long(aevt.consumerId));
					}

				break;

				default:
					/*
					 * We shouldn't be here
					 */
					throw new ServerOperationFailed(10015,"Activity state unknown");
			}
			
		}
		catch(Exception e)
		{
			// Every exception is rewrapped with code 10456, including ServerOperationFailed thrown
			// above, so callers see one code. The original is kept as the cause.
			ServerOperationFailed sof = new ServerOperationFailed(10456,e);
			dLog.prn(0, "handleEvent: "+sof);

			throw sof;
		}

		return enactmentResult;
	}

	/** 
	 * Returns an integer value for type of the object
	 * 
	 * @return the activity meta type value
	 */
	public int getMetaType()
	{
		return WFElement.METATYPE_ACTIVITY.value();
	}

	/** 
	 * Returns an integer representing type of instance
	 * 
	 * @return the activity type value
	 */
	public int getType()
	{
		return getActivityType().value();
	}

	/**
	 * Returns the Activity type
	 */
	public ActivityTypeEnum getActivityType()	
	{
		return ActivityTypeEnum.ActivityNode;
	}

	
	/**
	 * Used to ensure that the passed definition is valid for this 
	 * element.
	 * @param procDef ProcessDefinitionStruct of the enclosing process definition
	 * @param elemId Long id of the element should exist within the process definition
	 */
	public boolean validateDefinition(ProcessDefinitionStruct procDef, long elemId) throws ServerOperationFailed
	{
		return super.validateDefinition(procDef, elemId);
	}
	
	/**
	 * Returns the labels of the branches whose condition holds, separated by commas. With multiple
	 * activation each match is followed by a comma (for example "A,B,"); otherwise only the first
	 * matching label is returned, with no comma. When nothing matches, the default label is
	 * returned, or an empty string if there is no default.
	 */
	private String evaluateBranches(ConditionSplitDPD privateData, ProcessInstanceTxn txn) throws ServerOperationFailed
	{
		StringBuffer retStr = new StringBuffer();
		
		/*
		 * Get the value of the specific attribute from the process instance
		 */
		NameValueStruct nve = txn.dataItemValues.get(privateData.getConditionAttribute());
		Vector branches = privateData.getAllBranchInfos();
		ConditionSplitBranchInfo branchInfo = null;
		int retStrLen = 0;
		int tmpLen = 0;
		String defaultBranchLabel = null;
		boolean activateMultiple = privateData.getActivateMultipleArrows();
		
		/*
		 * Compare the value with the comparison value in each branch
		 */
		for(int i=0; i<branches.size(); i++)
		{
			branchInfo = (ConditionSplitBranchInfo)branches.elementAt(i);
			// When the condition attribute has no value, or its type is not handled below, no
			// branch can match. The result is then the default label or an empty string, and the
			// caller aborts with 10207.
			if (nve != null)
			{
				switch(nve.ve.type)
				{
					case 0: // boolean
					{
						boolean branchBool = false;
						if(branchInfo.comparisionValue instanceof Boolean)
						{
								branchBool = ((Boolean)branchInfo.comparisionValue).booleanValue();
						}
						else
						{
								// Any string other than "true", ignoring case, is taken as false.
								branchBool = ((String)branchInfo.comparisionValue).equalsIgnoreCase("true");
						}
						// new Boolean(String) is true only for "true", ignoring case. Any other
						// attribute value compares as false.
						boolean attribBool = ((new Boolean(nve.ve.value)).booleanValue());
						switch(branchInfo.comparisionOperandValue)
						{
							case 0:
								if(attribBool == branchBool)
								{
									// true == true OR false == false
									retStr.append(branchInfo.arrowLabel);
								}
								break;
							case 1:
								if(attribBool != branchBool)
								{
									retStr.append(branchInfo.arrowLabel);
								}
								break;
							default:
								break;
						}
						break;
					}
					case 1: // string
					{
						// A branch whose comparison value is not a String is skipped for string
						// attributes. compareTo is case-sensitive and compares UTF-16 code units.
						if (branchInfo.comparisionValue instanceof String)
						{
							int compareToVal = 0;
							compareToVal = nve.ve.value.compareTo((String)branchInfo.comparisionValue);
							switch(branchInfo.comparisionOperandValue)
							{
								case 0:
								case 3:
								case 5:
									if(compareToVal==0) // operands 0, 3 and 5 only match on equality
										retStr.append(branchInfo.arrowLabel);
									break;

								case 1:
									if(compareToVal != 0) //NEQ
										retStr.append(branchInfo.arrowLabel);
									break;
								case 2:
									if(compareToVal < 0) //LESS
										retStr.append(branchInfo.arrowLabel);
									break;
								case 4:
									if(compareToVal > 0) //GREATER
										retStr.append(branchInfo.arrowLabel);
									break;
								default:
									break;
							} // end switch
						}
						break;
					} // string
					case 2: // int
					{
						int branchInt = 0;
						if(branchInfo.comparisionValue instanceof Integer)
						{
								branchInt = ((Integer)branchInfo.comparisionValue).intValue();
						}
						else
						{
								// A non-numeric value throws NumberFormatException, which aborts
								// the process through the caller's catch. So does a comparison
								// value that is neither Integer nor String, via
								// ClassCastException.
								branchInt = Integer.parseInt((String)branchInfo.comparisionValue);
						}
						int attribInt = Integer.parseInt(nve.ve.value);
						switch(branchInfo.comparisionOperandValue)
						{
							case 0:
								if(attribInt == branchInt)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 1:
								if(attribInt != branchInt)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 2:
								if(attribInt < branchInt)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 3:
								if(attribInt <= branchInt)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 4:
								if(attribInt > branchInt)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 5: 
								if(attribInt >= branchInt)
									retStr.append(branchInfo.arrowLabel);
								break;
							default:
								break;
						}
						break;
					} // int
					case 3: // float
					{
						float branchFloat = 0;
						if(branchInfo.comparisionValue instanceof Float)
						{
								branchFloat = ((Float)branchInfo.comparisionValue).floatValue();
						}
						else
						{
								branchFloat = (new Float((String)branchInfo.comparisionValue)).floatValue();
						}
						// Float comparisons are exact, and NaN never compares equal, less or
						// greater.
						float attribFloat = new Float(nve.ve.value).floatValue();
						switch(branchInfo.comparisionOperandValue)
						{
							case 0:
								if(attribFloat == branchFloat)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 1:
								if(attribFloat != branchFloat)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 2:
								if(attribFloat < branchFloat)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 3:
								if(attribFloat <= branchFloat)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 4:
								if(attribFloat > branchFloat)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 5: 
								if(attribFloat >= branchFloat)
									retStr.append(branchInfo.arrowLabel);
								break;
							default:
								break;
						}
						break;
					} // float
					case 4: // long
					{
						long branchLong = 0L;
						if(branchInfo.comparisionValue instanceof Long)
						{
								branchLong = ((Long)branchInfo.comparisionValue).longValue();
						}
						else
						{
								branchLong = Long.parseLong((String)branchInfo.comparisionValue);
						}
		
						// Values outside the long range, or non-numeric values, throw and abort
						// the process.
						long attribLong = Long.parseLong(nve.ve.value);
						switch(branchInfo.comparisionOperandValue)
						{
							case 0:
								if(attribLong == branchLong)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 1:
								if(attribLong != branchLong)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 2:
								if(attribLong < branchLong)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 3:
								if(attribLong <= branchLong)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 4:
								if(attribLong > branchLong)
									retStr.append(branchInfo.arrowLabel);
								break;
							case 5:
								if(attribLong >= branchLong)
									retStr.append(branchInfo.arrowLabel);
								break;
							default:
								break;
						}
						break;
					} // long
					case 8: // BigDecimal
					{
						BigDecimal branchBigD = null;
						if(branchInfo.comparisionValue instanceof BigDecimal)
						{
							branchBigD = (BigDecimal)branchInfo.comparisionValue;
						}
						else
						{
							branchBigD = new BigDecimal((String)branchInfo.comparisionValue);
						}
						BigDecimal attribBigD = new BigDecimal(nve.ve.value);
						
						int compareToVal = 0;
						// compareTo ignores scale, so 2.0 and 2.00 compare equal.
						compareToVal = attribBigD.compareTo(branchBigD);
						switch(branchInfo.comparisionOperandValue)
						{
							case 0:
							case 3:
							case 5:
								if(compareToVal==0) // operands 0, 3 and 5 only match on equality
									retStr.append(branchInfo.arrowLabel);
								break;

							case 1:
								if(compareToVal != 0) //NEQ
									retStr.append(branchInfo.arrowLabel);
								break;
							case 2:
								if(compareToVal < 0) //LESS
									retStr.append(branchInfo.arrowLabel);
								break;
							case 4:
								if(compareToVal > 0) //GREATER
									retStr.append(branchInfo.arrowLabel);
								break;
							default:
								break;
						}
						
						break;
					} // BigDecimal
					case 9: // date/time
					{
						Date branchDate = null;
						if(branchInfo.comparisionValue instanceof Date)
						{
							branchDate = (Date)branchInfo.comparisionValue;
						}
						else
						{
							// Date comparison values and attribute values are held as millisecond
							// counts stored in strings.
							long longValue = Long.parseLong(
								(String)branchInfo.comparisionValue);
							branchDate = new Date(longValue);
						}
						
						long longValue = Long.parseLong(nve.ve.value);
						Date attribDate = new Date(longValue);
						attribDate.toString();
						
						int compareToVal = 0;
						compareToVal = attribDate.compareTo(branchDate);
						switch(branchInfo.comparisionOperandValue)
						{
							case 0:
							case 3:
							case 5:
								if(compareToVal==0) // operands 0, 3 and 5 only match on equality
									retStr.append(branchInfo.arrowLabel);
								break;

							case 1:
								if(compareToVal != 0) //NEQ
									retStr.append(branchInfo.arrowLabel);
								break;
							case 2:
								if(compareToVal < 0) //LESS
									retStr.append(branchInfo.arrowLabel);
								break;
							case 4:
								if(compareToVal > 0) //GREATER
									retStr.append(branchInfo.arrowLabel);
								break;
							default:
								break;
						}
						break;
					} // date/time
	
				} // end switch
			}
			
			// A branch counts as matched only if it made the buffer longer. A matching branch with
			// an empty label is therefore treated as not matched.
			tmpLen = retStr.length();
			if(tmpLen > retStrLen)
			{
				
				if(!activateMultiple)//If multiple arrow activation is turned off
				{						
					retStrLen = tmpLen;
					break; // Exit loop after the first arrow is activated
				}
				else
				{ 
                    // Comma is used as delimiter to separate multiple arrow labels  
					retStr.append(",");
					// Counts the appended comma, so the next branch is compared against the full
					// buffer length. For example, after "A," retStrLen is 2.
					retStrLen = ++tmpLen;
				}
			}
			
			// Keep track of default branch, it will be executed only if none of the other branch is satisfying the condition
			if(branchInfo.isDefault)
				defaultBranchLabel = branchInfo.arrowLabel;

		}// end for
		
		// The default label is used only when no branch matched. In single mode the loop may stop
		// before reaching the default branch, but then retStrLen is already non-zero.
		if(retStrLen == 0 && defaultBranchLabel != null)
		{			
			retStr.append(defaultBranchLabel);
		}
		
		return retStr.toString();
	}
	
}
