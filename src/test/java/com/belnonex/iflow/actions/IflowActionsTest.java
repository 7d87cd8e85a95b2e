/*
 * Calls IflowActions methods through TestIEC.call and checks what they leave in the test context:
 * attribute values written by type, the initiator lookup, process name and priority, and a
 * recorded mail.
 */
package com.belnonex.iflow.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IflowActionsTest {

	@Test
	void setsUdaValuesByTheirTypeAndRefusesMismatches() throws Throwable {
		TestIEC iec = new TestIEC().uda("count", 2, "0").uda("rate", 3, "0").uda("who", 1, "");
		// 12.7 lands in count as "12": the fraction is dropped, not rounded, as the assertion
		// below expects.
		TestIEC.call(IflowActions.class, "setUDAValue", "count", "12.7", iec);
		TestIEC.call(IflowActions.class, "setUDAValue", "rate", "2.5", iec);
		TestIEC.call(IflowActions.class, "getProcessInitiator", "who", iec);
		assertEquals("12", iec.getProcessAttribute("count"));
		assertEquals("2.5", iec.getProcessAttribute("rate"));
		assertEquals("jdoe", iec.getProcessAttribute("who"));

		// A value that does not fit rate's type is refused with a "type mismatch" message, and the
		// stored "2.5" is kept.
		Exception e = assertThrows(Exception.class, () -> TestIEC.call(IflowActions.class, "setUDAValue", "rate", "abc", iec));
		assertTrue(e.getMessage().contains("type mismatch"), e.getMessage());
		assertEquals("2.5", iec.getProcessAttribute("rate"));
		// An attribute the context does not hold makes TestIEC throw ServerOperationFailed.
		assertThrows(Exception.class, () -> TestIEC.call(IflowActions.class, "setUDAValue", "missing", "1", iec));
	}

	@Test
	void setsProcessNamePriorityAndSendsMailWithNewlines() throws Throwable {
		TestIEC iec = new TestIEC();
		TestIEC.call(IflowActions.class, "setProcessName", "Order 42", iec);
		TestIEC.call(IflowActions.class, "setProcessPriority", 3, iec);
		// The body holds a backslash followed by n as two characters; the action turns them into a
		// real line break, as the recorded mail shows.
		TestIEC.call(IflowActions.class, "sendEmail", "a@x", "b@x", "", "", "Hi", "line1\\nline2", "text/plain", iec);
		assertEquals("Order 42", iec.processName);
		assertEquals(3, iec.priority);
		assertEquals("a@x|Hi|line1\nline2|text/plain", iec.mails.get(0));
	}

	@Test
	void integerUdaRefusesText() throws Throwable {
		TestIEC iec = new TestIEC().uda("count", 2, "5");
		Exception e = assertThrows(Exception.class, () -> TestIEC.call(IflowActions.class, "setUDAValue", "count", "abc", iec));
		assertTrue(e.getMessage().contains("type mismatch"), e.getMessage());
		assertEquals("5", iec.getProcessAttribute("count"));
	}
}
