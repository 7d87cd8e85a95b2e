/*
 * Calls IFWebServiceCall's three entry points against a SoapStandIn calculator service, which is
 * started on a free port before all tests and stopped after them. invokeService builds the call
 * from parallel name, type and value arrays plus an explicit return type. invokeServiceFromURL and
 * invokeServiceFromFile name a service, port and operation and pass only values. Each test makes
 * its own IFWebServiceCall; only the running service and its URL are shared.
 */
package com.belnonex.iflow.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.axis.AxisFault;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soapservice.SoapStandIn;

/** IFWebServiceCall against the SOAP stand-in (stubs/java/soapservice); element 0 of each array is skipped by the caller's convention. */
class IFWebServiceCallTest {

	static SoapStandIn service;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reports the one actually bound,
		// which the URL has to use.
		service = new SoapStandIn(0);
		url = "http://localhost:" + service.getPort() + "/calc";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	@Test
	void callsWithoutWsdl() throws Exception {
		IFWebServiceCall ws = new IFWebServiceCall();
		// Slot 0 of each array is left empty. Names a and b with integer values 2 and 3 give "5".
		assertEquals("5", ws.invokeService(url, "urn:calc", "add",
				new String[] { "", "a", "b" }, new String[] { "", "integer", "integer" }, new String[] { "", "2", "3" }, "integer"));
		assertEquals("abcd", ws.invokeService(url, "urn:calc", "concat",
				new String[] { "", "a", "b" }, new String[] { "", "string", "string" }, new String[] { "", "ab", "cd" }, "string"));
	}

	@Test
	void callsThroughWsdlUrlAndFile(@TempDir Path dir) throws Exception {
		IFWebServiceCall ws = new IFWebServiceCall();
		assertEquals("4", ws.invokeServiceFromURL(url, "urn:calc", "CalculatorService", "Calculator", "length",
				new String[] { "", "wxyz" }));
		Path wsdl = Files.writeString(dir.resolve("calc.wsdl"), SoapStandIn.wsdl(url));
		// The WSDL text written to the file points at the running service's URL, so the file-based
		// call reaches the same endpoint.
		assertEquals("x-y", ws.invokeServiceFromFile(wsdl.toString(), "urn:calc", "CalculatorService", "Calculator", "concat",
				new String[] { "", "x-", "y" }));
	}

	@Test
	void refusesBadCallsAndReportsFaults() {
		IFWebServiceCall ws = new IFWebServiceCall();
		Exception e = assertThrows(Exception.class, () -> ws.invokeService(url, "urn:calc", "add",
				new String[] { "", "a" }, new String[] { "", "integer", "integer" }, new String[] { "", "2", "3" }, "integer"));
		// There is one name against two types and two values, and the mismatch in array lengths is
		// reported as "out of sync".
		assertTrue(e.getMessage().contains("out of sync"), e.getMessage());
		e = assertThrows(Exception.class, () -> ws.invokeService(url, "urn:calc", "add",
				new String[] { "", "a" }, new String[] { "", "double" }, new String[] { "", "2" }, "integer"));
		// Here the three arrays agree in length, so only the parameter type "double" can cause
		// this message.
		assertTrue(e.getMessage().contains("invalid parameter type"), e.getMessage());
		// divide passes the client-side checks. The service's own fault comes back as an AxisFault
		// whose fault string names the operation.
		AxisFault fault = assertThrows(AxisFault.class, () -> ws.invokeService(url, "urn:calc", "divide",
				new String[] { "", "a" }, new String[] { "", "integer" }, new String[] { "", "2" }, "integer"));
		assertTrue(fault.getFaultString().contains("Unknown operation divide"), fault.getFaultString());
	}
}
