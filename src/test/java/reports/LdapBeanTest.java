/*
 * Tests LdapBean against an in-memory LDAP server that is loaded from an LDIF file and listens on
 * a free port. The bean's URL points at the directory's base entry. Each call to as builds a fresh
 * bean, so a failed bind leaves nothing behind for the next check.
 */
package reports;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The LDAP side of the reports log-in: bind as the user, group iFlowReport, the user's groups. */
class LdapBeanTest
{
    static InMemoryDirectoryServer server;
    static String url;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the server pick a free port, which is read back with getListenPort.
        server = directory.LdapStandIn.start("stubs/directory.ldif", 0, null);
        url = "ldap://localhost:" + server.getListenPort() + "/o=company.example";
    }

    @AfterAll
    static void stop()
    {
        server.shutDown(true);
    }

    static LdapBean as(String user, String password)
    {
        LdapBean bean = new LdapBean();
        bean.setLdapURL(url);
        bean.setUserName(user);
        bean.setPassword(password);
        return bean;
    }

    @Test
    void aWrongPasswordGetsNoContext()
    {
        assertNull(as("iflow", "wrong").createContext());
        // After a failed bind, isMember is expected to answer false rather than throw.
        assertFalse(as("iflow", "wrong").isMember("iflow", "iFlowReport"));
        assertNotNull(as("iflow", "iflow").createContext());
    }

    @Test
    void groupsAndMembersComeFromTheDirectory()
    {
        LdapBean bean = as("jdoe", "jdoe");
        assertTrue(bean.isGroupExists("iFlowReport", true));
        assertTrue(bean.isMember("jdoe", "iFlowReport", true));
        assertFalse(bean.isMember("guest", "iFlowReport", true));
        // The user's groups are expected in this order.
        assertArrayEquals(new String[] {"iFlowReport", "Managers"}, bean.getGroupsOf("jdoe"));
    }
}
