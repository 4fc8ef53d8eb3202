package de.mirator.reachability.util;

import com.google.gson.Gson;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;

import jakarta.jms.JMSException;

/**
 * Connects the program to the topics of the configured ActiveMQ broker.
 */
public final class ConnectionUtil {

	/** Time in ms to wait for a message */
	private static final long WAITING_TIME = 200;

	private ConnectionUtil() {
	}

	/**
	 * @param topic the topic's name
	 * @param owner who publishes
	 * @return a publisher on the topic, or <code>null</code> after an error message
	 */
	public static LPPublisher getPublisher(String topic, Object owner) {
		try {
			return new LPPublisher(MainConfig.get("BROKER_URL"), topic);
		} catch (JMSException e) {
			OutputUtil.error(connectionError("publisher", topic, owner, e));
			return null;
		}
	}

	/**
	 * @param topic the topic's name
	 * @param owner who subscribes
	 * @return a subscriber on the topic, or <code>null</code> after an error message
	 */
	public static LPSubscriber getSubscriber(String topic, Object owner) {
		try {
			return new LPSubscriber(MainConfig.get("BROKER_URL"), topic);
		} catch (JMSException e) {
			OutputUtil.error(connectionError("subscriber", topic, owner, e));
			return null;
		}
	}

	private static String connectionError(String what, String topic, Object owner, JMSException e) {
		return "[" + owner.getClass().getSimpleName() + "] No " + what + " on topic '" + topic + "' at broker "
				+ MainConfig.get("BROKER_URL") + ": " + e.getMessage();
	}

	/**
	 * Publishes an object as JSON text.
	 * @param publisher the publisher, or <code>null</code>
	 * @param obj the object
	 */
	public static void setMessageOnTopic(LPPublisher publisher, Object obj) {
		String text = new Gson().toJson(obj);
		if (publisher == null) {
			OutputUtil.error("[setMessageOnTopic] Not connected, message not sent: " + text);
			return;
		}
		try {
			publisher.publish(text);
		} catch (JMSException e) {
			OutputUtil.error("[setMessageOnTopic] Message not sent: " + e.getMessage());
		}
	}

	/**
	 * Waits a short time for the next message.
	 * @param subscriber the subscriber, or <code>null</code>
	 * @return the message's text, or <code>null</code> when none came
	 */
	public static String getMessageOnTopic(LPSubscriber subscriber) {
		try {
			if (subscriber != null) {
				return subscriber.getMessage(WAITING_TIME);
			}
		} catch (JMSException e) {
			OutputUtil.error("[getMessageOnTopic] " + e.getMessage());
		}
		try {
			Thread.sleep(WAITING_TIME);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}
}
