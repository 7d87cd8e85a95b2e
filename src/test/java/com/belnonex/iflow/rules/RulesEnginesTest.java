/*
 * Runs RulesEngineImpl and BlazeRulesEngineImpl over copies of the shipped rule set and rule
 * server files in a temporary folder, calling them through TestIEC.call with a TestIEC context
 * that holds the process attributes. Both engines cache a loaded file in
 * SystemEnvironment.rulesetMap under its path, and the tests check that the entry is reused until
 * the file's modification time moves forward 5 s. Failures surface as ServerOperationFailed, whose
 * error codes the tests check case by case; RulesEngineBase's number parsing is tested directly.
 */
package com.belnonex.iflow.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnonex.iflow.actions.TestIEC;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules Java actions over the shipped sample rule set and rule server (config/rules). */
class RulesEnginesTest {

	/**
	 * A new folder per test gives each test fresh copies and fresh cache keys, and keeps
	 * lastModified changes off the shipped files.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns the copy's path as a string, the form the engines take and the cache uses as its
	 * key.
	 */
	private String copy(String name) throws Exception {
		return Files.copy(Paths.get("config/rules", name), dir.resolve(name)).toString();
	}

	/**
	 * discount and approver start empty, so any value read afterwards was written by the rules;
	 * manager supplies the approver's name.
	 */
	private static TestIEC order(String amount) {
		return new TestIEC().uda("amount", 3, amount).uda("discount", 2, "").uda("manager", 1, "mmiller").uda("approver", 1, "");
	}

	/**
	 * Only valid for a ServerOperationFailed; any other throwable fails the cast.
	 */
	private static int code(Throwable t) {
		return ((ServerOperationFailed) t).getErrorCode();
	}

	@Test
	void ruleSetFiresPacketsAndIsCachedUntilTheFileChanges() throws Throwable {
		String rules = copy("discount.rules");
		TestIEC small = order("250.5"), big = order("6000");
		// The first call loads the rule set, and the cached object taken from the map must survive
		// the next call.
		TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", rules, "pricing", small);
		Object cached = SystemEnvironment.rulesetMap.get(rules);
		// Packets are named as a comma-separated list.
		TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", rules, "pricing,approval", big);
		// Firing pricing alone, amount 250.5 gets discount 0 and no approver; amount 6000 with
		// approval too gets 10 and the manager as approver.
		assertEquals("0", small.getProcessAttribute("discount"));
		assertEquals("", small.getProcessAttribute("approver"));
		assertEquals("10", big.getProcessAttribute("discount"));
		assertEquals("mmiller", big.getProcessAttribute("approver"));
		assertSame(cached, SystemEnvironment.rulesetMap.get(rules));

		TestIEC all = order("0.5");
		// Moving the modification time 5000 ms forward makes the engine load the file again on the
		// next call, so the map holds a new object.
		new File(rules).setLastModified(new File(rules).lastModified() + 5000);
		// An empty packet list is accepted as well.
		TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", rules, "", all);
		assertEquals("0", all.getProcessAttribute("discount"));
		assertNotSame(cached, SystemEnvironment.rulesetMap.get(rules));
	}

