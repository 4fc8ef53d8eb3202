package de.mirator.reachability.ui.frame;

import de.mirator.lifecycle.data.ConfigOrder;
import de.mirator.lifecycle.data.JsonConfigOrder;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilityInstruction;
import de.mirator.reachability.tools.feeder.SensorDataFeeder;
import de.mirator.reachability.tools.feeder.SensorDataFeederNotifiable;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.frame.config.ReachabilityConfigUI;
import de.mirator.reachability.ui.frame.resource.ReachabilityUIUpdater;
import de.mirator.reachability.ui.frame.simulation.ReachabilitySimulationDetailsUI;
import de.mirator.reachability.ui.frame.simulation.ReachabilityStartSimulationUI;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * This class implements the Reachability Agent User Interface
 * <p>It can be used to display current reachability status and
 * issue messages to the user. Additionally, it features an menu for
 * issuing control commands to all Living Places agents and to manage
 * the configuration of the Reachability Agent
 * 
 * <ul><li>{@link UI}</li><li>{@link SensorDataFeederNotifiable}</li></ul>
 */
public class ReachabilityUI extends UI implements SensorDataFeederNotifiable {

	private static final long serialVersionUID = -5545005309077157181L;
	
	/** Publisher to send a user feedback to the Reachability Agent */
	private LPPublisher sendUserFeedback					= null;
	
	/** Publisher to control all agents in a Living Places environment */
	private LPPublisher controlTopic						= null;
	
	/** Reference to a running {@link ReachabilityUIUpdater} */
	private ReachabilityUIUpdater updater					= null;
	
	/** Instance of a sensor data feeder, if active */
	private SensorDataFeeder simulationFeeder				= null;
	
	/** Menu item necessary to access the "Start simulation" entry from outside this class */ 
	private JMenuItem startSimulationMenuItem				= null;
	
	/** Menu item necessary to access the "Show simulation details" entry from outside this class */ 
	private JMenuItem showSimulationMenuItem				= null;
	
	/** The current reachability statuses of each {@link ReachabilityGroup} */
	private Map<ReachabilityGroup, ReachabilityStatus> status = new HashMap<>();
	
	/** The selectable status list for each {@link ReachabilityGroup} */
	private Map<ReachabilityGroup, JList<ReachabilityStatus>> stateSelectors = new HashMap<>();
	
	/**
	 * Instantiates a new {@link ReachabilityUI}
	 * @see ReachabilityUI#main(String[])
	 * @see UI
	 */
	public ReachabilityUI() {
		super("Reachability Status");
		
		// Both topic names come from MainConfig and must be present before the publishers are
		// created.
		String feedbackTopicName	= MainConfig.get("REACHABILITY_AGENT_TOPIC");
		String controlTopicName		= MainConfig.get("LP_CONTROL_TOPIC");
		
		// Publishers are created before build(), so menu and mouse handlers can send as soon as
		// the window exists.
		sendUserFeedback			= ConnectionUtil.getPublisher(feedbackTopicName, this);
		controlTopic				= ConnectionUtil.getPublisher(controlTopicName, this);
		
		updater 					= new ReachabilityUIUpdater(this);
		updater.start();
		
		build();
	}
	
