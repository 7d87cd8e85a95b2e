package com.belnonex.iflowqa.testperf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;

import directory.LdapStandIn;

/**
 * LdapAdd, run as its users run it, adds a user, a new group and the membership to the directory
 * stand-in on its fixed port (389).
 */
public class LdapAddTest {

    @Test
    void addsUserAndGroupMembership() throws Exception {
        InMemoryDirectoryServer ldap = LdapStandIn.start("stubs/directory.ldif", 389, "secret");
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), LdapAdd.class.getName(),
                "perf9", "pw9", "Group9", "localhost", "o=company.example", "secret")
                .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.waitFor(), out);

            SearchResultEntry user = ldap.getEntry("uid=perf9,ou=People,o=company.example");
            assertNotNull(user, out);
            assertEquals("pw9", user.getAttributeValue("userPassword"));
            SearchResultEntry group = ldap.getEntry("cn=Group9,ou=groups,o=company.example");
            assertNotNull(group, out);
            assertEquals("uid=perf9,ou=People,o=company.example", group.getAttributeValue("uniquemember"));
        } finally {
            ldap.shutDown(true);
        }
    }
}