	@Test
	void ruleSetErrors() throws Throwable {
		String rules = copy("discount.rules");
		// The rule has an unclosed call, so the file cannot be parsed.
		Files.writeString(dir.resolve("bad.rules"), "rule Broken\n  then engine.setProcessName(\nend\n");
		// With a null context the call fails with 19702; the missing file fails with 18134 and the
		// unparsable file with 20001.
		assertEquals(19702, code(assertThrows(ServerOperationFailed.class,
				() -> new RulesEngineImpl().fireIFlowRules(rules, "pricing", null))));
		assertEquals(18134, code(assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", dir.resolve("none.rules").toString(), "", order("1")))));
		assertEquals(20001, code(assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", dir.resolve("bad.rules").toString(), "", order("1")))));
		// An unknown packet name fails with 18133 and is named in the message.
		ServerOperationFailed noPacket = assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", rules, "pricing,shipping", order("1")));
		assertEquals(18133, noPacket.getErrorCode());
		assertTrue(noPacket.getMessage().contains("shipping"), noPacket.getMessage());
		// a rule's action failing (an unknown attribute) stops the firing
		TestIEC noDiscount = new TestIEC().uda("amount", 3, "5");
		assertEquals(18133, code(assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(RulesEngineImpl.class, "fireIFlowRules", rules, "pricing", noDiscount))));
	}

	@Test
	void ruleServerRunsEntryPointsAndIsCachedUntilTheFileChanges() throws Throwable {
		copy("discount.js");
		String server = copy("discount.server");
		TestIEC small = order("999.99"), big = order("5000");
		// The arguments after the server path are the name Pricing and the entry point to run.
		TestIEC.call(BlazeRulesEngineImpl.class, "fireIFlowRules", server, "Pricing", "computeDiscount", small);
		Object cached = SystemEnvironment.rulesetMap.get(server);
		TestIEC.call(BlazeRulesEngineImpl.class, "fireIFlowRules", server, "Pricing", "computeDiscount", big);
		TestIEC.call(BlazeRulesEngineImpl.class, "fireIFlowRules", server, "Pricing", "requireApproval", big);
		assertEquals("0", small.getProcessAttribute("discount"));
		assertEquals("10", big.getProcessAttribute("discount"));
		// The rule server sets the approver to manager, not to the manager attribute's value as
		// the rule set does.
		assertEquals("manager", big.getProcessAttribute("approver"));
		assertSame(cached, SystemEnvironment.rulesetMap.get(server));

		new File(server).setLastModified(new File(server).lastModified() + 5000);
		TestIEC.call(BlazeRulesEngineImpl.class, "fireIFlowRules", server, "Pricing", "computeDiscount", small);
		assertNotSame(cached, SystemEnvironment.rulesetMap.get(server));

		// every failure comes back as 18133 naming the entry point
		ServerOperationFailed noEntry = assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(BlazeRulesEngineImpl.class, "fireIFlowRules", server, "Pricing", "computeTax", small));
		assertEquals(18133, noEntry.getErrorCode());
		assertTrue(noEntry.getMessage().contains("computeTax"), noEntry.getMessage());
		assertEquals(18133, code(assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(BlazeRulesEngineImpl.class, "fireIFlowRules", dir.resolve("none.server").toString(), "Pricing", "computeDiscount", small))));
		assertEquals(18133, code(assertThrows(ServerOperationFailed.class,
				() -> new BlazeRulesEngineImpl().fireIFlowRules(server, "Pricing", "computeDiscount", null))));
	}

	@Test
	void ruleValueParsing() {
		RulesEngineBase engine = new RulesEngineBase();
		// parseFloat trims blanks, keeps the sign and returns 0 for text that is not a number such
		// as x.5.
		assertEquals(0.5f, engine.parseFloat("0.5"));
		assertEquals(-1.5f, engine.parseFloat("-1.5"));
		assertEquals(3.05f, engine.parseFloat(" 3.05 "));
		assertEquals(0f, engine.parseFloat("x.5"));
		// 2147483648 is one above the int range, and the test expects parseInt to return 0 for it
		// rather than a wrapped value.
		assertEquals(0, engine.parseInt("2147483648"));
		assertEquals(-42L, engine.parseLong("-42"));
	}

	@Test
	void longFractionKeepsItsValue() {
		RulesEngineBase engine = new RulesEngineBase();
		// A fraction longer than float precision rounds to the nearest float, 0.12345679f, and
		// trailing zeros do not change the value.
		assertEquals(0.12345679f, engine.parseFloat("0.1234567890123456789"));
		assertEquals(2.5f, engine.parseFloat("2.50000000000000000000"));
	}
}