	/** 
	 * Setups the menu that this {@link UI} needs built.
	 * 
	 * @see UI#build()
	 */
	@Override
	protected final void addMenu() {
		
		// Control menu items
		JMenu control = new JMenu("Control");
		control.setMnemonic('C');
		
		JMenuItem start = new JMenuItem("Start");
		start.setMnemonic('S');
		// Component names are the action keys tested in actionPerformed, so renaming one here
		// needs the same change there.
		start.setName("start");
		control.add(start);
		
		JMenuItem sleep = new JMenuItem("Sleep");
		sleep.setMnemonic('e');
		sleep.setName("sleep");
		control.add(sleep);
		
		JMenuItem stop = new JMenuItem("Stop");
		stop.setMnemonic('t');
		stop.setName("stop");
		control.add(stop);
		
		// Configuration menu items
		JMenu config = new JMenu("Configuration");
		config.setMnemonic('f');
		
		JMenuItem system = new JMenuItem("System");
		system.setMnemonic('y');
		system.setName("system");
		config.add(system);
		
		JMenuItem reasoner = new JMenuItem("Reasoner");
		reasoner.setMnemonic('R');
		reasoner.setName("reasoner");
		config.add(reasoner);
		
		// Simulation menu items
		JMenu simulation = new JMenu("Simulation");
		simulation.setMnemonic('i');
		
		startSimulationMenuItem = new JMenuItem("Start simulation");
		startSimulationMenuItem.setMnemonic('s');
		startSimulationMenuItem.setName("startSimulation");
		simulation.add(startSimulationMenuItem);
		
		showSimulationMenuItem = new JMenuItem("Show simulation details");
		showSimulationMenuItem.setMnemonic('d');
		showSimulationMenuItem.setName("showSimulationDetails");
		// Details can only be shown while a feeder is registered; registerSimulationFeeder enables
		// this item.
		showSimulationMenuItem.setEnabled(false);
		simulation.add(showSimulationMenuItem);
		
		// Help menu items
		JMenu help = new JMenu("Help");
		help.setMnemonic('H');
		
		JMenuItem about = new JMenuItem("About Reachability Agent");
		about.setMnemonic('A');
		about.setName("about");
		help.add(about);
		
		// Combine all specified menu items
		JMenuBar bar = new JMenuBar();
		bar.add(control);
		bar.add(config);
		bar.add(simulation);
		bar.add(help);
		setJMenuBar(bar);
		
		start.addActionListener(this);
		sleep.addActionListener(this);
		stop.addActionListener(this);
		
		system.addActionListener(this);
		reasoner.addActionListener(this);
		
		startSimulationMenuItem.addActionListener(this);
		showSimulationMenuItem.addActionListener(this);
		about.addActionListener(this);
	}
	
	/** 
	 * Retrieves a new {@link GridLayout} for a title row and a status row
	 * with one cell per {@link ReachabilityGroup}. This method is based on the
	 * UI method of the same name.
	 * 
	 * @return a new {@link GridLayout}
	 * @see GridLayout
	 */
	private GridLayout getGrid() {
		return getGrid(2, ReachabilityGroup.values().length);
	}
	
	/** 
	 * Adds labels for every {@link ReachabilityGroup}, one at a time
	 * @see UI
	 * @see JLabel
	 */
	private void addTitleRow() {
		for (ReachabilityGroup grp : ReachabilityGroup.values()) {
			addBody(new JLabel(grp.toString()));
		}
	}
	
	/** 
	 * Selects the current status of every {@link ReachabilityGroup} in its
	 * status {@link JList}, creating and adding the list if it does not exist yet
	 * @see UI
	 * @see ReachabilityGroup
	 * @see ReachabilityStatus
	 */
	private void updateStatusRow() {
		for (ReachabilityGroup grp : ReachabilityGroup.values()) {
			// Get last status
			ReachabilityStatus selected = ReachabilityStatus.NOT_CALCULATED;
			// Groups absent from the status map are shown as NOT_CALCULATED.
			if (status.containsKey(grp)) {
				selected = status.get(grp);
			}
			
			if (stateSelectors.containsKey(grp)) {
				// Lists that already exist only get their selection moved, so repeated refreshes
				// keep the same components and listeners.
				stateSelectors.get(grp).setSelectedValue(selected, true);
			} else {
				JList<ReachabilityStatus> list = getStatusList();
				list.setCursor(new Cursor(Cursor.HAND_CURSOR));
				// The name encodes prefix plus group and is parsed back in mousePressed, so the
				// two must stay in step.
				list.setName(getConfigValue("FIELD_LABEL_PREFIX_JLIST")+grp.toString());
				list.setSelectedValue(selected, true);
				// Presses on this list publish the selected status as a
				// JsonReachabilityInstruction to the user feedback topic.
				list.addMouseListener(this);
				
				addBody(list);
				stateSelectors.put(grp, list);
			}
		}
	}
           
	private JList<ReachabilityStatus> getStatusList() {
		return new JList<>(ReachabilityStatus.values());
	}
	
