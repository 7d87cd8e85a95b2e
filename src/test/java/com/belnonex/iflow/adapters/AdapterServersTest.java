package com.belnonex.iflow.adapters;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.ddframework.DdFrameworkFactory;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.DirAdapterFactory;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.dmsadapter.intf.DmsAdapter;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;
import com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import directory.LdapStandIn;

/**
 * The adapter processes as their factories start them, called over RMI against the shipped
 * directory data and an SMTP server on localhost.
 */
class AdapterServersTest {

    /**
     * Shared by all tests; it holds the DMS root.
     */
    @TempDir
    static Path dir;
    static GreenMail mail;
    static String registry;

    @BeforeAll
    static void startAdapters() throws Exception {
        int ldapPort = LdapStandIn.start("stubs/directory.ldif", 0, null).getListenPort();
        mail = new GreenMail(ServerSetup.SMTP.dynamicPort());
        mail.start();
        // A free port is found by opening and closing a socket; the RMI port is set to it, and the
        // lookup prefix is built from it.
        try (ServerSocket s = new ServerSocket(0)) {
            SystemEnvironment.vRMIPort = s.getLocalPort();
        }
        SystemEnvironment.vRMIExPort = 0;
        // Version and build become part of the extra name the DD framework is bound under, which
        // the first test looks up.
        SystemEnvironment.vVersion = "1.0";
        SystemEnvironment.vBuild = "1";
        SystemEnvironment.vTWFServerHostName = "localhost";
        SystemEnvironment.vTWFDDAdapterHost = "localhost";
        SystemEnvironment.vDDAdapterName = "DDFramework";
        SystemEnvironment.vDIRAdapterName = "DirAdapter";
        SystemEnvironment.vDIRAdapterURL = "ldap://localhost:" + ldapPort + "/o=company.example";
        SystemEnvironment.vDMSAdapterName = "DmsAdapter";
        // Config, used by the DMS test, is the sibling of this FormsRepository folder under
        // dir/dms.
        SystemEnvironment.vDMSRoot = dir.resolve("dms/FormsRepository").toString();
        SystemEnvironment.vSMTPAdapterHost = "localhost";
        SystemEnvironment.vSMTPServerHost = "localhost";
        SystemEnvironment.vSMTPServerPort = String.valueOf(mail.getSmtp().getPort());
        SystemEnvironment.vSMSAdapterHost = "localhost";
        SystemEnvironment.vSMSAdapterName = "SmsAdapter";
        SystemEnvironment.vSMSSMTPServerHost = "localhost";
        // The SMS adapter sends through the same SMTP server, so both kinds of message arrive at
        // GreenMail.
        SystemEnvironment.vSMSSMTPServerPort = SystemEnvironment.vSMTPServerPort;
        registry = "rmi://localhost:" + SystemEnvironment.vRMIPort + "/";

        DdFrameworkFactory.createDdFramework();
        DirAdapterFactory.createDirAdapter();
        com.belnonex.iflow.dmsadapter.impl.TransportFactory.createDmsAdapter();
        // The names passed here are the ones the tests look up.
        com.belnonex.iflow.notificationadapters.emailadapter.impl.TransportFactory.createEmailAdapter("EmailAdapter", "twf.ini");
        com.belnonex.iflow.notificationadapters.smsadapter.impl.TransportFactory.createSmsAdapter("SmsAdapter", "twf.ini");
    }

    @Test
    void ddFrameworkLogsInOnlyWithTheDirectoryPassword() throws Exception {
        assertNotNull(Naming.lookup(registry + "DDFrameworkVersion=1.0,Build=1"));
        DdFramework dd = (DdFramework) Naming.lookup(registry + "DDFramework");
        // login returns a nonzero session only for the right password; a wrong or empty password
        // or an unknown user gives 0.
        assertNotEquals(0, dd.login("admin", "admin"));
        assertEquals(0, dd.login("admin", "wrong"));
        assertEquals(0, dd.login("admin", ""));
        assertEquals(0, dd.login("nobody", "admin"));
    }

