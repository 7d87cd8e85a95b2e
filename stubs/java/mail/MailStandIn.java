/*
 * Stand-in for the mail host (SMTP and IMAP on this machine), also the SMS gateway, which takes
 * SMS as mail to <number>@<gateway>: GreenMail. It keeps every mail it receives in the mailbox of
 * its recipient, made on first receipt with the address as login and password, so any recipient
 * can be read back by IMAP. The accounts named on the command line (login:password, address
 * login@localhost) are made at start, e.g. the SMS connector's mailbox.
 *
 *   bin/run mail.MailStandIn [smtp port] [imap port] [login:password ...]
 *
 * Defaults: SMTP 3025, IMAP 3143 (twf.ini: SMTPServerPort, SMSSMTPServerPort; SMSAccessHost
 * reads IMAP), account smsconnector:smsconnector (twf.ini SMSAccessId/SMSAccessPassWord).
 */
package mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailStandIn
{
    public static void main(String[] args)
    {
        int smtp = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
        int imap = args.length > 1 ? Integer.parseInt(args[1]) : 3143;
        GreenMail mail = new GreenMail(new ServerSetup[] {
            new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
        mail.start();
        String[] accounts = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length)
            : new String[] { "smsconnector:smsconnector" };
        for (String account : accounts)
        {
            String[] lp = account.split(":", 2);
            mail.setUser(lp[0] + "@localhost", lp[0], lp[1]);
        }
        System.out.println("Mail stand-in: SMTP localhost:" + smtp + ", IMAP localhost:" + imap);
    }
}
