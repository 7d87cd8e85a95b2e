/*
 * Builds workflow templates on a server through the admin API, runs an instance, drives its work
 * items, and records a pass or fail result for each API call it exercises. runTests is the only
 * entry point and fixes the call order: a deliberate bad login, the real login, and cleanup of the
 * earlier run's instances and plans by name. Then a sub-plan and a main plan are created and
 * instances are listed, suspended, resumed, reassigned, accepted and completed. The methods share
 * the recorder tr, the session wfSession and the created plan resultPlan. Each step reports
 * through tr and rethrows any exception it cannot absorb, which aborts the remaining steps.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.awt.Point;

/**
 * Test set whose runTests drives every step in sequence; the public step methods also take a
 * TestRecorder parameter, but all reporting goes through the tr field set by runTests.
 */
public class APITest implements TestSet {
	/**
	 * Recorder shared by every step and helper; it is assigned only in runTests, so calling any
	 * step method directly before runTests would dereference null.
	 */
	TestRecorder tr;
	/**
	 * Admin session used by every list, plan and reassignment call; testErrorMessage assigns a
	 * session whose login fails, logIn replaces it with a logged-in one, and logOut sets it back
	 * to null.
	 */
	WFAdminSession	wfSession;
	boolean loggedIn =false;
	String role = "Role";
	String server;
	String userName; 
	String password;
	String serverHost;
	long id;
	/**
	 * Holds the condition spec read from CONDITION1 in createTemplate, edited there and written
	 * back to the same node.
	 */
	ConditionSpec condSpec  = null;
	/**
	 * Timer definitions built in createTemplate; td goes on ACTIVITY2 and td1 on ACTIVITY3, and
	 * getJavaActions later reads both back through the plan's nodes rather than these fields.
	 */
	TimerDef td = null;
	TimerDef td1 = null;
	/**
	 * Set first by createSubTemplate to the sub-plan and then overwritten by createTemplate with
	 * the main plan; getJavaActions and getPlanVersionInfo read it, so they see the main plan only
	 * if createTemplate has run.
	 */
	Plan resultPlan = null;
	
	/**
	 * Name of the main plan and the value every instance and plan filter compares against; the
	 * sub-plan is named APITEST plus "_SUBPLAN", which must stay equal to the literal given to
	 * setSubPlanName in createTemplate.
	 */
	static final String APITEST="IFLOW_API_TEST";

	 /**
	  * Any change to this sequence must keep the data each step depends on: the plan must exist
	  * before listing, work items must be accepted before choices are made, and the Java action
	  * checks need the instance to have advanced past the delays and the subprocess.
	  */
	 public void runTests(TestRecorder ntr) throws Exception{
	tr = ntr;
	try{
		// Runs before logIn and needs no valid session; it leaves wfSession holding a session
		// whose login failed, which logIn then replaces.
		testErrorMessage();
		logIn();
		// Removes leftovers by plan name before anything is created, so the name filters in later
		// steps only see objects from this run.
		cleanup();
        // Must precede createTemplate because the SUBPROCESS1 node refers to the sub-plan by name.
        createSubTemplate();
		createTemplate(tr);
		getJavaActions(tr);
		getFirstList(tr);
		// Suspends the matching active instances; getMyProcessesAndResumeThemIfSuspended three
		// calls later resumes them, so the work item steps after it act on running instances.
		suspendMyActiveProcesses(tr);
		getMyInactiveProcesses(tr);		
		getAllInactiveProcesses(tr);
		getMyProcessesAndResumeThemIfSuspended(tr);
		getAllProcesses(tr);
		getAllActiveProcesses(tr);
		getAllArchivedProcesses(tr);
		getAllWorkItems(tr);
		// Reassigns ACTIVITY1 items away and the next call moves them back, so the accept and
		// choice steps that follow act on items in this session's work list.
		reassignWorkItems(tr);
		reassignWorkItemsToOriginalUser(tr);
		acceptMyWorkItems(tr);
		getMyAcceptedWorkItems(tr);
		getAllInactiveWorkItems(tr);
		getMyActiveWorkItems1(tr);
		// The sleeps give the server time to move the instance forward after the choices made in
		// the previous step, before the next list is read.
		Thread.sleep(2000);
		getMyCompletedWorkItems(tr);
		Thread.sleep(4000);
		completeMyActiveWorkItems(tr);
		Thread.sleep(2000);
		getMyDeclinedWorkItems(tr);
		getMyPlans(tr);
		getMyInactivePlans(tr);
		getAllPlans(tr);
		getAllArchivedPlans(tr);
		getPlanVersionInfo(tr);
		Thread.sleep(5000);
		// Runs last after a 5 s pause so the instance has passed through the nodes whose Java
		// actions write the data items being checked.
		checkJavaActionExecution();
		logOut();
	  } catch (Exception e){
		// logAndRethrow throws the same exception again, so the caller sees the failure; the
		// finally block still logs out first.
		logAndRethrow("Exception caught in APITest.runTests, test aborted", e);
	  } finally {
		try {
			// logOut nulls wfSession after a successful logout, so this call does nothing when the
			// try block already logged out, and retries only when the run aborted or the earlier
			// logout threw.
			logOut();
		} catch (Exception ex) {
			// Already logged by logOut; the original exception from the run is kept.
		}
	  }
	}
	
	/**
	 * Creates the plan that SUBPROCESS1 in the main plan runs: a Start node joined to an EXIT node
	 * by a single DONE arrow, plus two string data items.
	 */
	public boolean createSubTemplate() throws Exception{
		try {
	    	String planName = APITEST + "_SUBPLAN";
	    	Plan plan = WFObjectFactory.getPlan();
	    	plan.setWFSession(wfSession);
	    	plan.startEdit();
	    	// These data item names match the ones the main plan maps into SUBPROCESS1, so each
	    	// mapping element has a data item of the same name on this side.
	    	plan.addDataItemRef("SubprocessPrologueJAS","STRING","TEST");
	    	plan.addDataItemRef("SubprocessEpilogueJAS","STRING","TEST");
	    	
	    	plan.setName(planName);
	    	plan.setTitle(planName + " title");
	    	plan.setDesc(planName + " description");
			// Same plan identifier as the main plan.
			plan.setPlanIdentifier("Global");
			
	    	// Node type codes 0 and 1 are the same ones createTemplate passes for its Start and
	    	// EXIT nodes.
	    	Node startNode = plan.addNode("Start", 0);
	    	startNode.setPosition(new Point(50,100));

	    	Node exitNode = plan.addNode("EXIT", 1);
	    	exitNode.setPosition(new Point(150,100));

	    	startNode.addArrow("DONE", 0, exitNode);
	    	
	    	// createProcessDef returns the stored plan; assigning it to resultPlan only serves the
	    	// debug line below until createTemplate overwrites the field.
	    	resultPlan = plan.createProcessDef();
	    	
	    	debug("Sub template with id "+resultPlan.getId()+" created");
		} catch (Exception e){
			// logAndRethrow rethrows, so the return below is reached only on success.
			logAndRethrow("Failed in createSubTemplate", e);
		}

		return true;
	}
	
