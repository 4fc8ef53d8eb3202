/*
 * Shows a status grid for one SensorDataFeeder, with its state, path, file, speed and silent flag,
 * and offers buttons to open the story window or stop a running feeder. The constructor assigns
 * the feeder before calling build(). On each refresh the body is cleared and every label and
 * button is rebuilt. Ticks from the timer returned by getTimer() reach actionPerformed and trigger
 * refresh(true). Buttons are matched to actions by component name: the configured button prefix
 * plus "story" or "stop", set in addOptionButtonRow and compared in actionPerformed.
 */
package de.mirator.reachability.ui.frame.simulation;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.tools.feeder.SensorDataFeeder;
import de.mirator.reachability.ui.UI;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The simulation details ui class.
 */
public class ReachabilitySimulationDetailsUI extends UI {

	private static final long serialVersionUID = 5891359533599040221L;

	/**
	 * The feeder whose state is displayed. It may be null, in which case the grid reads "No active
	 * simulation" and shows empty cells instead of buttons.
	 */
	private SensorDataFeeder feeder = null;

	/**
	 * Start a new reachability UI from other main frame.
	 * @param sourceWindow the source window
	 * @param runningFeeder running feeder object
	 */
	public ReachabilitySimulationDetailsUI(JFrame sourceWindow,
			SensorDataFeeder runningFeeder) {
		super("Simulation details", sourceWindow);
		this.feeder = runningFeeder;
		build();
	}

	/**
	 * Start a new reachability UI.
	 * @param runningFeeder running feeder object
	 */
	public ReachabilitySimulationDetailsUI(SensorDataFeeder runningFeeder) {
		this(null, runningFeeder);
	}

	@Override
	protected final void addMenu() {
		if (isStandalone()) {
			JMenu help = new JMenu("Help");
			help.setMnemonic('H');

			JMenuItem about = new JMenuItem("About Reachability Agent");
			about.setMnemonic('A');
			about.setName("about");
			help.add(about);

			JMenuBar bar = new JMenuBar();
			bar.add(help);
			setJMenuBar(bar);

			// Listener!
			about.addActionListener(this);
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if ( JMenuItem.class.isAssignableFrom(e.getSource().getClass()) ) {
			String menuItemType = ((JMenuItem) e.getSource()).getName();
			if ("about".equals(menuItemType)) {
				infoDialog("Version: "+MainConfig.get("REACHABILITY_UI_VERSION")+"\nAuthor: Jane Doe <jane.doe@mail.example>");
			}
		}

		// Buttons are recognised by name rather than by reference because refresh creates new
		// button objects on every call.
		if ( JButton.class.isAssignableFrom(e.getSource().getClass()) ) {
			JButton button = (JButton) e.getSource();
			if ( (getConfigValue("BUTTON_LABEL_PREFIX")+"story").equals(button.getName())
					&& feeder != null) {
				new ReachabilitySimulationStoryUI(this, feeder);
			}
			// Stop is only acted on while the feeder is still active, so a click on a button
			// rendered before the simulation ended does nothing.
			if ( (getConfigValue("BUTTON_LABEL_PREFIX")+"stop").equals(button.getName())
					&& feeder != null && feeder.isActive()) {
				feeder.shutDown();
			}
		}

		// Timer ticks rebuild the grid, so a change such as Running to Finalized appears without
		// user action and the stop button disappears.
		if ( e.getSource().equals(getTimer()) ) {
			refresh(true);
		}
	}

	@Override
	public final void shutDown() {
	}

	@Override
	public final void refresh(boolean refresh) {
		// The grid is sized from FRAME_ROWS, while the code below adds nine two-cell rows: one
		// Properties header, five information rows, a spacer, the Options header and one button
		// row.
		int rows = getFrameConfigValueAsInteger("FRAME_ROWS");
		String state = "No active simulation";
		String path  = "";
		String file  = "";
		String speed = "";
		String silent= "";

		// Get latest data for simulation!
		if (feeder != null) {
			if (feeder.isActive()) {
				state = "Running";
			} else {
				state = "Finalized";
			}
			path  = feeder.getPath();
			file  = feeder.getFile();
			speed = feeder.getSpeed() + " [smin/min]";
			silent= String.valueOf(feeder.isSilent());
		}

		// Adapt size now for the default window!
		int height = getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") +
				     getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows;
		// Height is the menu height plus one row height per configured row; for example, 30 + 25 ×
		// 9 = 255 for nine rows.
		setWindowHeight(height);

		// Fix bounds / position now!
		fixBounds(refresh);

		// Configure UI now!
		// Define a grid row - 2 column layout?
		getBody().setLayout(getGrid(rows));
		getContentPane().add(getBody());

		// Clear old body elements first!
		getBody().removeAll();

		// Render now!
		// Properties
		addTopicRow("Properties:");
		addInformationRow("State:",  state);
		addInformationRow("Path:",   path);
		addInformationRow("File:",   file);
		addInformationRow("Speed:",  speed);
		addInformationRow("Silent:", silent);

		// Spacing row and options header row...
		addTopicRow("");
		addTopicRow("Options:");

		// Options
		addOptionButtonRow();

		// Fix bounds / position again!
		fixBounds(refresh);

		// Validate!
		getBody().revalidate();
	}

	/**
	 * Two columns, a title cell and a value cell; every add helper here adds exactly two
	 * components so that the cells pair up into rows.
	 */
	private GridLayout getGrid(int rowsIn) {
		return getGrid(rowsIn, 2);
	}

	private void addInformationRow(String title, String value) {
		JLabel titleLabel = new JLabel(title);
		JLabel valueLabel = new JLabel(value);

		addBody( titleLabel );
		addBody( valueLabel );
	}

	private void addTopicRow(String topic) {
		JLabel top = new JLabel(topic);
		Font parentFont = getBody().getFont();
		top.setFont(new Font(parentFont.getFamily(), Font.BOLD, parentFont.getSize()));

		addBody( top );
		// The empty second cell keeps the topic alone on its row, so the next pair starts in the
		// left column.
		addBody( new JLabel("") );
	}

	private void addOptionButtonRow() {
		if (feeder != null) {
			JButton story = new JButton("Show story details");
			story.setName( getConfigValue("BUTTON_LABEL_PREFIX") + "story" );
			story.addActionListener(this);
			addBody(story);
		} else {
			// An empty label takes the place of a missing button, so the option row always fills
			// both cells and the grid stays aligned.
			addBody( new JLabel("") );
		}
		if (feeder != null && feeder.isActive() ) {
			JButton stop = new JButton("Stop simulation");
			stop.setName( getConfigValue("BUTTON_LABEL_PREFIX") + "stop" );
			stop.addActionListener(this);
			addBody(stop);
		} else {
			addBody( new JLabel("") );
		}
	}
}
