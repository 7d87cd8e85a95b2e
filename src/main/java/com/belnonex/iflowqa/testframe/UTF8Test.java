/*
 * Deploys a parent and a child workflow definition from XPDL files, starts one instance of the
 * parent, and checks that non-ASCII names and values in the definition come back unchanged from
 * the plan, process, data items, nodes, forms, java actions, timers, voting rules, conditions,
 * arrows and data mappings. runTests sets the order of calls: logIn fills wfSession and userName,
 * the child plan is created before the parent, createProcess records piName, and
 * validateUTFStrings records aiId. handlWorkItem then completes a parent work item and the child's
 * work item, waits for the parent's state, and deletes both plans. Every check reports through
 * markPassed or markFailed, which prefix the current piName, and logOut runs in a finally block
 * whatever the outcome.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.VotingRule;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.FileInputStream;
import java.util.Random;

/**
 * Tests the UTF-8 character sets in the XPDL file.
 *
 */
public class UTF8Test implements TestSet {

    /**
     * Set at the start of runTests; debug, markFailed, markPassed and logIn all read it, so none
     * of them can run before runTests assigns it.
     */
    private TestRecorder tRecorder;
    /**
     * Opened by logIn and shared by plan creation, work item listing, plan deletion and logOut.
     */
    private WFAdminSession wfSession;
    /**
     * Overwritten on each createPlanFromXPDL call, so after runTests it holds the parent's name,
     * because the parent is created second.
     */
    private String planName = null;
    /**
     * Stays null until createProcess sees the started state, so any message recorded before then
     * shows "null" as the process name.
     */
    private String piName = null;
    /**
     * Taken from the "username" property in logIn; handlWorkItem completes a child work item only
     * if it is assigned to this user.
     */
    private String userName = null;
    /**
     * Filled by validateUTFStrings from the regular activity node and left at -1 if that method
     * never reaches it.
     */
    private long aiId = -1;
    /**
     * Kept as fields so handlWorkItem can delete both plans by id once the process has finished.
     */
    private Plan parentPlan = null;
    private Plan childPlan = null;

    /**
     * The initial check in validateUTFStrings expects this item's value to equal this same text.
     * handlWorkItem later expects uda1ExpectedValue instead, so the definition has to assign the
     * new value before the first work item appears.
     */
    private String uda1ExpectedName = "成果發表";
    private String uda1ExpectedValue = "開放文學修改規格";

    /**
     * Check failures are recorded but do not throw. Only exceptions from the steps are wrapped in
     * ExceptionWrapper and rethrown, after logOut has run.
     */
    public void runTests(TestRecorder tRecorder) throws Exception {

        this.tRecorder = tRecorder;
        debug("runTests()");

        //XPDL file name
        String parentXPDLFileName = "utf8testV1.xpdl";
        // These default names are relative paths, which FileInputStream resolves against the
        // working directory.
        String childXPDLFileName = "utf8test_childV1.xpdl";
           
        //Process instance
        ProcessInstance pi = null;

        //Constants
        final String TEST_PASSED_MSG = " UTF8 Test Passed";
        final String TEST_FAILED_MSG = " UTF8 Tets Failed";
        // Passed as the empty detail for the summary failure, because each individual check has
        // already recorded its own detail.
        final String failureMessage = "";

        try {
            //Log in.
            logIn();

            // Arguments 1 and 2 replace both file names only when there are at least three
            // arguments. Index 0 is never read here, so with two arguments the defaults stay.
            if (tRecorder.commandLineArgs.length >= 3) {
                //XPDL File name
                parentXPDLFileName = tRecorder.commandLineArgs[1];
                childXPDLFileName = tRecorder.commandLineArgs[2];
            }

            debug("UTF8 Test started for " + parentXPDLFileName);

            //Create Plan and Process Instance from specified XPDL file.
            this.childPlan = createPlanFromXPDL(childXPDLFileName);
            this.parentPlan = createPlanFromXPDL(parentXPDLFileName);
            pi = createProcess(this.parentPlan);

            //Check for UTF-8 Strings.
            if (validateUTFStrings(pi, this.parentPlan) == false) {
                markFailed(TEST_FAILED_MSG, failureMessage);
                return;
            }

            //Process workitem
            if (handlWorkItem(pi) == false) {
                markFailed(TEST_FAILED_MSG, failureMessage);
            } else {
                markPassed(TEST_PASSED_MSG);
            }

        } catch (Exception e) {
            // Every exception from the steps, including the timeout from createProcess, reaches
            // the caller in this wrapper.
            throw new ExceptionWrapper("Exception caught in main test level", e);
        } finally {
            // Errors from logOut are swallowed so that they cannot replace an exception already
            // thrown from the try block.
            try {
                logOut();
            } catch (Exception e) {
            }
        }

    } //runTests() 

