/*
 * Subscribes to a JMS topic looked up through JNDI and forwards each received object payload to a
 * caller-supplied queue. The constructor reads the naming and factory settings from the given
 * Properties, then creates a non-transacted, auto-acknowledge subscriber that delivers to
 * onMessage, and tries to register itself as the connection's exception listener. onMessage stamps
 * the payload with the receive time and appends it to the queue. When the provider calls
 * onException, or verifyJmsConnection cannot read the client ID, reConnect closes subscriber,
 * session and connection, clears the shared process definition and process instance caches, and
 * runs the same connect sequence again. The fields connect, subSession and subscriber are shared
 * by the connect, close and reconnect paths.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
* Lookup JMS connection objects from JNDI,
* subscribe to a particular topic with that connection and register itself as MessageListener
* for asynchronous notification delivery
*
*/


public class JmsNtfxAdapterEE implements MessageListener, ExceptionListener
{
    // local objects
    private TopicConnection connect = null;
    private TopicSession subSession = null;
    private TopicSubscriber subscriber = null;
    /**
     * Counts every call to onMessage, including messages whose payload could not be read; it is
     * only used in log output.
     */
    private long noOfmsg = 0;
    private Queue eventQueue = null;
    private String targetTopic = null;
    /**
     * Kept so that a reconnect reads the same JNDI and factory settings as the first connect.
     */
    private Properties props = null;

    /**
     * Constructor
     */
    public JmsNtfxAdapterEE (Properties props, String topicToConnect, Queue queueToDeliver) throws WFInternalException
    {
        this.targetTopic=topicToConnect;
        Log.println (3, "JmsNtfxAdapterEE(" + this.targetTopic + ")");

        this.props = props;
        // received notifications are delivered to this queue
        this.eventQueue = queueToDeliver;

        // Connecting inside the constructor means any failure reaches the caller as
        // WFInternalException 11004.
        this.connectToJms();
    }

    public void onMessage(Message msg)
        {
        Log.println (3, "JmsNtfxAdapterEE: onMessage( " + msg + ")");
        noOfmsg++;

        try
        {
            // Only ObjectMessage payloads are handled; the cast assumes the topic carries object
            // messages.
            ObjectMessage objectMessage = (ObjectMessage)msg;
            Object tmpObj = objectMessage.getObject ();
            if (tmpObj instanceof NotificationData)
            {
                NotificationData nd = (NotificationData) tmpObj;
                // The notification is changed in place and then appended as the same object.
                nd.receivedTime = System.currentTimeMillis();
            }
            else if (tmpObj instanceof Vector)
            {
                // write out the current time into the
                // triggerData Vector at the beginning
                Long time = new Long(System.currentTimeMillis ());
                Vector v = (Vector)tmpObj;
                // Inserting at index 0 shifts the existing trigger data by one: a vector [a, b]
                // becomes [time, a, b], so the receive time is always read at index 0.
                v.insertElementAt (time, 0);

                tmpObj = v;
            }
            // append the received notification to the eventQueue
            eventQueue.append ( tmpObj );
        }
        catch(JMSException jmse)
            {
                // the exception is not rethrown; the notification is logged and ignored
                Log.println (0, "JmsNtfxAdapter.onMessage():Could not process received notification; ignored.");
                Log.printStack (0, jmse);
            }
        
        // This line is outside the try, so the count is also logged after a failed message.
        Log.println (3, "Total Notification Msg(" + hashCode() + ") = " + noOfmsg);
    }

    /**
     * Closes subscriber, session and connection in that order. Each close has its own try, so a
     * failure in one still lets the others close. The null checks allow a call before a connect
     * has finished. The fields are not reset afterwards.
     */
    public void closeConnection()
    {
        Log.println (3, "JmsNtfxAdapterEE: Closing JMS connection to topic: " + targetTopic);
        try
        {
            if (this.subscriber != null) this.subscriber.close();
        }
        catch (JMSException jmse)
        {
            Log.println (0, "Failed to close Jms Subscriber to Topic: " + targetTopic);
        }
        try
        {
            if (this.subSession != null) this.subSession.close();
        }
        catch (JMSException jmse)
        {
            Log.println (0, "Failed to close Jms Session to Topic: " + targetTopic);
        }
        try
        {
            if (this.connect != null) this.connect.close();
        }
        catch (JMSException jmse)
        {
            Log.println (0, "Failed to close Jms Connection to Topic: " + targetTopic);
        }
    }

