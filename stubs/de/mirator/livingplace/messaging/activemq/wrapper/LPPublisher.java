/*
 * STAND-IN for the Living Place's messaging library (not served): a plain
 * publisher of text messages on a topic, on the ActiveMQ client.
 */
package de.mirator.livingplace.messaging.activemq.wrapper;

import org.apache.activemq.ActiveMQConnectionFactory;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

public class LPPublisher {

	private final Connection connection;
	private final Session session;
	private final MessageProducer producer;

	public LPPublisher(String brokerUrl, String topic) throws JMSException {
		connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(session.createTopic(topic));
	}

	public void publish(String text) throws JMSException {
		producer.send(session.createTextMessage(text));
	}

	public void disconnect() {
		try {
			connection.close();
		} catch (JMSException e) {
			System.err.println("[LPPublisher] " + e.getMessage());
		}
	}
}