	/**
	 * Builds and stores the main plan and starts one instance of it. The graph is Start to
	 * ACTIVITY1 to CONDITION1, which branches to OR1 and OR2. OR1 leads to ACTIVITY2 and ACTIVITY3
	 * joined at AND1, then DELAY1, SUBPROCESS1 and EXIT; OR2 leads to ACTIVITY4 and ACTIVITY5
	 * joined at AND2, then DELAY2 and EXIT. Most nodes get a Java action set, and the values those
	 * actions leave in data items are checked at the end of the run.
	 */
	public boolean createTemplate(TestRecorder tr) throws Exception{
	  try{
		  
		String planName = APITEST;
    	// The sixteen action set and action array pairs are declared up front; actionSet14 and
    	// actions14 are the only pair left null.
    	JavaActionSet actionSet = null;
    	JavaAction[] actions = null;
    	JavaActionSet actionSet1 =null;
    	JavaAction[] actions1 = null;
    	JavaActionSet actionSet2 = null;
    	JavaAction[] actions2 = null;
    	JavaActionSet actionSet3 = null;
    	JavaAction[] actions3 = null;
		JavaActionSet actionSet4 = null;
		JavaAction[] actions4 = null;
		JavaActionSet actionSet5 = null;
		JavaAction[] actions5 = null;
		JavaActionSet actionSet6 = null;
		JavaAction[] actions6 = null;
		JavaActionSet actionSet7 = null;
		JavaAction[] actions7 = null;
		JavaActionSet actionSet8 = null;
		JavaAction[] actions8 = null;	
		JavaActionSet actionSet9 = null;
		JavaAction[] actions9 = null;
		JavaActionSet actionSet10 = null;
		JavaAction[] actions10 = null;
		JavaActionSet actionSet11 = null;
		JavaAction[] actions11 = null;
		JavaActionSet actionSet12 = null;
		JavaAction[] actions12 = null;   
		JavaActionSet actionSet13 = null;
		JavaAction[] actions13 = null;
		JavaActionSet actionSet14 = null;
		JavaAction[] actions14 = null;
		JavaActionSet actionSet15 = null;
		JavaAction[] actions15 = null;
			
		// A fresh plan opened for editing; nodes, data items and action sets are added to it
		// before createProcessDef stores it.
		Plan plan = WFObjectFactory.getPlan();
		plan.setWFSession(wfSession);
		plan.startEdit();
		// Each ...JAS data item starts as "TEST" and is named as both argument and return value of
		// its own action, so a changed value shows that the action ran; checkJavaActionExecution
		// compares the final values.
		plan.addDataItemRef("PlanInitJAS","STRING","TEST");    	
		plan.addDataItemRef("PlanCommitJAS","STRING","TEST");    	
		plan.addDataItemRef("ActPrologueJAS","STRING","TEST");    	
		plan.addDataItemRef("ActEpilogueJAS","STRING","TEST");    	
		plan.addDataItemRef("ActRoleJAS","STRING","TEST");    	
		plan.addDataItemRef("ConditionPrologueJAS","STRING","TEST");    	
		plan.addDataItemRef("ConditionEpilogueJAS","STRING","TEST");    	
		plan.addDataItemRef("OrEpilogueJAS","STRING","TEST"); 
		plan.addDataItemRef("AndEpilogueJAS","STRING","TEST");   
		plan.addDataItemRef("DelayPrologueJAS","STRING","TEST"); 
		plan.addDataItemRef("DelayEpilogueJAS","STRING","TEST"); 
		plan.addDataItemRef("TimerJAS","STRING","TEST"); 
		plan.addDataItemRef("SubprocessPrologueJAS","STRING","TEST");
		plan.addDataItemRef("SubprocessEpilogueJAS","STRING","TEST");
		// These two are referenced by name from the escalation timer action on ACTIVITY2, which
		// reads its user and group lists from them.
		plan.addDataItemRef("nameListAtt","STRING","iflow");   
		plan.addDataItemRef("groupListAtt","STRING","TWFAdminRole");
		// Argument for the optional bean action, whose result checkJavaActionExecution expects to
		// be "Hello, TEST!".
		plan.addDataItemRef("EjbUDA","STRING","TEST");    	
		plan.setName(planName);
		plan.setTitle(planName + " title");
		plan.setDesc(planName + " description");
		plan.setPlanIdentifier("Global");
		
		// Points only set the node layout; the arrows below define the flow.
		Node startNode = plan.addNode("Start", 0);
    	int startX = 50;
    	int startY = 100;

    	
    	//beginning of the process
    	//Start
    	startNode.setPosition(new Point(startX,startY));

    	//Activity1
    	Node firstActNode = plan.addNode("ACTIVITY1",2);
    	firstActNode.setPosition(new Point(startX+200,startY));
    	// Same role on ACTIVITY1 through ACTIVITY5; the groupListAtt data item carries the same
    	// role name.
    	firstActNode.setRole("TWFAdminRole");
    	firstActNode.setDesc("ACTIVITY1DESC");
    	
    	// Arrow labels are the choices a work item can make; the later steps call
    	// makeChoice("CHECK") on ACTIVITY1 and makeChoice("DONE") on ACTIVITY2 and ACTIVITY3,
    	// matching the labels set here.
    	startNode.addArrow("START", 0, firstActNode);
    	    	
    	//condition node1
    	Node conditionNode = plan.addNode("CONDITION1",5);
    	conditionNode.setPosition(new Point(startX+350,startY-15));
    	firstActNode.addArrow("CHECK",0,conditionNode);
    	
    	//Or1
    	Node orNode1 = plan.addNode("OR1",6);
    	orNode1.setPosition(new Point(startX+150,startY+150));
    	conditionNode.addArrow("OR1", 0, orNode1);

    	//Or2
    	Node orNode2 = plan.addNode("OR2",6);
    	orNode2.setPosition(new Point(startX+550,startY+150));
    	conditionNode.addArrow("OR2", 0, orNode2);
    	
    	//set condition prologue JAS
    	condSpec=conditionNode.getConditionSpec();
    	// The condition is evaluated on the ConditionPrologueJAS data item, which is also the
    	// argument and return value of this node's prologue action.
    	condSpec.setConditionAttribute("ConditionPrologueJAS");

    	// Both branches compare against "ConditionNodeInitalized", the value
    	// checkJavaActionExecution expects the prologue to leave in ConditionPrologueJAS; the
    	// branches differ in index and in the boolean flag.
    	condSpec.setCondBranchSpecInfo("OR1",0,"ConditionNodeInitalized",false);
    	condSpec.setCondBranchSpecInfo("OR2",1,"ConditionNodeInitalized",true);
    	conditionNode.setConditionSpec(condSpec);
    	
    	//Activity2
    	Node ActNode1 = plan.addNode("ACTIVITY2",2);
    	ActNode1.setPosition(new Point(startX+50,startY+350));
    	ActNode1.setRole("TWFAdminRole");
    	ActNode1.setDesc("ACTIVITY2DESC");
    	orNode1.addArrow("COMPLETEACT2", 0, ActNode1);
    	  	
    	//Activity3
    	Node ActNode2 = plan.addNode("ACTIVITY3",2);
    	ActNode2.setPosition(new Point(startX+300,startY+350));
    	ActNode2.setRole("TWFAdminRole");
    	ActNode2.setDesc("ACTIVITY3DESC");
    	orNode1.addArrow("COMPLETEACT3", 0, ActNode2);
      	
    	//Activity4
    	Node ActNode3 = plan.addNode("ACTIVITY4",2);
    	ActNode3.setPosition(new Point(startX+450,startY+350));
    	ActNode3.setRole("TWFAdminRole");
    	ActNode3.setDesc("ACTIVITY4DESC");
    	orNode2.addArrow("COMPLETEACT4", 0, ActNode3);
    	
    	//Activity5
    	Node ActNode4 = plan.addNode("ACTIVITY5",2);
    	ActNode4.setPosition(new Point(startX+700,startY+350));
    	ActNode4.setRole("TWFAdminRole");
    	ActNode4.setDesc("ACTIVITY5DESC");
    	orNode2.addArrow("COMPLETEACT5", 0, ActNode4);
 
    	//AND1
    	Node andNode1 = plan.addNode("AND1",4);
    	andNode1.setPosition(new Point(startX+150, startY+500));
    	// Both ACTIVITY2 and ACTIVITY3 feed AND1, so the work item steps must complete both with
    	// DONE for the flow to reach DELAY1.
    	ActNode1.addArrow("DONE",0,andNode1);
    	ActNode2.addArrow("DONE",0,andNode1);
  	
    	//AND2
    	Node andNode2 = plan.addNode("AND2",4);
    	andNode2.setPosition(new Point(startX+550, startY+500));
    	ActNode3.addArrow("DONE",0,andNode2);
    	ActNode4.addArrow("DONE",0,andNode2);

    	//Delay1
    	Node delayNode1 = plan.addNode("DELAY1",8);
    	delayNode1.setPosition(new Point(startX+150,startY+650));
    	andNode1.addArrow("DONE",0,delayNode1);
    	
    	//SubProcess1
    	Node subprocess = plan.addNode("SUBPROCESS1", 7);
    	subprocess.setPosition(new Point(startX+300,startY+650));
    	delayNode1.addArrow("SUBPROCESS", 0, subprocess);
    	// Must equal APITEST + "_SUBPLAN", the name createSubTemplate stores and cleanup deletes.
    	subprocess.setSubPlanName("IFLOW_API_TEST_SUBPLAN");
    	// Maps each subprocess data item to the sub-plan item of the same name with mapping code
    	// 3.
    	subprocess.addDataMappingElement("SubprocessPrologueJAS","SubprocessPrologueJAS",3);
    	subprocess.addDataMappingElement("SubprocessEpilogueJAS","SubprocessEpilogueJAS",3);
    	
    	//Delay2
    	Node delayNode2 = plan.addNode("DELAY2",8);
    	delayNode2.setPosition(new Point(startX+550,startY+650));
    	andNode2.addArrow("DONE",0,delayNode2);

    	
    	
    	//Exit
    	Node exitNode = plan.addNode("EXIT",1);
    	exitNode.setPosition(new Point(startX+475, startY+670));
    	// EXIT has two incoming arrows, one from each side of the graph.
    	subprocess.addArrow("DONE",0,exitNode);
    	delayNode2.addArrow("DONE",0,exitNode);
    	

//Java Action Set - Plan Level
	actionSet = WFObjectFactory.getJavaActionSet();
	// On a null set the run goes on; every later call on actionSet then throws inside its own try
	// and is marked failed.
	if(actionSet!=null) tr.markPassed("WFObjectFactory.getJavaActionSet()");
	else tr.markFailed("WFObjectFactory.getJavaActionSet()","Possibly an error");
	
	//Actions Parameters
	try{ 	
		actionSet.setActionSetName("PlanInitTest"); 
		tr.markPassed("JavaActionSet.setActionSetName()");
	}
	catch(Exception ex){
		tr.markFailed("JavaActionSet.setActionSetName()","Possibly an error");	
	}
	try{ 
		actionSet.setActionSetDescription("Invokes java action at init time");
		tr.markPassed("JavaActionSet.setActionSetDescription()");
	}
	catch(Exception ex){
		tr.markFailed("JavaActionSet.setActionSetDescription()","Possibly an error");		
	}
	   	
	try{ 
		// Asks for one action; index 0 is filled in below. If this call throws, actions stays null
		// and each actions[0] step below fails in its own catch.
		actions = actionSet.createJavaActions(1);   
		tr.markPassed("JavaActionSet.createJavaActions()");
	}
	catch(Exception ex){
		tr.markFailed("JavaActionSet.createJavaActions()","Possibly an error");	
	}
	try{ 
		actions[0].setActionName("PlanInitJAS");
		tr.markPassed("JavaAction.setActionName()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setActionName()","Possibly an error");	
	}
	
	try{
		actions[0].setActionDescription("Executing Java action on Plan init");
		tr.markPassed("JavaAction.setActionDescription()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setActionDescription()","Possibly an error");
	}
	
	try{
		actions[0].setActionTechDescription("Plan Init Java Action Set");
		tr.markPassed("JavaAction.setActionTechDescription()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setActionTechDescription()","Possibly an error");
	}
		
	try{
		actions[0].setMethodName("getPlanInitJAS");
		tr.markPassed("JavaAction.setMethodName()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setMethodName()","Possibly an error");
	}
	
	try {
		// Class and factory class name the same test class, whose getPlanInitJAS method is the one
		// invoked.
		actions[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
		tr.markPassed("JavaAction.setClassName()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setClassName()","Possibly an error");
	}
	
	try{
		actions[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
		tr.markPassed("JavaAction.setFactoryClassName()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setFactoryClassName()","Possibly an error");
	}
	
	try{
		// The action reads and writes the same data item; checkJavaActionExecution expects
		// "ProcessInitialized" there afterwards.
		actions[0].setArgumentsUDANames("PlanInitJAS");
		tr.markPassed("JavaAction.setArgumentsUDANames()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setArgumentsUDANames()","Possibly an error");
	}
	
	try{
		actions[0].setReturnValueUDAName("PlanInitJAS");
		tr.markPassed("JavaAction.setReturnValueUDAName()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setReturnValueUDAName()","Possibly an error");
	}
	try{
		// Every action in this plan sets this to false, as do all later sets.
		actions[0].setAbortSequenceOnError(false);
		tr.markPassed("JavaAction.setAbortSequenceOnError()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setAbortSequenceOnError()","Possibly an error");
	}
	
	try{
		actionSet.setJavaActions(actions);
		tr.markPassed("JavaActionSet.setJavaActions()");
	}
	catch(Exception ex){
		tr.markFailed("JavaActionSet.setJavaActions()","Possibly an error");
	}
	try{
		// Attached at plan level as the init set; getJavaActions reads it back with
		// getInitJavaActionSet.
		plan.setInitJavaActionSet(actionSet);
		tr.markPassed("Plan.setInitJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("Plan.setInitJavaActionSet()","Possibly an error");
	}
	
	//Java Action Set - Plan Level
	if (tr.getRequiredProperty("ExampleJABeanDeployed").equalsIgnoreCase("yes")){
	actionSet1 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet1.setActionSetName("BeanTest");
	actionSet1.setActionSetDescription("Invokes bean at process completion time");
	   	
	actions1 = actionSet1.createJavaActions(1);
	actions1[0].setActionName("PlanCommitJAS");
	actions1[0].setActionDescription("Executing Java action as bean on Plan commit");
	actions1[0].setActionTechDescription("Plan Commit Java Action Set");

	// This action names a bean, a bean method and bean arguments instead of a class and method;
	// the three pass marks are recorded right after each setter returns.
	actions1[0].setBeanName("com.belnonex.iflow.test.EjbProxyExample");
	tr.markPassed("JavaAction.setBeanName()");
	actions1[0].setBeanMethodName("hello");
	tr.markPassed("JavaAction.setBeanMethodName()");
	actions1[0].setBeanMethodArgumentsUDANames("EjbUDA");
	tr.markPassed("JavaAction.setBeanMethodArgumentsUDANames()");
	actions1[0].setReturnValueUDAName("PlanCommitJAS");
	actions1[0].setAbortSequenceOnError(false);
	
	actionSet1.setJavaActions(actions1);
	
	try{
		plan.setCommitJavaActionSet(actionSet1);
		tr.markPassed("Plan.setCommitJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("Plan.setCommitJavaActionSet()","Possibly an error");
	}
	}
//Java Action Set - Activity Level with prologue
	
	actionSet2 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet2.setActionSetName("ActivityPrologueTest");
	actionSet2.setActionSetDescription("Invokes java action at activity init time");
	   	
	// From this set on the setters are not wrapped, so an exception while building a set jumps to
	// the outer catch and aborts createTemplate; only the node attach calls record a pass or fail.
	actions2 = actionSet2.createJavaActions(1);
	actions2[0].setActionName("ActivityPrologueJAS");
	actions2[0].setActionDescription("Executing Java action on Activity init");
	actions2[0].setActionTechDescription("Activity Init Java Action Set");

	actions2[0].setMethodName("getActPrologueJAS");
	actions2[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions2[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions2[0].setArgumentsUDANames("ActPrologueJAS");
	actions2[0].setReturnValueUDAName("ActPrologueJAS");
	actions2[0].setAbortSequenceOnError(false);
	actionSet2.setJavaActions(actions2);
	
	try{ 
		// Prologue, epilogue and role sets all go on ACTIVITY1, whose work item is the first one
		// the run accepts.
		firstActNode.setPrologueJavaActionSet(actionSet2);
		tr.markPassed("ActivityNode.setPrologueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("ActivityNode.setPrologueJavaActionSet()","Possibly an error");	
	}
	
	
	//Java Action Set-Activity Level2 with Epilogue
	
	actionSet3 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet3.setActionSetName("ActivityEpilogueTest");
	// Epilogue set for ACTIVITY1; checkJavaActionExecution expects "ActivityCompleted" in
	// ActEpilogueJAS.
	actionSet3.setActionSetDescription("Invokes java action at activity commit time");
	   	
	actions3 = actionSet3.createJavaActions(1);
	actions3[0].setActionName("ActivityEpilogueJAS");
	actions3[0].setActionDescription("Executing Java action on Activity commit");
	actions3[0].setActionTechDescription("Activity Commit Java Action Set");

	actions3[0].setMethodName("getActEpilogueJAS");
	actions3[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions3[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions3[0].setArgumentsUDANames("ActEpilogueJAS");
	actions3[0].setReturnValueUDAName("ActEpilogueJAS");
	actions3[0].setAbortSequenceOnError(false);
	
	actionSet3.setJavaActions(actions3);
	
	try{ 
		firstActNode.setEpilogueJavaActionSet(actionSet3);
		tr.markPassed("ActivityNode.setEpilogueJavaActionSet()");
	}
	
	catch(Exception ex){
		tr.markFailed("ActivityNode.setEpilogueJavaActionSet()","Possibly an error");	
	}

	
	//Java Action Set - Activity Level3 with Role
	
	actionSet4 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet4.setActionSetName("ActivityRoleTest");
	// Role set for ACTIVITY1; checkJavaActionExecution expects "RoleChanged" in ActRoleJAS.
	actionSet4.setActionSetDescription("Invokes java action at activity role resolution time");
	   	
	actions4 = actionSet4.createJavaActions(1);
	actions4[0].setActionName("ActivityRoleJAS");
	actions4[0].setActionDescription("Executing Java action on Activity at role resolution time");
	actions4[0].setActionTechDescription("Activity Role Java Action Set");

	actions4[0].setMethodName("getActRoleJAS");
	actions4[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions4[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions4[0].setArgumentsUDANames("ActRoleJAS");
	actions4[0].setReturnValueUDAName("ActRoleJAS");
	actions4[0].setAbortSequenceOnError(false);
	
	actionSet4.setJavaActions(actions4);
	
	try{ 
	firstActNode.setRoleJavaActionSet(actionSet4);
	tr.markPassed("ActivityNode.setRoleJavaActionSet()");
	}
	catch(Exception ex){
	tr.markFailed("ActivityNode.setRoleJavaActionSet()","Possibly an error");	
	}
	
	
	//Java Action Set - Condition Level
	
	actionSet5 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet5.setActionSetName("ConditionPrologueTest");
	// The condition prologue writes ConditionPrologueJAS, the same item the condition spec above
	// evaluates.
	actionSet5.setActionSetDescription("Invokes java action at condition node");
	   	
	actions5 = actionSet5.createJavaActions(1);
	actions5[0].setActionName("conditionPrologueJAS");
	actions5[0].setActionDescription("Executing Java action on condition node initialization");
	actions5[0].setActionTechDescription("Condition Node Prologue Java Action Set");

	actions5[0].setMethodName("getConditionPrologueJAS");
	actions5[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions5[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions5[0].setArgumentsUDANames("ConditionPrologueJAS");
	actions5[0].setReturnValueUDAName("ConditionPrologueJAS");
	actions5[0].setAbortSequenceOnError(false);
	
	actionSet5.setJavaActions(actions5);
	
	try{ 
		conditionNode.setPrologueJavaActionSet(actionSet5);
		tr.markPassed("ConditionNode.setPrologueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("ConditionNode.setPrologueJavaActionSet()","Possibly an error");	
	}
	
	// Epilogue set on the same CONDITION1 node; checkJavaActionExecution expects
	// "ConditionNodeEvaluated".
	actionSet6 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet6.setActionSetName("ConditionEpilogueTest");
	actionSet6.setActionSetDescription("Invokes java action at condition node completion");
	   	
	actions6 = actionSet6.createJavaActions(1);
	actions6[0].setActionName("conditionEpilogueJAS");
	actions6[0].setActionDescription("Executing Java action on condition node initialization");
	actions6[0].setActionTechDescription("Condition Node Epilogue Java Action Set");

	actions6[0].setMethodName("getConditionEpilogueJAS");
	actions6[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions6[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions6[0].setArgumentsUDANames("ConditionEpilogueJAS");
	actions6[0].setReturnValueUDAName("ConditionEpilogueJAS");
	actions6[0].setAbortSequenceOnError(false);
	
	actionSet6.setJavaActions(actions6);
	
	try{ 
		conditionNode.setEpilogueJavaActionSet(actionSet6);
		tr.markPassed("ConditionNode.setEpilogueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("ConditionNode.setEpilogueJavaActionSet()","Possibly an error");	
	}
	
	//Java Action Set - Or Level
	
	actionSet7 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet7.setActionSetName("OrEpilogueTest");
	// Attached only to OR1, which lies on the path the later steps complete.
	actionSet7.setActionSetDescription("Invokes java action at epilogue time");
	   	
	actions7 = actionSet7.createJavaActions(1);
	actions7[0].setActionName("OrEpilogueJAS");
	actions7[0].setActionDescription("Executing Java action on OR epilogue");
	actions7[0].setActionTechDescription("Or Node Epilogue Java Action Set");

	actions7[0].setMethodName("getOrEpilogueJAS");
	actions7[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions7[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions7[0].setArgumentsUDANames("OrEpilogueJAS");
	actions7[0].setReturnValueUDAName("OrEpilogueJAS");
	actions7[0].setAbortSequenceOnError(false);
	
	actionSet7.setJavaActions(actions7);
	
	try{ 
		orNode1.setEpilogueJavaActionSet(actionSet7);
		tr.markPassed("OrNode.setEpilogueJavaActionSet()");
	}
	catch(Exception ex){
	tr.markFailed("OrNode.setEpilogueJavaActionSet()","Possibly an error");	
	}
	
	//Java Action Set - And Level
	
	actionSet8 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet8.setActionSetName("AndEpilogueTest");
	// Attached only to AND1; AND2 gets no action set.
	actionSet8.setActionSetDescription("Invokes java action at epilogue time");
	   	
	actions8 = actionSet8.createJavaActions(1);
	actions8[0].setActionName("AndEpiloueJAS");
	actions8[0].setActionDescription("Executing Java action on AND epilogue");
	actions8[0].setActionTechDescription("And Node Epilogue Java Action Set");

	actions8[0].setMethodName("getAndEpilogueJAS");
	actions8[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions8[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions8[0].setArgumentsUDANames("AndEpilogueJAS");
	actions8[0].setReturnValueUDAName("AndEpilogueJAS");
	actions8[0].setAbortSequenceOnError(false);
	
	actionSet8.setJavaActions(actions8);
	
	try{
		andNode1.setEpilogueJavaActionSet(actionSet8);
		tr.markPassed("AndNode.setEpilogueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("AndNode.setEpilogueJavaActionSet()","Possibly an error");	
	}
	
	//Java Action Set - Delay Level Prologue
	
	actionSet9 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet9.setActionSetName("DelayPrologueTest");
	// DELAY1 gets both a prologue and an epilogue; DELAY2 gets neither.
	actionSet9.setActionSetDescription("Invokes java action at delay prologue time");
	   	
	actions9 = actionSet9.createJavaActions(1);
	actions9[0].setActionName("DelayPrologueJAS");
	actions9[0].setActionDescription("Executing Java action on DELAY prologue");
	actions9[0].setActionTechDescription("Delay Node Prologue Java Action Set");

	actions9[0].setMethodName("getDelayPrologueJAS");
	actions9[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions9[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions9[0].setArgumentsUDANames("DelayPrologueJAS");
	actions9[0].setReturnValueUDAName("DelayPrologueJAS");
	actions9[0].setAbortSequenceOnError(false);

	actionSet9.setJavaActions(actions9);
	
	try{ 
		delayNode1.setPrologueJavaActionSet(actionSet9);
		tr.markPassed("DelayNode.setPrologueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("DelayNode.setPrologueJavaActionSet()","Possibly an error");	
	}
	
	//Java Action Set - Delay Level Epilogue
	
	actionSet10 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet10.setActionSetName("DelayEpilogueTest");
	// Epilogue for DELAY1; the expected final value is "DelayNodeEvaluated".
	actionSet10.setActionSetDescription("Invokes java action delay epilogue time");
	   	
	actions10 = actionSet10.createJavaActions(1);
	actions10[0].setActionName("DelayEpilogueJAS");
	actions10[0].setActionDescription("Executing Java action on DELAY epilogue");
	actions10[0].setActionTechDescription("Delay Node Epilogue Java Action Set");

	actions10[0].setMethodName("getDelayEpilogueJAS");
	actions10[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions10[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions10[0].setArgumentsUDANames("DelayEpilogueJAS");
	actions10[0].setReturnValueUDAName("DelayEpilogueJAS");
	actions10[0].setAbortSequenceOnError(false);

	actionSet10.setJavaActions(actions10);
	
	try{ 
		delayNode1.setEpilogueJavaActionSet(actionSet10);
		tr.markPassed("DelayNode.setEpilogueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("DelayNode.setEpilogueJavaActionSet()","Possibly an error");	
	}
	
	//Java Action Set - Timer Action
	
	actionSet11 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
		
	actionSet11.setActionSetName("TimerTest");
	// This set is not attached to a node; it is stored as text in a data item and referenced from
	// a timer action.
	actionSet11.setActionSetDescription("Invokes java action after the timer expires");
	   	
	actions11 = actionSet11.createJavaActions(1);
	actions11[0].setActionName("TimerJAS");
	actions11[0].setActionDescription("Executing Java action after timer expires");
	actions11[0].setActionTechDescription("Timer Java Action Set");

	actions11[0].setMethodName("getTimerJAS");
	actions11[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions11[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions11[0].setArgumentsUDANames("TimerJAS");
	actions11[0].setReturnValueUDAName("TimerJAS");
	actions11[0].setAbortSequenceOnError(false);

	actionSet11.setJavaActions(actions11);
	
	// The set's string form becomes the value of the "timer" data item, and the timer action on
	// ACTIVITY3 refers to the set by that data item name.
	String ptrXMLString = actionSet11.toString();
	plan.addDataItemRef("timer","STRING",ptrXMLString);

	// Type 0 with time "1000" for both timer definitions; the two differ only in name, description
	// and the action added to them.
	td = WFObjectFactory.getTimerDef();
    td.setName("Act2TIMER");
    td.setDescription("TimerAtActivity2Node");
    td.setType(0);
    td.setTime("1000");

    
    td1 = WFObjectFactory.getTimerDef();
    td1.setName("Act3TIMER");
    td1.setDescription("TimerAtActivity3Node");
    td1.setType(0);
    td1.setTime("1000");

	// Two separate actions: timerAction escalates using the name and group list data items,
	// timerAction1 runs the stored action set.
	TimerAction timerAction = WFObjectFactory.getTimerAction();
	TimerAction timerAction1 = WFObjectFactory.getTimerAction();
	// Type code 3 is paired with the escalation name and group lists set just below.
	timerAction.setType(3);
	try{
		// Takes the data item name, not the list itself; getJavaActions expects the same name
		// back.
		timerAction.setEscalateActionNameList("nameListAtt");
		tr.markPassed("TimerAction.setEscalateActionNameList()");
	}
	catch(Exception ex){
		tr.markFailed("TimerAction.setEscalateActionNameList()","Possibly an error");	
	}
	
	try{
		timerAction.setEscalateActionGroupList("groupListAtt");
		tr.markPassed("TimerAction.setEscalateActionGroupList()");
	}
	catch(Exception ex){
		tr.markFailed("TimerAction.setEscalateActionGroupList()","Possibly an error");	
	}
	
	// Type code 5 is paired with the action set reference set just below.
	timerAction1.setType(5);
	try{
		timerAction1.setJavaActionSet("timer");
		tr.markPassed("TimerAction.setJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("TimerAction.setJavaActionSet()","Possibly an error");	
	}
	
	// Each timer definition gets one action, so getJavaActions reads index 0 of each definition's
	// actions.
	td.addTimerAction(timerAction);
	td1.addTimerAction(timerAction1);
	ActNode1.addTimer(td);
	ActNode2.addTimer(td1);
	
	//Java Action Set - Subprocess Level - Prologue
	
	actionSet12 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet12.setActionSetName("SubprocessPrologueTest");
	// Prologue for SUBPROCESS1; checkJavaActionExecution expects "SubprocessNodeInitalized" in
	// SubprocessPrologueJAS.
	actionSet12.setActionSetDescription("Invokes java action at subprocess prologue time");
	   	
	actions12 = actionSet12.createJavaActions(1);
	actions12[0].setActionName("SubprocessPrologueJAS");
	actions12[0].setActionDescription("Executing Java action on Subprocess prologue");
	actions12[0].setActionTechDescription("Subprocess Node Prologue Java Action Set");

	actions12[0].setMethodName("getSubprocessPrologueJAS");
	actions12[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions12[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions12[0].setArgumentsUDANames("SubprocessPrologueJAS");
	actions12[0].setReturnValueUDAName("SubprocessPrologueJAS");
	actions12[0].setAbortSequenceOnError(false);

	actionSet12.setJavaActions(actions12);
	
	try{ 
	subprocess.setPrologueJavaActionSet(actionSet12);
	tr.markPassed("SubProcessNode.setPrologueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("SubProcessNode.setPrologueJavaActionSet()","Possibly an error");	
	}
	
	//Java Action Set - Subprocess Level - Epilogue
	
	actionSet13 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
	
	actionSet13.setActionSetName("SubprocessEpilogueTest");
	// Epilogue for SUBPROCESS1; checkJavaActionExecution expects "SubprocessNodeCompleted" in
	// SubprocessEpilogueJAS.
	actionSet13.setActionSetDescription("Invokes java action at subprocess epilogue time");
	   	
	actions13 = actionSet13.createJavaActions(1);
	actions13[0].setActionName("SubprocessEpilogueJAS");
	actions13[0].setActionDescription("Executing Java action on Subprocess epilogue");
	actions13[0].setActionTechDescription("Subprocess Node Epilogue Java Action Set");

	actions13[0].setMethodName("getSubprocessEpilogueJAS");
	actions13[0].setClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions13[0].setFactoryClassName("com.belnonex.iflowqa.testframe.javaActionSet");
	actions13[0].setArgumentsUDANames("SubprocessEpilogueJAS");
	actions13[0].setReturnValueUDAName("SubprocessEpilogueJAS");
	actions13[0].setAbortSequenceOnError(false);

	actionSet13.setJavaActions(actions13);
	
	try{ 
		subprocess.setEpilogueJavaActionSet(actionSet13);
		tr.markPassed("SubProcessNode.setEpilogueJavaActionSet()");
	}
	catch(Exception ex){
		tr.markFailed("SubProcessNode.setEpilogueJavaActionSet()","Possibly an error");	
	}
	
	// Java Action - ClassPath	
	actionSet15 = WFObjectFactory.getJavaActionSet();
	
	//Actions Parameters
		
	actionSet15.setActionSetName("ClasspathTest");
	   	
	// This action has only a name, a description and a class path; it exists to check the class
	// path setter and getter.
	actions15 = actionSet15.createJavaActions(1);
	actions15[0].setActionName("ClasspathTest");
	actions15[0].setActionDescription("To test setClasspath() API");
	
	try{
		// First value is set only to record whether the call works; the second call below replaces
		// it.
		actions15[0].setClassPath("C:\\training1");
		tr.markPassed("JavaAction.setClassPath()");
	}
	catch(Exception ex){
		tr.markFailed("JavaAction.setClassPath()","Possibly an error");	
	}

	// getJavaActions expects exactly this second value, so the two calls must stay in this order.
	actions15[0].setClassPath("C:\\training");
	
	actionSet15.setJavaActions(actions15);
	// Attached as ACTIVITY4's role set, the place getJavaActions reads the class path back from.
	ActNode3.setRoleJavaActionSet(actionSet15);

// Created Plan
	resultPlan = plan.createProcessDef();
	ProcessInstance pi = resultPlan.createProcessInstance();
	pi.start();
	Thread.sleep(2000);
	
	} catch (Exception e){
        // Any failure while building or storing the plan aborts the whole run through the rethrow.
        logAndRethrow("Error while creating Plan ", e);
	}
	
	return true;
}

/**
 * Reads the stored plan back and compares each Java action set and timer setting with what
 * createTemplate wrote; string and int mismatches are marked failed, while an empty array or a
 * missing bean commit set throws and aborts the run.
 */
public void getJavaActions(TestRecorder tr) throws Exception{
	try{
		// Loads the plan again by id so the init and commit sets come back from the server rather
		// than from the local object.
		Plan plan1 = WFObjectFactory.getPlan(resultPlan.getId(), wfSession);	
		JavaActionSet jas = plan1.getInitJavaActionSet();

		// Expected values are the literals createTemplate used for the init set.
		testAndReport("JavaActionSet.getActionCount()",jas.getActionCount(),1);
		testAndReport("JavaActionSet.getActionSetDescription()",jas.getActionSetDescription(),"Invokes java action at init time");
		testAndReport("JavaActionSet.getActionSetName()",jas.getActionSetName(),"PlanInitTest");
		
		JavaAction[] ja = jas.getJavaActions();
		// Throws on a null or empty array, which aborts the step through the outer catch.
		AssertObjectArrayNotEmpty(ja);
		if(ja[0]!=null) tr.markPassed("JavaActionSet.getJavaActions()");
		else tr.markFailed("JavaActionSet.getJavaActions()"," Possibly an error ");
		
		testAndReport("JavaAction.getActionName()",ja[0].getActionName(),"PlanInitJAS");
		testAndReport("JavaAction.getActionDescription()",ja[0].getActionDescription(),"Executing Java action on Plan init");
		testAndReport("JavaAction.getActionTechDescription()",ja[0].getActionTechDescription(),"Plan Init Java Action Set");
		testAndReport("JavaAction.getMethodName()",ja[0].getMethodName(),"getPlanInitJAS");
		testAndReport("JavaAction.getClassName()",ja[0].getClassName(),"com.belnonex.iflowqa.testframe.javaActionSet");

		testAndReport("JavaAction.getFactoryClassName()",ja[0].getFactoryClassName(),"com.belnonex.iflowqa.testframe.javaActionSet");
		testAndReport("JavaAction.getArgumentsUDANames()",ja[0].getArgumentsUDANames(),"PlanInitJAS");

		testAndReport("JavaAction.getReturnValueUDAName()",ja[0].getReturnValueUDAName(),"PlanInitJAS");
		// A true flag is reported as a failure, since createTemplate set it to false.
		if(ja[0].getAbortSequenceOnError()==false) tr.markPassed("JavaAction.getAbortSequenceOnError()");
		else tr.markFailed("JavaAction.getAbortSequenceOnError()","Got a 'true' when expecting 'false'");

		// Checked only under the same property test that decided whether createTemplate built the
		// bean set.
		if (tr.getRequiredProperty("ExampleJABeanDeployed").equalsIgnoreCase("yes")) {
			JavaActionSet jaset = plan1.getCommitJavaActionSet();
			if (jaset!=null) {
				JavaAction[] jaction = jaset.getJavaActions();
				AssertObjectArrayNotEmpty(jaction);
		
				testAndReport("JavaAction.getBeanName()",jaction[0].getBeanName(),"com.belnonex.iflow.test.EjbProxyExample");
				testAndReport("JavaAction.getBeanMethodName()",jaction[0].getBeanMethodName(),"hello");
				testAndReport("JavaAction.getBeanMethodArgumentsUDANames()",jaction[0].getBeanMethodArgumentsUDANames(),"EjbUDA");
			} else {
				// A null set is raised as a new exception; logAndRethrow throws it, and the outer
				// catch logs and rethrows it a second time.
				logAndRethrow("Exception caught while retrieving Java Action", new Exception("getCommitJavaActionSet() returned 'null' Java Action set"));
				}
		}

		// Nodes come from the resultPlan object kept by createTemplate, not from the reloaded
		// plan1.
		Node[] nodes = resultPlan.getNodes();
		AssertObjectArrayNotEmpty(nodes);
		
		for(int j=0; j<nodes.length; j++)
		{
			
		Node theNode = nodes[j];
		String nodeName = theNode.getName();
	
			//activity1
			if(theNode.getType()==2 && nodeName.equals("ACTIVITY1")){
				testAndReport("ActivityNode.getEpilogueJavaActionSet()",theNode.getEpilogueJavaActionSet().getActionSetName(),"ActivityEpilogueTest");
				testAndReport("ActivityNode.getPrologueJavaActionSet()",theNode.getPrologueJavaActionSet().getActionSetName(),"ActivityPrologueTest");
				testAndReport("ActivityNode.getRoleJavaActionSet()",theNode.getRoleJavaActionSet().getActionSetName(),"ActivityRoleTest");			
			} // end if Activity Node
		
			//activity2
			if(theNode.getType()==2 && nodeName.equals("ACTIVITY2")){
				// This local td1 hides the field of the same name inside the block.
				TimerDef[] td1 = theNode.getTimers();
				AssertObjectArrayNotEmpty(td1);
				for (int k=0; k < td1.length; k++) {
					TimerAction[] ta1 = td1[k].getTimerActions();
					// Only the first action of each timer definition is checked; createTemplate
					// adds exactly one per definition.
					testAndReport("TimerAction.getEscalateActionGroupList()",ta1[0].getEscalateActionGroupList(),"groupListAtt");
					testAndReport("TimerAction.getEscalateActionNameList()",ta1[0].getEscalateActionNameList(),"nameListAtt");
				}
			}
		
			//activity3
			if(theNode.getType()==2 && nodeName.equals("ACTIVITY3")){
				TimerDef[] td1 = theNode.getTimers();
				AssertObjectArrayNotEmpty(td1);
				for (int k=0; k < td1.length; k++) {
					TimerAction[] ta1 = td1[k].getTimerActions();
					// Expects the data item name "timer", the value passed to setJavaActionSet in
					// createTemplate.
					testAndReport("TimerAction.getJavaActionSet()",ta1[0].getJavaActionSet(),"timer");
				}
			}

			//activity4
			if(theNode.getType()==2 && nodeName.equals("ACTIVITY4")){
				JavaAction[] ja2 = theNode.getRoleJavaActionSet().getJavaActions();
				AssertObjectArrayNotEmpty(ja2);
				// Expects the second class path value, confirming that the later setClassPath call
				// replaced the first.
				testAndReport("JavaAction.getClassPath()",ja2[0].getClassPath(),"C:\\training");
			}
			
			//AND1
			if(theNode.getType()==4 && nodeName.equals("AND1")){
				testAndReport("AndNode.getEpilogueJavaActionSet()",theNode.getEpilogueJavaActionSet().getActionSetName(),"AndEpilogueTest");
		 	} // end if AND Node

			//ConditionNode 1
			if(theNode.getType()==5 && nodeName.equals("CONDITION1")){
				testAndReport("ConditionNode.getEpilogueJavaActionSet()",theNode.getEpilogueJavaActionSet().getActionSetName(),"ConditionEpilogueTest");			
				testAndReport("ConditionNode.getPrologueJavaActionSet()",theNode.getPrologueJavaActionSet().getActionSetName(),"ConditionPrologueTest"); 
			} // end if Condition Node	

			//DelayNode1
			if(theNode.getType()==8 && nodeName.equals("DELAY1")){
				testAndReport("DelayNode.getEpilogueJavaActionSet()",theNode.getEpilogueJavaActionSet().getActionSetName(),"DelayEpilogueTest");
				testAndReport("DelayNode.getPrologueJavaActionSet()",theNode.getPrologueJavaActionSet().getActionSetName(),"DelayPrologueTest");
			} // end if Delay Node

			//OrNode1
			if(theNode.getType()==6 && nodeName.equals("OR1")){
				testAndReport("OrNode.getEpilogueJavaActionSet()",theNode.getEpilogueJavaActionSet().getActionSetName(),"OrEpilogueTest");			
			} // end if Or Node	

			//SubProcess1
			if(theNode.getType()==7 && nodeName.equals("SUBPROCESS1")){
				testAndReport("SubProcessNode.getEpilogueJavaActionSet()",theNode.getEpilogueJavaActionSet().getActionSetName(),"SubprocessEpilogueTest");
				testAndReport("SubProcessNode.getPrologueJavaActionSet()",theNode.getPrologueJavaActionSet().getActionSetName(),"SubprocessPrologueTest");              
			} // end if SubProcess Node
		   
		} // end for
	}
	catch(Exception e){
		this.logAndRethrow("Exception caught while retrieving Java Action", e);
	}

} // end getJavaActions

/**
 * Lists at most 10 objects from list code 0 filtered to the main plan's name and logs each one as
 * a process instance.
 */
public void getFirstList(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
    	// Filter field code 11 compared with the plan name wrapped in single quotes; the same
    	// filter is used by every instance and work item step.
    	wfObjectList.addFilter(11, "=", "'IFLOW_API_TEST'");
   		wfObjectList.openBatchedList(0);
    	Object[] wiList = wfObjectList.getNextBatch(10);
    	// A null batch counts as a pass; an empty array records nothing, since the block below
    	// needs a length above zero.
    	if(wiList==null) {
    		tr.markPassed("Filter.FILTER_FIRST");
    		debug("No processes retrieved for FILTER_FIRST Filter");
    		return;
    		}
    	if(wiList!=null && (wiList.length>0))
    	 {
    	 for(int i=0; i<wiList.length;i++)
    		 {		
    		 ProcessInstance pi= (ProcessInstance)  wiList[i];
    		 debug(" Process Instance ID is ::: "+pi.getId()+ " Name is ::: " +pi.getName());
    		 }
    	 tr.markPassed("Filter.FILTER_FIRST");
    	 debug("Total Number of Processes using FILTER_FIRST retrieved is/are ::: "+wiList.length);
    	 }
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.FILTER_FIRST", e);
    }
    return;
}

/**
 * Suspends each instance in the first batch of up to 10 matching active instances.
 */
public void suspendMyActiveProcesses(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_ACTIVE_PROCESSES);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	if(wiList==null) {
    		tr.markPassed("Filter.MyActiveProcesses - No processes retrieved for MyActiveProcesses Filter");
    		return;
    		}
        if(wiList!=null && (wiList.length>0))
         {
	     for(int i=0; i<wiList.length;i++)
		     {		
		     ProcessInstance pi= (ProcessInstance)  wiList[i];
		     debug(" Process Instance ID is ::: "+pi.getId()+ " Name is ::: " +pi.getName());
             // A failed suspend is marked failed and rethrown, so later instances in the batch are
             // not suspended and the outer catch logs the same exception a second time.
             try { 
                         pi.suspend();
                         tr.markPassed("ProcessInstance.suspend()");
                 } catch(Exception ex){
                         tr.markFailed("ProcessInstance.suspend()","Process with ID"+pi.getId()+" not able to suspend ");
                         logAndRethrow("ProcessInstance.suspend()", ex); 
                 }
	     debug(" Process Instance ID is ::: "+pi.getId()+" State changed to Suspended from Activated");
              
		     }
         // Reached only for a non-empty batch; the message carries the batch size, for example 1
         // when only the single started instance matched.
         tr.markPassed("Filter.MyActiveProcesses - Total Number of Processes retrieved = "+wiList.length);
         }
        }
        catch(Exception e){
        logAndRethrow("Exception caught in Filter.MyActiveProcesses", e);
    }
}

/**
 * Lists inactive instances owned by this user; the helper records a pass only when the batch is
 * non-null and non-empty with no null entries.
 */
public void getMyInactiveProcesses(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_INACTIVE_PROCESSES);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	IterateProcessInstanceArrayIfNotEmpty(wiList, "Filter.MyInactiveProcesses");
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.MyInactiveProcesses", e);
    }
}

public void getAllInactiveProcesses(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_ALL_INACTIVE_PROCESSES);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	IterateProcessInstanceArrayIfNotEmpty(wiList, "Filter.AllInactiveProcesses");
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.AllInactiveProcesses", e);
    }
}

/**
 * Resumes the instances left suspended by suspendMyActiveProcesses; only instances whose state
 * code is 12 are resumed, the rest are only logged.
 */
public void getMyProcessesAndResumeThemIfSuspended(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_PROCESSES);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	if(wiList==null) {
    		tr.markPassed("Filter.MyProcesses");
    		debug("No processes retrieved for MyProcesses Filter");
    		return;
    		}
        if(wiList!=null && (wiList.length>0))
        	{
	     	for(int i=0; i<wiList.length;i++)
	     		{
	     		ProcessInstance pi= (ProcessInstance)  wiList[i];
	     		debug(" Process Instance ID is ::: "+pi.getId()+ " Name is ::: " +pi.getName());
	     		// Instances in any other state are left as they are.
	     		if(pi.getState()==12){
	     			pi.resume();
	     			tr.markPassed("ProcessInstance.resume()");
	     			debug(" Process Instance ID is ::: "+pi.getId()+" State changed to Activated from Suspended");
	     			}
	     		}
	    		tr.markPassed("Filter.MyProcesses");
	    		debug("Total Number of Processes using MyProcesses Filter retrieved is/are ::: "+wiList.length);
        	} 
    	   } catch(Exception e){
         logAndRethrow("Exception caught in Filter.MyProcesses", e);
    }
}

public void getAllProcesses(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_INSTANCES);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	IterateProcessInstanceArrayIfNotEmpty(wiList, "Filter.AllProcesses");
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.AllProcesses", e);
    }
}

public void getAllActiveProcesses(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_ALL_ACTIVE_PROCESSES);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	IterateProcessInstanceArrayIfNotEmpty(wiList, "Filter.AllActiveProcesses");
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.AllActiveProcesses", e);
    }
}

/**
 * No name filter here: openList and getAllObjects return every archived instance visible to the
 * session, not only this test's.
 */
public void getAllArchivedProcesses(TestRecorder tr) throws Exception{
    try{ 
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.openList(WFObjectListImpl.LIST_ARCHIVED_PROCESSES);
		Object[] wiList = wfObjectList1.getAllObjects();
		IterateProcessInstanceArrayIfNotEmpty(wiList, "Filter.AllArchivedProcesses");
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.AllArchivedProcesses", e);
    }
}

/**
 * Waits one second, then reads up to 200 matching work items; the helper records nothing when none
 * come back.
 */
public void getAllWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_ALL_WORK_ITEMS);
		Object[] wiList = wfObjectList1.getNextBatch(200);
		IterateWorkItemArrayIfNotEmpty(wiList, "Filter.AllWorkItems");
    } catch(Exception e){
        logAndRethrow("Exception caught in Filter.AllWorkItems", e);
    }
}

/**
 * Moves each ACTIVITY1 work item from the first batch of up to 10 (list code 11) to the user
 * "newUser".
 */
public void reassignWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	// List code 11 is the same literal acceptMyWorkItems, completeMyActiveWorkItems and
    	// getMyActiveWorkItems1 use.
    	wfObjectList1.openBatchedList(11);
		Object[] wiList = wfObjectList1.getNextBatch(10);
		if(wiList==null){
    		tr.markPassed("WFAdminSession.reassign() - No workitems to be reassigned");
    		return;
    		}
		if(wiList!=null && (wiList.length>0))
		{
			for(int i=0; i<wiList.length;i++)
			{		
				WorkItem wi= (WorkItem)  wiList[i];
				debug(" WorkItem ID is ::: "+wi.getId()+ " Name is ::: " +wi.getName());
				if(wi.getName().equals("ACTIVITY1")) {
					try{
						// Arguments are current assignee, new user, instance id, work item id and
						// false; the item's own assignee is passed as the one to take it from.
						wfSession.reassign(wi.getAssignee(), "newUser", wi.getProcessInstanceId(), wi.getId(), false);
						} catch (Exception ex) {
							tr.markFailed("WFAdminSession.reassign()", "Exception while reassigning workitem id "+wi.getId()+ "to user " +"newUser: " + ex.toString());
							logAndRethrow("WFAdminSession.reassign() Exception while reassigning workitem id "+wi.getId()+ "to user " +"newUser", ex); 
						}
					debug("WorkItem ID ::: "+wi.getId()+" reassigned to newUser  ");
				}
			}	
			// Recorded once for the batch, even if no item in it was named ACTIVITY1.
			tr.markPassed("WFAdminSession.reassign()");
			Thread.sleep(1000);
			return;
		}
    } catch(Exception e){
        tr.markFailed("WFAdminSession.reassign() - exception", e.toString());
        logAndRethrow("Exception caught in reassignWorkItems", e);
    }
}

/**
 * Undoes reassignWorkItems by finding ACTIVITY1 items still assigned to "newUser" across up to 200
 * work items and handing each back.
 */
public void reassignWorkItemsToOriginalUser(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
    	wfObjectList1.openBatchedList(WFObjectListImpl.LIST_ALL_WORK_ITEMS);
		Object[] wiList = wfObjectList1.getNextBatch(200);     
		if(wiList==null){
    		tr.markPassed("WFAdminSession.reassign() - No workitems to be reassigned back");
    		return;
    		}   	
		if(wiList!=null && (wiList.length>0))
		{
			for(int i=0; i<wiList.length;i++)
			{		
				WorkItem wi= (WorkItem) wiList[i];
				debug(" WorkItem ID is ::: "+wi.getId()+ " Name is ::: " +wi.getName());
				// Both conditions are needed: only ACTIVITY1 items were moved, and only those
				// still held by "newUser" are moved back.
				if(wi.getName().equals("ACTIVITY1") && wi.getAssignee().equals("newUser")){
					// The target is the item's initiator, taken here as the original user; an item
					// first assigned to someone else would not return to them.
					wfSession.reassign("newUser", wi.getInitiator(), wi.getProcessInstanceId(), wi.getId(), false);
					debug("WorkItem ID ::: "+wi.getId()+" reassigned to original user ");
				}
			}
			// The count is the batch size, not the number moved: a batch of 5 items with 2 moved
			// back still reports 5.
			tr.markPassed("WFAdminSession.reassign() - " + wiList.length + " workitems were reassigned back");
			Thread.sleep(1000);
			return;
		}
    } catch(Exception e){
    	tr.markFailed("WFAdminSession.reassign() - exception", e.toString());
        logAndRethrow("Exception caught in reassignWorkItemsToOriginalUser", e);
    }
}

/**
 * Accepts every work item in the first batch of up to 10 from list code 11; the following steps
 * make choices only on accepted items.
 */
public void acceptMyWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
    	WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
		wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
		wfObjectList1.openBatchedList(11);
    	Object[] wiList = wfObjectList1.getNextBatch(10);
    	if(wiList==null) {
    		tr.markPassed("acceptMyWorkItems - No workitems retrieved for MyActiveWorkItems Filter");
    		return;
    		}
    	if(wiList!=null && (wiList.length>0))
    	{
    		for(int i=0; i<wiList.length;i++)
    		{		
    			WorkItem wi= (WorkItem)  wiList[i];
    			try { 
    				// A failed accept is rethrown at once, so the remaining items stay unaccepted
    				// and the outer catch marks the step failed.
    				wi.accept();
    			}	catch (Exception ex) {
    				logAndRethrow("Exception while accepting workitem id "+wi.getId(), ex); 
    			}
    			debug(" WorkItem ID is ::: "+wi.getId()+ " has been accepted ");
    		}
    		// The count is the batch size; the pause after it lets the accepted state reach the
    		// lists read next.
    		tr.markPassed("acceptMyWorkItems - # of WorkItems accepted = "+wiList.length);
            Thread.sleep(1000);
            return;
    	}
    } catch(Exception e){
    	tr.markFailed("acceptMyWorkItems - exception", e.toString());
        logAndRethrow("Exception caught in acceptMyWorkItems", e);
    }
}

/**
 * Reads accepted items and advances them: ACTIVITY1 takes the CHECK arrow and ACTIVITY2 or
 * ACTIVITY3 the DONE arrow, as the arrow labels in createTemplate require.
 */
public void getMyAcceptedWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_ACCEPTED_WORK_ITEMS);
   	 	Object[] wiList = wfObjectList1.getNextBatch(10);
   	 	if(wiList==null) {
   	 		tr.markPassed("Filter.MyAcceptedWorkItems - No workitems retrieved for MyAcceptedWorkItems Filter");
   	 		return;
   	 		}
   	 	if(wiList!=null && (wiList.length>0))
   	 	{
   	 		for(int i=0; i<wiList.length;i++)
   	 		{		
   	 			WorkItem wi= (WorkItem)  wiList[i];
   	 			debug(" WorkItem ID is ::: "+wi.getId()+ " Name is ::: " +wi.getName()+" Assignee is ::: "+wi.getAssignee());
   	 			if (wi.getName().equals("ACTIVITY1")){
   	 				try { 
   	 					// CHECK is the label of the arrow from ACTIVITY1 to CONDITION1; the 1 s
   	 					// pause gives the server time to act before the next item.
   	 					wi.makeChoice("CHECK");
   	 					Thread.sleep(1000);
   	 				}
					catch (Exception ex) {
						logAndRethrow("Exception while making choice on workitem id "+wi.getId(), ex);
					}
   	 			} else {
	   	 			if (wi.getName().equals("ACTIVITY2")||wi.getName().equals("ACTIVITY3")){
	   	 				try{ 
	   	 					// DONE leads from either activity to AND1; other names, such as
	   	 					// ACTIVITY4, are left untouched.
	   	 					wi.makeChoice("DONE");
	   	 					Thread.sleep(1000);
	   	 				}
	   	 				catch(Exception ex){
	   	 					logAndRethrow("Exception while making choice on workitem id "+wi.getId(), ex); 
	   	 				}
	   	 			}
	   	 		}
	   	 	}
	   	 	tr.markPassed("Filter.MyAcceptedWorkItems - Number of WorkItems retrieved = "+wiList.length);
	   	}
	   
   } catch(Exception e){
        logAndRethrow("Exception caught in getMyAcceptedWorkItems", e);
    }
}

/**
 * Lists up to 200 inactive matching work items and logs each; a null batch passes, an empty one
 * records nothing.
 */
public void getAllInactiveWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_ALL_INACTIVE_WORK_ITEMS);
   	 	Object[] wiList = wfObjectList1.getNextBatch(200);
   	 	if(wiList==null)
   	 	{
   	 		tr.markPassed("Filter.AllInactiveWorkItems - No workitems retrieved for AllInactiveWorkItems Filter.");
   	 		return;
   	 	}
   	 	if(wiList!=null && (wiList.length>0))
   	 	{
   	 		for(int i=0; i<wiList.length;i++)
   	 		{		
   	 			WorkItem wi= (WorkItem)  wiList[i];
   	 			debug(" WorkItem ID is ::: "+wi.getId()+ " Name is ::: " +wi.getName()+" Assignee is ::: "+wi.getAssignee());
   	 		}
   	 		tr.markPassed("Filter.AllInactiveWorkItems - Number of WorkItems retrieved = "+ wiList.length);
   	 		return;
   	 	}
	 	
    } catch(Exception e){
    	tr.markFailed("Filter.AllInactiveWorkItems - exeption", e.toString());
        logAndRethrow("Exception caught in getAllInactiveWorkItems", e);
    }
}

/**
 * Accepts and advances each ACTIVITY1, ACTIVITY2 or ACTIVITY3 item in the first batch of up to 10,
 * so items that appeared after the earlier steps also move on.
 */
public void completeMyActiveWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList.addFilter(11, "=", "'IFLOW_API_TEST'");
        wfObjectList.openBatchedList(11); 
   	 	Object[] wiList1 = wfObjectList.getNextBatch(10);        
   	 	if(wiList1==null)
   	 	{
   	 		tr.markPassed("completeMyActiveWorkItems - No workitems retrieved for MyActiveWorkItems Filter.");
   	 		return;
   	 	}
   	 	if(wiList1!=null && (wiList1.length>0))
   	 	{
   	 		for(int i=0; i<wiList1.length;i++)
   	 		{		
   	 			WorkItem wi1= (WorkItem)  wiList1[i];
   	 			debug(" WorkItem ID is ::: "+wi1.getId()+ " Name is ::: " +wi1.getName()+" Assignee is ::: "+wi1.getAssignee());
   	 			if (wi1.getName().equals("ACTIVITY1")){
   	 				try { 
   	 					wi1.accept();
   	 				}
   	 				catch (Exception ex) {
   	 					logAndRethrow("Exception while accepting workitem id "+wi1.getId(), ex); 
   	 				}
		     
   	 				try { 
   	 					// The half-second pause separates accept from makeChoice on the same item.
   	 					Thread.sleep(500);
   	 					wi1.makeChoice("CHECK");
					}
					catch (Exception ex) {
						logAndRethrow("Exception while making choice on workitem id "+ wi1.getId(), ex);
					}
   	 			} else {
	   	 			if (wi1.getName().equals("ACTIVITY2")||wi1.getName().equals("ACTIVITY3")){
	   	 				try { 
	   	 					wi1.accept();
	   	 				}
	   	 				catch (Exception ex) {
	   	 					logAndRethrow("Exception while accepting workitem id "+wi1.getId(), ex); 
	   	 				}
		     
	   	 				try { 
	   	 					Thread.sleep(500);
	   	 					wi1.makeChoice("DONE");
	   	 				}
	   	 				catch (Exception ex) {
	   	 					logAndRethrow("Exception while making choice on workitem id "+wi1.getId(), ex); 
	   	 				}
	   	 			}
	   	 		}
   	 		}
   	 	// Extra pause before the pass is recorded, so the server can act on the last choice.
   	 	Thread.sleep(1500);
   	 	tr.markPassed("completeMyActiveWorkItems - Number of WorkItems retrieved = "+wiList1.length);
   	 	}
   	 
    } catch(Exception e){
    	tr.markFailed("completeMyActiveWorkItems - exception", e.toString());
        // The log message names getMyActiveWorkItems although it comes from
        // completeMyActiveWorkItems; search for both when tracing a failure.
        logAndRethrow("Exception caught in getMyActiveWorkItems", e);
    }
}

/**
 * Lists up to 100 completed matching work items; runTests calls it after a 2 s pause following
 * getMyActiveWorkItems1.
 */
public void getMyCompletedWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_COMPLETED_WORK_ITEMS);        
   	 	Object[] wiList = wfObjectList1.getNextBatch(100);
   	 	IterateWorkItemArrayIfNotEmpty(wiList, "Filter.MyCompletedWorkItems");    
    } catch(Exception e){
        logAndRethrow("Exception caught in getMyCompletedWorkItems", e);
    }
}

/**
 * Same accept-and-choose pass as completeMyActiveWorkItems but without pauses between items;
 * runTests calls it earlier, after getAllInactiveWorkItems.
 */
public void getMyActiveWorkItems1(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(11); 
   	 	Object[] wiList1 = wfObjectList1.getNextBatch(10);        
   	 	if(wiList1==null)
   	 	{
   	 		tr.markPassed("Filter.MyActiveWorkItems");
   	 		debug("No workitems retrieved for MyActiveWorkItems Filter");
   	 		return;
   	 	}
   	 	if(wiList1!=null && (wiList1.length>0))
   	 	{
   	 	for(int i=0; i<wiList1.length;i++)
   	 		{		
   	 		WorkItem wi1= (WorkItem)  wiList1[i];
   	 		debug(" WorkItem ID is ::: "+wi1.getId()+ " Name is ::: " +wi1.getName()+" Assignee is ::: "+wi1.getAssignee());
   	 		// CHECK for ACTIVITY1 and DONE for ACTIVITY2 or ACTIVITY3, the arrow labels set in
   	 		// createTemplate.
   	 		if (wi1.getName().equals("ACTIVITY1")){
   	 			try { 
   	 				wi1.accept();
   	 			}
   	 			catch (Exception ex) {
   	 				logAndRethrow("Exception while accepting workitem id "+wi1.getId(), ex); 
   	 			}
   	 			try { 
   	 				wi1.makeChoice("CHECK");
   	 			}
   	 			catch (Exception ex) {
   	 				logAndRethrow("Exception while making choice on workitem id "+wi1.getId(), ex); 
   	 			}
   	 		} else {
	   	 			if (wi1.getName().equals("ACTIVITY2")||wi1.getName().equals("ACTIVITY3")){
	   	 				try { 
	   	 					wi1.accept();
	   	 				}
	   	 				catch (Exception ex) {
	   	 					logAndRethrow("Exception while accepting workitem id "+wi1.getId(), ex); 
	   	 				}
	   	 				try { 
	   	 					wi1.makeChoice("DONE");
	   	 				}
	   	 				catch (Exception ex) {
	   	 					logAndRethrow("Exception while making choice on workitem id "+wi1.getId(), ex); 
	   	 				}
	   	 			}
   	 			}
   	 		}
   	 tr.markPassed("Filter.MyActiveWorkItems");
   	 debug("Total Number of WorkItems retrieved using MyActiveWorkItems Filter is/are ::: "+wiList1.length);
   	 }   
    } catch(Exception e){
        logAndRethrow("Exception caught in getMyActiveWorkItems1", e);
    }
}

/**
 * Lists up to 10 declined matching work items; the run declines none, so an empty or null batch is
 * the usual outcome and records nothing.
 */
public void getMyDeclinedWorkItems(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(11, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_DECLINED_WORK_ITEMS);
   	 	Object[] wiList = wfObjectList1.getNextBatch(10);
   	 	IterateWorkItemArrayIfNotEmpty(wiList, "Filter.MyDeclinedWorkItems");     
    } catch(Exception e){
        logAndRethrow("Exception caught in getMyDeclinedWorkItems", e);
    }
}

/**
 * Plan lists filter on field code 2 rather than 11, compared with the same quoted plan name;
 * cleanup uses the same field for plans.
 */
public void getMyPlans(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(2, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_PLANS);
		Object[] wiList = wfObjectList1.getNextBatch(50);  
		IteratePlanArrayIfNotEmpty(wiList, "Filter.MyPlans");  
    } catch(Exception e){
        logAndRethrow("Exception caught in getMyPlans", e);
    }
}

