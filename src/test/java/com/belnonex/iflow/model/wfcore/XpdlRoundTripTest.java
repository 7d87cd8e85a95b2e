/*
 * Tests PlanImpl's XPDL conversion without a server: xpdl writes a plan out as a UTF-8 string, and
 * read parses such a string into a new PlanImpl. A round trip compares the first string with the
 * XPDL written from the plan read back, and then checks single fields of that plan. The cases are
 * a hand-built plan with start, activity, condition, subprocess, AND and exit nodes, Java action
 * sets in their string form, the shipped sample and trigger plans, and plain XPDL without extended
 * attributes.
 */
package com.belnonex.iflow.model.wfcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ActivityNode;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Plan.convertToXPDL / convertFromXPDL: XPDL read back gives the same plan and writes the same
 * XPDL again; a Java action set read back from the server's form is the same set.
 */
class XpdlRoundTripTest
{
    /**
     * Decoded as UTF-8, the same charset read encodes with, so non-ASCII text compares equal.
     */
    private static String xpdl(PlanImpl p) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.convertToXPDL(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The plan has no session, so only the conversion itself is exercised.
     */
    private static PlanImpl read(String xml) throws Exception
    {
        PlanImpl p = new PlanImpl();
        p.convertFromXPDL(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return p;
    }

    @Test
    void planSurvivesXpdlRoundTrip() throws Exception
    {
        PlanImpl plan = new PlanImpl();
        // The angle brackets and ampersand check that the name is escaped on the way out and
        // restored on the way in.
        plan.setName("Round <trip> & back");
        plan.setTitle("Title");
        plan.setDesc("Plan description");
        plan.setPlanIdentifier("RT-1");
        // A newline and single quotes must come back verbatim.
        plan.setInitScript("var a = 1;\nvar b = 'x';");
        plan.addDataItemRef("Count", "INTEGER", "3");
        // A value beyond the int range must keep both its LONG type and its digits.
        plan.addDataItemRef("Big", "LONG", "12345678901");
        plan.addDataItemRef("When", "DATE");
        JavaActionSet init = WFObjectFactory.getJavaActionSet();
        init.setActionSetName("initSet");
        JavaAction[] actions = init.createJavaActions(1);
        actions[0].setClassName("com.belnonex.iflow.actions.IflowActions");
        actions[0].setMethodName("setUDAValue(String, String, IflowEnactmentContextIntf)");
        actions[0].setArgumentsUDANames("Count,Big");
        actions[0].setAbortSequenceOnError(true);
        init.setJavaActions(actions);
        plan.setInitJavaActionSet(init);

        // Nodes are added in this order, and the plan read back is expected to list them in the
        // same order.
        Node start = plan.addNode("Start", Node.START);
        Node act = plan.addNode("Review", Node.ACTIVITY);
        act.setRole("Managers");
        act.setPosition(new Point(120, 80));
        act.setPrologueScript("uda.Count = 4;");
        TimerDef t = WFObjectFactory.getTimerDef(1);
        t.setName("remind");
        // This timer takes its time from the data item When, while the due date timer below uses
        // the literal 1000 and the plan timer uses the data item Big.
        t.setTime("When");
        TimerAction esc = WFObjectFactory.getTimerAction(TimerAction.ESCALATE);
        esc.setEscalateActionNameList("boss");
        t.addTimerAction(esc);
        act.addTimer(t);
        TimerDef due = WFObjectFactory.getTimerDef(0);
        due.setTime("1000");
        TimerAction jas = WFObjectFactory.getTimerAction(TimerAction.JAVA_ACTION_SET);
        jas.setJavaActionSet("timerSet");
        due.addTimerAction(jas);
        ((ActivityNode) act).setDueDateDef(due);
        TimerDef remind = WFObjectFactory.getTimerDef(0);
        remind.setTime("Big");
        TimerAction mail = WFObjectFactory.getTimerAction(TimerAction.SEND_MAIL);
        mail.setSendMailActionFrom("From");
        mail.setSendMailActionBcc("Bcc");
        remind.addTimerAction(mail);
        plan.addTimer(remind);
        Node cond = plan.addNode("Check", Node.CONDITION);
        Node sub = plan.addNode("Child", Node.SUBPROCESS);
        sub.setSubPlanName("CHILD_PLAN");
        // The mapping direction 3 is checked again on the plan read back.
        sub.addDataMappingElement("Count", "ChildCount", 3);
        Node join = plan.addNode("Join", Node.AND);
        Node exit = plan.addNode("Exit", Node.EXIT);
        start.addArrow("go", 0, act);
        act.addArrow("CHECK", 0, cond);
        cond.addArrow("small", 0, sub);
        cond.addArrow("large", 0, join);
        // The condition tests Count: branch small has a comparison with the value 10, and branch
        // large is the default with no value.
        cond.getConditionSpec().setConditionAttribute("Count");
        cond.getConditionSpec().setCondBranchSpecInfo("small", 2, "10", false);
        cond.getConditionSpec().setCondBranchSpecInfo("large", 0, "", true);
        sub.addArrow("DONE", 0, join);
        join.addArrow("DONE", 0, exit);

        // Writing the plan read back must give the identical XPDL string, so no field is lost or
        // reordered by a round trip.
        String first = xpdl(plan);
        PlanImpl back = read(first);
        assertEquals(first, xpdl(back));

        assertEquals("Round <trip> & back", back.getName());
        // initScript is read as a field because only the set side is used here.
        assertEquals("var a = 1;\nvar b = 'x';", back.initScript);
        assertEquals("LONG", back.getDataItemRef("Big").getType());
        assertEquals("12345678901", back.getDataItemRef("Big").getValue());
        assertEquals("setUDAValue(String, String, IflowEnactmentContextIntf)",
            back.getInitJavaActionSet().getJavaActions()[0].getMethodName());
        assertTrue(back.getInitJavaActionSet().getJavaActions()[0].getAbortSequenceOnError());
        Node[] nodes = back.getNodes();
        // All six nodes must come back, with types in the order they were added.
        assertEquals(6, nodes.length);
        int[] types = { Node.START, Node.ACTIVITY, Node.CONDITION, Node.SUBPROCESS, Node.AND, Node.EXIT };
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], nodes[i].getType());
        NodeImpl review = (NodeImpl) nodes[1];
        assertEquals(new Point(120, 80), review.getPosition());
        assertEquals("Managers", review.role);
        assertEquals(TimerAction.ESCALATE, review.getTimers()[0].getTimerActions()[0].getType());
        assertEquals("boss", review.getTimers()[0].getTimerActions()[0].getEscalateActionNameList());
        assertEquals("timerSet", review.getDueDateDef().getTimerActions()[0].getJavaActionSet());
        assertEquals("Bcc", back.getTimers()[0].getTimerActions()[0].getSendMailActionBcc());
        NodeImpl check = (NodeImpl) nodes[2];
        assertEquals(2, check.arrows.size());
        // The first arrow of Check must point at the plan's own Child node object, so arrows are
        // linked to nodes again after reading.
        assertEquals(nodes[3], ((NodeImpl.Arrow) check.arrows.elementAt(0)).to);
        // The second branch info belongs to large and keeps its default flag.
        ConditionSplitBranchInfo large = (ConditionSplitBranchInfo) check.conditionSpec.dpd.branchInfos.elementAt(1);
        assertEquals("large", large.arrowLabel);
        assertTrue(large.isDefault);
        assertEquals(1, ((NodeImpl) nodes[3]).mappings.size());
        assertEquals(3, ((DataItemMappingElement) ((NodeImpl) nodes[3]).mappings.elementAt(0)).getDirection());
    }

