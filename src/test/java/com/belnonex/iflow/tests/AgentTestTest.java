package com.belnonex.iflow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnonex.iflow.actions.TestIEC;

import org.junit.jupiter.api.Test;

/** The test agent as an action agent runs it: counts "counter" down, then takes "choice" or the first choice. */
class AgentTestTest {

	@Test
	void countsDownThenChooses() throws Exception {
		TestIEC iec = new TestIEC().uda("counter", 2, "1").uda("choice", 1, "Reject");
		AgentTest agent = new AgentTest();
		assertNull(agent.invokeService(iec, "agents/test.xml"));
		assertEquals("0", iec.getProcessAttribute("counter"));
		assertEquals("Reject", agent.invokeService(iec, "agents/test.xml"));

		TestIEC config = new TestIEC().uda("choice", 1, "Test_configFile");
		assertEquals("Approve", agent.invokeService(config, "agents/test.xml"));
		assertEquals("agents/test.xml", config.getProcessAttribute("choice"));

		assertThrows(Exception.class, () -> agent.invokeService(new TestIEC().uda("counter", 2, "-1"), "x"));
	}
}