    private void connectToJms() throws WFInternalException
    {
        String naming = null;
        String namingURL = null;
        try
        {
            Properties p = new Properties();

            // The JMS-specific keys take precedence, and the general NamingProvider keys are the
            // fallback; the URL is resolved the same way.
            naming = props.getProperty ("JmsNamingProvider");
            if (naming == null) {
                naming = props.getProperty ("NamingProvider");
            }

            namingURL = props.getProperty ("JmsNamingProviderURL");
            if (namingURL == null) {
                namingURL = props.getProperty ("NamingProviderURL");
            }

            // Both values are required. Otherwise the else branch throws WFInternalException
            // 11004, which the generic catch below wraps again with the same code.
            if(naming != null && namingURL != null)
            // only try to connect to the JMS engine if the provider values are
            // not null
            {
                // This Properties object is needed to
                // configure the InitialContext
                p.put("java.naming.factory.initial", naming);
                p.put("java.naming.provider.url",  namingURL);

                // optional JNDI authentication
                String authenticationType = props.getProperty ("AutheticationType");
                String principal = props.getProperty ("AuthenticationUser");
                String credential = props.getProperty ("AuthentictionPassword");

                // The security settings are added only when all three property values are present;
                // if any one is missing, the context is built without them.
                if (authenticationType != null && principal != null && credential != null)
                {
                    p.put (Context.SECURITY_AUTHENTICATION, authenticationType);
                    p.put (Context.SECURITY_PRINCIPAL, principal);
                    p.put (Context.SECURITY_CREDENTIALS, credential);
                }

                Context initCtxt = null;
                Exception lastError = null;
                int retry = 0;
                // This allows at most two attempts. retry grows only on failure and success breaks
                // out, so retry stays below 2 whenever a subscriber was created.
                for (; retry < 2; )
                {
                    try {
                initCtxt = new InitialContext (p);

                    // look up the factory and the topic
                    TopicConnectionFactory factory =
                        (TopicConnectionFactory) initCtxt.lookup (props.getProperty("JmsFactory"));
                    // The factory is found by the JmsFactory property, and the topic by the name
                    // passed to the constructor.
                    Topic topic = (Topic) initCtxt.lookup (this.targetTopic);

                    // Now create subscriber
                        connect = factory.createTopicConnection();
                        // registering a JMS exception listener may not be supported by all Jms Providers.
                        try {
                            // If this fails, it is only logged. The connection still works, but
                            // provider failures will not reach onException, so only
                            // verifyJmsConnection can trigger a reconnect.
                            connect.setExceptionListener (this);
                        }
                        catch (Exception je){
                           Log.println (0,"JmsNtfxAdapterEE:connectToJms  setExcptionListener is failed to topic: " + targetTopic);
                        } 
                        subSession = connect.createTopicSession (false, TopicSession.AUTO_ACKNOWLEDGE);
                    subscriber = subSession.createSubscriber (topic);
                    // Messages reach this listener only after connect.start() below.
                    subscriber.setMessageListener (this);
                        break;
                    }
                    catch (Exception e) 
                    {
                        retry ++;
                        lastError = e;
                        // Closing the connection also closes any session or subscriber from the
                        // failed attempt, so the next attempt starts from nothing.
                        if (connect != null) {
                            try { connect.close(); } catch (Exception ce) { }
                        }
                        if (initCtxt != null) {
                            try { initCtxt.close(); } catch (Exception ce) { }
                        }
                        Log.println (3, "retrying to coonect to Topic " + targetTopic + " retryCount:" + retry);
                    }
                }
                // After two failures the last exception is thrown. The catch blocks below turn it
                // into WFInternalException 11004, and only the JMSException path logs the stack
                // trace.
                if (retry >= 2) {
                    throw lastError;
                }
                // Delivery begins only here. The naming context can then be closed because both
                // lookups are finished.
                connect.start();
                
                // close the naming context
                initCtxt.close ();

                Log.println (3, "JmsNtfxAdapterEE(" + hashCode() +")" + " Connection to Jms Factory is successfull for Topic: " + targetTopic);
            }
            else
            {
                Log.println (3, "Connection to Jms Factory Failed " + "Provider Name = " + naming +
                        " Provider url = " + namingURL + " may be not correct.");
                throw new WFInternalException (11004,
                        "Name = " + naming + " Provider url = "+ namingURL + " may be not correct.");
            }
        }
        catch(JMSException jmse)
        {
            Log.println (0, "JmsNtfxAdapterEE("+ hashCode() + ")" + " Connection to Jms Factory Failed for Topic: " + targetTopic);
            Log.printStack (0, jmse);
            throw new WFInternalException (11004, jmse);
         }
        catch (Exception ex)
        {
           Log.println (0, "Connection to Jms Factory Failed for Topic: " +  targetTopic + " :" + ex);
           throw new WFInternalException (11004, ex);
        }
    }
    