    /**
     * A Java action set keeps every setting in the server's form, which its toString gives (a
     * timer's set travels in a data item that way).
     */
    @Test
    void javaActionSetSurvivesTheServersForm() throws Exception
    {
        JavaActionSet set = WFObjectFactory.getJavaActionSet();
        set.setActionSetName("initSet");
        set.setActionSetDescription("set text");
        JavaAction[] actions = set.createJavaActions(1);
        actions[0].setActionDescription("action text");
        actions[0].setActionTechDescription("tech text");
        actions[0].setFactoryClassName("a.Factory");
        actions[0].setAbortSequenceOnError(true);
        set.setJavaActions(actions);
        // toString writes the set in the server's form, and fromXML must read back every
        // description, the factory class and the abort flag.
        JavaActionSet back = JavaActionSetImpl.fromXML(set.toString());
        assertEquals("set text", back.getActionSetDescription());
        JavaAction a = back.getJavaActions()[0];
        assertEquals("action text", a.getActionDescription());
        assertEquals("tech text", a.getActionTechDescription());
        assertEquals("a.Factory", a.getFactoryClassName());
        assertTrue(a.getAbortSequenceOnError());
    }

    @Test
    void shippedSamplePlanReadsAndWritesTheSame() throws Exception
    {
        PlanImpl p = new PlanImpl();
        // The sample plan is expected to hold three nodes and the Amount data item that
        // ClientApiTest sets.
        p.convertFromXPDL(new FileInputStream("config/samples/ExpenseApproval.xpdl"));
        assertEquals("Expense Approval", p.getName());
        assertEquals(3, p.getNodes().length);
        assertNotNull(p.getDataItemRef("Amount"));
        // This compares one written form with the form written after reading it back, so the
        // writer must be stable from the first pass.
        assertEquals(xpdl(p), xpdl(read(xpdl(p))));
    }

