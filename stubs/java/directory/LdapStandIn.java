/*
 * Stand-in for the directory server (LDAP) that holds users, groups and profiles: UnboundID's
 * in-memory directory, loaded from an LDIF file that ships (stubs/directory.ldif), listening on
 * this machine only. The first entry of the file is the base DN. Schema checking is off, so
 * entries with the product's own object classes are taken as written. Writes (LDAP adds and
 * modifies) live as long as the process.
 *
 *   bin/run directory.LdapStandIn [ldif file] [port] [password of cn=Directory Manager]
 *
 * Defaults: stubs/directory.ldif, port 389 (the port testperf/LdapAdd uses), no manager bind.
 */
package directory;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class LdapStandIn
{
    public static InMemoryDirectoryServer start(String ldifFile, int port, String managerPassword)
        throws Exception
    {
        LDIFReader reader = new LDIFReader(ldifFile);
        String baseDN = reader.readEntry().getDN();
        reader.close();

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), port, null));
        if (managerPassword != null)
        {
            config.addAdditionalBindCredentials("cn=Directory Manager", managerPassword);
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        String ldif = args.length > 0 ? args[0] : "stubs/directory.ldif";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 389;
        InMemoryDirectoryServer server = start(ldif, port, args.length > 2 ? args[2] : null);
        System.out.println("LDAP stand-in: ldap://localhost:" + server.getListenPort() + "/"
            + server.getBaseDNs().get(0) + " (" + server.countEntries() + " entries from " + ldif + ")");
    }
}
