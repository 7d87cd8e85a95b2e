/*
 * Checks how the test agent's invokeService answers. A "choice" UDA is returned as the agent's
 * result. The choice "Test_configFile" answers "Approve" and stores the path argument in the
 * process's "choice" attribute.
 */
package com.belnonex.iflow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnonex.iflow.actions.TestIEC;

import org.junit.jupiter.api.Test;

/** The test agent's choice, config-file and error paths (its count-down is in AgentServicesTest). */
class AgentTestTest {

	@Test
	void takesTheChoiceUdaOrStoresTheConfigFile() throws Exception {
		AgentTest agent = new AgentTest();
		assertEquals("Reject", agent.invokeService(new TestIEC().uda("counter", 2, "0").uda("choice", 1, "Reject"), "x"));

		TestIEC config = new TestIEC().uda("choice", 1, "Test_configFile");
		assertEquals("Approve", agent.invokeService(config, "agents/test.xml"));
		assertEquals("agents/test.xml", config.getProcessAttribute("choice"));

		// Here there is only a counter UDA of "-1" and no choice UDA, and the call has to fail.
		assertThrows(Exception.class, () -> agent.invokeService(new TestIEC().uda("counter", 2, "-1"), "x"));
	}
}
