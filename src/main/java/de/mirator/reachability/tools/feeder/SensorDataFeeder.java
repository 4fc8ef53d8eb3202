/*
 * Parses command-line style arguments into the story location, speed and output mode, then, when
 * run as a thread, reads and sorts the story and publishes each event at its time. Publishers are
 * opened lazily, one per topic, and kept for the whole run. A single latch both paces the waits
 * and ends the run, so shutDown() from any thread cuts the current wait short. Notifiables added
 * before start() are told on register at the beginning and on unregister after the publishers are
 * closed.
 */
package de.mirator.reachability.tools.feeder;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.jms.JMSException;

/**
 * Replays a story of recorded sensor data as a simulation: each event of the
 * story file (one a line, <code>seconds;topic;message</code>) is sent on its
 * topic, spaced by its story time divided by the speed (simulated minutes per
 * real minute).
 * <p>Arguments: <code>--storypath:..</code>, <code>--storyfile:..</code>,
 * <code>--speed:..</code>, <code>--silent[:true|false]</code>.
 */
public class SensorDataFeeder extends Thread implements StopableObject {

	private String path = "";
	private String file = "";
	private int speed = 1;
	private boolean silent = false;

	/**
	 * Counted down by shutDown() or at the end of run(); a zero count means inactive and wakes any
	 * pending wait.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Items are unique keys because their file line breaks ties in time, so events at equal times
	 * are all kept.
	 */
	private final SortedMap<SensorDataFeederItem, String> log = new ConcurrentSkipListMap<>();
	private final List<SensorDataFeederNotifiable> notifiables = new CopyOnWriteArrayList<>();

	public SensorDataFeeder(String[] args) {
		for (String arg : args) {
			// "--speed:10" becomes ["speed", "10"]; the limit of 2 keeps any further colons in the
			// value, and a bare flag gets an empty value.
			String[] nameValue = arg.replaceFirst("^--", "").split(":", 2);
			String value = nameValue.length > 1 ? nameValue[1] : "";

			switch (nameValue[0]) {
			case "storypath":
				path = value;
				break;
			case "storyfile":
				file = value;
				break;
			case "speed":
				// Values below 1 become 1, which keeps the divisor in run() positive; a
				// non-numeric value throws NumberFormatException out of the constructor.
				speed = Math.max(1, Integer.parseInt(value));
				break;
			case "silent":
				// A bare --silent means true; any value other than "true" (ignoring case) means
				// false.
				silent = value.isEmpty() || Boolean.parseBoolean(value);
				break;
			default:
				OutputUtil.error("[SensorDataFeeder] Unknown argument '" + arg + "' ignored");
			}
		}
	}

	public final void addNotifiable(SensorDataFeederNotifiable notifiable) {
		notifiables.add(notifiable);
	}

	@Override
	public final void run() {
		Map<String, LPPublisher> publishers = new HashMap<>();
		for (SensorDataFeederNotifiable notifiable : notifiables) {
			notifiable.registerSimulationFeeder(this);
		}
		try {
			List<SensorDataFeederItem> story = readStory();
			// Starting from the first item's time makes its wait zero, so the story begins at
			// once.
			double last = story.isEmpty() ? 0 : story.get(0).getSeconds();

			for (SensorDataFeederItem item : story) {
				// With speed 60, events at 10 s and 70 s are 60 s of story apart and are sent 60 *
				// 1000 / 60 = 1000 ms apart; the sorted story keeps the difference non-negative.
				long wait = (long) ((item.getSeconds() - last) * 1000 / speed);
				last = item.getSeconds();
				if (stopped.await(wait, TimeUnit.MILLISECONDS)) {
					break;
				}

				// A null publisher is cached too, so a topic that failed to connect is not retried
				// and its events are only logged.
				if (!publishers.containsKey(item.getTopic())) {
					publishers.put(item.getTopic(), ConnectionUtil.getPublisher(item.getTopic(), this));
				}
				LPPublisher publisher = publishers.get(item.getTopic());
				if (publisher != null) {
					publisher.publish(item.getMessage());
				}

				log.put(item, item.getTopic());
				if (!silent) {
					System.out.println("[SensorDataFeeder] " + item.getTopic() + ": " + item);
				}
			}
		} catch (IOException | JMSException | RuntimeException e) {
			// A malformed line, a bad time or a send failure ends the whole story here.
			OutputUtil.error("[SensorDataFeeder] Story '" + getFile() + "' stopped: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Disconnected before the latch falls, so isActive() turns false only once the
			// connections are closed; notifiables hear of the end last.
			publishers.values().stream().filter(p -> p != null).forEach(LPPublisher::disconnect);
			stopped.countDown();
			for (SensorDataFeederNotifiable notifiable : notifiables) {
				notifiable.unregisterSimulationFeeder(this);
			}
		}
	}

	private List<SensorDataFeederItem> readStory() throws IOException {
		List<SensorDataFeederItem> story = new ArrayList<>();
		List<String> lines = Files.readAllLines(Paths.get(path, file));

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// The limit of 3 lets the message itself contain semicolons; only time and topic are
			// trimmed.
			String[] fields = line.split(";", 3);
			if (fields.length < 3) {
				throw new IOException("line " + (i + 1) + " is not 'seconds;topic;message'");
			}
			// The zero-based index i ties equal times to file order; error messages show i + 1.
			story.add(new SensorDataFeederItem(Double.parseDouble(fields[0].trim()), i, fields[1].trim(), fields[2]));
		}
		Collections.sort(story);
		return story;
	}

	@Override
	public final void shutDown() {
		stopped.countDown();
	}

	@Override
	public final boolean isActive() {
		return stopped.getCount() > 0;
	}

	/** @return the events sent so far, each with its topic; safe to read while the feeder runs */
	public final SortedMap<SensorDataFeederItem, String> getLog() {
		// The live map is returned, not a copy.
		return log;
	}

	public final String getPath() {
		return path;
	}

	public final String getFile() {
		return file;
	}

	public final int getSpeed() {
		return speed;
	}

	public final boolean isSilent() {
		return silent;
	}
}
