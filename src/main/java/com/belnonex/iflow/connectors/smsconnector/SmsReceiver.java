package com.belnonex.iflow.connectors.smsconnector;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * SmsReceiver periodically scans the mail server for new messages published from 
 * SMS channel. Once message received, SmsReceiver prepends it ino incoming 
 * message queue maintained by owning SmsConnector. Owning SmsConnector processes 
 * messages in the queue. 
 */
public class SmsReceiver implements Runnable {
	/**
	 * Owner whose msgQueue receives messages; the no-arg constructor leaves it null.
	 */
	private SmsConnector smsConnector;
	/**
	 * Static, so every instance sees the Env.sysEnv captured by the most recently constructed
	 * receiver.
	 */
	private static SystemEnvironment sysEnv;
	private static DebugLog dLog = new DebugLog("SmsReceiver");

	/**
	 * SmsReceiver constructor.
	 */
	public SmsReceiver() {
	}
	
	/**
	 * SmsReceiver constructor.
	 * @param smsConnector
	 *                  require owning SmsConnector to process message in the message queue
	 *                  that maintained by the SmsConnector
	 */
	public SmsReceiver(SmsConnector smsConnector) {
		this.smsConnector = smsConnector;
		sysEnv = Env.sysEnv;
	}

	/**
	 * SmsReceiver scans the mail server for new messages, prepends them to smsConnector.msgQueue,
	 * and scans msgQueue.
	 * @throws SmsOperationFailed
	 */ 
	public void getMessage() throws SmsOperationFailed {
       if (DebugLog.TRACE_INF) dLog.prn("getMessage()");
        
	   String popHost = SystemEnvironment.vSMSAccessHost;
	   String userName = SystemEnvironment.vSMSAccessId;
	   String passWord = SystemEnvironment.vSMSAccessPassWord;
	   Folder folder = null;
	   Store store = null;
	   Message[] message;
	   
	   // Connects over IMAP with the SMS access host and credentials; both normal branches below
	   // close the folder and the store.
	   Properties props = new Properties();
	       try {
	    	  Session session = Session.getInstance(props, null);
	    	  store = session.getStore("imap");
	    	  store.connect(popHost, userName, passWord);
	    	  folder = store.getFolder("INBOX");
	    	  folder.open(Folder.READ_WRITE);
	          if (DebugLog.TRACE_INF) dLog.prn("New messages in the INBOX: " + folder.getNewMessageCount());
	    	  // Only unseen messages are queued. processMessage runs before close(true), so queued
	    	  // messages are handled before the folder is expunged.
	    	  if (folder.getUnreadMessageCount() > 0) {
	    		  message = folder.getMessages();
	    		  // Messages already marked SEEN are skipped and stay in the INBOX.
	    		  for (int i=0; i < message.length; i++) {
	    			  if (! message[i].isSet(Flags.Flag.SEEN)) {
	    				  smsConnector.msgQueue.prepend(message[i]);
	    			      //Set DELETE flag to this Message object to ensure that
	    			      //    the mail gets deleted during folder.close(true)
	    				  message[i].setFlag(Flags.Flag.DELETED, true);
	    			  }
	    		  }
	    		  smsConnector.processMessage();
	    	      //Close the folder now
	    	      //Param  = true  =>     expunge on close
	    		  folder.close(true);
	    		  store.close();
	    	  } else {
	              if (DebugLog.TRACE_INF) dLog.prn("No new messages in the INBOX.");
	    		  folder.close(false);
	    		  store.close();
	    	  }
	       } catch (Exception e) {
	    	   // Any failure, including connect or close, is rethrown as SmsOperationFailed 11105.
	    	   SmsOperationFailed sof = new SmsOperationFailed(11105, e);
	           dLog.prn(0,"getMessage: " + e);
	    	   throw sof;
	       } finally {
	    	   try {
	    		   if (folder != null && folder.isOpen()) folder.close(false);
	    	   } catch (Exception ignore) {
	    	   }
	    	   try {
	    		   if (store != null && store.isConnected()) store.close();
	    	   } catch (Exception ignore) {
	    	   }
	       }
	}
	
	/**
	 * Scans the mail server for new messages at the configured access interval
	 */
	public void run() {
		if (DebugLog.TRACE_INF) dLog.prn("run()");
		// Polls forever; the interval is in milliseconds. A failed poll skips the sleep, so the
		// next poll starts at once.
		while (true) {	
			try {
				getMessage();
				Thread.currentThread();
				Thread.sleep(SystemEnvironment.vSMSAccessInterval);
			} catch (Exception e) {
				dLog.prn(0, "Caught exception in run()." + e  );
			}
		} 
	}
}
