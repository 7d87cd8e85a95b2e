package com.belnonex.iflow.rules;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

/**
 * Exposes the enactment context to rules. Every accessor forwards to iFlowEContext, so it must be
 * set before a rule calls in. Both fireIFlowRules implementations set it before firing.
 */
public class RulesEngineBase implements RulesEngineIntf {
	
	  /**
	   * Overwritten on every firing, so it holds the context of the most recent call.
	   */
	  public IflowEnactmentContextIntf    iFlowEContext = null;
	    
	    //DebugLog instance
	    /** Debug logger. */ 
	    public static DebugLog    dLog = new DebugLog("RulesEngineImpl");
	    
	    /**
	     * Lower bounds for the negative accumulation in parseInt and parseLong.
	     */
	    private static final int  INT_MIN_VALUE = Integer.MIN_VALUE;
	    private static final int  INT_MAX_VALUE = Integer.MAX_VALUE;

	    private static final long LONG_MIN_VALUE = Long.MIN_VALUE;
	    private static final long LONG_MAX_VALUE = Long.MAX_VALUE;
	    
	    String name = null;

	    /**
	     * Get Current Process Id, it displays the id of current process.
	     * This attribute Identifies the Process.
	     */
	    public String getCurrentProcessId(){
	        if (dLog.TRACE_INF) dLog.prn("getCurrentProcessId()");
	        return iFlowEContext.getCurrentProcessId();
	    } 

	    /**
	     * Get Current Activity Id, displays the id of current activity.
	     * This attribute Identifies an Activity within a Process.
	     */
	    public String getCurrentActivityId(){
	        if (dLog.TRACE_INF) dLog.prn("getCurrentActivityId()");
	        return iFlowEContext.getCurrentActivityId();
	    }
	    
	    /**
	     * Get Current Activity name, displays the name of current activity.
	     */
	    public String getCurrentActivityName(){
	        if (dLog.TRACE_INF) dLog.prn("getCurrentActivityName()");
	        return iFlowEContext.getCurrentActivityName();
	    }
	    
	    /**
	     * Get Current Action type, displays the name of current action type
	     */
	    public int getCurrentActionType(){
	        if (dLog.TRACE_INF) dLog.prn("getCurrentActionType()");
	        return iFlowEContext.getCurrentActionType();
	    }

	    /**
	     * Get Process Definition name, displays the subject name of current process definition
	     */
	    public String getProcessDefinitionName(){
	        if (dLog.TRACE_INF) dLog.prn("getProcessDefinitionName()");
	        return iFlowEContext.getProcessDefinitionName();
	    }
	    
	    /**
	     * Get Process Definition identifier of the current process definition
	     */
	    public String getProcessDefinitionIdentifier(){
	        if (dLog.TRACE_INF) dLog.prn("getProcessDefinitionIdentifier()");
	        return iFlowEContext.getProcessDefinitionIdentifier();
	    }
	    
	    /**
	     * Get the members of the given role
	     * @param pGroupId role name
	     */
	    public String getMembers(String pGroupId) throws Exception{
	        if (dLog.TRACE_INF) dLog.prn("getMembers(" + pGroupId + ")");
	        return iFlowEContext.getMembers(pGroupId);
	    }
	    
	    public String getActivityAssignees( String   pActivityNameOrId ) throws Exception{
	        if (dLog.TRACE_INF) dLog.prn("getActivityAssignees(" + pActivityNameOrId + ")");
	        return iFlowEContext.getActivityAssignees(pActivityNameOrId);
	    }

	    /**
	     * Set the Activity Assignees
	     */
	    public void setActivityAssignees(String   pActivityAssignees) throws Exception{
	        if (dLog.TRACE_INF) dLog.prn("setActivityAssignees(" + pActivityAssignees + ")");
	        iFlowEContext.setActivityAssignees(pActivityAssignees);  
	    }