    @Test
    void xpdlWithoutExtendedAttributesGetsTypesFromStructure() throws Exception
    {
        // The XPDL is built by hand with only structure and no extended attributes; its data field
        // uses the basic type DATETIME.
        String xml = "<Package xmlns='" + XPDL.NS + "'><WorkflowProcesses><WorkflowProcess Id='p' Name='plain'>"
            + "<DataFields><DataField Id='d'><DataType><BasicType Type='DATETIME'/></DataType></DataField></DataFields>"
            + "<Activities><Activity Id='a'><Route/></Activity><Activity Id='b'><Implementation><No/></Implementation></Activity>"
            + "<Activity Id='c'><Route/><TransitionRestrictions><TransitionRestriction><Join Type='AND'/></TransitionRestriction></TransitionRestrictions></Activity>"
            + "<Activity Id='e'><Route/></Activity></Activities>"
            + "<Transitions><Transition Id='1' From='a' To='b'/><Transition Id='2' From='b' To='c'/><Transition Id='3' From='c' To='e'/></Transitions>"
            + "</WorkflowProcess></WorkflowProcesses></Package>";
        PlanImpl p = read(xml);
        // The XPDL type DATETIME is read as DATE.
        assertEquals("DATE", p.getDataItemRef("d").getType());
        Node[] n = p.getNodes();
        // Here route a only starts a transition and reads as START, and e only ends one and reads
        // as EXIT; b, with an empty implementation, is an activity, and c's AND join makes it AND.
        assertEquals(Node.START, n[0].getType());
        assertEquals(Node.ACTIVITY, n[1].getType());
        assertEquals(Node.AND, n[2].getType());
        assertEquals(Node.EXIT, n[3].getType());
        // A transition to an activity id that does not exist makes the whole read fail.
        assertThrows(ModelException.class, () -> read(xml.replace("To='e'", "To='nowhere'")));
    }

    /** A plan's triggers travel as ExtendedAttributes of the process: the shipped trigger plan, whose data map is OrderId from the event. */
    @Test
    void triggersSurviveXpdlRoundTrip() throws Exception
    {
        PlanImpl plan = new PlanImpl();
        try (FileInputStream in = new FileInputStream("config/qa/Triggers/ShipOrder.xpdl")) {
            plan.convertFromXPDL(in);
        }
        // The trigger's data map takes OrderId from the event's XML path.
        assertEquals("{OrderId=/shiporder/@orderid}", plan.getTriggers()[0].getDataMap().toString());
        PlanImpl back = read(xpdl(plan));
        assertEquals(1, back.triggers.length);
        // The test expects activityDefinitionId -1 and state 1 on the trigger read back.
        assertEquals(-1, back.triggers[0].activityDefinitionId);
        assertEquals(1, back.triggers[0].state);
        assertEquals(plan.triggers[0].conditions, back.triggers[0].conditions);
        // The trigger's action script must come back as this exact text.
        assertEquals("pi.uda.OrderId = eventData.getXMLData('/shiporder/@orderid'); pi.startNewProcess();", back.triggers[0].actions);
    }
}
