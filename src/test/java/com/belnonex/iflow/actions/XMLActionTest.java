/*
 * Runs two XMLAction methods. constructXML fills a template's Field tokens from attributes and
 * stores the XML in an attribute. setUDAFromXpathExpr evaluates XPath expressions from a map
 * against that XML and stores each result by its declared type. The tests also check that Input
 * tokens and unparsable XML are refused.
 */
package com.belnonex.iflow.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XMLActionTest {

	@Test
	void buildsXmlFromUdasAndReadsUdasBackByXPath() throws Throwable {
		TestIEC iec = new TestIEC().uda("OrderId", 2, "42").uda("Customer", 1, "A & B").uda("Order", 1, "")
				.uda("Buyer", 1, "").uda("Items", 2, "0").uda("Rush", 0, "");
		TestIEC.call(XMLAction.class, "constructXML", "Order",
				"<order><id>{{Field OrderId}}</id><who>{{Field Customer}}</who><item/><item/></order>", iec);
		assertEquals("<order><id>42</id><who>A &amp; B</who><item/><item/></order>", iec.getProcessAttribute("Order"));

		// count(//item) yields a number, stored as "2.0". The comparison id > 40 yields true for
		// id 42. &gt; is the escaped > inside the map's attribute.
		TestIEC.call(XMLAction.class, "setUDAFromXpathExpr", "Order", "<Map>"
				+ "<UDAName name=\"Buyer\" type=\"String\" xpath=\"/order/who/text()\"/>"
				+ "<UDAName name=\"Items\" type=\"Integer\" xpath=\"count(//item)\"/>"
				+ "<UDAName name=\"Rush\" type=\"Boolean\" xpath=\"/order/id &gt; 40\"/></Map>", iec);
		assertEquals("A & B ", iec.getProcessAttribute("Buyer"));
		assertEquals("2.0", iec.getProcessAttribute("Items"));
		assertEquals("true", iec.getProcessAttribute("Rush"));
	}

	@Test
	void refusesFormTokensAndBadXml() {
		// Order holds an unterminated tag, so parsing it for the XPath step must fail.
		TestIEC iec = new TestIEC().uda("Order", 1, "<order");
		Exception e = assertThrows(Exception.class,
				() -> TestIEC.call(XMLAction.class, "constructXML", "Order", "<a>{{Input Customer}}</a>", iec));
		assertTrue(e.getMessage().contains("not a valid Token"), e.getMessage());
		assertThrows(Exception.class, () -> TestIEC.call(XMLAction.class, "setUDAFromXpathExpr", "Order",
				"<Map><UDAName name=\"Buyer\" type=\"String\" xpath=\"/order/text()\"/></Map>", iec));
	}
}