	    /**
	     * Get Process Attribute value from the name
	     * @param pAttribute
	     */
	    public String getProcessAttribute(String pAttribute) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessAttribute(name)");
	        return iFlowEContext.getProcessAttribute(pAttribute);
	    }
	    
	    /**
	     * Get the Process Attribute with data type integer  from the name.
	     * Note: a missing or unparsable value is defaulted to Zero.
	     * @param pAttribute
	     */	    
	    public int getProcessAttributeInt(String pAttribute) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessAttribute(name)");
	        // A missing or unparsable value yields 0, so 0 cannot be told apart from an absent
	        // attribute.
	        return parseInt( getProcessAttribute(pAttribute));
	    }
	    
	    /**
	     * Get the Process Attribute with data type Long  from the name.
	     * Note: a missing or unparsable value is defaulted to Zero.
	     * @param pAttribute
	     */
	    public long getProcessAttributeLong(String pAttribute) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessAttribute(name)");
	        return parseLong( getProcessAttribute(pAttribute));
	    }
	    
	    /**
	     * Get the Process Attribute with data type Float from the name.
	     * Note: a missing or unparsable value is defaulted to Zero.
	     * @param pAttribute
	     */	    
	    public float getProcessAttributeFloat(String pAttribute) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessAttribute(name)");
	        return parseFloat( getProcessAttribute(pAttribute));
	    }
	    
	    /**
	     * Get the Process Attribute with data type Boolean  from the name.
	     * @param pAttribute
	     */
	    public boolean getProcessAttributeBoolean(String pAttribute) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessAttribute(name)");
	        // Only "true", in any case and with surrounding blanks, gives true. Null, blank and
	        // any other text give false.
	        return parseBool( getProcessAttribute(pAttribute));
	    }
	    

	    /**
	     * set the Process attribute at instance scope level.
	     * @param pAttribute name of the process attribute
	     * @param pAttributeType type of the process attribute
	     * @param pAttributeValue value of the process attribute
	     */
	    public void setProcessAttribute(String pAttribute, String pAttributeType, String pAttributeValue) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessAttribute(" + pAttribute + "," + pAttributeType + "," + pAttributeValue );
	        iFlowEContext.setProcessAttribute(pAttribute, pAttributeType, pAttributeValue);
	    }

	    /**
	     * Gets the priority of the process.
	     * @return Process priority
	     */
	    public int getProcessPriority() throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessPriority()");
	        return iFlowEContext.getProcessPriority();
	    }
	    
	    /**
	     * Set the currently executing Process priority.
	     * @param pPriority
	     */
	    public void setProcessPriority(int pPriority) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("setProcessPriority(" + pPriority + ")");
	        iFlowEContext.setProcessPriority(pPriority);
	    }

	    /**
	     * get the Process title for the currently executing process
	     */
	    public String getProcessTitle() throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessTitle()");
	        return iFlowEContext.getProcessTitle();
	    }

	    /**
	     * Set the process title for the currently executing process
	     */
	    public void setProcessTitle(String pTitle) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("setProcessTitle()");
	        iFlowEContext.setProcessTitle(pTitle);
	    }

	    /**
	     * get the current Process Owners
	     */
	    public String getProcessOwners() throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessOwners()");
	        return iFlowEContext.getProcessOwners();
	    }
  
	    /**
	     * get the process initiator name
	     */	    
	    public String getProcessInitiator() throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessInitiator()");
	        return iFlowEContext.getProcessInitiator();
	    }

	    /**
	     * get the current Process description
	     */	    
	    public String getProcessDescription() throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessDescription()");
	        return iFlowEContext.getProcessDescription();
	    }
	    
	    /**
	     * set the current Process description
	     */	    
	    public void setProcessDescription(String pProcessDescription) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("setProcessDescription(" + pProcessDescription + ")");
	        iFlowEContext.setProcessDescription(pProcessDescription);
	    }

	    /**
	     * get the current Process Name
	     */	    
	    public String getProcessName() throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getProcessName()");
	        return iFlowEContext.getProcessName();
	    }

	    /**
	     * set the current Process Name
	     */	    
	    public void setProcessName(String pProcessName) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("setProcessName(" + pProcessName + ")");
	        iFlowEContext.setProcessName(pProcessName);
	    }	    

	    /**
	     * returns members of the given group
	     */	    
	    public String getGroupMembers(String pGroupId) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getGroupMembers(" + pGroupId + ")");
	        return iFlowEContext.getGroupMembers(pGroupId);
	    }

	    /**
	     * returns the activity actor
	     */	    
	    public String getActivityActor( String pActivityNameOrId ) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("getActivityActor(" + pActivityNameOrId + ")");
	        return iFlowEContext.getActivityActor(pActivityNameOrId);
	    }
	    
	    /**
	     * set process owners
	     * @param pParticipants 
	     */	    
	    public void setProcessOwners(String pParticipants) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("setProcessOwners(" + pParticipants + ")");
	        iFlowEContext.setProcessOwners(pParticipants);
	    }

	    /**
	     * adds attachment to process
	     * @param pDocumentType 
	     */	    
	    public void addAttachment( String pDocumentType, String pAttachmentName) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("addAttachment(" + pDocumentType + "," + pAttachmentName + ")");
	        iFlowEContext.addAttachment( pDocumentType, pAttachmentName);
	    }

	    /**
	     * delete attachment
	     * @param pDocumentNameOrFileExt 
	     */	    
	    public void deleteAttachment( String pDocumentNameOrFileExt) throws Exception{
	        if( dLog.TRACE_INF )dLog.prn("deleteAttachment(" + pDocumentNameOrFileExt+ ")");
	        iFlowEContext.deleteAttachment( pDocumentNameOrFileExt );
	    }	    	

	    /**
	     * parse integer without error checking, if needed please check using dummy text
	     * @param str
	     */
	    public int parseInt(String str) {
	        // Follows the usual decimal algorithm but returns 0 instead of throwing. Examples: "
	        // 42 " gives 42, "-2147483648" gives Integer.MIN_VALUE, "2147483648" gives 0, "+5"
	        // gives 0, "12a" gives 0.
	        int radix = 10;

	        // A null or blank string gives 0.
	        if ( str == null || str.trim().length()<=0 ) return 0;
	        str=str.trim();

	        int result = 0;
	        boolean negative = false;
	        int i = 0, len = str.length();
	        int limit;
	        int multmin;
	        int digit;

	        if (len > 0) {
	            char firstChar = str.charAt(0);
	            // Any leading character below '0' other than '-', such as '+', makes the result 0.
	            // Letters fall through to the digit check and fail there.
	            if (firstChar < '0') { // Possible leading "-"
	                if (firstChar == '-') {
	                    negative = true;
	                    limit = INT_MIN_VALUE;
	                } else
	                    return 0;
	                if (len == 1) // Cannot have lone "-"
	                           return 0;
	                i++;
	            } else {
	               // Positive values accumulate toward -MAX_VALUE, so the extra magnitude of
	               // MIN_VALUE is allowed only for negatives.
	               limit = -INT_MAX_VALUE;   
	            }
	            // For positive input multmin is -214748364. A result below it would overflow when
	            // multiplied by 10.
	            multmin = limit / radix;
	            if (i < len) {
	                digit = Character.digit(str.charAt(i++),radix);
	                if (digit < 0) {
	                    return 0;
	                } else {
	                    result = -digit;
	                }
	             }
	             while (i < len) {
	                // Accumulating negatively avoids surprises near MAX_VALUE
	                digit = Character.digit(str.charAt(i++),radix);
	                if (digit < 0) {
	                	return 0;
	                }
	                if (result < multmin) {
	                	return 0;
	                 }
	                result *= radix;
	                // Second overflow guard. For "2147483648", after nine digits result*10 is
	                // -2147483640, and limit+digit is -2147483647+8 = -2147483639. The result is
	                // below that, so 0 is returned.
	                if (result < limit + digit) {
	                	return 0;
	                }
	                result -= digit;
	            }
	        } else {
	            return 0;
	        }
	        if (negative) {
	            if (i > 1) {
	            	return result;
	            } else {	/* Only got "-" */
	            	return 0;
	            }
	        } else {
	            // Result is never below -MAX_VALUE on this path, so negating it cannot overflow.
	            return -result;
	        }
	    }

    /**
     * parse long without error checking, if needed please check using dummy text
     * @param str
     */
    public long parseLong(String str) {
        // Same rules as parseInt with long bounds. For example "9223372036854775808" gives 0.
        int radix = 10;
        
        if ( str == null || str.trim().length()<=0 ) return 0;
        str=str.trim();

        long result = 0;
        boolean negative = false;
        int i = 0, len = str.length();
        long limit;
        long multmin;
        int digit;
        
        if (len > 0) {
            char firstChar = str.charAt(0);
            if (firstChar < '0') { // Possible leading "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = LONG_MIN_VALUE;
                } else
                    return 0;

                if (len == 1) // Cannot have lone "-"
                           return 0;
                i++;
            } else {
               limit = -LONG_MAX_VALUE;   
            }
            multmin = limit / radix;
            if (i < len) {
                digit = Character.digit(str.charAt(i++),radix);
                if (digit < 0) {
                    return 0;
                } else {
                    result = -digit;
                }
            }
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(str.charAt(i++),radix);
                if (digit < 0) {
                    return 0;
                }
                if (result < multmin) {
                    return 0;
                }
                result *= radix;
                if (result < limit + digit) {
                    return 0;
                }
                result -= digit;
            }
        } else {
            return 0;
        }
        if (negative) {
            if (i > 1) {
                return result;
            } else {	/* Only got "-" */
                return 0;
            }
        } else {
            return -result;
        }
    }
	

    
    /**
     * parse float without error checking, if needed please check using dummy text
     * @param str
     */
    public float parseFloat(String str) {
        // Splits on the first '.' and parses both parts with parseLong. Exponents are not
        // accepted. For example "3.25" gives 3 + 25/100 = 3.25.
        if ( str == null || str.trim().length()<=0 ) return (float)0.0;
        str=str.trim();

        //Check for period
        int devider = str.indexOf('.');
        // Without a period the fraction becomes "00", i.e. zero, so "7" gives 7.0.
        if( devider == -1 ){
            str += ".00";
            devider = str.indexOf('.');
        }

        //Get the frac part from the given float number
        String fracStr = str.substring(devider+1);
        // A second period makes the text unparsable, so 0 is returned.
        if( fracStr.indexOf('.') != -1 ){
            return 0;
        }
        //Get the int part from the given float number
        String intPart = str.substring(0, devider);


        long numericPartValue = parseLong(intPart);
        // An unparsable int part gives 0; "0", "-0" or nothing before the period go on.
        if( numericPartValue == 0 && !intPart.matches("-?0*") ){
            return 0;
        }
        
        // A fraction with anything but digits makes the text unparsable, so 0 is returned.
        if( !fracStr.matches("[0-9]*") ){
            return 0;
        }
        // Digits past the 18th are below a float's precision and would overflow the long parts.
        if( fracStr.length() > 18 ) fracStr = fracStr.substring(0, 18);

        //Zooming frac part
        long fracPartDevider =1;
        // The divisor is 10 to the power of the fraction length, so leading zeros count: "3.05"
        // gives 5/100 = 0.05.
        for( int i=0;i < fracStr.length(); i++ ){
            fracPartDevider *=10;
        }

        long fracPartValue = parseLong(fracStr);

        //Get the float value
        double  floatVal = numericPartValue + (double) fracPartValue/fracPartDevider;
        // The fraction takes the sign of the int part: "-1.5" gives -1.5.
        if( intPart.startsWith("-") ){
            floatVal = numericPartValue - (double) fracPartValue/fracPartDevider;
        }

        // Summed in double, then narrowed to float.
        return (float) floatVal;
    }

    /**
     * parse boolean without error checking, if needed please check using dummy text
     * @param str
     */
    public boolean parseBool(String str) {
        if ( str == null || str.trim().length()<=0 ) return false;
        str=str.trim();
        return str.equalsIgnoreCase("true");     
    }
	    
}