/**
 * Same filter and batch size of 50 as getMyPlans, over the inactive plan list.
 */
public void getMyInactivePlans(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(2, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_MY_INACTIVE_PLANS);
		Object[] wiList = wfObjectList1.getNextBatch(50);
		IteratePlanArrayIfNotEmpty(wiList, "Filter.MyInactivePlans");          
    } catch(Exception e){
        logAndRethrow("Exception caught in getMyInactivePlans", e);
    }
}

/**
 * Plan list over all plans, filtered by name; the sub-plan has a different name and so is not
 * counted.
 */
public void getAllPlans(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.addFilter(2, "=", "'IFLOW_API_TEST'");
        wfObjectList1.openBatchedList(WFObjectListImpl.LIST_ALL_PLANS);   
   	 	Object[] wiList = wfObjectList1.getNextBatch(50);	 	
   	 	IteratePlanArrayIfNotEmpty(wiList, "Filter.AllPlans");      
    } catch(Exception e){
        logAndRethrow("Exception caught in getAllPlans", e);
    }
}

/**
 * No name filter: returns every archived plan the session can see.
 */
public void getAllArchivedPlans(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList1 = WFObjectFactory.getWFObjectList(wfSession);
        wfObjectList1.openList(WFObjectListImpl.LIST_ARCHIVED_PLANS);
   	 	Object[] wiList = wfObjectList1.getAllObjects();
   	 	IteratePlanArrayIfNotEmpty(wiList, "Filter.AllArchivedPlans");      
    } catch(Exception e){
        logAndRethrow("Exception caught in getAllArchivedPlans", e);
    }
}


