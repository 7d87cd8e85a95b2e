package com.belnonex.iflow.rules;

/**
 * This <code>RulesEngineIntf</code> interface is passed to the rules
 * engine to access the running instance of the process.
 */
public interface RulesEngineIntf {
	
	 /**
     * Get Current Process Id, it displays the id of current process.
     * This attribute Identifies the Process.
     */
    public String getCurrentProcessId() throws Exception  ;

    /**
     * Get Current Activity Id, displays the id of current activity.
     * This attribute Identifies an Activity within a Process.
     */
    public String getCurrentActivityId() throws Exception ;
    
    /**
     * Get Current Activity name, displays the name of current activity.
     */
    public String getCurrentActivityName() throws Exception ;
    
    /**
     * Get Current Action type, displays the name of current action type
     */
    public int getCurrentActionType() throws Exception ;

    /**
     * Get Process Definition name, displays the subject name of current process definition
     */
    public String getProcessDefinitionName() throws Exception ;
    
    /**
     * Get Process Definition identifier of the current process definition
     */
    public String getProcessDefinitionIdentifier() throws Exception ;
    
    /**
     * Get the members of the given role
     * @param pGroupId role name
     */
    public String getMembers(String pGroupId) throws Exception;
    
    /**
     * Returns the assignees of the activity given by name or id. RulesEngineBase forwards it
     * unchanged to the enactment context. All methods of this interface declare Exception, so
     * rules calling them must be ready for any failure of the context. In RulesEngineBase the
     * typed attribute getters return 0 or false for a missing or unparsable value instead of
     * throwing.
     */
    public String getActivityAssignees( String   pActivityNameOrId ) throws Exception;

    /**
     * Set the Activity Assignees
     */
    public void setActivityAssignees(String   pActivityAssignees) throws Exception;

    /**
     * Get Process Attribute value from the name
     * @param pAttribute
     */
    public String getProcessAttribute(String pAttribute) throws Exception;
    
    /**
     * Get the Process Attribute with data type integer  from the name.
     * @param pAttribute
     */        
    public int getProcessAttributeInt(String pAttribute) throws Exception;
    
    /**
     * Get the Process Attribute with data type Long  from the name.
     * @param pAttribute
     */
    public long getProcessAttributeLong(String pAttribute) throws Exception;
    
    /**
     * Get the Process Attribute with data type Float from the name.
     * @param pAttribute
     */            
    public float getProcessAttributeFloat(String pAttribute) throws Exception;
    
    /**
     * Get the Process Attribute with data type Boolean  from the name.
     * @param pAttribute
     */
    public boolean getProcessAttributeBoolean(String pAttribute) throws Exception;
    
    /**
     * set the Process attribute at instance scope level.
     * @param pAttribute name of the process attribute
     * @param pAttributeType type of the process attribute
     * @param pAttributeValue value of the process attribute
     */
    public void setProcessAttribute(String pAttribute, String pAttributeType, String pAttributeValue) throws Exception;

    /**
     * Gets the priority of the process.
     * @return Process priority
     */
    public int getProcessPriority() throws Exception;
    
    /**
     * Set the currently executing Process priority.
     * @param pPriority
     */
    public void setProcessPriority(int pPriority) throws Exception;

    /**
     * get the Process title for the currently executing process
     */
    public String getProcessTitle() throws Exception;

    /**
     * Set the process title for the currently executing process
     */
    public void setProcessTitle(String pTitle) throws Exception;

    /**
     * get the current Process Owners
     */
    public String getProcessOwners() throws Exception;
    
    /**
     * get the process initiator name
     */	    
    public String getProcessInitiator() throws Exception;

    /**
     * get the current Process description
     */	    
    public String getProcessDescription() throws Exception;
    
    /**
     * set the current Process description
     */	    
    public void setProcessDescription(String pProcessDescription) throws Exception;

    /**
     * get the current Process Name
     */	    
    public String getProcessName() throws Exception;

    /**
     * set the current Process Name
     */	    
    public void setProcessName(String pProcessName) throws Exception;	    

    /**
     * returns members of the given group
     */	    
    public String getGroupMembers(String pGroupId) throws Exception;

    /**
     * returns the activity actor
     */	    
    public String getActivityActor( String pActivityNameOrId ) throws Exception;
    
    /**
     * set process owners
     * @param pParticipants 
     */	    
    public void setProcessOwners(String pParticipants) throws Exception;

    /**
     * adds attachment to process
     * @param pDocumentType 
     */	    
    public void addAttachment( String pDocumentType, String pAttachmentName) throws Exception;

    /**
     * delete attachment
     * @param pDocumentNameOrFileExt 
     */	    
    public void deleteAttachment( String pDocumentNameOrFileExt) throws Exception;    
    
}
