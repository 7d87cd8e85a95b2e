/*
 * Consumes the adapter's queue on its own thread and sends each message over SMTP with JavaMail,
 * using the host and port from SystemEnvironment. run takes one message at a time in an endless
 * loop. sendMessage builds a MimeMessage with sender, to, cc and bcc lists, subject and content,
 * and wraps any MessagingException in EmailOperationFailed with code 10127.
 */
package com.belnonex.iflow.notificationadapters.emailadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.EmailOperationFailed;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the queued messages by SMTP to SMTPServerHost:SMTPServerPort.
 */
public class EmailDispatcher implements Runnable {
	private EmailAdapterImpl emailImpl;
	public static DebugLog dLog = new DebugLog("EmailDispatcher");

	public EmailDispatcher(EmailAdapterImpl emailAdapterImpl) {
		this.emailImpl = emailAdapterImpl;
	}

	public void run() {
		// The loop never ends; an exception from one message is logged and the next message is
		// taken, so one bad message does not stop the thread.
		while (true) {
			EmailMessage emailMesg = (EmailMessage) emailImpl.msgQueue.remove();
			try {
				if (DebugLog.TRACE_INF)
					dLog.prn("sending mail : subject : " + emailMesg.subject);
				sendMessage(emailMesg);
			} catch (Exception e) {
				dLog.prn(0, "run: " + e);
			}
		}
	}

	public static void sendMessage(EmailMessage emailMesg) throws EmailOperationFailed {
		// Properties and Session are built for each message, so the SMTP host and port are read
		// again on every send.
		Properties props = new Properties();
		props.put("mail.smtp.host", SystemEnvironment.vSMTPServerHost);
		props.put("mail.smtp.port", SystemEnvironment.vSMTPServerPort);
		try {
			Message msg = new MimeMessage(Session.getInstance(props, null));
			msg.setFrom(new InternetAddress(emailMesg.from));
			msg.setRecipients(Message.RecipientType.TO, addresses(emailMesg.tolist));
			msg.setRecipients(Message.RecipientType.CC, addresses(emailMesg.cclist));
			msg.setRecipients(Message.RecipientType.BCC, addresses(emailMesg.bcclist));
			msg.setSubject(emailMesg.subject);
			// A null mimeType falls back to text/plain.
			msg.setContent(emailMesg.message, emailMesg.mimeType == null ? "text/plain" : emailMesg.mimeType);
			Transport.send(msg);
		} catch (MessagingException mex) {
			EmailOperationFailed eof = new EmailOperationFailed(10127, mex);
			dLog.prn(0, "sendMessage: " + eof.getMessage());
			// The failure is logged here and also thrown, so run logs it a second time.
			throw eof;
		}
	}

	/** The addresses of a list; a null list is empty. */
	private static InternetAddress[] addresses(String[] list) throws MessagingException {
		// Two entries are joined with a comma into one string, and parse splits it into two
		// addresses; a null list parses the empty string and yields an empty array, so no
		// recipient of that kind is set.
		return InternetAddress.parse(list == null ? "" : String.join(",", list));
	}
}