/**
 * Reads the whole LIST_LAST list without a filter and checks only that no entry is null; runTests
 * does not call it.
 */
public void getLastList(TestRecorder tr) throws Exception{
    try{ 
    	waitForWorkListEvents();
        WFObjectList wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
    	wfObjectList.openList(WFObjectListImpl.LIST_LAST);
		Object[] wiList = wfObjectList.getAllObjects();
		IterateObjectArrayIfNotEmpty(wiList, "Filter.FILTER_LAST");           
    } catch(Exception e){
        logAndRethrow("Exception caught in getLastList", e);
    }
}

/**
 * Creates a plan version, checks each returned history element after the first against the version
 * just made, then creates two more versions through the other createPlanVersion overloads.
 */
public void getPlanVersionInfo(TestRecorder tr) throws Exception{
    try {	
    	try{
    		// Versions the main plan under APITEST with the resultPlan object from createTemplate,
    		// so createTemplate must have run.
    		wfSession.createPlanVersion(APITEST, "TestingPlanVersion API's", resultPlan);
    		tr.markPassed("WFAdminSession.createPlanVersion(planName, versionComment, Plan)");
    	} catch(Exception e){
    		tr.markFailed("WFAdminSession.createPlanVersion(planName, versionComment, Plan)", " Failed while creating Plan version ");
    		logAndRethrow("WFAdminSession.createPlanVersion(planName, versionComment, Plan)", e);
    	}
    	
    	// Stays null only if the call below throws, and then logAndRethrow leaves the method
    	// before the loop reads it.
    	PlanVersionHistoryElement[] planVersionHistory = null;
    	try{
    		planVersionHistory = wfSession.getPlanVersionHistory(APITEST);
        	tr.markPassed("WFAdminSession.getPlanVersionHistory()");
    	} catch(Exception e){
        		tr.markFailed("WFAdminSession.getPlanVersionHistory()", " Failed while retrieving Plan version history");    		
        		logAndRethrow("WFAdminSession.getPlanVersionHistory()", e);
    	}

    	int majorVersion;
    	long planId;
    	String parentVersion;
    	
         // Index 0 is skipped; with a history of 3 elements, elements 1 and 2 are checked and
         // element 0 is not.
         for(int i=0; i<planVersionHistory.length; i++)
        {
        	if (i!=0){   
           		try {
           			planVersionHistory[i].getCreationTime();
           			tr.markPassed("PlanVersionHistoryElement.getCreationTime()");
       			} catch (Exception e) {
          			tr.markFailed("PlanVersionHistoryElement.getCreationTime()", " Possibly an error");
          			logAndRethrow("PlanVersionHistoryElement.getCreationTime()", e);
       			} 

           		// Any positive major version passes; no exact number is expected.
           		majorVersion= planVersionHistory[i].getMajorVersion();
           		if(majorVersion>0) tr.markPassed("PlanVersionHistoryElement.getMajorVersion()");
           		else tr.markFailed("PlanVersionHistoryElement.getMajorVersion()", " Possibly an error");
           		
           		testAndReport("PlanVersionHistoryElement.getMinorVersion()",planVersionHistory[i].getMinorVersion(), 0);   		
        	
           		// The owner must equal the username property used by logIn.
           		testAndReport("PlanVersionHistoryElement.getOwner()",planVersionHistory[i].getOwner(),tr.getRequiredProperty("username"));
           		
        		parentVersion = planVersionHistory[i].getParentVersion();
  			    // Null and an empty or blank string both pass; any other text fails with that text
  			    // in the message.
  			    if (parentVersion == null){
   			    	tr.markPassed("PlanVersionHistoryElement.getParentVersion() Excpected 'null' ");	
           		} else if (parentVersion != null && parentVersion.trim().length() ==0){
           			   tr.markPassed("PlanVersionHistoryElement.getParentVersion() Excpected 'null' ");           		
           		} else {
           			tr.markFailed("PlanVersionHistoryElement.getParentVersion()","Excpected 'null' but got a "+parentVersion+" value ");
           		}
           		
           		planId = planVersionHistory[i].getPlanId();
          		if (planId>0) tr.markPassed("PlanVersionHistoryElement.getPlanId()");
           		else tr.markFailed("PlanVersionHistoryElement.getPlanId()","Expected a value grater than zero, but got '"+planId+"' instead.");
           		
           		// Expects state code 0 and the comment text given to createPlanVersion above.
           		testAndReport("PlanVersionHistoryElement.getState()",planVersionHistory[i].getState(),0);
           		testAndReport("PlanVersionHistoryElement.getVersionComment()",planVersionHistory[i].getVersionComment(),"TestingPlanVersion API's");
           	}
        }
         
     	try{
    		// Overload without a plan object, using only the plan name and comment.
    		wfSession.createPlanVersion(APITEST, "TestingPlanVersion API's");
    		tr.markPassed("WFAdminSession.createPlanVersion(planName, versionComment)");
    	} catch(Exception e){
    		tr.markFailed("WFAdminSession.createPlanVersion(planName, versionComment)", " Failed while creating Plan version ");
    		logAndRethrow("WFAdminSession.createPlanVersion(planName, versionComment)", e);
    	}
    	
     	try{
    		// Overload with a version string as the third argument, named versionFrom in the
    		// result entry.
    		wfSession.createPlanVersion(APITEST, "TestingPlanVersion API's", "1.0");
    		tr.markPassed("WFAdminSession.createPlanVersion(planName, versionComment, versionFrom)");
    	} catch(Exception e){
    		tr.markFailed("WFAdminSession.createPlanVersion(planName, versionComment, versionFrom)", " Failed while creating Plan version ");
    		logAndRethrow("WFAdminSession.createPlanVersion(planName, versionComment, versionFrom)", e);
    	}
    	
    } catch(Exception e){
        logAndRethrow("Exception caught in getPlanVersionInfo", e);
    }
}


