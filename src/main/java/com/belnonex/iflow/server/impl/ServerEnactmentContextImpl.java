/*
 * Gives process instance scripts a view of one process instance and one of its activity instances.
 * Every operation is delegated to the BaseProcessInstanceIntf passed at construction, and the
 * activity methods pass the stored activity instance id. Some getters swallow failures and return
 * a default. Most other wrapped calls log the failure and rethrow it as a ServerOperationFailed
 * with a message number. Script evaluation shares one lazily created JavaScriptUtil bound to this
 * context, and the address-list form of sendEmail uses it to turn list entries into addresses.
 */
package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;

import java.util.StringTokenizer;
import java.util.Vector;

/* 
* a class that implements the ServerEnactmentContext interface for process instance scripts
*/
public class ServerEnactmentContextImpl implements ServerEnactmentContext {

    /**
     * The three levels that setProcessPriority snaps any requested priority to.
     */
    private static final int PRIORITY_HIGH = 16;

    private static final int PRIORITY_MEDIUM = 8;

    private static final int PRIORITY_LOW = 0;

    private static DebugLog dLog = new DebugLog( "ServerEnactmentContext" );
    
    /**
     * Set once in the constructor and never null afterwards, so the other methods call it without
     * checking.
     */
    private BaseProcessInstanceIntf processInstance = null;    
    
    /**
     * Stays -1 only if the caller passes -1. It is handed unchanged to every per-activity call on
     * processInstance.
     */
    private long activityInstanceId = -1;
    /**
     * Created on the first evaluateScript call and reused for the life of this context.
     */
    private JavaScriptUtil jsu = null;
    
