package com.belnonex.iflow.actions;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;

//******************************************************************************************
//DESCRIPTION:  This file contains basic actions that operate on the
//		      process enactment context.

//******************************************************************************************
public class IflowActions {
	/**
	 * The two-character sequence backslash followed by 'n', as typed into a plain text field; it
	 * is not a newline.
	 */
	private static final String NEWLINE_PLACEHOLDER = "\\n";
	/**
	 * A single real newline character that replaces each placeholder.
	 */
	private static final String NEWLINE_CHAR = new String(new char[]{'\n'});
	private static DebugLog dLog = new DebugLog("IflowActions");

	public IflowActions() {
		dLog.prn("IflowActions()");
	}

	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows setting the process instance name.
	//
	// INPUTS:   processName = name to set for the process instance.
	//
	// PRE-CONDITION:
	//
	// POST-CONDITION:
	//
	// ------------------------------------------------------------------------------------------
	public void setProcessName(String processName, IflowEnactmentContextIntf iec)
			throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setProcessName()");

		if(processName!=null)
			iec.setProcessName(processName);
	}


	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows setting the assignees of the activity.
	//
	// INPUTS:   nameList = list of assignees to set for the activity.
	//
	// PRE-CONDITION:
	//
	// POST-CONDITION:
	//
	// ------------------------------------------------------------------------------------------
	public void setActivityAssignees(String nameList, IflowEnactmentContextIntf iec)
			throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setActivityAssignees()");

		if(nameList!=null)
			iec.setActivityAssignees(nameList);
	}



	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows sending an e-mail message in a very simple manner.
	//
	// INPUTS:   to = e-mail address where the message will be sent
	//           from = e-mail address from where the message was sent
	//           cc = e-mail address list to which a carbon copy of the e-mail would be sent
	//           bcc = e-mail address list to which a blind copy of the e-mail would be sent
	//           subject = subject of the e-mail message
	//           message = body of the e-mail message
	//
	// ------------------------------------------------------------------------------------------
	public void sendEmail(String to, String from, String cc, String bcc, String subject, String message, IflowEnactmentContextIntf iec)
	throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("sendEmail()");
		iec.sendEmail(to, from, cc, bcc, subject, message);

	}
	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows sending an e-mail message in a very simple manner.
	//                Every "\n" placeholder in the body is replaced by a newline character.
	//
	// INPUTS:   to = e-mail address where the message will be sent
	//           from = e-mail address from where the message was sent
	//           cc = e-mail address list to which a carbon copy of the e-mail would be sent
	//           bcc = e-mail address list to which a blind copy of the e-mail would be sent
	//           subject = subject of the e-mail message
	//           message = body of the e-mail message
	//           mimeType = MIME type of the e-mail message
	//
	// ------------------------------------------------------------------------------------------
	public void sendEmail(String to, String from, String cc, String bcc, String subject, String message, String mimeType, IflowEnactmentContextIntf iec)
	throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("sendEmail()");
		int pos = 0;
		// Each pass rescans from the start and replaces the first placeholder. The inserted
		// newline never forms a new placeholder, so the loop ends; for example a,\,n,b becomes a,
		// newline, b. A null message throws here, before anything is sent.
		while ((pos = message.indexOf(NEWLINE_PLACEHOLDER)) != -1) {
			message = new StringBuffer().append(message.substring(0, pos)).append(NEWLINE_CHAR).append(message.substring(pos + NEWLINE_PLACEHOLDER.length())).toString();
		}
		iec.sendEmail(to, from, cc, bcc, subject, message, mimeType);

	}



	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows setting the value of a process UDA.
	//
	// INPUTS:   targetUda = process UDA field;
	//           value = corresponding value;
	//
	// PRE-CONDITION:  The context of the workflow must be based on
	//                  the designed process and must have a
	//                  corresponding field.
	//
	// POST-CONDITION:  The system sets the value of the process field.
	//
	// ------------------------------------------------------------------------------------------
	public void setUDAValue(String targetUda, String value, IflowEnactmentContextIntf iec)
			throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setUDAValue()");
		// check for nulls:
		if (targetUda == null || value == null) return;

		// get the UDA type first:
		int udaType = iec.getProcessAttributeType(targetUda);
		// Stays null for any type code not listed below, and null is then passed on as the type
		// name.
		String udaTypeStr = null;

		if (udaType == 0) {
			udaTypeStr = "Boolean";
		} else if (udaType == 1) {
			udaTypeStr = "String";
		} else if (udaType == 2) {
			udaTypeStr = "Integer";
		} else if (udaType == 3) {
			udaTypeStr = "Float";
		} else if (udaType == 4) {
			udaTypeStr = "Long";
		} else if (udaType == 9) {
			udaTypeStr = "Date";
		} else
			if (udaType == 8) {
                                udaTypeStr = "BigDecimal";
			}


		// check for validity of the given value against the type:
		try {
			// Integer values are normalized: "12.7" is stored as "12", while non-numeric or
			// out-of-range text is a type mismatch.
			if (udaType == 2) {// integer type
				value = Integer.toString(new BigDecimal(value).setScale(0, RoundingMode.DOWN).intValueExact());
			} else if (udaType == 3) {// float type
				// The float, long, BigDecimal and date parses only validate; their results are
				// discarded and the original string is stored.
				Float.parseFloat(value);
			} else if (udaType == 4) {// long type
				Long.parseLong(value);
			} else if (udaType == 8) {// scalar type
				new BigDecimal(value);
			} else if (udaType == 9) {// date type
				// Uses the default locale's date-time format, so the accepted date text depends on
				// the server locale.
				DateFormat dateformat = DateFormat.getDateTimeInstance();
				dateformat.parse(value);
			}
		} catch (Exception e) {
			// Boolean and String values are never checked and cannot reach this point.
			throw new Exception("Exception: The value '"+value+"' could not be set into UDA '"+targetUda+"' due to type mismatch");
		}

		// everything is good, now set the field:
		iec.setProcessAttribute(targetUda, udaTypeStr, value);
				return;

	}


	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows setting the process priority.
	//
	// ------------------------------------------------------------------------------------------
	public void setProcessPriority (int priority, IflowEnactmentContextIntf iec) throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setProcessPriority()");
		iec.setProcessPriority(priority);
		return;
	}


	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows set the description of the process.
	//
	// INPUTS:   Description
	//
	// ------------------------------------------------------------------------------------------
	public void setProcessDescription(String desc, IflowEnactmentContextIntf iec)
			throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setProcessDescription()");
		iec.setProcessDescription(desc);
		return;
	}


	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows storing the name of the actor who performed the
	//                current activity.
	//
	// INPUTS:   targetUda = target UDA where the value will be stored
	//
	// PRE-CONDITION:
	//
	// POST-CONDITION:
	//
	// ------------------------------------------------------------------------------------------
	public void getActivityActor(String targetUda, IflowEnactmentContextIntf iec)
			throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getActivityActor()");
		// A null target is ignored silently.
		if (targetUda==null) return;

		String actor = iec.getActivityActor(iec.getCurrentActivityId());
		// Goes through setUDAValue so the actor name gets the same type check, and a null actor is
		// skipped there.
		setUDAValue(targetUda, actor, iec);
		return;
	}


	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method allows storing the initiator of the process.
	//
	// INPUTS:   targetUda = target UDA where the value will be stored
	//
	// ------------------------------------------------------------------------------------------
	public void getProcessInitiator(String targetUda, IflowEnactmentContextIntf iec)
			throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getProcessInitiator()");
		if (targetUda==null) return;

		String initiator = iec.getProcessInitiator();
		// The initiator is type-checked against the target UDA in the same way.
		setUDAValue(targetUda, initiator, iec);
		return;
	}
	// ------------------------------------------------------------------------------------------
	// DESCRIPTION:  This method attempts to execute the script body given.
	//
	// INPUTS:   scriptBody = the script body
	//           instanceNumber = name passed along with the script
	//
	// PRE-CONDITION:  -
	//
	// POST-CONDITION: -
	//
	// ------------------------------------------------------------------------------------------
	public void evaluateScript(String scriptBody, String instanceNumber, ServerEnactmentContext sec)
		throws Exception
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("evaluateScript()");
		// A null script body is ignored silently.
		if (scriptBody==null) return;

		// execute the script:
		sec.evaluateScript(scriptBody, instanceNumber);
	}

	/**
	 *  Parses a number from the string, dropping any decimal part.
	 *  Returns zero if there is a problem.
	 */
	public static int parseInt(String p_number) {

	   if (DebugLog.TRACE_INF) dLog.prn("parseInt( "+p_number+")");
	   // Null, empty and all-blank input return 0. The trim is used only for this test; " 12"
	   // still fails Integer.parseInt below and returns 0.
	   if(p_number != null && p_number.trim().length()!=0)
	   {
		try
		{
                    // A leading dot such as ".5" yields 0 without parsing.
                    if( p_number.indexOf( "." ) == 0 )
                      return 0;
                    // Truncates rather than rounds: "12.9" gives 12 and "-3.7" gives -3.
                    if( p_number.indexOf( "." ) > 0 )
                      p_number = p_number.substring(0 ,p_number.indexOf( "." ) );
		    return Integer.parseInt(p_number);
		}
		catch(Exception e)
		{
		   // Overflow ("3000000000"), signs or letters left after truncation end here and return
		   // 0.
		   dLog.prn(1, "Trying to convert string : "+p_number+ " to an Integer "+e);
		   return 0;
		}
	   }
	   else return 0;
	}



}
