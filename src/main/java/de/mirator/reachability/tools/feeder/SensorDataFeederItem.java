package de.mirator.reachability.tools.feeder;

/**
 * One event of a story: a message sent on a topic at a story time.
 * Items are ordered by story time, then by their place in the story file.
 */
public class SensorDataFeederItem implements Comparable<SensorDataFeederItem> {

	private final double seconds;
	private final int line;
	private final String topic;
	private final String message;

	public SensorDataFeederItem(double seconds, int line, String topic, String message) {
		this.seconds = seconds;
		this.line = line;
		this.topic = topic;
		this.message = message;
	}

	public final double getSeconds() {
		return seconds;
	}

	public final String getTopic() {
		return topic;
	}

	public final String getMessage() {
		return message;
	}

	@Override
	public final int compareTo(SensorDataFeederItem other) {
		int byTime = Double.compare(seconds, other.seconds);
		return byTime != 0 ? byTime : Integer.compare(line, other.line);
	}

	@Override
	public final String toString() {
		return seconds + "s " + message;
	}
}