	/** 
	 * Handles the menu actions that have been specified using
	 * {@link #addMenu()} before. All {@link ActionEvent}s of a {@link JMenuItem} adhere to a pre-defined 
	 * interface and only differ in the <i>name</i> of the calling {@link JMenuItem}.
	 * 
	 * @param e a reference to the {@link ActionEvent}
	 * @see UI
	 * @see ActionEvent
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {		
		// The cast holds because this listener is only registered on the JMenuItems created in
		// addMenu; dispatch is by component name, not by label text.
		String menuItemType	= ((JMenuItem) e.getSource()).getName(); 
		
		if ("about".equals(menuItemType)) {
			infoDialog("Version: " + MainConfig.get("REACHABILITY_UI_VERSION") 
						+ "\nAuthor: Jane Doe <jane.doe@mail.example>");
		}

		if ("start".equals(menuItemType) || "sleep".equals(menuItemType) || "stop".equals(menuItemType)) {
			// Relies on ConfigOrder having constants named exactly "start", "sleep" and "stop",
			// the names given to the menu items in addMenu.
			sendControl(ConfigOrder.valueOf(menuItemType));
		}
		
		if ("system".equals(menuItemType)) {
			configDialog(ConfigType.SYSTEM);
		}
		if ("reasoner".equals(menuItemType)) {
			configDialog(ConfigType.REASONER);
		}
		
		if ("startSimulation".equals(menuItemType)) {
			startSimulationDialog();
		}
		if ("showSimulationDetails".equals(menuItemType)) {
			showSimulationDetailsDialog();
		}
	}
	
	/** 
	 * Handles mouse presses on the status lists. It finds the responsible
	 * {@link JComponent}. Only those whose name starts with the string obtained using <code>getConfigValue("FIELD_LABEL_PREFIX_JLIST")</code>
	 * are currently considered.
	 * 
	 * <p>On select, a {@link JsonReachabilityInstruction} is created and sent to the user feedback topic.
	 * 
	 * @param e a reference to the {@link MouseEvent}
	 * @see UI
	 * @see MouseEvent
	 * @see ReachabilityGroup
	 * @see ReachabilityStatus
	 * @see JsonReachabilityInstruction
	 * @see ConnectionUtil
	 */
	@Override
	public final void mousePressed(MouseEvent e) {
		JComponent src	= (JComponent) e.getSource();
		String key		= getConfigValue("FIELD_LABEL_PREFIX_JLIST");
		
		// Status lists are named with the configured prefix followed by the group, so only the
		// first key.length() characters are compared. With a five-character prefix, characters 0
		// to 4 must equal it and the group starts at index 5.
		if (key.equals(src.getName().substring(0, key.length()))) {
			@SuppressWarnings("unchecked")
			JList<ReachabilityStatus> list = (JList<ReachabilityStatus>) e.getSource();
			// This resolves only when the text after the prefix equals a constant name, since the
			// list name was built from toString() in updateStatusRow; any other text makes valueOf
			// throw IllegalArgumentException.
			ReachabilityGroup group = ReachabilityGroup.valueOf(list.getName().substring(key.length()));
			ReachabilityStatus theStatus = list.getSelectedValue();
			
			JsonReachabilityInstruction inst = getInstructionMsg(group, theStatus);
			ConnectionUtil.setMessageOnTopic(sendUserFeedback, inst);
		}
	}
	
	/** 
	 * To shutdown the {@link ReachabilityUI}, the updater thread needs to be stopped
	 * and open {@link LPPublisher}s need closing.
	 * 
	 * @see UI
	 * @see LPPublisher
	 */
	@Override
	public final void shutDown() {
		// Each resource is released only if it was created, so shutDown can run on a partly
		// constructed instance.
		if (updater != null) {
			updater.shutDown();
		}
		if (sendUserFeedback != null) {
			sendUserFeedback.disconnect();
		}
		if (controlTopic != null) {
			controlTopic.disconnect();
		}
	}
	
	private void startSimulationDialog() {
		new ReachabilityStartSimulationUI(this);
	}
	
	private void showSimulationDetailsDialog() {
		new ReachabilitySimulationDetailsUI(this, simulationFeeder);
	}
	
	private void configDialog(ConfigType type) {
		new ReachabilityConfigUI(this, type);
	}
	
	/** 
	 * Rebuilds the displayed information by calling {@link #refresh(Map)}
	 * with <code>null</code>.
	 * 
	 * @param refresh ignored
	 * @see UI
	 * @see #refresh(Map)
	 */
	@Override
	public final void refresh(boolean refresh) {
		// The flag is ignored; this always takes the rebuild path of refresh(Map).
		refresh(null);
	}
	
	/** 
	 * To refresh the displayed information, this method can be called with a new
	 * status map, which replaces the current one. With <code>null</code>, the
	 * body is rebuilt instead. In both cases the status row is updated.
	 * 
	 * @param newStatus a map consisting of {@link ReachabilityGroup}-{@link ReachabilityStatus} pairs or nothing
	 * @see UI
	 * @see #refresh(boolean)
	 */
	public final void refresh(Map<ReachabilityGroup, ReachabilityStatus> newStatus) {
		if (newStatus != null) {
			// The given map is stored as is, replacing the previous one, and the body is not
			// rebuilt on this path.
			status = newStatus;
		} else {		
			// Two rows with one column per group; with four groups the grid is 2 x 4, and
			// GridLayout fills it row by row, so the four labels go in first and the four lists
			// follow.
			getBody().setLayout(getGrid());
			getContentPane().add(getBody());
			getBody().removeAll();
			
			// Titles must be added before the status row so they occupy the first grid row.
			addTitleRow();
		}
		
		// Only groups without an entry in stateSelectors get a new list added to the body; the
		// others are only reselected.
		updateStatusRow();		
		getBody().revalidate();
	}
	
