package com.belnonex.iflowqa.testframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.axis.AxisFault;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webhost.JettyWebApp;

/**
 * The web services web app in Jetty, called by the QA console: IFWebServicesImpl logs in for
 * each call, and a log-in the workflow server refuses (or can't reach) comes back as the
 * operation's SOAP fault, call after call, each line of its log written once.
 */
class IFWebServicesWebAppTest
{
    static Server jetty;
    static String url;

    @BeforeAll
    static void start() throws Exception
    {
        jetty = JettyWebApp.start("src/main/webapp/iflowws", "/iflowws", 0);
        url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
                + "/iflowws/services/IFWebServices";
    }

    @AfterAll
    static void stop() throws Exception
    {
        jetty.stop();
    }

    @Test
    void refusedLogInIsAFault() throws Exception
    {
        IFWSClient client = new IFWSClient("jdoe", "not-the-password", url, "urn:ifws");
        ExceptionWrapper e = assertThrows(ExceptionWrapper.class, client::getMyPlans);
        assertEquals("Error retrieving template list for jdoe.", ((AxisFault) e.getCause()).getFaultString());
        e = assertThrows(ExceptionWrapper.class, () -> client.getProcessState(7));
        assertEquals("Error getting state for process ID 7", ((AxisFault) e.getCause()).getFaultString());
        // each call had its own service object; the log's console appender was added once
        assertEquals(1, java.util.Collections.list(org.apache.log4j.Logger.getRootLogger().getAllAppenders()).size());
    }
}