    /**
     * Create Plan Instance from specified XPDL file.
     * 
     * @param xpdFileName XPDL file name
     * @return  Plan instance
     * @throws Exception
     */
    public Plan createPlanFromXPDL(String xpdFileName) throws Exception {
        debug("createPlanFromXPDL()");

        Plan plan = null;
        Plan planDef = null;
        FileInputStream xpdfis = null;

        try {
            // The factory plan is bound to the session, then filled from the XPDL stream.
            // createProcessDef returns the Plan that callers use to start instances and, later, to
            // delete by id.
            plan = WFObjectFactory.getPlan();
            plan.setWFSession(wfSession);
            // The finally block closes the stream on both success and failure.
            xpdfis = new FileInputStream(xpdFileName);
            plan.convertFromXPDL(xpdfis);
            planDef = plan.createProcessDef();
            // The name is read from the parsed plan, not from the definition that is returned.
            this.planName = plan.getName();

        } catch (Exception e) {
            // Every failure here, including a missing file, gets this same message, so the cause
            // is only visible in the wrapped exception.
            throw new ExceptionWrapper("createPlanFromXPDL()"
                    + " - Possibly because of Plan.convertFromXPDL()", e);

        } finally {
            if (xpdfis != null) {
                xpdfis.close();
            }
        }
        return planDef;
    }

    /**
     * Create Process Instance from the specified Plan Instance
     * 
     * @param plan Plan Instance
     * @return ProcessInstance
     * @throws Exception
     */
    public ProcessInstance createProcess(Plan plan) throws Exception {
        debug("createProcess()");
        ProcessInstance pi = null;
        // The do-while compares the value before incrementing it, so the state is read up to 102
        // times: loopGuard is 0 through 100 on the passing checks and 101 on the failing one. That
        // is about 10.2 s of sleeping, close to the 100 * 100 / 1000 = 10 seconds shown in the
        // message.
        int loopGuard, maxLoop = 100;
        loopGuard = 0;
        final long sleepInterval = 100;

        try {
            //Create process instance and start it.
            pi = plan.createProcessInstance();
            pi.start();

            //Wait for the process to be started
            do {
                // Only state value 7 ends the wait; any other state keeps polling until the guard
                // runs out.
                if (pi.getState() == 7) {
                    //Set piName instance variable
                    this.piName = pi.getName();
                    return pi;
                }
                Thread.sleep(sleepInterval);
            } while (loopGuard++ <= maxLoop);

            //If it reaches here, failed to start the process instance.
            throw new Exception("Failed to start the process after waiting "
                    + (sleepInterval * maxLoop / 1000) + " seconds.");

        } catch (Exception e) {
            // This catch also wraps the timeout exception thrown just above, so callers see
            // ExceptionWrapper in both cases.
            throw new ExceptionWrapper("createProcess()"
                    + " - Possibly because of Plan.createProcessInstance()", e);
        }
    }

