/*
 * Tests the simulation flow, in which a story file of "seconds;topic;message" lines is replayed
 * onto message topics. Each test writes the story into a temporary directory and starts it in one
 * of three ways: through the main window's start window, through a start window on its own, or
 * through a SensorDataFeeder directly. It subscribes to the story's topics and checks the order
 * and timing of what arrives. It also checks that the startSimulation and showSimulationDetails
 * menu items switch while a story runs, and that the details and story windows follow the feeder.
 */
package de.mirator.reachability.ui.frame.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.tools.feeder.SensorDataFeeder;
import de.mirator.reachability.ui.FrameTestSupport;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.frame.ReachabilityUI;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationTest extends FrameTestSupport {

	/**
	 * JUnit gives each test a fresh directory, so story.txt never carries over between tests.
	 */
	@TempDir
	Path dir;

	/** Opens the start window from the menu and fills it in. */
	private UI startWindow(ReachabilityUI ui, String storyFile, String speed) throws Exception {
		click(ui, "startSimulation");
		UI start = frame("Start Simulation");
		// The story path goes into a text field named JFileChooser_storyfile. Setting it on the
		// event thread skips the file dialog that a mouse press would open.
		onEdt(() -> {
			((JTextField) named(start, "JFileChooser_storyfile")).setText(storyFile);
			((JTextField) named(start, "JIntegerField_speed")).setText(speed);
			((JComboBox<?>) named(start, "JComboBox_silent")).setSelectedItem("true");
		});
		return start;
	}

	private String story(String... lines) throws Exception {
		// Writes one line per argument and replaces any earlier story.txt in the directory.
		return Files.write(dir.resolve("story.txt"), java.util.List.of(lines)).toString();
	}

	private static boolean enabled(ReachabilityUI ui, String menuItem) {
		// These menu items show whether a story is running.
		return ((JMenuItem) named(ui, menuItem)).isEnabled();
	}

	@Test
	void replaysTheStoryInOrderOnItsTopics() throws Exception {
		ReachabilityUI ui = startMainWindow();
		LPSubscriber a = subscribe("SIM.A");
		LPSubscriber b = subscribe("SIM.B");
		// The lines are out of time order (60, 0, 30), and the assertions expect them sent sorted
		// by their seconds.
		String file = story("# seconds;topic;message", "60;SIM.A;third", "0;SIM.A;first", "30;SIM.B;second");
		UI start = startWindow(ui, file, "60");

		click(start, "JButton_submit");

		assertFalse(start.isShowing());
		assertFalse(enabled(ui, "startSimulation"));
		assertTrue(enabled(ui, "showSimulationDetails"));
		assertEquals("first", next(a));
		// The clock starts only after "first" has been read, so the measured gap is a little short
		// of the real one; this is why the bound below is 900 rather than 1000.
		long first = System.currentTimeMillis();
		assertEquals("second", next(b));
		assertEquals("third", next(a));
		// 60 story seconds at 60 simulated minutes a minute: one real second
		assertTrue(System.currentTimeMillis() - first >= 900);
		// When the last line has been sent the story ends, and both menu items switch back.
		await(() -> enabled(ui, "startSimulation") && !enabled(ui, "showSimulationDetails"));
	}

	@Test
	void startWindowOnItsOwnStartsTheStoryAndCloses() throws Exception {
		LPSubscriber a = subscribe("SIM.A");
		String file = story("0;SIM.A;alone");
		// No speed or silent value is set, so the start window's own defaults apply.
		onEdt(ReachabilityStartSimulationUI::new);
		UI start = frame("Start Simulation");
		onEdt(() -> ((JTextField) named(start, "JFileChooser_storyfile")).setText(file));

		click(start, "JButton_submit");

		assertFalse(start.isShowing());
		assertEquals("alone", next(a));
	}

	@Test
	void feederTellsTheMainWindowWhenItStartsAndWhenItEnds() throws Exception {
		ReachabilityUI ui = startMainWindow();
		// The line at 3600 seconds keeps the feeder running long enough for the menu state to be
		// checked before shutDown.
		SensorDataFeeder feeder = new SensorDataFeeder(new String[] { "--storyfile:" + story("0;SIM.A;first", "3600;SIM.A;late"), "--silent" });
		// Registering the main window is what lets the feeder switch its menu items on start and
		// on end.
		feeder.addNotifiable(ui);

		feeder.start();
		await(() -> !enabled(ui, "startSimulation") && enabled(ui, "showSimulationDetails"));
		feeder.shutDown();
		await(() -> enabled(ui, "startSimulation"));
	}

	@Test
	void startWindowChoosesAFileKeepsDigitsAndRefusesAnUnreadableFile() throws Exception {
		ReachabilityUI ui = startMainWindow();
		// missing.txt is never created, and "6o" has a letter o where a zero might be.
		UI start = startWindow(ui, dir.resolve("missing.txt").toString(), "6o");
		JTextField file = named(start, "JFileChooser_storyfile");
		JTextField speed = named(start, "JIntegerField_speed");

		// A mouse press on the file field opens a modal file chooser. invokeLater keeps the test
		// thread free to fetch and dispose of that dialog.
		SwingUtilities.invokeLater(() -> file.dispatchEvent(new MouseEvent(file, MouseEvent.MOUSE_PRESSED,
				0, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
		javax.swing.JDialog chooser = dialog();
		assertEquals(1, find(chooser, JFileChooser.class).size());
		onEdt(chooser::dispose);

		// The letter is stripped on key release, leaving "6".
		onEdt(() -> speed.dispatchEvent(new KeyEvent(speed, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_O, 'o')));
		assertEquals("6", speed.getText());

		// Submit runs later, because the error dialog is modal and closeDialog must close it from
		// the test thread.
		SwingUtilities.invokeLater(() -> ((javax.swing.JButton) named(start, "JButton_submit")).doClick());
		assertEquals("File could not be found or read!", closeDialog());
		// On a bad file the start window stays open and no story starts.
		assertTrue(start.isShowing());
		assertTrue(enabled(ui, "startSimulation"));
	}

	@Test
	void detailsAndStoryFollowTheFeederUntilItIsStopped() throws Exception {
		ReachabilityUI ui = startMainWindow();
		// At speed 60, the line at 3600 seconds falls a real minute after the start, so the stop
		// below comes well before it.
		String file = story("0;SIM.A;first", "60;SIM.B;second", "3600;SIM.A;last");
		click(startWindow(ui, file, "60"), "JButton_submit");
		click(ui, "showSimulationDetails");
		UI details = frame("Simulation details");
		// The labels show the state, the story path, the speed with its unit and the silent flag.
		assertTrue(labels(details).containsAll(java.util.List.of("Running", file, "60 [smin/min]", "true")));

		click(details, "JButton_story");
		JTextArea story = find(frame("Simulation story"), JTextArea.class).get(0);
		// Each story line reads "Topic: <topic> | Event: <seconds>s <message>", with the seconds
		// printed as a decimal.
		await(() -> story.getText().contains("Topic: SIM.B | Event: 60.0s second"));
		assertTrue(story.getText().startsWith("Topic: SIM.A | Event: 0.0s first\n"));

		// Stopping ends the feeder early. The status turns to Finalized, "last" is never sent to
		// the story, and the stop button is removed.
		click(details, "JButton_stop");
		await(() -> enabled(ui, "startSimulation"));
		await(() -> labels(details).contains("Finalized"));
		assertFalse(story.getText().contains("last"));
		assertFalse(find(details, javax.swing.JButton.class).stream().anyMatch(b -> "JButton_stop".equals(b.getName())));
	}
}
