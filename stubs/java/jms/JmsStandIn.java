/*
 * Stand-in for the JMS provider of proactive notification: an embedded ActiveMQ 5.18 broker
 * (javax.jms) on 127.0.0.1, not persistent. The server's JmsPublisher and the client's
 * JmsNtfxAdapterEE reach it through ActiveMQ's JNDI (java.naming.factory.initial
 * org.apache.activemq.jndi.ActiveMQInitialContextFactory, provider URL tcp://127.0.0.1:<port>),
 * which names the factory TopicConnectionFactory and any topic as dynamicTopics/<name>.
 * Subscribers that read ObjectMessages must trust com.belnonex: the client adds
 * ?jms.trustedPackages=... to its provider URL, or it sets org.apache.activemq.SERIALIZABLE_PACKAGES.
 *
 *   bin/run jms.JmsStandIn [port, 61616]
 */
package jms;

import org.apache.activemq.broker.BrokerService;

public class JmsStandIn
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 61616;
        BrokerService broker = start(port);
        System.out.println("JMS stand-in: tcp://127.0.0.1:" + port);
        // the broker's threads are daemons: keep the program up until the broker stops
        broker.waitUntilStopped();
    }

    /** Starts the broker on the port (0 for a free one); its URL is getTransportConnectors().get(0).getPublishableConnectString(). */
    public static BrokerService start(int port) throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("iflow");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(true);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }
}