    /**
     *  Checks the UTF-8 names of the plan, the process instance and its elements.
     * 
     * @param pi  Process Instance.
     * @param parentPlan  Plan of the process instance.
     * @return  false if the process has no node instances, true otherwise.
     */
    public boolean validateUTFStrings(ProcessInstance pi, Plan parentPlan) {

        //Constants
        final String PASSED_MSG = "passed";
        final String FAILED_MSG = "failed";

        //Expected values
        String planName = "開放文學修改規格";
        String piName = "開放文學修改規格";
        String uda1Value = "成果發表";
        String uda2Name = "開放文學修改規格";
        String uda3Name = "a.開放文學修改規格";
        String ai1Name = "下載地址";
        String javaActionName = "下載地址";
        String inputUDA1 = "開放文學修改規格";
        String inputUDA2 = "Hello - 下載地址";
        String timerLabel = "下載地址";
        String timerDescr = "下載地址 - akljkldjklajkldf";
        String formName1 = "下載地址";
        String formName2 = "開放文學";
        String formPath2 = "What is left here ? 開放文學";
        String condUdaNmae = "成果發表";
        String condArrLabel = "成果發表";
        String votingActName = "下載地址";
        String vtRuleArrowlevel = "成果發表";
        String sourceDataSetElementName = "開放文學修改規格";
        String andNodeName = "成果發表";
        String chainSourceDataSetElementName = "開放文學修改規格";
        String rulesJaSet = "成果發表";

        /////////////// Test for Plan Name   ///////////////////
        if (parentPlan.getName().equals(planName) == true) {
            markPassed("Test UTF-8 Plan_Name " + PASSED_MSG);
        } else {
            markFailed("Test UTF-8 Plan_Name " + FAILED_MSG, "Expected " + planName + " but actually got " + parentPlan.getName());
        }

        /////////////// Test Process Name  ///////////////////
        if (pi.getName().equals(piName) == true) {
            markPassed("Test UTF-8 Process_Name " + PASSED_MSG);
        } else {
            markFailed("Test UTF-8 Process_Name " + FAILED_MSG, "Expected " + piName + " but actually got " + pi.getName());
        }

        /////////////// Test DataItem Name and Value   ///////////////////
        DataItem[] dit = pi.getDataItems();
        boolean isdataItemValuePassed = false;
        String gotUdaValue = null;
        if (dit != null) {
            // count reaches 3 when the three expected names together match three items. Matches
            // are counted, not tracked per name, so three items that all share one of these names
            // also pass.
            int count = 0;
            String gotNames = "";
            for (int i = 0; i < dit.length; i++) {
                // Each name is collected with a trailing comma and shown only if the name check
                // fails.
                gotNames += dit[i].getName() + ",";
                if (dit[i].getName().equals(this.uda1ExpectedName) == true) {
                    count++;
                    // Only the item named uda1ExpectedName has its value compared. gotUdaValue
                    // keeps the mismatched value and stays null if that item is missing.
                    if (dit[i].getValue().equals(uda1Value) == true) {
                        isdataItemValuePassed = true;
                    } else {
                        gotUdaValue = dit[i].getValue();
                    }
                } else if ((dit[i].getName().equals(uda2Name) == true) || (dit[i].getName().equals(uda3Name) == true)) {
                    count++;
                }
            }
            
            if(count == 3) {
                markPassed("Test UTF-8 UDA_Name "+PASSED_MSG);
            }
            else {
                markFailed("Test UTF-8 UDA_Name "+ FAILED_MSG, "Expected " +
                        uda1ExpectedName + ","+uda2Name+"," + uda3Name + "," +
                        " but actually got " + gotNames);
            }
            if(isdataItemValuePassed) {
                markPassed("Test UTF-8 UDA_Value "+PASSED_MSG);
            }
            else {
                markFailed("Test UTF-8 UDA_Value "+ FAILED_MSG, "Expected " + uda1Value +
                        " but actually got " + gotUdaValue);
            }
        }
        else {
             // When there are no data items, only the name failure is recorded; no UDA_Value
             // result is written at all.
             markFailed("Test UTF-8 UDA_Name "+ FAILED_MSG, "NO UDA AVAILABLE");
        }


        /////////////// Test Activity Names  and Form ///////////////////
        NodeInstance[] nis = pi.getNodeInstances();
        NodeInstance actNode = null;
        NodeInstance actNode2 = null;
        NodeInstance actNode3 = null;
        NodeInstance votingNode = null;
        NodeInstance condNode = null;
        NodeInstance subPrNode = null;
        NodeInstance chainPrNode = null;
        NodeInstance andNode = null;

        if (nis != null) {
            // Nodes are sorted by the number getType returns. Type 2 nodes named Act_2 or Act_3
            // are kept separately, and any other type 2 node becomes actNode. If several nodes
            // fall into one slot, the last one wins; types not listed are ignored.
            for (int i = 0; i < nis.length; i++) {
                if (nis[i].getType() == 2) {
                    if (nis[i].getName().equals("Act_2")) {
                        actNode2 = nis[i];
                    } else if (nis[i].getName().equals("Act_3")) {
                        actNode3 = nis[i];
                    } else {
                        actNode = nis[i];
                    }
                } else if (nis[i].getType() == 10) {
                    votingNode = nis[i];
                } else if (nis[i].getType() == 5) {
                    condNode = nis[i];
                } else if (nis[i].getType() == 7) {
                    subPrNode = nis[i];
                } else if (nis[i].getType() == 9) {
                    chainPrNode = nis[i];
                } else if (nis[i].getType() == 4) {
                    andNode = nis[i];
                }
            }

             /////////////// Test Regular Activity Name ///////////////////
            if (actNode.getName().equals(ai1Name) == true) {
                markPassed("Test UTF-8 Regular_Activity_Name " + PASSED_MSG);
            } else {
                markFailed("Test UTF-8 Regular_Activity_Name " + FAILED_MSG, "Expected " + ai1Name + " but actually got " + actNode.getName());
            }
            // Recorded here, once the regular activity has been found.
            this.aiId = actNode.getNodeInstanceId();

            /////////////// Test Forms Name  ///////////////////
            boolean isFormNamePassed = false;
            boolean isFormPathPassed = false;
            String gotFormname = null;
            String gotFormpath = null;
            // The name check passes if any form is named formName1. The path check passes only if
            // a form named formName2 has formPath2. gotFormname and gotFormpath keep only the last
            // mismatch.
            try {
                FormRef[] forms = actNode.getForms();

                if (forms != null) {
                    for (int i = 0; i < forms.length; i++) {
                        if (forms[i].getName().equals(formName1) == true) {
                            isFormNamePassed = true;
                        } else if (forms[i].getName().equals(formName2) == true) {
                            if (forms[i].getPath().equals(formPath2) == true) {
                                isFormPathPassed = true;
                            } else {
                                gotFormpath = forms[i].getPath() + ",";
                            }
                        } else {
                            gotFormname = forms[i].getName() + ",";
                        }
                    }
                } else {
                    markFailed("Test UTF-8 Form " + FAILED_MSG, "NO Form AVAILABLE");
                }
            } catch (Exception e) {
                // After an exception, both flags are still false, so the name and path checks
                // below also record failures.
                markFailed("Test UTF-8 Form " + FAILED_MSG, " Got Exception: " + e);
            }
            if (isFormNamePassed) {
                markPassed("Test UTF-8 Form_Name " + PASSED_MSG);
            } else {
                markFailed("Test UTF-8 Form_Name " + FAILED_MSG + " ", "Expected " + formName1 + "," + formName2 + " but actually got " + gotFormname);
            }
            if (isFormPathPassed) {
                markPassed("Test UTF-8 Form_Path " + PASSED_MSG);
            } else {
                markFailed("Test UTF-8 Form_Path " + FAILED_MSG + " ", "Expected " + formPath2 + " but actually got " + gotFormpath);
            }

            /////////////// Test JavaAction Name  ///////////////////
            boolean isJaNamePassed = false;
            String gotJAname = null;
            try {
                // Only the prologue action set is searched. A null set raises an exception here,
                // which the catch records as a JavaAction failure.
                JavaActionSet jas = actNode.getPrologueJavaActionSet();
                JavaAction[] ja = jas.getJavaActions();

                if (ja != null) {
                    for (int i = 0; i < ja.length; i++) {
                        if (ja[i].getActionName().equals(javaActionName) == true) {
                            isJaNamePassed = true;
                        } else {
                            gotJAname = ja[i].getActionName() + ",";
                        }
                    }
                } else {
                    markFailed("Test UTF-8 JavaAction " + FAILED_MSG, "NO JavaAction AVAILABLE");
                }
            } catch (Exception jae) {
                markFailed("Test UTF-8 JavaAction " + FAILED_MSG + " ", " Exception:" + jae);
            }
            if (isJaNamePassed) {
                markPassed("Test UTF-8 JavaAction_Name Passed");
            } else {
                markFailed("Test UTF-8 JavaAction_Name " + FAILED_MSG + " ", "Expected " + javaActionName + " but actually got " + gotJAname);
            }

            /////////////// Test Timer Name and Desc ///////////////////
            boolean isTimerNamePassed = false;
            boolean isTimerDescPassed = false;
            String gottName = null;
            String gottDesc = null;
            try {
                TimerDef[] td = actNode.getTimers();
                if (td != null) {
                    for (int i = 0; i < td.length; i++) {
                        // A description is compared only on a timer whose name matches. For any
                        // other timer, both its name and description are kept for the failure
                        // messages.
                        if (td[i].getName().equals(timerLabel) == true) {
                            isTimerNamePassed = true;
                            if (td[i].getDescription().equals(timerDescr) == true) {
                                isTimerDescPassed = true;
                            } else {
                                gottDesc = td[i].getDescription() + ",";
                            }
                        } else {
                            gottName = td[i].getName() + ",";
                            gottDesc = td[i].getDescription() + ",";
                        }
                    }
                } else {
                    markFailed("Test UTF-8 TimerDef  " + FAILED_MSG, "NO TimerDef " + " AVAILABLE");
                }
            } catch (Exception te) {
                markFailed("Test UTF-8 TimerDef " + FAILED_MSG + " ", " Exception:" + te);
            }
            if (isTimerNamePassed) {
                markPassed("Test UTF-8 TimeDef_Name Passed");
            } else {
                markFailed("Test UTF-8 Timer_Name " + FAILED_MSG + " ", "Expected " + timerLabel + " but actually got " + gottName);
            }
            if (isTimerDescPassed) {
                markPassed("Test UTF-8 TimeDef_Desc Passed");
            } else {
                markFailed("Test UTF-8 Timer_Desc " + FAILED_MSG + " ", "Expected " + timerDescr + " but actually got " + gottDesc);
            }

            /////////////// Test And Activity Name  ///////////////////
            if (andNode.getName().equals(andNodeName) == true) {
                markPassed("Test UTF-8 And_Activity_Name " + PASSED_MSG);
            } else {
                markFailed("Test UTF-8 And_Activity_Name " + FAILED_MSG, "Expected " + andNodeName + " but actually got " + andNode.getName());
            }

            /////////////// Test Voting Activity Name  ///////////////////
            if (votingNode.getName().equals(votingActName) == true) {
                markPassed("Test UTF-8 Voting_Activity_Name " + PASSED_MSG);
            } else {
                markFailed("Test UTF-8 Voting_Activity_Name " + FAILED_MSG, "Expected " + votingActName + " but actually got " + votingNode.getName());
            }

            /////////////// Test Voting Activity RulesArrow Name  ///////////////////
            try {
                // The rule is looked up by the expected arrow name, and the check passes only if a
                // rule comes back and its arrow name equals that same text.
                VotingRule vr = votingNode.getVotingRule(vtRuleArrowlevel);

                if ((vr != null) && (vr.getArrowName().equals(vtRuleArrowlevel) == true)) {
                    markPassed("Test UTF-8 Voting_Activity_RulesArrow_Name " + PASSED_MSG);
                } else {
                    String gotVRArrowName = null;
                    if (vr != null) {
                        gotVRArrowName = vr.getArrowName();
                    }
                    markFailed("Test UTF-8 Voting_Activity_RulesArrow " + FAILED_MSG, "Expected " + vtRuleArrowlevel + " but actually got " + gotVRArrowName);

                }
            } catch (Exception e) {
                markFailed("Test UTF-8 Condition_Activity_Attribute_Name " + FAILED_MSG, " Exception: " + e);
            }

            /////////////// Test Condition Activity Attribute Name  ///////////////////
            try {
                // getConditionSpec returning null, or a null attribute, ends in the catch and is
                // recorded as a failure with the exception text.
                ConditionSpec conSp = condNode.getConditionSpec();
                if (conSp.getConditionAttribute().equals(condUdaNmae) == true) {
                    markPassed("Test UTF-8 Condition_Activity_Attribute_Name " + PASSED_MSG);
                } else {
                    markFailed("Test UTF-8 Condition_Activity_Attribute_Name " + FAILED_MSG, "Expected " + condUdaNmae + " but actually got " + conSp.getConditionAttribute());
                }
            } catch (Exception e) {
                markFailed("Test UTF-8 Condition_Activity_Attribute_Name " + FAILED_MSG, " Exception: " + e);
            }

            ////////////// Test Condition Activity OutgoingArrow Name //////////////////
            ArrowInstance[] arw = condNode.getOutgoingArrowInstances();
            boolean arrowNamePassed = false;
            String arrwName = null;
            if (arw != null) {
                for (int i = 0; i < arw.length; i++) {
                    if (arw[i].getName().equals(condArrLabel) == true) {
                        arrowNamePassed = true;
                    } else {
                        arrwName = arw[i].getName() + ",";
                    }
                }
            } else {
                markFailed("Test UTF-8 Condition_Activity_outgoingArrow_Name " + FAILED_MSG, "NO outGoingArrow " + " AVAILABLE");
            }
            if (arrowNamePassed == true) {
                markPassed("Test UTF-8 Condition_Activity_outgoingArrow_Name " + PASSED_MSG);
            } else {
                markFailed("Test UTF-8 Condition_Activity_Attribute_outgoingArrow_Name " + FAILED_MSG, "Expected " + condArrLabel + " but actually got " + arrwName);
            }


            ////////////// Test Sub Process sourceDataSetElement Name //////////////////
            String dataItemNames = null;
            try {
                DataItemMappingElement[] dsm = subPrNode.getDataMappingElements();
                boolean subpDataItemNamePasssed = false;
                // The loop stops at the first mapping whose parent data item name matches. An
                // empty or null array leaves the flag false, so the failure reports dataItemNames
                // as null.
                if (dsm != null && dsm.length > 0) {
                    for (int i = 0; i < dsm.length; i++) {
                        DataItemMappingElement ds = dsm[i];
                        if (ds.getParentDataItemName().equals(sourceDataSetElementName) == true) {
                            subpDataItemNamePasssed = true;
                            break;
                        } else {
                            dataItemNames = ds.getParentDataItemName() + ",";
                        }
                    }
                }
                if (subpDataItemNamePasssed == true) {
                    markPassed("Test UTF-8 SubProcess_sourceDataSetElement_Name " + PASSED_MSG);
                } else {
                    markFailed("Test UTF-8 SubProcess_sourceDataSetElement_Name", "Expected " + sourceDataSetElementName + " but actually got " + dataItemNames);
                }
            } catch (Exception e) {
                // Exceptions are recorded with the same message as a plain mismatch, showing
                // whatever names were collected before the throw.
                markFailed("Test UTF-8 SubProcess_sourceDataSetElement_Name", "Expected " + sourceDataSetElementName + " but actually got " + dataItemNames);
            }

            ////////////// Test Chained Sub Process sourceDataSetElement Name //////////////////
            String cdataItemNames = null;
            try {
                // Same search as for the sub-process, applied to the chained process node's
                // mappings.
                DataItemMappingElement[] dsm = chainPrNode.getDataMappingElements();
                boolean subpDataItemNamePasssed = false;
                if (dsm != null && dsm.length > 0) {
                    for (int i = 0; i < dsm.length; i++) {
                        DataItemMappingElement ds = dsm[i];
                        if (ds.getParentDataItemName().equals(chainSourceDataSetElementName) == true) {
                            subpDataItemNamePasssed = true;
                            break;
                        } else {
                            cdataItemNames = ds.getParentDataItemName() + ",";
                        }
                    }
                }
                if (subpDataItemNamePasssed == true) {
                    markPassed("Test UTF-8 ChainedProcess_sourceDataSetElement_Name " + PASSED_MSG);
                } else {
                    markFailed("Test UTF-8 ChainedProcess_sourceDataSetElement_Name", "Expected " + chainSourceDataSetElementName + " but actually got " + cdataItemNames);
                }

            } catch (Exception e) {
                markFailed("Test UTF-8 ChainedProcess_sourceDataSetElement_Name", "Expected " + chainSourceDataSetElementName + " but actually got " + cdataItemNames);
            }

            /////////////// Test Rules  Name  ///////////////////
            boolean ruleNamePassed = false;
            String gotRulename = null;
            try {
                //The Rules Java action is associated with Activity_2
                JavaActionSet jas = actNode2.getRoleJavaActionSet();
                JavaAction[] ja = jas.getJavaActions();

                if (ja != null) {
                    for (int i = 0; i < ja.length; i++) {
                        if (ja[i].getActionName().equals(rulesJaSet) == true) {
                            ruleNamePassed = true;
                        } else {
                            gotRulename = ja[i].getActionName() + ",";
                        }
                    }
                } else {
                    markFailed("Test UTF-8 Rules_Name " + FAILED_MSG, "NO JavaAction AVAILABLE");
                }
            } catch (Exception jae) {
                markFailed("Test UTF-8 Rules_Name " + FAILED_MSG + " ", " Exception:" + jae);
            }
            if (ruleNamePassed) {
                markPassed("Test UTF-8 Rules_Name Passed");
            } else {
                markFailed("Test UTF-8 Rules_Name " + FAILED_MSG + " ", "Expected " + rulesJaSet + " but actually got " + gotRulename);
            }

        } else {
            markFailed("Test UTF-8 Activity " + FAILED_MSG, "NO Activity AVAILABLE");
            // Returning false here makes runTests skip the work item step. This is the only path
            // that returns false.
            return false;
        }
        // Returns true even when individual checks failed, because those failures are already
        // recorded.
        return true;
    }

