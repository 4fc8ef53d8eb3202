/*
 * Base for Swing window tests. One embedded ActiveMQ broker, non-persistent and without JMX, is
 * started lazily at the configured BROKER_URL and shared by every test class. After each test, all
 * windows are closed on the event thread and the subscribers the test opened are disconnected.
 * Lookups of frames, dialogs and messages poll through await() for up to 10 s, since windows and
 * messages appear asynchronously, and component searches walk the tree depth first.
 */
package de.mirator.reachability.ui;

import static org.junit.jupiter.api.Assertions.fail;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.ui.frame.ReachabilityUI;
import de.mirator.reachability.util.ConnectionUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterEach;

/**
 * Runs the frames as the program joins them, against a broker embedded at the
 * configured address.
 */
public abstract class FrameTestSupport {

	/**
	 * Static so that the broker outlives test instances; null between stopBroker() and the next
	 * startBroker().
	 */
	private static BrokerService broker;

	private final List<LPSubscriber> subscribers = new ArrayList<>();

	protected FrameTestSupport() {
		startBroker();
	}

	/**
	 * A call with a running broker does nothing; start failures are rethrown unchecked so the
	 * constructor can call it.
	 */
	protected static synchronized void startBroker() {
		if (broker == null) {
			try {
				broker = new BrokerService();
				broker.setPersistent(false);
				broker.setUseJmx(false);
				broker.addConnector(MainConfig.get("BROKER_URL"));
				broker.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Needs a running broker; clearing the field lets startBroker() create a fresh one.
	 */
	protected static synchronized void stopBroker() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
		broker = null;
	}

	/** @return consumers and producers the broker counts on a topic setting's topic */
	protected static int clients(String topicSetting) {
		try {
			Destination topic = broker.getDestination(new ActiveMQTopic(MainConfig.get(topicSetting)));
			// Producers are taken from the topic's statistics, so a test can wait for both the
			// readers and the writers of a window to disappear.
			return topic.getConsumers().size() + (int) topic.getDestinationStatistics().getProducers().getCount();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterEach
	void closeAll() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				// UI windows go through killWindow() so that their timers stop and their
				// shutDown() runs, not only dispose().
				if (window instanceof UI) {
					((UI) window).killWindow();
				} else {
					window.dispose();
				}
			}
		});
		subscribers.forEach(LPSubscriber::disconnect);
	}

	/** Starts the program's main window as its main method does. */
	protected static ReachabilityUI startMainWindow() {
		ReachabilityUI.main(new String[0]);
		// main() may show the frame later, so it is found by polling for its title.
		return (ReachabilityUI) frame("Reachability Status");
	}

	protected static UI frame(String title) {
		return await(() -> Arrays.stream(Frame.getFrames())
				.filter(f -> f.isShowing() && title.equals(f.getTitle())).map(f -> (UI) f).findFirst().orElse(null));
	}

	/** @return the showing dialog's text (of its option pane), after closing it */
	protected static String closeDialog() throws Exception {
		JDialog dialog = dialog();
		// The message is read from the first option pane in the dialog before the dialog is
		// disposed.
		String text = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
		onEdt(dialog::dispose);
		return text;
	}

	protected static JDialog dialog() {
		return await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> (JDialog) w).findFirst().orElse(null));
	}

	protected LPSubscriber subscribe(String topic) {
		LPSubscriber subscriber = ConnectionUtil.getSubscriber(topic, this);
		// Tracked so that closeAll() disconnects it after the test.
		subscribers.add(subscriber);
		return subscriber;
	}

	protected static String next(LPSubscriber subscriber) {
		// Each poll waits up to 200 ms in getMessageOnTopic; a null result means retry until the
		// 10 s limit.
		return await(() -> ConnectionUtil.getMessageOnTopic(subscriber));
	}

	/** Clicks the named menu item or button on the event thread. */
	protected static void click(Container root, String name) throws Exception {
		// invokeAndWait returns only after the click's listeners have run, so the test can expect
		// their effects at once.
		onEdt(() -> ((javax.swing.AbstractButton) named(root, name)).doClick());
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Component> T named(Container root, String name) {
		// The first match in depth-first order wins; no match fails the test with AssertionError.
		return (T) find(root, Component.class).stream().filter(c -> name.equals(c.getName())).findFirst()
				.orElseThrow(() -> new AssertionError("no component " + name));
	}

	protected static List<String> labels(Container root) {
		List<String> texts = new ArrayList<>();
		find(root, JLabel.class).forEach(l -> texts.add(l.getText()));
		return texts;
	}

	/** @return all components of a type below root, menu items included */
	protected static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		List<Component> children = new ArrayList<>(Arrays.asList(root.getComponents()));
		if (root instanceof JMenu) {
			// A JMenu keeps its items in its popup menu, not among its components, so they are
			// added here to make menu items findable by name.
			children.addAll(Arrays.asList(((JMenu) root).getMenuComponents()));
		}
		for (Component child : children) {
			if (type.isInstance(child)) {
				// A child is added before its descendants, giving pre-order, which is the order
				// labels() returns.
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	protected static void onEdt(Runnable action) throws Exception {
		// Must not be called on the event thread itself; exceptions thrown by the action come back
		// wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(action);
	}

	/** @return the first value that is neither null nor false, within 10 s */
	protected static <T> T await(Supplier<T> condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T value = condition.get();
			// Boolean.FALSE counts as not met, so boolean conditions and lookups that return null
			// can share this loop.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// fail() always throws; its generic return type only lets this line compile.
		return fail("condition not met within 10 s");
	}
}
