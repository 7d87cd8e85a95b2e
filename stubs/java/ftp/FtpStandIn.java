/*
 * Stand-in for the FTP host the FTP agent service uploads to: Apache FtpServer on localhost, with
 * every account's home in one folder (made on start), writable, passive data ports on localhost
 * from port+1 to port+10.
 *
 *   bin/run ftp.FtpStandIn [port] [folder] [login:password ...]
 *
 * Defaults: port 2121, folder data/ftp, account iflow:iflow (config/agents/ftpService.xml).
 */
package ftp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * start sets the passive data range, the listener and the user list before it creates and starts
 * the server. An account with no colon gets an empty password, and every account shares the one
 * home folder with write permission.
 */
public class FtpStandIn
{
    public static FtpServer start(int port, File folder, String[] accounts) throws Exception
    {
        folder.mkdirs();
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassivePorts((port + 1) + "-" + (port + 10));
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String account : accounts) {
            String[] lp = account.split(":", 2);
            BaseUser user = new BaseUser();
            user.setName(lp[0]);
            user.setPassword(lp.length > 1 ? lp[1] : "");
            user.setHomeDirectory(folder.getAbsolutePath());
            List<Authority> auth = new ArrayList<Authority>();
            auth.add(new WritePermission());
            user.setAuthorities(auth);
            users.save(user);
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
        File folder = new File(args.length > 1 ? args[1] : "data/ftp");
        String[] accounts = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length)
            : new String[] { "iflow:iflow" };
        start(port, folder, accounts);
        System.out.println("FTP stand-in on 127.0.0.1:" + port + ", folder " + folder.getAbsolutePath());
    }
}
