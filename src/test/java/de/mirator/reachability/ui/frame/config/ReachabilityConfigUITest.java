/*
 * Tests that each configuration window opened from the main window's menu asks for its properties
 * on the request topic, builds its contents from the matching result, and publishes edits on the
 * change topic. The test takes the agent's part. It reads each request from the requests
 * subscriber and replies with answer(). It then waits until no ReachabilityConfigUIResultListener
 * thread is alive before it inspects the window's components. Requests are matched to windows by
 * Id, so a window must ignore results meant for another window.
 */
package de.mirator.reachability.ui.frame.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.properties.DisplayType;
import de.mirator.reachability.properties.PropertyDescription;
import de.mirator.reachability.properties.json.JsonRAPropertiesChange;
import de.mirator.reachability.properties.json.JsonRAPropertiesRequest;
import de.mirator.reachability.properties.json.JsonRAPropertiesResult;
import de.mirator.reachability.ui.FrameTestSupport;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.frame.ReachabilityUI;
import de.mirator.reachability.ui.frame.config.resource.ReachabilityConfigUIResultListener;
import de.mirator.reachability.util.ConnectionUtil;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ReachabilityConfigUITest extends FrameTestSupport {

	private static final Gson GSON = new Gson();

	/**
	 * A field, so it is subscribed before any test body clicks a menu item; a topic subscriber
	 * receives only messages published after it subscribed, so a request sent earlier would be
	 * lost.
	 */
	private final LPSubscriber requests = subscribe(MainConfig.get("REACHABILITY_CONFIG_REQUEST_TOPIC"));

	/** Answers a request as the agent does: one property of each display type. */
	private static void answer(JsonRAPropertiesRequest req, String prefix) {
		JsonRAPropertiesResult res = new JsonRAPropertiesResult();
		// The window id travels as the request Id, and copying it back here is what lets a window
		// recognise its own result.
		res.RequestId = req.Id;
		res.ServiceStateReference = prefix + "-state";
		res.Properties = new HashMap<>(Map.of(prefix + ".level", "HIGH", prefix + ".count", "5", prefix + ".text", "hi"));
		// "Choices" holds only the level property, and "Numbers" holds count and text. Level maps
		// the stored values HIGH and LOW to the labels High and Low. Count allows 1 to 10, which
		// is the range the number-field test goes beyond.
		res.PropertiesDescription = Map.of(
				prefix + ".level", new PropertyDescription(prefix + " level", "Choices", DisplayType.ENUM,
						Map.of("HIGH", "High", "LOW", "Low")),
				prefix + ".count", new PropertyDescription(prefix + " count", "Numbers", DisplayType.INT,
						Map.of("min", "1", "max", "10")),
				prefix + ".text", new PropertyDescription(prefix + " text", "Numbers", DisplayType.TEXTFIELD, Map.of()));
		LPPublisher agent = ConnectionUtil.getPublisher(MainConfig.get("REACHABILITY_CONFIG_RESULT_TOPIC"), prefix);
		ConnectionUtil.setMessageOnTopic(agent, res);
		// A publisher is made for each answer and closed right after sending it.
		agent.disconnect();
	}

	/** Waits until the listeners have built their windows (they do so off the event thread). */
	private static void awaitListeners() {
		// getAllStackTraces lists only live threads, so this holds once every result listener
		// thread has finished its run.
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof ReachabilityConfigUIResultListener));
	}

	private JsonRAPropertiesRequest open(ReachabilityUI ui, String menuItem) throws Exception {
		click(ui, menuItem);
		// Returns the request that the click just caused, read as the next message on the request
		// topic.
		return GSON.fromJson(next(requests), JsonRAPropertiesRequest.class);
	}

	@Test
	void eachWindowShowsItsOwnAnswerAndSendsChanges() throws Exception {
		ReachabilityUI ui = startMainWindow();
		LPSubscriber changes = subscribe(MainConfig.get("REACHABILITY_CONFIG_CHANGE_TOPIC"));
		JsonRAPropertiesRequest system = open(ui, "system");
		JsonRAPropertiesRequest reasoner = open(ui, "reasoner");
		UI systemWindow = frame("Reachability Config: SYSTEM");

		assertEquals(ConfigType.SYSTEM, system.Type);
		assertEquals(ConfigType.REASONER, reasoner.Type);
		assertEquals("*ALL", system.Property);
		assertEquals(systemWindow.getId(), system.Id);
		// Answers in the opposite order to the requests, so the system window receives the
		// reasoner's result first and must skip it by RequestId; the check on the system window's
		// labels catches a window that takes the wrong result.
		answer(reasoner, "reasoner");
		answer(system, "system");

		awaitListeners();
		// Level is the only ENUM property, so the first combo box is its field.
		JComboBox<?> level = find(systemWindow, JComboBox.class).get(0);
		assertTrue(labels(frame("Reachability Config: REASONER")).contains("reasoner level"));
		assertFalse(labels(systemWindow).contains("reasoner level"));
		assertTrue(labels(systemWindow).containsAll(java.util.List.of("Choices", "Numbers", "system count")));
		// The box shows the display label, so the stored "HIGH" appears as "High".
		assertEquals("High", level.getSelectedItem());
		// Field names are a component prefix plus the property key. An INT property gets a
		// JIntegerField_ text field, and a TEXTFIELD property gets a JTextArea_ area.
		assertEquals("5", ((JTextField) named(systemWindow, "JIntegerField_system.count")).getText());
		assertEquals("hi", ((JTextArea) named(systemWindow, "JTextArea_system.text")).getText());

		// Selecting an item on the event thread publishes a change at once. It holds only that
		// key, mapped back from the label "Low" to the value "LOW", together with the type and the
		// state reference from the answer.
		onEdt(() -> level.setSelectedItem("Low"));
		JsonRAPropertiesChange chg = GSON.fromJson(next(changes), JsonRAPropertiesChange.class);
		assertEquals(Map.of("system.level", "LOW"), chg.Properties);
		assertEquals(ConfigType.SYSTEM, chg.Type);
		assertEquals("system-state", chg.ServiceStateReference);

		click(systemWindow, "JButton_submit");
		chg = GSON.fromJson(next(changes), JsonRAPropertiesChange.class);
		// Submit sends every property, so the earlier edit LOW still shows among them.
		assertEquals(Map.of("system.level", "LOW", "system.count", "5", "system.text", "hi"), chg.Properties);

		// refreshed once loaded, the window asks again and is rebuilt from the answer
		onEdt(() -> systemWindow.refresh(false));
		// The refresh publishes a fresh request on the same topic, and answering it is what
		// rebuilds the window.
		answer(GSON.fromJson(next(requests), JsonRAPropertiesRequest.class), "system");
		awaitListeners();
		assertTrue(labels(systemWindow).contains("system count"));
	}

	@Test
	void numberFieldKeepsDigitsAndRefusesValuesOutOfRange() throws Exception {
		ReachabilityUI ui = startMainWindow();
		answer(open(ui, "system"), "system");
		UI window = frame("Reachability Config: SYSTEM");
		awaitListeners();
		// Count is the only INT property, and text is shown in a JTextArea, so this first
		// JTextField is the count field.
		JTextField count = find(window, JTextField.class).get(0);

		// "7x" becomes "7" rather than "70", so the field filters the text it holds and ignores
		// the key the event carries.
		onEdt(() -> release(count, "7x"));
		assertEquals("7", count.getText());

		// invokeLater rather than onEdt, because 11 is above the max of 10 and opens a modal
		// dialog that would block a waiting call on the event thread. The message quotes min 1 and
		// max 10 from the description.
		SwingUtilities.invokeLater(() -> release(count, "11"));
		assertEquals("Invalid value supplied. It needs to be a value between 1 and 10", closeDialog());
		// The field is reset to "0" only after the dialog closes, so the test waits for it instead
		// of checking at once.
		await(() -> "0".equals(count.getText()));
	}

	private static void release(JTextField field, String text) {
		field.setText(text);
		// The key event only triggers the field's check; VK_0 and '0' are not what gets tested, as
		// the "7x" case shows.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
	}

	@Test
	void withoutAnAnswerTheWindowKeepsLoading() throws Exception {
		ReachabilityUI ui = startMainWindow();
		// No answer is ever published, so the window never leaves its loading state.
		open(ui, "reasoner");
		UI window = frame("Reachability Config: REASONER");

		await(() -> labels(window).stream().anyMatch(l -> l.startsWith("Loading...(")));
	}
}