    /**
     * @param procInst
     * @param activityId
     * @throws Exception
     */
     public ServerEnactmentContextImpl( BaseProcessInstanceIntf procInst, long activityId ) throws Exception {
        // The trace line tests procInst for null itself, because it runs before the null check
        // below and reads the element id.
        if (DebugLog.TRACE_INF && procInst != null)
            dLog.prn("ServerEnactmentContext(ProcessInstance Id :" + procInst.getTWFElementId() + "," 
                     + "ActivityInstance Id : " + activityId + ")");
        
        // A null process instance is logged and rejected here, so no object is ever built without
        // one.
        if( procInst == null ) {
            ServerOperationFailed sof = new ServerOperationFailed( 0, "ProcessInstance is null" );
            dLog.prn( 0, new StringBuffer().append( "ServerEnactmentContextImpl: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
        processInstance = procInst;
        activityInstanceId = activityId;
     }
            
    
    //implemented methods
    public String getActor() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getActor()");
        return processInstance.getActivityActor( activityInstanceId );
    }

    public long getCurrentProcessId() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getCurrentProcessId()");
        return processInstance.getTWFElementId();
    }

    public String getProcessName() {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessName()");
        // Any failure is hidden from the script and turned into an empty string; the title and
        // description getters do the same.
        try {
            return processInstance.getProcessName();
        } catch( Exception e ) {
            return "";          
        }
    }

    public String getProcessTitle() {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessTitle()");
        try {
            return processInstance.getProcessTitle();
        } catch ( Exception e ) {
            return "";
        }
    }

    public String getProcessDescription() {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessDescription() ");
        try {
            return processInstance.getProcessDescription();
        } catch ( Exception e ) {
            return "";
        }
    }

    public int getProcessPriority() {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessPriority()");
        // Returns -1 on any failure, which lies outside the 0, 8 and 16 levels that
        // setProcessPriority stores.
        try {
            return processInstance.getProcessPriority();
        } catch ( Exception e ){
            return -1;
        }
    }

    public String[] getProcessOwners() {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessOwners()");
        // Returns null on failure, so callers cannot tell a failure apart from an owners list that
        // is itself null.
        try {
            return processInstance.getOwners();
        } catch ( Exception e ){
            return null;
        }
    }

    public void setProcessName( String name ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setProcessName( name )");
        processInstance.setProcessName( name );
    }

    public void setProcessTitle( String title ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setProcessTitle( title )");
        processInstance.setProcessTitle( title );
    }

    public void setProcessDescription( String description ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setProcessDescription( description )");
        processInstance.setProcessDescription( description );
    }

    public void setProcessPriority( int priority ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setProcessPriority( priority )");
        
        // map priority to one of 0, 8 or 16
        if( priority >= PRIORITY_HIGH ) {
            priority = PRIORITY_HIGH;
        } else if( priority >= PRIORITY_MEDIUM ) {
            priority = PRIORITY_MEDIUM;
        } else {
            priority = PRIORITY_LOW;
        }      

        processInstance.setProcessPriority( priority );
    }

    public void setProcessOwners( String[] users ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setProcessOwners( users )");
        
        processInstance.setProcessOwners( users );
    }

    public void setOwners( String[] users ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setOwners( users )");
        
        processInstance.setOwners( users );
    }
    
    public String getProcessAttribute( String name ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessAttribute(name )");
        return processInstance.getOneProcessDataSetElement( name );        
    }

    /**
     * Translates the numeric type from getProcessAttributeType into a name; for example, 9 gives
     * "date" and 8 gives "bigdecimal". The -1 returned for a missing attribute, and any unlisted
     * code, give null. A failure from the numeric lookup is already a ServerOperationFailed and
     * gets wrapped a second time here.
     */
    public String getProcessAttributeStringType( String udaName ) throws Exception {
        if( DebugLog.TRACE_INF )
            dLog.prn( "getProcessAttributeType( udaName )" );
        try {
            int intType = getProcessAttributeType( udaName );
            String stringType = "";
            switch( intType ) {
              case 0: 
                     stringType = "boolean";
                     break;
              case 2: 
                     stringType = "integer";
                     break;
              case 4:
                     stringType = "long";
                     break;
              case 1:
                     stringType = "string";
                     break;
              case 8:
                     stringType = "bigdecimal";
                     break;
              case 9:
                     stringType = "date";
                     break;
              case 3:
                     stringType = "float";
                     break;
              default:
                     stringType = null;
                     break;
            }
            return stringType;                               
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10075, e );
            dLog.prn( 0, new StringBuffer().append( "getProcessAttributeType: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
    }
    
    public int getProcessAttributeType( String udaName ) throws Exception {
        if( DebugLog.TRACE_INF )
            dLog.prn( "getProcessAttributeType( udaName )" );
        try {
            // Asks for just the one name and reads the type of the first returned entry. A null
            // result means the attribute was not found and gives -1.
            NameValueStruct[] nvsList = processInstance.getProcessDataSetElements( new String[]{ udaName } );
            if( nvsList != null ) {
                return nvsList[0].ve.type;
            }
            return -1;
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10075, e );
            dLog.prn( 0, new StringBuffer().append( "getProcessAttributeType: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
    }
    public NameValueStruct[] getProcessDataSetElements( String[] udaNames ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessDataSetElements( udaName )");
        return processInstance.getProcessDataSetElements( udaNames );
    }

    public AVLElement[] getAllProcessAttributes() throws Exception {        
        // Passes null as the filter argument and writes no trace line, unlike the other accessors.
        return processInstance.getAllProcessDataSetElements( null );
    }

    public void setProcessAttribute( String name, String value ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setProcessAttribute( name, value )");
        
        try {
            // Failures are logged and rethrown as message 10044, with the original exception
            // inside.
            processInstance.setOneProcessDataSetElement( name, value );
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10044, e );
            dLog.prn( 0, new StringBuffer().append( "setProcessAttribute: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }        
    }
    
    public String[] getAllAttributeNames() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getAllAttributeNames()");    
        
        try {    
            // Reads the full instance details and decodes the raw bytes of the data set to get the
            // names. The names come back in the order NameValueSet.getAll returns them.
            ProcessInstanceStruct procInstStruct = processInstance.getAllDetails( null );
            NameValueSet nv = NameValueSet.convertFromByteArray( procInstStruct.dataSet.value );
            NameValueStruct[] nvs = nv.getAll();           
            String[] names = new String[nvs.length];            
            for( int i = 0; i < nvs.length; i++ ) {
                names[i] = nvs[i].name;
            }
            return names;
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10075, e );
            dLog.prn( 0, new StringBuffer().append( "getAllAttributeNames: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }        
    }
    
    public String getProcessInitiator() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessInitiator()");
        return processInstance.getProcessInitiator();
    }

    public String getAttachment( String attachmentName ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getAttachment()");
        try {
            String attachment = null;
            // Scans the whole attachment list and returns the value of the first entry whose name
            // matches exactly, with case counting. It returns null when nothing matches or the
            // list is null.
            NameValueStruct[] nvsList = processInstance.getAttachments( null );
            if( nvsList != null ) {
                for( int i = 0; i < nvsList.length; i++ ) {
                    if( nvsList[i].name.equals( attachmentName ) ) {
                        attachment = nvsList[i].ve.value;
                        break;
                    }
                }
            }
            return attachment;                      
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10025, e );
            dLog.prn( 0, new StringBuffer().append( "getAttachment: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
    }
    
    public String[] getAllAttachmentNames() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getAllAttachmentNames()");
        try {
            String[] attachmentNames = null;
            NameValueStruct[] nvsList = processInstance.getAttachments( null );
            // A null attachment list gives null here, not an empty array.
            if( nvsList != null ) {
                attachmentNames = new String[nvsList.length];
                for( int i = 0; i < nvsList.length; i++ ) {
                    attachmentNames[i] = nvsList[i].name;
                }
            }
            return attachmentNames;                      
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10025, e );
            dLog.prn( 0, new StringBuffer().append( "getAllAttachmentNames: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }        
    }
    
    public void addAttachment( String attachmentName, String attachmentPath ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("addAttachment(attachmentName , attachmentPath )");        
        processInstance.addAttachment( attachmentName, attachmentPath, null );
    }

    public void deleteAttachment( String attachmentName ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("deleteAttachment( attachmentName)");        
        processInstance.deleteAttachment( attachmentName, null );
    }

    public String[] getGroupMembers( String groupName ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getGroupMembers( groupName )");        
        return processInstance.getMembers( groupName );
    }

    public long getCurrentActivityId() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getCurrentActivityId()");
        return activityInstanceId;
    }

    public String[] getActivityAssignees() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getActivityAssignees()");
        return processInstance.getActivityAssignees( activityInstanceId );
    }

    public void setActivityAssignees( String[] assignees ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("setActivityAssignees(assignees )");
        // The given assignees go through setActivityInterSctionAssignees for the stored activity
        // instance.
        processInstance.setActivityInterSctionAssignees( activityInstanceId, assignees );
    }

    public String getActivityName() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getActivityName()");
        return processInstance.getActivityName( activityInstanceId );
    }

    public String getProcessDefinitionId() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessDefinitionId()");
        // The numeric definition id is returned as a decimal string.
        return Long.toString( processInstance.getProcessDefinitionId() );
    }

    public String getProcessDefinitionName() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getProcessDefinitionName()");
        return processInstance.getProcessDefinitionDetails().label;
    }

    public String[] getChoices() throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("getChoices()");
        try {
            // Each choice arrow leaving the current activity gives its label, in the order
            // returned.
            ArrowInstanceStruct[] ais = processInstance.getChoiceArrowInstances( activityInstanceId, null );
            String[] choices = null;
            if( ais != null ) {
                choices = new String[ais.length];
                for( int i = 0; i < ais.length; i++ ) {
                    choices[i] = ais[i].label;
                }
            } else {
                // This exception is thrown inside the try, so the catch below wraps it once more
                // as 10015. Callers then see a nested ServerOperationFailed.
                ServerOperationFailed sof = new ServerOperationFailed(10015, new StringBuffer().append("e ID: ").append(activityInstanceId).toString());
                throw sof;
            }            
            return choices;    
            
        } catch( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 10015, e );
            dLog.prn( 0, new StringBuffer().append( "getChoices: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
    }

    public void sendEmail( String to, String from, String cc, String bcc, String subject, String body ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn(new StringBuffer().append("sendEmail() to =").append(to).toString());
        try {
            // Each of to, cc and bcc becomes a one-element list exactly as given, with no
            // splitting or script evaluation. The MIME type is always text/plain.
            EmailMessage emailMsgStruct = new EmailMessage();            
            emailMsgStruct.from                  = from;            
            emailMsgStruct.tolist                = new String[1];
            emailMsgStruct.tolist[0]             = to;
            emailMsgStruct.cclist                = new String[1];
            emailMsgStruct.cclist[0]             = cc;
            emailMsgStruct.bcclist               = new String[1];
            emailMsgStruct.bcclist[0]            = bcc;
            emailMsgStruct.message               = body;
            emailMsgStruct.subject               = subject;
            emailMsgStruct.mimeType              = "text/plain";   
            
            processInstance.sendEmail( emailMsgStruct );  
                    
        } catch ( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 19613, e );
            dLog.prn( 0, new StringBuffer().append( "sendEmail: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
    }

    /**
     * Splits to, cc and bcc on ';' and handles each entry alone. An entry starting with 'C' is a
     * literal address with that prefix removed; any other entry is run as a script and its trimmed
     * result is used. For example, "Cann@host;getOwner()" gives "ann@host" plus the script result.
     * A list with no tokens, such as "" or ";", is stored as one entry unchanged. A null list
     * makes StringTokenizer throw, which is reported as 19613.
     */
    public void sendEmail( String to, String from, String cc, String bcc, String subject, String body, String mimeType ) throws Exception {
        if (DebugLog.TRACE_INF)
            dLog.prn("sendEmail()");
        try {
            StringBuffer jScriptBuff = new StringBuffer();
            // The buffer starts empty, so this length is 0. Resetting to it before each entry
            // means the script text is only the current token.
            int jScriptBuffTrimLen = jScriptBuff.length();
            EmailMessage emailMsgStruct = new EmailMessage();
            int count = 0;
            StringTokenizer st = new StringTokenizer(to,";");
            if(st.countTokens() > 0) {
                // The array is sized from the token count before the loop, so count ends exactly
                // at its length after the last token.
                emailMsgStruct.tolist = new String[st.countTokens()];
                while(st.hasMoreTokens()) {
                    String toStr = st.nextToken();
                    if(toStr == null || toStr.length() == 0) {
                        //do nothing here
                    } else {
                        if (toStr.charAt(0) == 'C'){
                            toStr = toStr.substring(1);
                        }
                        else {
                            // evaluate the entry as a script
                            jScriptBuff.setLength(jScriptBuffTrimLen);
                            jScriptBuff.append(toStr);
                            toStr = jScriptBuff.toString();
                            Object result = evaluateScript(toStr, "email script");
                            toStr = result.toString().trim();
                        }
                    }
                    emailMsgStruct.tolist[count++]   = toStr;
                }
            } else {
                emailMsgStruct.tolist                = new String[1];
                emailMsgStruct.tolist[0]             = to;
            }
            // count is reset so the cc array fills from index 0. The same reset is done again
            // before the bcc list.
            count = 0;
            st = new StringTokenizer(cc,";");
            if(st.countTokens() > 0) {
                emailMsgStruct.cclist = new String[st.countTokens()];
                while(st.hasMoreTokens()) {
                    String ccStr = st.nextToken();
                    if(ccStr == null || ccStr.length() == 0) {
                        //do nothing here
                    } else {
                        if (ccStr.charAt(0) == 'C'){
                            ccStr = ccStr.substring(1);
                        }
                        else {                        
                            jScriptBuff.setLength(jScriptBuffTrimLen);
                            jScriptBuff.append(ccStr);
                            ccStr = jScriptBuff.toString();
                            Object result = evaluateScript(ccStr, "email script");
                            ccStr = result.toString().trim(); 
                        }
                    }
                    emailMsgStruct.cclist[count++] = ccStr;
                }
            } else {
                emailMsgStruct.cclist                = new String[1];
                emailMsgStruct.cclist[0]             = cc;
            }
            count = 0;
            st = new StringTokenizer(bcc,";");
            if(st.countTokens() > 0) {
                emailMsgStruct.bcclist = new String[st.countTokens()];
                while(st.hasMoreTokens()) {
                    String bccStr = st.nextToken();
                    if(bccStr == null || bccStr.length() == 0) {
                        //do nothing here
                    }
                    else {
                        if (bccStr.charAt(0) == 'C'){
                            bccStr = bccStr.substring(1);
                        }
                        else {
                            jScriptBuff.setLength(jScriptBuffTrimLen);
                            jScriptBuff.append(bccStr);
                            bccStr = jScriptBuff.toString();
                            Object result = evaluateScript(bccStr, "email script");
                            bccStr = result.toString().trim();
                        }
                    }
                    emailMsgStruct.bcclist[count++] = bccStr;
                }
            } else {
                emailMsgStruct.bcclist               = new String[1];
                emailMsgStruct.bcclist[0]            = bcc;
            }
            
            emailMsgStruct.from                  = from;
            emailMsgStruct.message               = body;
            emailMsgStruct.subject               = subject;
            
            // A null MIME type falls back to text/plain, the same as the six-argument overload.
            if(mimeType == null){
                emailMsgStruct.mimeType = "text/plain";
            }else{
                emailMsgStruct.mimeType              = mimeType;
            }
            
            if (DebugLog.TRACE_INF)
                dLog.prn(2, new StringBuffer().append("email struct ").append(emailMsgStruct.toString()).toString());
            processInstance.sendEmail( emailMsgStruct );
        } catch ( Exception e ) {
            ServerOperationFailed sof = new ServerOperationFailed( 19613, e );
            dLog.prn( 0, new StringBuffer().append( "sendEmail: " ).append( sof.getMessage() ).toString() );
            throw sof;
        }
    }

    /**
     * The first call creates a JavaScriptUtil bound to this context, so scripts can reach these
     * same accessors. Later calls reuse it.
     */
    public String evaluateScript( String script, String name ) throws Exception {
      if(DebugLog.TRACE_INF)
          dLog.prn(new StringBuffer().append("evaluateScript: script : ").append(script).append("name :").append(name).toString());
      if(null == jsu){
            jsu = new JavaScriptUtil(this);
      }
      return jsu.evaluateScript(script, name);
    }
    
    /**
     * Splits on every comma and trims each part. Empty fields between commas are kept, but a
     * trailing comma adds nothing. For example, "a, b,,c" gives ["a","b","","c"] and "a," gives
     * ["a"]. A null or empty input gives an empty array.
     */
    public String[] splitString(String commaList) throws Exception {
      if(DebugLog.TRACE_INF)
        dLog.prn("splitString(commaList)");
      if(commaList == null || commaList.length() == 0) {
          return new String[0];
      }
      // split on commas; each part is trimmed below
      Vector parts = new Vector();
      int startPos = 0;
      int pos = commaList.indexOf(',');
      // Each pass takes the text from startPos up to the next comma, then moves startPos past that
      // comma.
      while (pos >= 0 && startPos < commaList.length()) {
          parts.add(commaList.substring(startPos, pos));
          startPos = pos + 1;
          pos = commaList.indexOf(',', startPos);
      }
      // Adds the text after the last comma, if there is any.
      if (startPos < commaList.length()) {
          parts.add(commaList.substring(startPos));
      }
      int num = parts.size();
      String[] result = new String[num];
      for (int i = 0; i < num; i++) {
          result[i] = ((String) parts.elementAt(i)).trim();
      }
      return result;        
    }

    /**
     * Joins with a bare comma and no spaces, so ["a","b"] gives "a,b" and an empty array gives "".
     * Because splitString trims, joining its result can differ from the original: "a, b" comes
     * back as "a,b".
     */
    public String joinString(String[] stringArray) throws Exception {      
      if(DebugLog.TRACE_INF)
        dLog.prn("joinString(stringArray)");
      StringBuffer res = new StringBuffer();
      for(int i=0; i <stringArray.length; i++){
          res.append(stringArray[i]);
          if(i < (stringArray.length -1)){
              res.append(",");
          }
      }      
      return res.toString();
    }
}
