/*
 * Loads SystemEnvironment from the shipped config/twf.ini and from a file with a bad number. It
 * also checks how ServerOperationFailed builds its message from a code and parameters. Settings
 * and initErrors are static, so each load clears the flag first, and the failing case reloads the
 * shipped file afterwards.
 */
package com.belnonex.iflow.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

class SystemEnvironmentTest {

    @Test
    void shippedIniLoadsAndFillsTheStartUpLine() throws Exception {
        // initErrors is static and could still be set by an earlier load, so it is cleared before
        // the load it checks.
        SystemEnvironment.initErrors = false;
        SystemEnvironment env = new SystemEnvironment("config/twf.ini");
        assertFalse(SystemEnvironment.initErrors);
        assertFalse(env.verifyIniFile());
        assertEquals("RMI", SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
        assertEquals("org.apache.activemq.jndi.ActiveMQInitialContextFactory",
                SystemEnvironment.vJmsProperties.get("java.naming.factory.initial"));

        new ErrorMessage();
        ServerOperationFailed sof = new ServerOperationFailed(10150);
        String[] params = { "Linux", "TWFServer", "1.0", "7", "RMI", "Thu Dec 17" };
        // Parameters 0 to 5 fill the message; the check for { shows that no placeholder is left.
        for (int i = 0; i < params.length; i++)
            sof.setParam(i, params[i]);
        String line = sof.getMessage();
        assertTrue(line.startsWith("10150: "), line);
        for (String p : params)
            assertTrue(line.contains(p), line);
        assertFalse(line.contains("{"), line);
    }

    @Test
    void unreadableNumberIsAnInitError(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("twf.ini");
        // RMIPort is not a number, yet the line after it is still read.
        Files.writeString(ini, "RMIPort=port\nTWFServerName=S\n");
        SystemEnvironment.initErrors = false;
        try {
            new SystemEnvironment(ini.toString());
            assertTrue(SystemEnvironment.initErrors);
            assertEquals("S", SystemEnvironment.vTWFServerName);
        } finally {
            SystemEnvironment.initErrors = false;
            new SystemEnvironment("config/twf.ini");
        }
    }

    @Test
    void codeWithoutTextStillShowsCodeAndDetail() {
        ServerOperationFailed sof = new ServerOperationFailed(99999, "detail");
        assertTrue(sof.getMessage().contains("99999"));
        assertTrue(sof.getMessage().contains("detail"));
        assertEquals(99999, sof.getErrorCode());
    }
}
