/*
 * Takes messages from the adapter's queue and delivers each SmsMessage as a plain-text mail over
 * SMTP. run loops without end: it takes the next message queued by sendSMS, passes it to
 * sendMessage and logs any exception, so one failing message does not end the loop. sendMessage
 * builds a JavaMail message from the sender, the three recipient lists, the subject and the body,
 * using the SMTP host and port held in SystemEnvironment.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.notificationadapters.smsadapter.Env;
import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class SmsDispatcher implements Runnable
{
	private SmsAdapterImpl emailImpl ;
	private DataOutputStream outStream;

	private BufferedReader inStream  ;
	private Socket socket ;
	
	public static SystemEnvironment sysEnv;
	public static DebugLog dLog=new DebugLog("SmsDispatcher");
	public SmsDispatcher()
	{}

	public SmsDispatcher(SmsAdapterImpl smsAdapterImpl) throws IOException
	{
 

		this.emailImpl = smsAdapterImpl;
		// This assigns a static field, so all dispatchers share the value Env held when the most
		// recent one was built.
		this.sysEnv = Env.sysEnv;

	}

	public void run()
	{

		while(true)
		{
			SmsMessage emailMesg = (SmsMessage) emailImpl.msgQueue.remove();
			try
			{
				if(DebugLog.TRACE_INF) 
          dLog.prn(new StringBuffer().append("sending mail :  subject : ").append(emailMesg.subject).append(" to ").append(emailMesg.tolist[0]).append("...").toString());
				sendMessage(emailMesg);
			}
			catch(Exception e)
			{
				dLog.prn(0,new StringBuffer().append("run: ").append(e).toString());
			}
		}
	}
	public void sendMessage(SmsMessage emailMesg) throws IOException, SmsOperationFailed
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", SystemEnvironment.vSMSSMTPServerHost);
		props.put("mail.smtp.port", SystemEnvironment.vSMSSMTPServerPort);

		// getDefaultInstance returns the process-wide default session, and the properties take
		// effect only when that session is first created.
		Session session = Session.getDefaultInstance(props, null);
		try{
			Message msg = new MimeMessage(session);
			javax.mail.internet.InternetAddress from = new javax.mail.internet.InternetAddress(emailMesg.from);
			msg.setFrom(from);
			// The trimmed recipients are joined with commas and parsed in one step: {" a ", "b"}
			// becomes "a,b" and yields two addresses.
			String List = emailMesg.tolist[0].trim();
			for(int i=1;i<emailMesg.tolist.length;i++)			
				List = new StringBuffer().append(List).append(",").append(emailMesg.tolist[i].trim()).toString();
			javax.mail.internet.InternetAddress[] addressList = javax.mail.internet.InternetAddress.parse(List);
			javax.mail.internet.InternetAddress[] ccList;
			// An empty cc list skips the joining and parsing and gives an empty address array, and
			// bcc below works the same way.
			if (emailMesg.cclist.length>0)
			{
				String cc = emailMesg.cclist[0].trim();
				for(int i=1;i<emailMesg.cclist.length;i++)
					cc = new StringBuffer().append(cc).append(",").append(emailMesg.cclist[i].trim()).toString();
			ccList = javax.mail.internet.InternetAddress.parse(cc);
			}
			else
				ccList = new javax.mail.internet.InternetAddress[0];
			javax.mail.internet.InternetAddress[] bccList;
			if (emailMesg.bcclist.length>0)
			{
				String bcc = emailMesg.bcclist[0].trim();
				for(int i=1;i<emailMesg.bcclist.length;i++)
					bcc = new StringBuffer().append(bcc).append(",").append(emailMesg.bcclist[i].trim()).toString();
			bccList = javax.mail.internet.InternetAddress.parse(bcc);
			}
			else bccList = new javax.mail.internet.InternetAddress[0];
			
			msg.setRecipients(Message.RecipientType.TO, addressList);
			msg.setRecipients(Message.RecipientType.CC, ccList);
			msg.setRecipients(Message.RecipientType.BCC, bccList);
			
			msg.setSubject(emailMesg.subject);
			msg.setContent(emailMesg.message, "text/plain");
			Transport.send(msg);
	    }
		catch (MessagingException mex) {
			// Any MessagingException, including an address that fails to parse, is logged here and
			// rethrown as SmsOperationFailed, which run then logs again.
			SmsOperationFailed sof =new SmsOperationFailed(11106);
			dLog.prn(0,new StringBuffer().append("sendMessage: ").append(sof.getMessage()).toString());
			throw sof;
		}
	}

}
