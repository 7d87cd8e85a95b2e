/*
 * Checks one end-to-end path of a work item notification. The static SystemEnvironment JMS
 * settings point the server side at the broker started by jms.JmsStandIn. A JmsNtfxAdapterEE
 * subscribes to the same topic using its own Properties keys. A NotificationInfo pushed through
 * NotificationAgentImpl must then come out of the client's Queue as a NotificationEvent whose data
 * deserializes back to the WINotificationData that was sent.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.model.wfcore.JmsNtfxAdapterEE;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationEvent;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/**
 * Proactive notification over JMS as the server joins it: a work item notification pushed to the
 * notification agent goes through the notification engine's dispatcher to the JmsPublisher, and
 * the client's JmsNtfxAdapterEE, subscribed through ActiveMQ's JNDI on the JMS stand-in, queues
 * the event for its list.
 */
class JmsNotificationTest {

	static {
		// the client's trust of ObjectMessage classes, as its README command sets it
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,org.apache.activemq,com.belnonex");
	}

	@Test
	void aWorkItemNotificationReachesTheClientsTopicSubscriber() throws Exception {
		// Port 0 lets the broker choose a free port; the real URL is read back below from its
		// first transport connector.
		BrokerService broker = jms.JmsStandIn.start(0);
		JmsNtfxAdapterEE client = null;
		JmsPublisher publisher = null;
		try {
			String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
			// These SystemEnvironment fields are static, so they are shared by every test in the
			// JVM; the finally block puts back only the proactive flag.
			SystemEnvironment.vJmsProperties.put("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			SystemEnvironment.vJmsProperties.put("java.naming.provider.url", url);
			SystemEnvironment.vJmsFactory = "TopicConnectionFactory";
			// The dynamicTopics/ prefix makes ActiveMQ's JNDI context create the topic from its
			// name on lookup, so the server and the client must use exactly this string.
			SystemEnvironment.vJmsTopic = "dynamicTopics/iflowTopic";
			SystemEnvironment.vTWFServerProactiveNotification = true;
			SystemEnvironment.vTWFServerNotificationDispatcherThreads = 1;

			Properties props = new Properties();
			props.setProperty("JmsNamingProvider", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			props.setProperty("JmsNamingProviderURL", url);
			props.setProperty("JmsFactory", "TopicConnectionFactory");
			Queue events = new Queue();
			// The client is built before the engine starts and before anything is pushed, so its
			// subscription is in place before the publisher sends.
			client = new JmsNtfxAdapterEE(props, "dynamicTopics/iflowTopic", events);

			NotificationEngine ne = new NotificationEngine(null);
			publisher = new JmsPublisher();
			// The publisher is set on the engine before start(), so the dispatcher sends through
			// this instance, and the finally block can close it.
			ne.jmsPublisher = publisher;
			ne.start();
			WINotificationData wi = new WINotificationData();
			wi.eventClass = NotificationClassEnum.WorkItem.value();
			wi.eventType = 0;
			wi.workItemId = 42;
			wi.responsible = "jdoe";
			NotificationInfo ni = new NotificationInfo();
			ni.data = wi;
			// The assertions deserialize event.data, so the bytes sent here must be the serialized
			// form of the same object.
			ni.serializedData = WINotificationData.convertToByteArray(wi);
			new NotificationAgentImpl(ne).push(ni);

			// If remove() blocks while waiting for an event, the preemptive timeout fails the test
			// after 20 s instead of hanging it.
			Object got = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> events.remove());
			NotificationEvent event = assertInstanceOf(NotificationEvent.class, got);
			assertEquals(NotificationClassEnum.WorkItem, event.eventClass);
			// Reading the bytes back shows that the payload, not only the event class, survived
			// the whole path.
			WINotificationData back = (WINotificationData) new ObjectInputStream(new ByteArrayInputStream(event.data)).readObject();
			assertEquals(42, back.workItemId);
			assertEquals("jdoe", back.responsible);
		} finally {
			if (client != null)
				client.closeConnection();
			if (publisher != null)
				publisher.closeConnection();
			// The broker stops only after both connections are closed.
			broker.stop();
			SystemEnvironment.vTWFServerProactiveNotification = false;
		}
	}
}