    /**
     *  Assign Workitem and change Activity status to Complete.
     * @param pi  Process Instance
     * @return true if the process finished, false otherwise
     * @throws Exception
     */
    private boolean handlWorkItem(ProcessInstance pi) throws Exception {
        int i = 0;
        // The guard is tested before it is decremented, so polling gives up when it reads -1. That
        // happens on the 302nd empty poll, after 301 sleeps of 100 ms, about 30 s.
        int noWorkListGuard = 300;
        Object[] workItemList = null;
        WFObjectList wfol = null;
        final long sleepInterval = 100;
        Random randNo = new Random();
        try {
            do {
                // A new list is built on each poll. It filters field 5 against the process id
                // wrapped in single quotes and reads the batch from 0 to 99.
                wfol = WFObjectFactory.getWFObjectList(wfSession);
                wfol.addFilter(5, "=", "'" + pi.getId() + "'");
                wfol.openBatchedList(11);
                workItemList = wfol.getNextBatch(0, 99);
                if ((workItemList != null) && (workItemList.length != 0)) {
                    // A non-empty list is recorded as a passed check, with its length in the
                    // message.
                    markPassed("workItemList.length  : " + workItemList.length);
                    break;
                } else {
                    debug("workItemList.length is Zero  and noWorkListGuard : " + noWorkListGuard);
                }
                if (noWorkListGuard-- < 0) {
                    return false;
                }
                Thread.sleep(sleepInterval);
            } while (true);

            // The work item is picked at random, so runs may complete different items; nothing
            // later depends on which one was picked.
            WorkItem workItem = (WorkItem) workItemList[randNo.nextInt(workItemList.length)];

            //Verify the value of uda1ExpectedName after the value assignment.
            pi = WFObjectFactory.getProcessInstance(pi.getId(), wfSession);
            String gotUda1FinalValue = pi.getDataItemValue(this.uda1ExpectedName);
            if (gotUda1FinalValue.equals(this.uda1ExpectedValue) == true) {
                markPassed("Test UTF-8 UDA_VALUE_ASSIGNMENT_JavaScript Passed");
            } else {
                markFailed("Test UTF-8 UDA_VALUE_ASSIGNMENT_JavaScript ", "Expected " + uda1ExpectedValue + " but actually got " + gotUda1FinalValue);
            }

            String[] choices = workItem.getChoices();

            // A choice is picked at random. An empty choices array makes nextInt(0) throw
            // IllegalArgumentException, which the catch wraps.
            workItem.makeChoice(choices[randNo.nextInt(choices.length)]);

        } catch (Exception e) {
            throw new ExceptionWrapper("handleWorkItems()"
                    + " - Possibly because of WorkItem.makeChoice()", e);
        }

        //Validate Another Process_Instance for sub-process.
        int count = 0;
        // Makes up to 11 attempts. Each one sleeps 1 s, lists the user's work items, and completes
        // the first item named utf8test_child that is assigned to userName, using its first
        // choice. A failed attempt waits another 0.5 s, and the method gives up once count exceeds
        // 10.
        while (++count > 0) {
            try {
                Thread.sleep(1000);
                WFObjectList wlist = WFObjectFactory.getWFObjectList(wfSession);
                wlist.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
                Object[] obj = wlist.getAllObjects();
                boolean isMakeChoice = false;

                if (obj != null) {

                    for (i = 0; i < obj.length; i++) {
                        WorkItem wi = (WorkItem) obj[i];
                        if (wi.getName().equals("utf8test_child") == true && wi.getAssignee().equals(this.userName)) {
                            String[] choices = wi.getChoices();
                            wi.makeChoice(choices[0]);
                            isMakeChoice = true;

                            break;
                        }
                    }
                }
                if (isMakeChoice == false) {
                    // Throwing an empty exception sends the no-match case into the same retry path
                    // as a real error.
                    throw new Exception();
                }
                break;
            } catch (Exception e) {
                try {
                    if (count > 10) {
                        return false;
                    } else {
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                }
            }
        }
        //Check Activity Status
        count = 0;
        // Uses the same retry scheme: up to 11 checks, each after a 1.5 s sleep, with another 0.5
        // s between failures. It waits for the reloaded pi to report state value 8.
        while (++count > 0) {
            try {
                Thread.sleep(1500);
                if (pi.getState() != 8) {
                    throw new Exception();
                }
                break;
            } catch (Exception e) {
                try {
                    if (count > 10) {
                        return false;
                    } else {
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                }
            }
        }

        // Plans are deleted only after both waits succeed, and deletion errors are ignored. On a
        // false return, both plans stay on the server.
        try {
            wfSession.deletePlan(this.parentPlan.getId());
            wfSession.deletePlan(this.childPlan.getId());
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Connects to the iFlow Server.
     *
     * @throws Exception
     */
    public void logIn() throws Exception {

        // Stored here so handlWorkItem can match the assignee of the child work item.
        this.userName = tRecorder.getRequiredProperty("username");
        debug("logIn(server=" + tRecorder.getRequiredProperty("servername")
                + ", user=" + tRecorder.getRequiredProperty("username") + ")");
        String transportType = null;
        try {
            transportType = tRecorder.getRequiredProperty("TWFTransportType");
            wfSession = WFObjectFactory.getWFAdminSession();
            // The session is initialised with the recorder's whole property set before logIn is
            // called on it.
            wfSession.initForApplication(null, tRecorder.props);
            // The login target is the servername property with "Flow" appended.
            wfSession.logIn(tRecorder.getRequiredProperty("servername") + "Flow",
                    tRecorder.getRequiredProperty("username"),
                    tRecorder.getRequiredProperty("password"));
        } catch (Exception e) {
            throw new ExceptionWrapper("Failed to Login", e);
        }

    }

    /**
     * Disconnects from the iFlow Server.
     *
     * @throws Exception
     */
    public void logOut() throws Exception {
        debug("logOut()");
        try {
            // Requires logIn to have set wfSession; otherwise the resulting exception is wrapped
            // like any logout failure.
            wfSession.logOut();
        } catch (Exception e) {
            throw new ExceptionWrapper("Failed to Logout ", e);
        }


    }

    public void debug(String msg) {
        tRecorder.log(msg);
    }

    public void markFailed(String message1, String message2) {
        // Prints a stack trace of the current call to standard error, which shows in the console
        // which check recorded the failure.
        Exception e = new Exception();
        e.printStackTrace();
        // The process name is prefixed here, so failures recorded before createProcess sets piName
        // show "null".
        message1 = "Process " + this.piName + " : " + message1;
        tRecorder.markFailed(message1, message2);
    }

    public void markPassed(String message1) {
        // Passed messages use the prefix "Process Name:", while failed ones use "Process".
        message1 = "Process Name: " + this.piName + " : " + message1;
        tRecorder.markPassed(message1);
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