/**
 * Reads data items from the first matching instance and compares each with the value its Java
 * action should have written; a mismatch means that action did not run or ran with other input.
 */
public void checkJavaActionExecution() throws Exception{
	try{
		WFObjectList wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
		wfObjectList.addFilter(11, "=", "'IFLOW_API_TEST'");
		wfObjectList.openBatchedList(WFObjectListImpl.LIST_INSTANCES);
		// Batch size 1, so only the first matching instance is checked even if more exist.
		Object[] wiList = wfObjectList.getNextBatch(1);
		AssertObjectArrayNotEmpty(wiList);

		for(int i=0; i<wiList.length;i++){		
			ProcessInstance pi = (ProcessInstance) wiList[i];

			testAndReport("UDA value of PlanInitJAS",pi.getDataItemValue("PlanInitJAS"),"ProcessInitialized");
			// Same property test as in createTemplate; without the bean set PlanCommitJAS is not
			// checked.
			if (tr.getRequiredProperty("ExampleJABeanDeployed").equalsIgnoreCase("yes")){
				testAndReport("UDA value of PlanCommitJAS",pi.getDataItemValue("PlanCommitJAS"),"Hello, TEST!");
			}
			testAndReport("UDA value of ActPrologueJAS",pi.getDataItemValue("ActPrologueJAS"),"ActivityInitialized");
			testAndReport("UDA value of ActEpilogueJAS",pi.getDataItemValue("ActEpilogueJAS"),"ActivityCompleted");
			testAndReport("UDA value of ActRoleJAS",pi.getDataItemValue("ActRoleJAS"),"RoleChanged");
			testAndReport("UDA value of ConditionPrologueJAS",pi.getDataItemValue("ConditionPrologueJAS"),"ConditionNodeInitalized");
			testAndReport("UDA value of ConditionEpilogueJAS",pi.getDataItemValue("ConditionEpilogueJAS"),"ConditionNodeEvaluated");
			testAndReport("UDA value of OrEpilogueJAS",pi.getDataItemValue("OrEpilogueJAS"),"OrNodeEvaluated");
			testAndReport("UDA value of AndEpilogueJAS",pi.getDataItemValue("AndEpilogueJAS"),"AndNodeEvaluated");
			testAndReport("UDA value of DelayPrologueJAS",pi.getDataItemValue("DelayPrologueJAS"),"DelayNodeInitialized");
			testAndReport("UDA value of DelayEpilogueJAS",pi.getDataItemValue("DelayEpilogueJAS"),"DelayNodeEvaluated");
			// These two were never action outputs; they keep their initial values from
			// createTemplate.
			testAndReport("UDA value of nameListAtt",pi.getDataItemValue("nameListAtt"),"iflow");
			testAndReport("UDA value of groupListAtt",pi.getDataItemValue("groupListAtt"),"TWFAdminRole");
			testAndReport("UDA value of TimerJAS",pi.getDataItemValue("TimerJAS"),"TimerExecuted");
			testAndReport("UDA value of SubprocessPrologueJAS",pi.getDataItemValue("SubprocessPrologueJAS"),"SubprocessNodeInitalized");
			testAndReport("UDA value of SubprocessEpilogueJAS",pi.getDataItemValue("SubprocessEpilogueJAS"),"SubprocessNodeCompleted");
			
		}
	} catch(Exception e){
		logAndRethrow("Exception caught in checkJavaActionExecution", e);
	}
}

	/**
	 * Throws instead of recording a failure, so callers abort and their catch calls logAndRethrow.
	 */
	private void AssertObjectArrayNotEmpty(Object[] objArray) throws Exception{
		//Report an error if we get a null value for the object array.
		if (objArray==null) throw new Exception("Got a null value for the object array.");
		if (objArray.length==0) throw new Exception("Got an empty object array.");
	}

	/**
	 * Records a pass only for a non-empty array without null entries; at the first null it records
	 * a failure with that index and stops, and it records nothing for null or empty input.
	 */
	private void IterateObjectArrayIfNotEmpty(Object[] wiList, String testSetting) throws Exception{
		if (wiList==null) return;
		if (wiList.length==0) return;
		for(int i=0; i<wiList.length;i++)
		{		
			if (wiList[i] == null) {
				tr.markFailed(testSetting, "array of objects had a null at index="+i);
				return;
			}
		}
		tr.markPassed(testSetting);
	}

	/**
	 * Same rule as IterateObjectArrayIfNotEmpty, but each entry is cast to ProcessInstance, so an
	 * entry of another type throws ClassCastException.
	 */
	private void IterateProcessInstanceArrayIfNotEmpty(Object[] piList, String testSetting) throws Exception{
		if (piList==null) return;
		if (piList.length==0) return;
		for(int i=0; i<piList.length;i++)
		{		
			ProcessInstance pi= (ProcessInstance)  piList[i];
			if (pi == null) {
				tr.markFailed(testSetting, "array had no ProcessInstance at index="+i);
				return;
			}
		}
		tr.markPassed(testSetting);
	}

	/**
	 * Same rule, with each entry cast to WorkItem.
	 */
	private void IterateWorkItemArrayIfNotEmpty(Object[] wiList, String testSetting) throws Exception{
		if (wiList==null) return;
		if (wiList.length==0) return;
		for(int i=0; i<wiList.length;i++)
		{		
			WorkItem wi= (WorkItem)  wiList[i];
			if (wi == null) {
				tr.markFailed(testSetting, "array had no WorkItem at index="+i);
				return;
			}
		}
		tr.markPassed(testSetting);
	}

	/**
	 * Same rule, with each entry cast to Plan.
	 */
	private void IteratePlanArrayIfNotEmpty(Object[] plList, String testSetting) throws Exception{
		if (plList==null) return;
		if (plList.length==0) return;
		for(int i=0; i<plList.length;i++)
		{		
			Plan pl= (Plan)  plList[i];
			if (pl == null) {
				tr.markFailed(testSetting, "array had no Plan at index="+i);
				return;
			}
		}
		tr.markPassed(testSetting);
	}

	/**
	 * Calls equals on the expected value, so a null actual is reported as a mismatch and does not
	 * throw.
	 */
	private void testAndReport(String setting, String actual, String expected){
		if (expected.equals(actual)) tr.markPassed(setting);
		else tr.markFailed(setting, "Expected '"+expected+"' but got '"+actual+"' instead.");
	}

	/**
	 * Int overload used for version numbers and state codes.
	 */
	private void testAndReport(String setting, int actual, int expected){
		if (expected==actual) tr.markPassed(setting);
		else tr.markFailed(setting, "Expected '"+expected+"' but got '"+actual+"' instead.");
	}
	

    /**
     * Reads credentials from the recorder's properties and opens the session every later step
     * uses; the server name has "Flow" appended, so servername "qa1" logs in to "qa1Flow".
     */
    public void logIn() throws Exception{
	    String username = tr.getRequiredProperty("username");
    	String password = tr.getRequiredProperty("password");
        try {  	
    		wfSession = WFObjectFactory.getWFAdminSession();
    	 	// Initialises the session with a null first argument and the recorder's properties
    	 	// before logging in.
    	 	wfSession.initForApplication(null,tr.props);
    		wfSession.logIn(tr.getRequiredProperty("servername") + "Flow", username, password);
        	} catch (Exception e){
	    	this.logAndRethrow("Exception caught in logIn(user="+username+")", e);
        	}
    }
      
    /**
     * Logs in with a fixed wrong password and passes if the exception text contains either
     * expected phrase; it catches every exception and never throws.
     */
    public void testErrorMessage() {
    
		String error = "Unable to authenticate user";
		String error2 = "Unable to complete the login request";

		try {
	    	String username = tr.getRequiredProperty("username");
    		String password = "api_bogus_password_xx";
    		wfSession = WFObjectFactory.getWFAdminSession();
	    	wfSession.initForApplication(null,tr.props);
	    	wfSession.logIn(tr.getRequiredProperty("servername") + "Flow", username, password);
	    	// Reached only if the bad login succeeds, which counts as a failure.
	    	tr.markFailed("Login error message", "Expected '"+error+" or "+error2+"' but got '"+"no error message"+"' instead.");
		} catch (Exception e){
			// Matches by substring, so extra text around the phrase still passes.
			if ((e.toString().indexOf(error)>=0) || (e.toString().indexOf(error2)>=0)) {
				tr.markPassed("ErrorMessage.properties file exists inside i-Flow model");
			} else tr.markFailed("ErrorMessage.properties file exists inside i-Flow model", "Expected '"+error+" or "+error2+"' but got '"+e.toString()+"' instead.");
		}
	    
    }
    
    /**
     * Does nothing when no session is held; otherwise logs out and clears wfSession.
     */
    public void logOut() throws Exception{
    	try {
    		if (wfSession!=null) {
    			wfSession.logOut();
    			// Cleared only after a successful logout, so a failed logout leaves the session
    			// set and a later call tries again.
    			wfSession = null;
    		}	
        } catch(Exception e){
        	logAndRethrow("Exception caught while trying to logOut", e);
        }
	}
    
    /**
     * cleanup 
     * 
     * - deletes the test processes and plans left from a previous run
     *
     */
    public void cleanup() throws Exception{
    	// Instances are deleted before the plans they come from, and sub-plan objects before
    	// main-plan objects.
    	try {
	     	WFObjectList wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
	     	// Only the first batch is deleted: at most 10 instances per plan name here and at most
	     	// 50 plans in the plan steps below; anything beyond that stays.
	     	wfObjectList.addFilter(11, "=", "'" + APITEST + "_SUBPLAN" + "'");
	     	wfObjectList.openBatchedList(WFObjectListImpl.LIST_INSTANCES);
	     	Object[] wiList = wfObjectList.getNextBatch(10);
	     	if(wiList!=null && wiList.length>0) {
		     	for(int i=0; i<wiList.length;i++)
		     	{		
		     		ProcessInstance pi= (ProcessInstance)  wiList[i];
		     		// Deletes by instance id through the session; an exception here aborts cleanup
		     		// and the whole run.
		     		wfSession.deleteProcessInstance(pi.getId());
		     	}
	     	}
	     	
	     	wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
	     	wfObjectList.addFilter(11, "=", "'" + APITEST + "'");
	     	wfObjectList.openBatchedList(WFObjectListImpl.LIST_INSTANCES);
	     	wiList = wfObjectList.getNextBatch(10);
	     	if(wiList!=null && wiList.length>0) {
		     	for(int i=0; i<wiList.length;i++)
		     	{		
		     		ProcessInstance pi= (ProcessInstance)  wiList[i];
		     		wfSession.deleteProcessInstance(pi.getId());
		     	}
	     	} 	
 	     	
	     	wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
	     	// Plans are matched on field code 2, as in the plan list steps.
	     	wfObjectList.addFilter(2, "=", "'" + APITEST + "_SUBPLAN" + "'");
	     	wfObjectList.openBatchedList(WFObjectListImpl.LIST_ALL_PLANS);
	     	wiList = wfObjectList.getNextBatch(50);
	     	if(wiList!=null && wiList.length>0) {
		     	for(int i=0; i<wiList.length;i++)
		     	{		
		     		Plan pl= (Plan)  wiList[i];
		     		wfSession.deletePlan(pl.getId());
		     	}
	     	}
	     	
	     	wfObjectList = WFObjectFactory.getWFObjectList(wfSession);
	     	wfObjectList.addFilter(2, "=", "'" + APITEST+"'");
	     	wfObjectList.openBatchedList(WFObjectListImpl.LIST_ALL_PLANS);
   	     	
	     	wiList = wfObjectList.getNextBatch(50);
	     	if(wiList!=null && wiList.length>0) {
		     	for(int i=0; i<wiList.length; i++)
		     	{		
		     		Plan pl= (Plan)  wiList[i];
		     		wfSession.deletePlan(pl.getId());
		     	}
	     	}
	     	// Recorded only when every delete succeeded, including when nothing matched.
	     	tr.markPassed("Clean up processes and templates from previous test run");
    	} catch (Exception e){
    		logAndRethrow("Exception caught in cleanup", e);  	
    }
}
	
	/**
	 * Writes a plain log line through the recorder.
	 */
	void debug(String msg){
		tr.log(msg);
	}

	/**
	 * Logs the message, records a fatal error for the exception and rethrows the same exception;
	 * nested catches that each call it log and record the same exception more than once.
	 */
	public void logAndRethrow(String message, Exception e) throws Exception {
		tr.log(message);
		tr.markFatalError(e);
		throw e;
	}
	//Delay in getting workitems from list
	private void waitForWorkListEvents() throws Exception {
    	// Fixed 1 s pause at the start of each work item and plan list step.
    	Thread.sleep(1000);
	}
	
    /**
     * Starts the driver with this class's fully qualified name as its only argument and then exits
     * the JVM with status 0, whatever the tests reported.
     */
    public static void main(String[] args) {
    	String[] newArgs = new String[1];
    	newArgs[0] = "com.belnonex.iflowqa.testframe.APITest";
    	TestDriver.main(newArgs);
        System.exit(0);
     }
 
}