     /**
      * getClientID serves as a cheap probe of the connection. Any exception from it starts a full
      * reconnect.
      */
     public void verifyJmsConnection() {
        try {
            String id = connect.getClientID();
            Log.println (2, "verifyJmsConnection: getClientId(" + id + ")");
        } catch (Exception e) {
            Log.println (0, "JmsNtfxAdapterEE:verifyJmsConnection() Failed, will try to reconnect to topic: " + targetTopic);
            reConnect();
        }
     }
     
    /**
    * Called by the JMS provider when the connection fails; reconnects to the topic.
    */
    public void onException(JMSException e) {
        Log.println (0, "JmsNtfxAdapterEE:onException() Failed, will try to reconnect to topic: " + targetTopic + " Exception: " + e.getMessage());
        Log.printStack (0, e);
        // This runs on the provider's thread. It triggers the same reconnect as a failed
        // verifyJmsConnection.
        reConnect();
    }
    
     /**
      * The caches are cleared before reconnecting, because notifications sent while disconnected
      * are never received and cached process data may no longer match.
      */
     private void reConnect() {
        Log.println (0, "JmsNtfxAdapterEE:reConnect()  reConnect to topic: " + targetTopic);
        closeConnection();
        try {
            invalidateCache();
            connectToJms();
        } catch (Exception e) {
            // A failed reconnect is logged and swallowed, leaving the adapter without a
            // subscriber. A later verifyJmsConnection call or provider exception can try again.
            Log.println (0, "*******JmsNtfxAdapterEE:reConnect()  reConnect to topic: " + targetTopic + " Failed. ProactiveNotification will be missing.**********" ); 
            Log.printStack (0, e);
        }
    }
    
    /**
     * First clears each cached proxy's structure, then empties the shared structure maps.
     * Definitions are handled first, then instances.
     */
    private void invalidateCache() throws ModelException {
        // clear the cached process definition and process instance structures
        Enumeration pdProxyEnum = ProcessDefinitionProxy.pdCache.elements ();
        while (pdProxyEnum.hasMoreElements()) {
         ProcessDefinitionProxy pdProxy = (ProcessDefinitionProxy) pdProxyEnum.nextElement ();
         pdProxy.clearStruct ();

        }
        ProcessDefinitionProxy.pdStructShare.clear ();

        Enumeration piProxyEnum = ProcessInstanceProxy.procInstCache.elements ();
        while (piProxyEnum.hasMoreElements()) {
         ProcessInstanceProxy piProxy = (ProcessInstanceProxy) piProxyEnum.nextElement ();
         piProxy.clearStruct ();

        }

        // removing old information
        ProcessInstanceProxy.piSharedStruct.clear ();
    }
    
}