	/** 
	 * {@link JsonReachabilityInstruction} messages can be generated by
	 * this method.
	 * 
	 * @param group a reference to the {@link ReachabilityGroup}
	 * @param resStatus a reference to the resolved {@link ReachabilityStatus}
	 * @return a {@link JsonReachabilityInstruction}
	 * @see ReachabilityGroup
	 * @see ReachabilityStatus
	 * @see JsonReachabilityInstruction
	 */
	public final JsonReachabilityInstruction getInstructionMsg(ReachabilityGroup group, ReachabilityStatus resStatus) {
		// Instructions sent from a list selection carry an empty remark.
		return getInstructionMsg(group, resStatus, "");
	}
	
	/** 
	 * {@link JsonReachabilityInstruction} messages can be generated by
	 * this method.
	 * 
	 * @param group a reference to the {@link ReachabilityGroup}
	 * @param resStatus a reference to the resolved {@link ReachabilityStatus}
	 * @param remark a reference to a user remark
	 * @return a {@link JsonReachabilityInstruction}
	 * @see ReachabilityGroup
	 * @see ReachabilityStatus
	 * @see JsonReachabilityInstruction
	 */
	public final JsonReachabilityInstruction getInstructionMsg(ReachabilityGroup group, ReachabilityStatus resStatus, String remark) {
		JsonReachabilityInstruction inst	= new JsonReachabilityInstruction();
		// The sender id comes from UI, whereas control orders use a fixed id.
		inst.Id 							= getId();
		inst.Version 						= MainConfig.get("REACHABILITY_UI_VERSION");
		inst.Group 							= group;
		inst.Status 						= resStatus;
		inst.Remark							= remark;

		return inst;
	}
	
	/** 
	 * Sends a control command to the Living Place agents by wrapping it up
	 * in a {@link JsonConfigOrder} and publishing it on the control topic.
	 * 
	 * @param configOrder a reference to the order
	 * @see ConfigOrder
	 */
	public final void sendControl(ConfigOrder configOrder) {
		JsonConfigOrder order		= new JsonConfigOrder();
		order.Version				= MainConfig.get("REACHABILITY_UI_VERSION");
		order.Id					= "ReachabilityAgent";
		order.order					= configOrder;
		
		ConnectionUtil.setMessageOnTopic(controlTopic, order);
	}
	
	@Override
	public final void registerSimulationFeeder(SensorDataFeeder feeder) {
		simulationFeeder = feeder;
		
		// While a feeder is registered, starting another simulation from the menu is disabled, so
		// at most one feeder is driven from here.
		startSimulationMenuItem.setEnabled(false);
		showSimulationMenuItem.setEnabled(true);
	}

	@Override
	public final void unregisterSimulationFeeder(SensorDataFeeder feeder) {
		// Only the currently registered feeder resets the menu state; unregistering any other
		// feeder leaves everything unchanged.
		if (simulationFeeder.equals(feeder)) {
			simulationFeeder = null;
			
			startSimulationMenuItem.setEnabled(true);
			showSimulationMenuItem.setEnabled(false);
		}
	}
	
	/**
	 * Main method to startup a new {@link ReachabilityUI}
	 * @param args unused
	 * @see UI
	 */
	public static void main(String[] args) {
		// Removing all root appenders silences log4j output from loggers without their own
		// appenders; errors below go through OutputUtil instead.
		Logger.getRootLogger().removeAllAppenders();
		
		// System Look & Feel
		try {
			// If the system look and feel cannot be set, the error is reported and startup
			// continues with the default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			OutputUtil.error("[ClassNotFoundException] " + e.getMessage());
		} catch (InstantiationException e) {
			OutputUtil.error("[InstantiationException] " + e.getMessage());
		} catch (IllegalAccessException e) {
			OutputUtil.error("[IllegalAccessException] " + e.getMessage());
		} catch (UnsupportedLookAndFeelException e) {
			OutputUtil.error("[UnsupportedLookAndFeelException] " + e.getMessage());
		}
		
		// The instance is not kept; the constructor connects the publishers, starts the updater
		// and builds the window.
		new ReachabilityUI();
	}
}
