/*
 * STAND-IN for the Living Place's messaging library (not served): a plain
 * subscriber of text messages on a topic, on the ActiveMQ client.
 */
package de.mirator.livingplace.messaging.activemq.wrapper;

import org.apache.activemq.ActiveMQConnectionFactory;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

public class LPSubscriber {

	private final Connection connection;
	private final MessageConsumer consumer;

	public LPSubscriber(String brokerUrl, String topic) throws JMSException {
		connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		consumer = session.createConsumer(session.createTopic(topic));
	}

	/** @return the next text message, or <code>null</code> when none came within the timeout */
	public String getMessage(long timeout) throws JMSException {
		Message message = consumer.receive(timeout);
		return message instanceof TextMessage ? ((TextMessage) message).getText() : null;
	}

	public void disconnect() {
		try {
			connection.close();
		} catch (JMSException e) {
			System.err.println("[LPSubscriber] " + e.getMessage());
		}
	}
}
