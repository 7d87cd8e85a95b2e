/*
 * Starts an in-memory directory from stubs/directory.ldif on a free port and points LdapAdd at it
 * through its static MY_PORT. It then runs LdapAdd.main under a security manager that allows
 * everything but turns System.exit into an exception. Afterwards it reads the new user and group
 * entries straight from the in-memory server. The port and the security manager are restored in a
 * finally block so later tests see the old values.
 */
package com.belnonex.iflowqa.testperf;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Permission;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;

import directory.LdapStandIn;

/**
 * LdapAdd's main adds a user, a new group and the membership to the directory stand-in (on a
 * free port here instead of 389; its System.exit at the end is caught).
 */
public class LdapAddTest {

    /**
     * SecurityManager is deprecated for removal, and the warning is silenced for this method only.
     */
    @SuppressWarnings("removal")
    @Test
    void addsUserAndGroupMembership() throws Exception {
        InMemoryDirectoryServer ldap = LdapStandIn.start("stubs/directory.ldif", 0, "secret");
        int port = LdapAdd.MY_PORT;
        SecurityManager sm = System.getSecurityManager();
        try {
            LdapAdd.MY_PORT = ldap.getListenPort();
            System.setSecurityManager(new SecurityManager() {
                // Every other permission check passes, so only exit changes behaviour.
                public void checkPermission(Permission perm) { }
                public void checkExit(int status) { throw new SecurityException("exit " + status); }
            });
            // The arguments are the user id, password, group, host, base DN and the same "secret"
            // given to LdapStandIn.start.
            SecurityException exit = assertThrows(SecurityException.class, () -> LdapAdd.main(new String[] {
                "perf9", "pw9", "Group9", "localhost", "o=company.example", "secret" }));
            // Exit status 0 shows that main reached its normal end.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(sm);
            LdapAdd.MY_PORT = port;
        }
        try {
            SearchResultEntry user = ldap.getEntry("uid=perf9,ou=People,o=company.example");
            assertNotNull(user);
            assertEquals("pw9", user.getAttributeValue("userPassword"));
            SearchResultEntry group = ldap.getEntry("cn=Group9,ou=groups,o=company.example");
            assertNotNull(group);
            // The group's uniquemember is the full DN of the user just added.
            assertEquals("uid=perf9,ou=People,o=company.example", group.getAttributeValue("uniquemember"));
        } finally {
            // Shut down in finally, so a failing assertion still closes the listener and its
            // connections.
            ldap.shutDown(true);
        }
    }
}
