/*
 * Runs as an endless worker loop that takes NotificationInfo entries from the shared notification
 * queue in svcs.gna and turns each one into email or SMS. Timer notifications (event type 6)
 * become an email whose recipients come from comma-separated lists. Work item notifications (event
 * type 0) look up the responsible user's profile and, depending on its flags, send a link email
 * and/or an SMS. A GNEmailCustomizerInterface can shape that email, and constructMultiPartSmsMsg
 * splits the SMS into parts when vSMSMultiPart is above 1. The constructor must supply the
 * services and optional customizer before run is started on a thread; any exception is logged per
 * entry and the loop goes on with the next one.
 */
package com.belnonex.iflow.server.impl.globalnotification;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;
import com.belnonex.iflow.server.customize.impl.IflowGNContextImpl;
import com.belnonex.iflow.server.customize.intf.GNEmailCustomizerInterface;
import com.belnonex.iflow.server.customize.intf.IflowGNContextInterface;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemPriorityEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.TimerNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * GNDispatcher : Thread with unique DebugLog id for debugging
 * purposes. Takes notification items from a notificationqueue and
 * sends a notification email or SMS consequently.
 */

public class GNDispatcher implements  Runnable {
  
    /**
     * Debug log with id "GNDispatcher", used for trace output and for logging failures with their
     * error codes.
     */
    private DebugLog        dLog = new DebugLog ("GNDispatcher");
    /**
     * Shared server services: run and constructMultiPartSmsMsg read gna (queue, user profile
     * manager, email and SMS adapters) and lc (lifecycle controller for process instances).
     */
    public  ServerEnvServices        svcs;
    
    /**
     * Optional email customizer set by the constructor; when null, work item emails use the
     * built-in sender, recipient, subject and body.
     */
    private GNEmailCustomizerInterface gnEmailCustomizer;
    /**
     * Rebuilt for every customized work item email, so each customizer call sees the process
     * instance, activity and user of the item being handled.
     */
    private IflowGNContextInterface iflowGNContext;
    
