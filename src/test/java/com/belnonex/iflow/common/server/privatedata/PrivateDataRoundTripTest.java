/*
 * Builds timer, condition-split and and-join private data objects, converts them to XML and back,
 * and checks the copies. It also checks that JavaAction splits argument lists by commas or <E>
 * markers. The conversions are static: Timer.convertToXML writes any timer, while ProcessTimer and
 * ActivityTimer each read back through their own method.
 */
package com.belnonex.iflow.common.server.privatedata;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.common.server.privatedata.instancepd.AndJoinIPD;
import com.belnonex.iflow.common.server.privatedata.javaaction.JavaAction;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.CompleteTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ProcessTimer;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.Timer;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.server.dataobjects.TimerTimeSpecEnum;
import org.junit.jupiter.api.Test;

/** The private data the engine stores as XML comes back as the same objects. */
class PrivateDataRoundTripTest {

    @Test
    void timerSurvivesXmlWithItsTimeSpecAndTasksInOrder() throws Exception {
        ProcessTimer pt = new ProcessTimer();
        pt.timeSpec = new TimerTimeSpec();
        pt.timeSpec.timerType = TimerTimeSpecEnum.BusinessRelativeTimer.value();
        pt.timeSpec.timeField = "dueIn";
        SendMailTimerTaskSpec mail = new SendMailTimerTaskSpec();
        mail.mailToField = "boss";
        // The & and < characters check that the subject is escaped in the XML and restored on
        // reading.
        mail.mailSubjectField = "subj & <late>";
        CompleteTimerTaskSpec complete = new CompleteTimerTaskSpec();
        complete.votingChoiceField = "result";
        pt.tasks = new Object[] {mail, complete};

        // Written through the base Timer method and read back with the ProcessTimer one.
        ProcessTimer back = ProcessTimer.convertPTFromXML(Timer.convertToXML(pt));

        // The assertion pins BusinessRelativeTimer's value at 4.
        assertEquals(4, back.timeSpec.timerType);
        assertEquals("dueIn", back.timeSpec.timeField);
        assertEquals(2, back.tasks.length);
        assertEquals("subj & <late>", ((SendMailTimerTaskSpec) back.tasks[0]).mailSubjectField);
        // A field that was never set comes back null, not as an empty string.
        assertNull(((SendMailTimerTaskSpec) back.tasks[0]).ccToField);
        assertEquals("result", ((CompleteTimerTaskSpec) back.tasks[1]).votingChoiceField);
    }

    @Test
    void timerOfAnotherKindIsRefused() throws Exception {
        String xml = Timer.convertToXML(new ProcessTimer());
        // XML of a process timer read as an activity timer fails with ClassCastException, and text
        // that is not XML fails with PrivateDataException.
        assertThrows(ClassCastException.class, () -> ActivityTimer.convertATFromXML(xml));
        assertThrows(PrivateDataException.class, () -> ActivityTimer.convertATFromXML("<not xml"));
    }

    @Test
    void conditionSplitKeepsTypedComparisonValues() throws Exception {
        ConditionSplitDPD dpd = new ConditionSplitDPD();
        dpd.conditionAttribute = "amount";
        ConditionSplitBranchInfo b = new ConditionSplitBranchInfo();
        b.arrowLabel = "big";
        b.comparisionValue = new java.math.BigDecimal("1000.50");
        b.comparisionOperandValue = 3;
        dpd.branchInfos.addElement(b);
        ConditionSplitBranchInfo due = new ConditionSplitBranchInfo();
        due.comparisionValue = new java.util.Date(86400000L);
        dpd.branchInfos.addElement(due);

        ConditionSplitDPD back = (ConditionSplitDPD) ConditionSplitDPD.convertFromXML(ConditionSplitDPD.convertToXML(dpd));

        ConditionSplitBranchInfo bb = (ConditionSplitBranchInfo) back.getAllBranchInfos().elementAt(0);
        assertEquals("amount", back.getConditionAttribute());
        // BigDecimal.equals compares scale too, so this shows that 1000.50 keeps its two decimal
        // places rather than coming back as 1000.5.
        assertEquals(new java.math.BigDecimal("1000.50"), bb.comparisionValue);
        assertEquals(3, bb.comparisionOperandValue);
        // A Date value keeps its type and its millisecond value.
        assertEquals(new java.util.Date(86400000L), ((ConditionSplitBranchInfo) back.getAllBranchInfos().elementAt(1)).comparisionValue);
    }

    @Test
    void andJoinFiresOnlyWhenEveryArrowIsHandledAcrossSaves() throws Exception {
        AndJoinIPD ipd = new AndJoinIPD();
        ipd.addHandled(11);
        AndJoinIPD back = (AndJoinIPD) AndJoinIPD.convertFromXML(AndJoinIPD.convertToXML(ipd));
        // Arrow 11, handled before saving, is still known after the round trip, but 12 is not yet
        // handled.
        assertFalse(back.isAllHandled(new long[] {11, 12}));
        back.addHandled(12);
        // Adding 12 twice does not disturb the check.
        back.addHandled(12);
        assertTrue(back.isAllHandled(new long[] {11, 12}));
    }

    @Test
    void javaActionArgumentListsSplitByCommaOrScriptMarkers() {
        // Two adjacent commas give an empty argument rather than being merged.
        assertArrayEquals(new String[] {"a", "", "sec"}, JavaAction.getParametersList("a,,sec"));
        // The <E> markers are removed, and the spaces inside them are kept.
        assertArrayEquals(new String[] {"uda.x + 1", "sec"}, JavaAction.getParametersList("<E>uda.x + 1</E>,<E>sec</E>"));
    }
}
