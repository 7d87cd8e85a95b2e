/*
 * Publishes notification events as JMS object messages on a topic whose JNDI properties, factory
 * name and topic name come from SystemEnvironment. The constructor sets up the whole chain in
 * order: lookup, connection, non-transacted auto-acknowledge session, publisher, and then starting
 * the connection. If any step fails, it closes a partly opened connection and throws
 * ServerOperationFailed 10101. sendObjectMessage uses the session and publisher from the
 * constructor, and closeConnection releases them.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.NotificationEvent;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JmsPublisher {
	
	/**
	 * 60 * 1000 ms gives each published message a one-minute time-to-live.
	 */
	private final static long MESSAGE_LIFESPAN = 60 * 1000;
    private TopicConnection connect;
    private TopicSession  pubSession;
    private TopicPublisher publisher;
    private DebugLog dLog;
    
    public JmsPublisher() throws ServerOperationFailed {
    	connect = null;
    	pubSession = null;
    	publisher = null;
    	try {
    		dLog = new DebugLog("JmsPublisher");
    		Context intCtx = new InitialContext(SystemEnvironment.vJmsProperties);
            TopicConnectionFactory factory =
				(TopicConnectionFactory) intCtx.lookup(com.belnonex.iflow.common.SystemEnvironment.vJmsFactory);
            Topic topic = (Topic) intCtx.lookup(com.belnonex.iflow.common.SystemEnvironment.vJmsTopic);
            connect = factory.createTopicConnection();
            // false makes the session non-transacted, so each publish is sent at once without a
            // commit.
            pubSession = connect.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
            publisher = pubSession.createPublisher(topic);
            connect.start();
            if (DebugLog.TRACE_INF) dLog.prn("Connection to Jms Factory is successfull");
    	} catch (Exception ex) {
    		// connect is non-null only if createTopicConnection succeeded; closing it also closes
    		// any session or publisher created from it.
    		if (connect != null) {
    			try {
    				connect.close();
    			} catch (JMSException closeEx) {
    				// nothing more can be done here
    			}
    		}
    		ServerOperationFailed sof =
                new ServerOperationFailed(10101,"Connection to Jms Factory Failed");
            dLog.prn(0, "JmsPublisher: " + sof.getMessage());
            throw sof;
    	}
    	
    }
    
    public void sendObjectMessage(NotificationEvent ne) throws ServerOperationFailed{
    	try {
    		ObjectMessage msg = pubSession.createObjectMessage();
    		String filter = "OBSERVERID";
    		// Stores observerId as a long property named OBSERVERID, so subscribers can select
    		// messages by observer.
    		msg.setLongProperty(filter,ne.observerId);
    		msg.setObject(ne);
    		// Non-persistent delivery at default priority; a message not consumed within the
    		// lifespan expires.
    		publisher.publish(msg, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, MESSAGE_LIFESPAN);
    	} catch (Exception ex) {
    		ServerOperationFailed sof =
                new ServerOperationFailed(10101,"observerId = " + ne.observerId);
            dLog.prn(0, "sendObjectMessage: " + sof.getMessage());
            throw sof;
    	}
    } 
    public void closeConnection() throws ServerOperationFailed {
    	try {
    		// Closing the connection also closes the session and publisher made from it.
    		connect.close();
    	} catch (JMSException jmse) {
    		ServerOperationFailed sof =
    			new ServerOperationFailed(11014);
            dLog.prn(0, "closeConnection: " + sof.getMessage());
            throw sof;
    	}
    	
    }
  
}