    /**
     * Never returns: each pass of the loop handles one queue entry, and the try sits inside the
     * loop so a failing entry does not stop the dispatcher.
     */
    public void run () {

        if (DebugLog.TRACE_INF) dLog.prn ("run()");

	NotificationInfo         ni   = null;
	WINotificationData       wini = null;
	TimerNotificationData    tini = null;

	UserProfileData          upd  = null;

	// Sender for work item emails; timer emails take their sender from the notification data
	// instead.
	String from = SystemEnvironment.vTWFServerEmailAddress;
	StringBuffer  fromStr = new StringBuffer().append("From: ").append(from).append("\n");

        while (true) {    
            try {
		// A null entry is skipped without further work.
		ni = (NotificationInfo)this.svcs.gna.notificationQueue.remove ();
		if (ni == null) continue;

		// event type 6: timer notification
		if (ni.data.eventType == 6) {
		    // Only the event type is checked before this cast, so data of another class with type
		    // 6 throws ClassCastException and ends up in the outer catch.
		    tini = (TimerNotificationData)ni.data;

		    		    EmailMessage msgStruct = new EmailMessage ();
		    		    msgStruct.from         = tini.mailFrom;
		    		    
		    		    // Recipients are split on commas and trimmed, e.g. "a@x, b@y" gives two
		    		    // entries "a@x" and "b@y"; an empty string gives a zero-length array. The
		    		    // array is sized by countTokens, so it matches the loop exactly.
		    		    StringTokenizer st    = new StringTokenizer (tini.mailTo, ",");
		    		    int             tlen  = st.countTokens ();
		    		    msgStruct.tolist = new String[tlen];
		    		    int i = 0;
		    		    while (st.hasMoreTokens()) {
			    		msgStruct.tolist[i++] = (st.nextToken ()).trim ();
		    		    }
		    		    
		    		    // Same comma splitting for the cc list.
		    		    st      = new StringTokenizer (tini.ccTo, ",");
		    		    tlen    = st.countTokens ();
		    		    msgStruct.cclist= new String[tlen];
		    
		    		    i = 0;
		    		    while (st.hasMoreTokens()) {
			    		msgStruct.cclist[i++] = (st.nextToken ()).trim ();
		    		    }
		    		    // Same comma splitting for the bcc list.
		    		    st      = new StringTokenizer (tini.bccTo, ",");
		    		    tlen    = st.countTokens ();
		    		    msgStruct.bcclist = new String[tlen];

		    		    i = 0;
		    		    while (st.hasMoreTokens()) {
			    		msgStruct.bcclist[i++] = (st.nextToken ()).trim ();
		    		    }

		    		    msgStruct.message      = tini.body;
		    		    msgStruct.subject      = tini.subject;
		    		    msgStruct.mimeType     = "text/plain";

				    // Without a configured email adapter the message is built but not sent.
				    if (svcs.gna.emailAdapter != null)
					svcs.gna.emailAdapter.sendEmail (msgStruct);
		} else {
		    // event type 0: work item notification
		    if (ni.data.eventType == 0 &&
			ni.data instanceof WINotificationData) {
			// Both the event type and the runtime class must match; any other entry falls through
			// and is dropped silently.
			wini = (WINotificationData)ni.data;

			// Without a profile the entry is skipped entirely, so neither email nor SMS is sent
			// for it.
			upd = svcs.gna.upm.getUserProfileData (wini.responsible);
			if (upd == null) {
			    if (DebugLog.TRACE_INF) dLog.prn (wini.responsible + " no e-mail address profile available");
			    continue;
			}

			// Email and SMS are decided separately below, so one work item can produce both.
			if (upd.requiresEmailNotfication ()) {
			    StringBuffer      activityInfoStr = new StringBuffer ();
			    StringBuffer      URLStr          = new StringBuffer ();
			    
			    // An empty email base URL falls back to the general server base URL. The link is
			    // base URL plus client page plus "?uid=<responsible>&wid=<workItemId>".
			    if (SystemEnvironment.vTWFServerEMailBaseURL.length () < 1) {
				URLStr.append (SystemEnvironment.vTWFServerBaseURL).append (SystemEnvironment.vTWFServerEMailClientPage);
			    } else {
				URLStr.append (SystemEnvironment.vTWFServerEMailBaseURL).append (SystemEnvironment.vTWFServerEMailClientPage);
			    }
			    URLStr.append ("?uid=").append (wini.responsible);
			    URLStr.append ("&wid=").append (wini.workItemId);
			    
			    // The email body consists of the work item link only.
			    activityInfoStr.append (URLStr);
			    
			     
			    EmailMessage emailMsgStruct = new EmailMessage();
			    // Default email goes to the single profile address, with empty cc and bcc lists
			    // and a subject of the form "iFlow assigned activity : <process label>/<activity
			    // label>".
			    if(gnEmailCustomizer == null){
				emailMsgStruct.from = from;
				emailMsgStruct.tolist = new String[1];
				emailMsgStruct.tolist[0] = upd.address;
				emailMsgStruct.cclist= new String[0];
				emailMsgStruct.bcclist = new String[0];
				emailMsgStruct.message = activityInfoStr.toString ();
				emailMsgStruct.subject = "iFlow assigned activity : " + wini.processInstanceLabel + "/" + wini.activityLabel;
				emailMsgStruct.mimeType = "text/plain";
				if (svcs.gna.emailAdapter != null)
					svcs.gna.emailAdapter.sendEmail (emailMsgStruct);
			    }else{
				
				TWFProcessInstance procInst = null;
				// The process instance is loaded only for the customized path, to build the
				// enactment context the customizer receives.
				procInst = (TWFProcessInstance) svcs.lc.getTWFElement (TWFElementTypeEnum.ProcessInstanceElement, wini.processInstanceId, null);
				ServerEnactmentContext sec = new ServerEnactmentContextImpl(procInst, wini.activityInstanceId);
				String processInstanceLabel = wini.processInstanceLabel;
				String activityLabel = wini.activityLabel;
				iflowGNContext = new IflowGNContextImpl(sec,processInstanceLabel,activityLabel,SystemEnvironment.vTWFServerName,wini.responsible, 
					wini.activityInstanceId, wini.processInstanceId);
				
				// The customizer can veto the email; when it returns false nothing is sent for
				// this item.
				if(gnEmailCustomizer.isOkToSendEmail(iflowGNContext)){
					
					emailMsgStruct.from = from;
					// Every customizer getter receives the default value (profile address, link
					// body, standard subject, "text/plain") and returns what is actually used.
					String toList[] = new String[1];
					toList[0] = upd.address;
					emailMsgStruct.tolist = gnEmailCustomizer.getToList(iflowGNContext,toList);
					emailMsgStruct.cclist= gnEmailCustomizer.getCCList(iflowGNContext);
					emailMsgStruct.bcclist = gnEmailCustomizer.getBCCList(iflowGNContext);
					emailMsgStruct.message = gnEmailCustomizer.getMessageBody(iflowGNContext,activityInfoStr.toString ());
					String tempSubject = "iFlow assigned activity : " + wini.processInstanceLabel + "/" + wini.activityLabel;
					emailMsgStruct.subject = gnEmailCustomizer.getSubject(iflowGNContext,tempSubject);
					emailMsgStruct.mimeType = gnEmailCustomizer.getMimeType(iflowGNContext,"text/plain");
					if (svcs.gna.emailAdapter != null)
						svcs.gna.emailAdapter.sendEmail (emailMsgStruct);
				}
			    }
			}

			// Checked even when email was also sent; the SMS path is independent of the email
			// path.
			if (upd.requiresSmsNotification()) {
									
			    		// A value of exactly 1 builds one SMS here; values above 1 use the
			    		// multipart builder, and anything below 1 is rejected further down.
			    		if( SystemEnvironment.vSMSMultiPart == 1){
									
			    			int smsMsgLength=0;
			    			
			    			StringBuffer       smsSubject = new StringBuffer();
			    			smsSubject.append(wini.processInstanceLabel);
			    			
			    			StringBuffer smsBody = new StringBuffer ();
			    			smsBody.append(wini.activityLabel).append(";");
			    			smsBody.append("\n");
			    			// Body lines each end in ";" and a newline: activity label,
			    			// "id:<workItemId>", priority name, state name, then "accept:y/n".
			    			smsBody.append("id").append(":").append(wini.workItemId).append(";\n");
			    			
			    			long priority = wini.priority;
			    			// The long priority is narrowed to int for the enum lookup; the state
			    			// below is handled the same way.
			    			WorkItemPriorityEnum wPriority = WorkItemPriorityEnum.from_int(new Long(priority).intValue());
			    			smsBody.append(wPriority.toString()).append(";\n");
			    			
				
			    			long state = wini.workItemState;
			    			WorkItemStatesEnum wState =WorkItemStatesEnum.from_int(new Long(state).intValue());
			    			smsBody.append(wState.toString()).append(";\n");
				
			    			smsBody.append("accept").append(":y/n;\n");
			    			
				
			    			ArrowInstanceStruct ais[] = null;
			    			DbConnection        dbConnection = null;
			    			DataSetDefinitionStruct dataSetStruct = null;
			    			ActivityInstanceStruct actInstStruct = null;
			    			TWFProcessInstance procInst = null;
			    			AVLElement[] avl = null;
		
			    			try {
			    				LifeCycleController lcc = svcs.lc;
			    				// The process instance supplies the obligations of the activity,
			    				// whose labels become the action list, and all dataset elements
			    				// for the data line.
			    				procInst = (TWFProcessInstance) lcc.getTWFElement (TWFElementTypeEnum.ProcessInstanceElement, wini.processInstanceId, null);
			    				ais = procInst.getObligations (wini.activityInstanceId);
		
			    				avl = procInst.getAllProcessDataSetElements (null);
				
			    			} catch (Exception ex) {
			    				// Create SmsOperationFailed inst.
			    				SmsOperationFailed sof = new SmsOperationFailed (11101, ex.getMessage());
								
			    				dLog.prn (0, "run: " + sof.getMessage ());
				
			    				// A ServerOperationFailed is rethrown unchanged; other failures
			    				// become SmsOperationFailed 11101. Both reach the outer catch, so
			    				// no SMS goes out for this entry.
			    				if (ex instanceof ServerOperationFailed)
			    					throw (ServerOperationFailed)ex;
				
			    				throw sof;
			    			}
		
			    			StringBuffer strBuf = new StringBuffer();
			    			// Labels are joined with commas and the trailing comma is cut, e.g.
			    			// "ok" and "no" give "ok,no"; no obligations give an empty action
			    			// list.
			    			for(int i=0; i<ais.length; i++){
			    				strBuf.append(ais[i].label).append(",");
			    			}
			    			String strLabel = strBuf.toString();
			    			String labels = strLabel.length() > 0 ? strLabel.substring(0, strLabel.length()-1) : strLabel;
		
			    			smsBody.append("action").append(":").append(labels).append(";\n");
		
			    			String smsElements = null;
			    			// Maps every dataset element name to its value; the element
			    			// "__smsData" holds a comma list naming which elements to put in the
			    			// SMS.
			    			Hashtable ht = new Hashtable();
			    			if(avl != null){
			    				for(int i=0; i<avl.length; i++){
			    					ht.put(avl[i].name, avl[i].ve.value);
			    					if(avl[i].name.equals("__smsData"))
			    						smsElements = avl[i].ve.value;
			    				}
			    			}
		
			    			// Example: "__smsData" = "amount,city" with amount 5 and no element
			    			// city gives "data:amount=5,city=null", since a missing key
			    			// concatenates as "null". Without "__smsData" the data line is
			    			// omitted.
			    			if(smsElements!=null){
			    				StringTokenizer st = new StringTokenizer(smsElements, ",");
			    				String dataItems[] = new String[st.countTokens()];
			    				int count = 0;
			    				while(st.hasMoreElements()){
			    					String name = st.nextToken();
			    					dataItems[count] = name+"="+ht.get(name);
			    					count++;
			    				}
				
			    				String data = "";
			    				if(dataItems.length > 0){
			    					data = dataItems[0];
			    					for(int i=1; i<dataItems.length; i++){
			    						data = data + "," +dataItems[i];
			    					}
			    				}
			    				smsBody.append("data").append(":").append(data).append(";\n");
			    			}
				
			    			SmsMessage smsMsgStruct = new SmsMessage();

			    			// Sent from the connector address to the profile's SMS address, with
			    			// the process label as subject.
			    			smsMsgStruct.from = SystemEnvironment.vSMSConnectorAddress;
			    			smsMsgStruct.tolist = new String[1];
			    			smsMsgStruct.tolist[0] = upd.smsAddress;
			    			smsMsgStruct.cclist= new String[0];
			    			smsMsgStruct.bcclist = new String[0];

			    			smsMsgStruct.message = smsBody.toString ();
			    			smsMsgStruct.subject = smsSubject.toString ();
			    			smsMsgStruct.mimeType = "text/plain";

			    			if (svcs.gna.smsAdapter != null)
			    				svcs.gna.smsAdapter.sendSMS (smsMsgStruct);
			    		}
				else {
				    // Values below 1 throw SmsOperationFailed, which the outer catch logs.
				    if( SystemEnvironment.vSMSMultiPart > 1){
					constructMultiPartSmsMsg(wini, upd);
				    }
				    else{
					SmsOperationFailed sof = new SmsOperationFailed (11101, "SMSMultiPart = "+SystemEnvironment.vSMSMultiPart);
					dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
					throw sof;
				    }
				}
			}
                    }
                }	    
	    } catch (Exception e) {
		// Logs the failure with code 11106 and then its stack trace; the loop then continues with
		// the next entry.
		dLog.prn (0, 11106, e);
		
		dLog.prnEx (e, "run");
	    }
        }
    }

