/*
 * Drives the main Reachability window and the colour key against the embedded broker, with the
 * test standing in for the agent and the control listener. Each test starts its own window through
 * main(), and closeAll() in the base class removes it afterwards. Statuses are checked on the
 * lists named "JList_<group>", and messages are read as JSON with Gson. Expected versions come
 * from the same settings the window reads.
 */
package de.mirator.reachability.ui.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.mirator.lifecycle.data.ConfigOrder;
import de.mirator.lifecycle.data.JsonConfigOrder;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilityInformation;
import de.mirator.reachability.json.JsonReachabilityInstruction;
import de.mirator.reachability.ui.FrameTestSupport;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.frame.resource.ReachabilityUIUpdater;
import de.mirator.reachability.util.ConnectionUtil;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ReachabilityUITest extends FrameTestSupport {

	private static final Gson GSON = new Gson();

	@SuppressWarnings("unchecked")
	private static JList<ReachabilityStatus> list(UI ui, ReachabilityGroup group) {
		// Throws AssertionError when the window has no list for the group.
		return (JList<ReachabilityStatus>) named(ui, "JList_" + group);
	}

	@Test
	void startsWithAColumnPerGroupOnNotCalculated() {
		ReachabilityUI ui = startMainWindow();

		// Labels come back depth first, so the first four must be the group names in enum order.
		assertEquals(List.of("FAMILY", "FRIENDS", "COLLEAGUES", "OTHERS"), labels(ui).subList(0, 4));
		for (ReachabilityGroup group : ReachabilityGroup.values()) {
			assertEquals(ReachabilityStatus.NOT_CALCULATED, list(ui, group).getSelectedValue());
		}
	}

	@Test
	void selectsTheStatusesTheAgentPublishes() {
		ReachabilityUI ui = startMainWindow();
		// The test publishes as the agent on the result topic that the window listens to.
		LPPublisher agent = ConnectionUtil.getPublisher(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"), this);
		JsonReachabilityInformation info = new JsonReachabilityInformation();
		// Only two groups are sent, so FAMILY shows whether a group missing from the map keeps its
		// status.
		info.currentStatus = new EnumMap<>(Map.of(ReachabilityGroup.FRIENDS, ReachabilityStatus.BUSY,
				ReachabilityGroup.OTHERS, ReachabilityStatus.DO_NOT_DISTURB));

		// sent again until the updater has subscribed
		await(() -> {
			ConnectionUtil.setMessageOnTopic(agent, info);
			return list(ui, ReachabilityGroup.FRIENDS).getSelectedValue() == ReachabilityStatus.BUSY;
		});
		assertEquals(ReachabilityStatus.DO_NOT_DISTURB, list(ui, ReachabilityGroup.OTHERS).getSelectedValue());
		assertEquals(ReachabilityStatus.NOT_CALCULATED, list(ui, ReachabilityGroup.FAMILY).getSelectedValue());
		// Disconnected by hand because it is not in the base class's subscriber list.
		agent.disconnect();
	}

	@Test
	void pressingAStatusSendsTheUsersInstruction() throws Exception {
		ReachabilityUI ui = startMainWindow();
		// Subscribed before the click, as a JMS topic does not keep messages for subscribers that
		// join later.
		LPSubscriber agent = subscribe(MainConfig.get("REACHABILITY_AGENT_TOPIC"));
		JList<ReachabilityStatus> colleagues = list(ui, ReachabilityGroup.COLLEAGUES);

		onEdt(() -> {
			// Cell 1 holds BUSY, the second status; pressing 2 px inside it with button 1 is a
			// press without release, and the test expects the press alone to send the instruction.
			java.awt.Rectangle busy = colleagues.getCellBounds(1, 1);
			colleagues.dispatchEvent(new MouseEvent(colleagues, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, busy.x + 2, busy.y + 2, 1, false, MouseEvent.BUTTON1));
		});

		JsonReachabilityInstruction inst = GSON.fromJson(next(agent), JsonReachabilityInstruction.class);
		assertEquals(ReachabilityGroup.COLLEAGUES, inst.Group);
		assertEquals(ReachabilityStatus.BUSY, inst.Status);
		// An instruction made by pressing carries an empty remark and the window's own id.
		assertEquals("", inst.Remark);
		assertEquals(ui.getId(), inst.Id);
		assertEquals(MainConfig.get("REACHABILITY_UI_VERSION"), inst.Version);
	}

	@Test
	void controlMenuSendsTheOrdersToAllAgents() throws Exception {
		ReachabilityUI ui = startMainWindow();
		LPSubscriber control = subscribe(MainConfig.get("LP_CONTROL_TOPIC"));

		for (ConfigOrder order : ConfigOrder.values()) {
			// Each order's menu item is named after the order, and the next message must be that
			// order's, so clicks and reads alternate.
			click(ui, order.name());
			JsonConfigOrder sent = GSON.fromJson(next(control), JsonConfigOrder.class);
			assertEquals(order, sent.order);
			// Orders are addressed to the agent by the fixed Id "ReachabilityAgent", not by the
			// window's id.
			assertEquals("ReachabilityAgent", sent.Id);
			assertEquals(MainConfig.get("REACHABILITY_UI_VERSION"), sent.Version);
		}
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		ReachabilityUI ui = startMainWindow();

		// invokeLater instead of onEdt: the modal dialog keeps the click's call on the event
		// thread from returning until it is closed, so invokeAndWait would wait for a dialog that
		// only this thread closes.
		javax.swing.SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem) named(ui, "about")).doClick());

		// The text must begin with "Version: " and the configured version on its own line.
		assertTrue(closeDialog().startsWith("Version: " + MainConfig.get("REACHABILITY_UI_VERSION") + "\n"));
	}

	@Test
	void opensWithoutBrokerAndSaysWhatFailed() throws Exception {
		stopBroker();
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush makes each error line reach the buffer as soon as it is printed.
		System.setErr(new PrintStream(output, true));
		try {
			ReachabilityUI ui = startMainWindow();
			assertTrue(ui.isShowing());
		} finally {
			System.setErr(err);
			// Restarted in finally so that later tests find a broker even if this one fails.
			startBroker();
		}
		// The window must still open, and the error text follows ConnectionUtil's message for a
		// failed publisher; the captured output serves as the failure message.
		assertTrue(output.toString().contains("No publisher on topic '" + MainConfig.get("REACHABILITY_AGENT_TOPIC")
				+ "' at broker " + MainConfig.get("BROKER_URL")), output.toString());
	}

	@Test
	void closingStopsTheUpdaterAndDisconnects() throws Exception {
		ReachabilityUI ui = startMainWindow();
		// Waiting for the connections first makes sure the zero counts below come from closing,
		// not from a window that had not connected yet.
		await(() -> clients("REACHABILITY_AGENT_RESULT_TOPIC") > 0 && clients("LP_CONTROL_TOPIC") > 0);

		onEdt(ui::killWindow);

		await(() -> clients("REACHABILITY_AGENT_RESULT_TOPIC") == 0 && clients("LP_CONTROL_TOPIC") == 0
				&& clients("REACHABILITY_AGENT_TOPIC") == 0);
		// Only live threads are listed, so this passes once the updater thread has ended.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReachabilityUIUpdater));
	}

	@Test
	void colorKeyShowsEachStatusInItsColour() {
		de.mirator.reachability.ui.frame.resource.ColorKeyUI.main(new String[0]);
		UI key = frame("Color Key");

		Map<String, Color> colours = new java.util.HashMap<>();
		for (JPanel row : find(key.getBody(), JPanel.class)) {
			// Each panel below the body maps the text of its first label to its background, so
			// every panel needs at least one label.
			colours.put(labels(row).get(0), row.getBackground());
		}
		// One entry per status means five distinct first labels, so no status is missing or
		// doubled.
		assertEquals(ReachabilityStatus.values().length, colours.size());
		assertEquals(Color.ORANGE, colours.get("BUSY"));
		assertEquals(Color.GREEN, colours.get("AVAILABLE"));
	}
}