    @Test
    void directoryListsRoleMembersAndReadsProfiles() throws Exception {
        DirSession dir = (DirSession) Naming.lookup(registry + "DirAdapter");
        assertArrayEquals(new String[] { "admin" }, dir.getUserList("TWFAdminRole"));
        assertArrayEquals(new String[] { "jdoe" }, dir.getUserList("jdoe", 7L));
        // @Agent comes back as itself, while an unknown role gives null rather than an empty
        // array.
        assertArrayEquals(new String[] { "@Agent" }, dir.getUserList("@Agent"));
        assertNull(dir.getUserList("NoSuchRole"));
        String[] groups = dir.getUserGroups();
        // Sorted so the test does not rely on the order getUserGroups returns.
        Arrays.sort(groups);
        assertArrayEquals(new String[] { "Managers", "TWFAdminRole", "iFlowReport" }, groups);
        assertEquals("uid=jdoe,ou=People,o=company.example", dir.getAllowedUsersList().get("jdoe"));

        Map<String, String> profile = new HashMap<>();
        // Attribute names map to their value lists. A multi-valued attribute such as
        // notificationType arrives comma-joined, userPassword is left out, and an unknown user
        // gives an empty array.
        for (AttributeData a : dir.getUserProfile("jdoe"))
            profile.put(a.Name, a.ValueList);
        assertEquals("email,sms", profile.get("notificationType"));
        assertEquals("jdoe@localhost", profile.get("email"));
        assertEquals("5551234@sms.localhost", profile.get("sms"));
        assertFalse(profile.containsKey("userPassword"));
        assertEquals(0, dir.getUserProfile("nobody").length);
    }

    @Test
    void dmsStoresDocumentsOnlyInsideItsRootsForLoggedInUsers() throws Exception {
        DmsAdapter dms = (DmsAdapter) Naming.lookup(registry + "DmsAdapter");
        assertEquals(0, dms.login("jdoe", "wrong"));
        long session = dms.login("jdoe", "jdoe");
        String config = SystemEnvironment.vDMSRoot + "/../Config";
        // The path is stored with backslashes yet read back with forward slashes, so both
        // separators reach the same file.
        dms.checkInNew(session, (config + "/trigger.xml").replace('/', '\\'), "<a/>".getBytes());
        assertEquals("<a/>", new String(dms.checkOut(session, config + "/trigger.xml")));
        assertEquals(Arrays.asList("trigger.xml"), Arrays.asList(dms.getFolderContents(session, config)));

        String outside = dir.resolve("elsewhere.txt").toString();
        // A path outside the DMS roots is refused, and nothing is written there.
        assertThrows(DmsOperationFailed.class, () -> dms.checkInNew(session, outside, new byte[0]));
        assertFalse(new File(outside).exists());
        // A session number that login did not hand out is refused.
        assertThrows(DmsOperationFailed.class, () -> dms.checkOut(session + 1, config + "/trigger.xml"));
    }

    @Test
    void mailAndSmsArriveAtTheMailServer() throws Exception {
        EmailAdapter email = (EmailAdapter) Naming.lookup(registry + "EmailAdapter");
        // The arguments run from, to, cc, bcc, body, subject and MIME type, which is why the
        // assertion below finds body under the subject Work item 1.
        email.sendEmail(new EmailMessage("iflow@localhost", new String[] { "jdoe@localhost", "admin@localhost" },
            new String[0], new String[0], "body", "Work item 1", "text/plain"));
        SmsAdapter sms = (SmsAdapter) Naming.lookup(registry + "SmsAdapter");
        assertTrue(sms.isReady());
        sms.sendSMS(new SmsMessage("iflow@localhost", new String[] { "5551234@sms.localhost" }, new String[0],
            new String[0], "id:1 accept:y/n", "SMS"));

        // One wait for each SMTP transaction: the mail to two recipients and the SMS
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        // Keys combine recipient count and subject, so the two-recipient mail and the
        // one-recipient SMS stay apart; content is trimmed before comparing.
        Map<String, String> subjects = new HashMap<>();
        for (MimeMessage m : mail.getReceivedMessages())
            subjects.put(m.getAllRecipients().length + " " + m.getSubject(), String.valueOf(m.getContent()).trim());
        assertEquals("body", subjects.get("2 Work item 1"));
        assertEquals("id:1 accept:y/n", subjects.get("1 SMS"));
    }
}