    /**
     * The customizer may be null, which selects the default work item email.
     */
    public GNDispatcher (ServerEnvServices svcs, GNEmailCustomizerInterface emailCustomizer) {

        if (DebugLog.TRACE_INF) dLog.prn ("GNDispatcher()");

	gnEmailCustomizer = emailCustomizer;
	this.svcs = svcs;
	
    }

    /**
     * Builds the same segments as the single-SMS path but keeps header, actions and data apart so
     * they can be spread over parts. Each part is measured against vSmsMessageLength including
     * subject, sender and recipient lengths. Throws SmsOperationFailed when the total exceeds
     * vSmsMaxLength, when more parts than vSMSMultiPart are needed, or when the lookup or a send
     * fails.
     */
    private void constructMultiPartSmsMsg ( WINotificationData wini, UserProfileData upd) throws SmsOperationFailed{
		int smsMsgLength=0;
		
	    	StringBuffer       smsSubject = new StringBuffer();
	    	smsSubject.append(wini.processInstanceLabel);
	    	smsMsgLength+=smsSubject.length();
	    	
	    	StringBuffer smsBody = new StringBuffer ();
	    	StringBuffer smsDataItems = new StringBuffer();
	    	StringBuffer smsActions = new StringBuffer();
	    	
	    	smsBody.append(wini.activityLabel).append(";");
	    	smsBody.append("\n");
	    	smsBody.append("id").append(":").append(wini.workItemId).append(";");
	    	smsBody.append("\n");
		
	    	long priority = wini.priority;
	    	WorkItemPriorityEnum wPriority = WorkItemPriorityEnum.from_int(new Long(priority).intValue());
	    	smsBody.append(wPriority.toString()).append(";");
	    	smsBody.append("\n");
	    	

	    	long state = wini.workItemState;
	    	WorkItemStatesEnum wState =WorkItemStatesEnum.from_int(new Long(state).intValue());
	    	smsBody.append(wState.toString()).append(";\n");
		
	    	smsBody.append("accept").append(":y/n;\n");
	    	
				
	    			ArrowInstanceStruct ais[] = null;
	    			DataSetDefinitionStruct dataSetStruct = null;
	    			ActivityInstanceStruct actInstStruct = null;
	    			TWFProcessInstance procInst = null;
	    			AVLElement[] avl = null;
	    			
	    			try {
	    				LifeCycleController lcc = svcs.lc;
	    				procInst = (TWFProcessInstance) lcc.getTWFElement (TWFElementTypeEnum.ProcessInstanceElement, wini.processInstanceId, null);
	    				ais = procInst.getObligations (wini.activityInstanceId);
				
	    				avl = procInst.getAllProcessDataSetElements (null);
					
	    			} catch (Exception e) {
	    				// Create SmsOperationFailed inst.
	    				SmsOperationFailed sof = new SmsOperationFailed (11101, e);
				
	    				dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
				
	    				throw sof;
	    			}
								
	    			StringBuffer strBuf = new StringBuffer();
	    			for(int i=0; i<ais.length; i++){
	    				strBuf.append(ais[i].label).append(",");
	    			}
	    			String strLabel = strBuf.toString();
	    			String labels = strLabel.length() > 0 ? strLabel.substring(0, strLabel.length()-1) : strLabel;
				
	    			// Actions are kept apart from the header so they can move to their own part.
	    			smsActions.append("action").append(":").append(labels).append(";");
	    			smsActions.append("\n");
				
	    			String smsElements = null;
	    			Hashtable ht = new Hashtable();
	    			
	    			if(avl != null){
	    				for(int i=0; i<avl.length; i++){
	    					ht.put(avl[i].name, avl[i].ve.value);
	    					if(avl[i].name.equals("__smsData"))
	    						smsElements = avl[i].ve.value;
	    				}
	    			}
	    			
	    			if(smsElements!=null){
	    				StringTokenizer st = new StringTokenizer(smsElements, ",");
	    				String dataItems[] = new String[st.countTokens()];
	    				
	    				int count = 0;
					
	    				while(st.hasMoreElements()){
	    					String name = st.nextToken();
	    					dataItems[count] = name+"="+ht.get(name);
	    					count++;
	    				}
	    				
	    				String data = "";
	    				if(dataItems.length > 0){
	    					data = dataItems[0];
	    					for(int i=1; i<dataItems.length; i++){
	    						data = data + "," +dataItems[i];
	    					}
	    				}
	    		
	    				// The data line is also kept apart so it can be sent in a later part.
	    				smsDataItems.append("data").append(":").append(data).append(";");
					smsDataItems.append("\n");
				
	    			}
					
			// The total counts the subject, header, actions and data, plus the connector and
			// recipient addresses.
			int totalSize=smsSubject.toString().length()+
				      smsBody.toString().length()+
				      smsActions.toString().length()+
				      smsDataItems.toString().length();
	    			
			smsMsgLength=totalSize+
				      SystemEnvironment.vSMSConnectorAddress.length()+
				      upd.smsAddress.length();
			
	    			if(smsMsgLength>SystemEnvironment.vSmsMaxLength){
	    				SmsOperationFailed sof = new SmsOperationFailed (11101, "SMSMaxLength = "+SystemEnvironment.vSmsMaxLength);
	    				dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
	    			
	    				throw sof;    				
	    			}
			
			// Estimated part count is the ceiling of total length over message length, e.g. 350 /
			// 160 = 2.19 gives 3 parts; with vSMSMultiPart 2 this is rejected.
			double mulitParts = (double) smsMsgLength /SystemEnvironment.vSmsMessageLength;
			int countParts= new Double(Math.ceil(mulitParts)).intValue();
			if (countParts>SystemEnvironment.vSMSMultiPart){
				SmsOperationFailed sof = new SmsOperationFailed (11101, "Too many parts = "+countParts);
				dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
			
				throw sof;    
			}
			// Slots are filled from index 0 upward, with count as the current slot, so the filled
			// slots are always contiguous.
			StringBuffer[] msgParts = new StringBuffer[SystemEnvironment.vSMSMultiPart];
	    		
			int msgLength=0;
			int count=0;
	    			
			// First layout check: does header plus actions, with subject and addresses, fit in one
			// message?
			msgLength+=smsSubject.toString().length()+
				smsBody.length()+
				smsActions.toString().length()+
				SystemEnvironment.vSMSConnectorAddress.length()+
				upd.smsAddress.length();
				
			// Header and actions fit: when the data fits as well everything goes into a single
			// part; otherwise part 1 is header plus actions and part 2 is the trimmed data
			// followed by the id line.
			if(msgLength<=SystemEnvironment.vSmsMessageLength){
		    		smsBody.append(smsActions.toString());
				msgLength+=smsDataItems.length();
				if(msgLength<=SystemEnvironment.vSmsMessageLength){
		    			smsBody.append(smsDataItems.toString());
					{
						if(count> SystemEnvironment.vSMSMultiPart-1){
							SmsOperationFailed sof = new SmsOperationFailed (11101, "Too many parts = "+count);
							dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
						
							throw sof;    
						}
						msgParts[count]= new StringBuffer(smsBody.toString());
					}
				}
				else{
					{
						msgParts[count]= new StringBuffer(smsBody.toString());
						count++;
						// The check throws when count would index past the array, e.g.
						// vSMSMultiPart 2 with a layout needing a third slot.
						if(count> SystemEnvironment.vSMSMultiPart-1){
							SmsOperationFailed sof = new SmsOperationFailed (11101, "Too many parts = "+count);
							dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
						
							throw sof;    
						}
						msgParts[count]= new StringBuffer();
						msgParts[count].append(smsDataItems.toString().trim());
						msgParts[count].append("\n");
						// Every later part repeats "id:<workItemId>" so the receiver can tie it to
						// the work item.
						msgParts[count].append("id").append(":").append(wini.workItemId).append(";");
					}
				}
	    		}
	    		else{
			
				// Header and actions do not fit together, so the length is recomputed for header
				// plus data instead.
				msgLength=0;
				msgLength+=smsSubject.toString().length()+
					smsBody.toString().length()+
					smsDataItems.toString().length()+
					SystemEnvironment.vSMSConnectorAddress.length()+
					upd.smsAddress.length();
				// Header and data fit: part 1 is header plus data, part 2 is the id line plus
				// actions.
				if(msgLength<=SystemEnvironment.vSmsMessageLength){
		    			smsBody.append(smsDataItems.toString()); // part 1
					{
						msgParts[count]= new StringBuffer(smsBody.toString());
						count++;
						if(count> SystemEnvironment.vSMSMultiPart-1){
							SmsOperationFailed sof = new SmsOperationFailed (11101, "Too many parts = "+count);
							dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
						
							throw sof;    
						}
						msgParts[count]= new StringBuffer();
						msgParts[count].append("id").append(":").append(wini.workItemId).append(";");
						msgParts[count].append("\n");
						msgParts[count].append(smsActions.toString());
					}
				}
				else{{
			
						// Neither pairing fits, so the header goes alone into part 1 and actions
						// and data are arranged in the following parts.
						msgParts[count]= new StringBuffer(smsBody.toString());
						count++;
						if(count> SystemEnvironment.vSMSMultiPart-1){
							SmsOperationFailed sof = new SmsOperationFailed (11101, "Too many parts = "+count);
							dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
						
							throw sof;    
						}
						msgLength=0;
						msgLength+=smsActions.toString().length()+
							smsDataItems.toString().length()+
							upd.smsAddress.length()+
							SystemEnvironment.vSMSConnectorAddress.length()+
							smsSubject.length();
						// Actions and data together fit: part 2 is the id line plus both;
						// otherwise part 2 is the id line plus actions and part 3 is the data plus
						// the id line.
						if(msgLength<=SystemEnvironment.vSmsMessageLength){
		    					smsActions.append(smsDataItems.toString ()); // part 2
							{
								msgParts[count]= new StringBuffer();
								msgParts[count].append("id").append(":").append(wini.workItemId).append(";");
								msgParts[count].append("\n");
								msgParts[count].append(smsActions.toString());
							}
						}
						else{
		    					msgParts[count]= new StringBuffer();
							msgParts[count].append("id").append(":").append(wini.workItemId).append(";");
							msgParts[count].append("\n");
							msgParts[count].append(smsActions.toString());
							count++;
							if(count> SystemEnvironment.vSMSMultiPart-1){
								SmsOperationFailed sof = new SmsOperationFailed (11101, "Too many parts = "+count);
								dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
							
								throw sof;    
							}
			    				msgParts[count]= new StringBuffer();
							msgParts[count].append(smsDataItems.toString().trim());
							msgParts[count].append("\n");
							msgParts[count].append("id").append(":").append(wini.workItemId).append(";");
							
						}
					}
				}
	    		}
	    	
			// Counts the filled slots so every subject can read "i of n".
			int parts =0;
	    		for(int i = 0; i<SystemEnvironment.vSMSMultiPart; i++){
	    			if(msgParts[i]!=null)
	    				parts++;
	    		}
			// each part gets the base subject plus its own part counter
			String baseSubject = smsSubject.toString();
			for(int i = 0; i<SystemEnvironment.vSMSMultiPart; i++){
	    			if(msgParts[i]!=null){
	    				SmsMessage smsMsgStruct = new SmsMessage();
				
	    				smsMsgStruct.from = SystemEnvironment.vSMSConnectorAddress;
	    				smsMsgStruct.tolist = new String[1];
	    				smsMsgStruct.tolist[0] = upd.smsAddress;
	    				smsMsgStruct.cclist= new String[0];
	    				smsMsgStruct.bcclist = new String[0];
				
	    				smsMsgStruct.mimeType = "text/plain";
				
					smsMsgStruct.message = msgParts[i].toString();
					StringBuffer partSubject = new StringBuffer(baseSubject);
					// Example: subject "Order" for the first of two parts gives "Order(1 of 2 )";
					// numbering stays consecutive because the slots are contiguous.
					partSubject.append("(").append(i+1).append(" of ").append(parts).append(" )");
					smsMsgStruct.subject = partSubject.toString();
					
					try {
					    // Parts go out in order; a send failure throws after the earlier parts
					    // were already sent, and the later parts are not sent.
					    if (svcs.gna.smsAdapter != null)
	    							svcs.gna.smsAdapter.sendSMS (smsMsgStruct);
					} catch (Exception ex) {
						// Create SmsOperationFailed inst.
						SmsOperationFailed sof = new SmsOperationFailed (11101, ex);
					
						dLog.prn (0, "constructMultiPartSmsMsg: " + sof.getMessage ());
		
						throw sof;
					}
	    			}
	    		}
	}
		
}
