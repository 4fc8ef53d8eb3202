package de.mirator.reachability.ui.frame.simulation;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.tools.feeder.SensorDataFeeder;
import de.mirator.reachability.tools.feeder.SensorDataFeederItem;
import de.mirator.reachability.ui.UI;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The simulation story ui class.
 */
public class ReachabilitySimulationStoryUI extends UI {

	private static final long serialVersionUID = 1032956844537719373L;

	private SensorDataFeeder feeder = null;
	/**
	 * Together with the next field, this holds the user's last scroll position and when it
	 * happened. Program scrolls keep that position for MIND_USER_SCROLL_ACTION ms.
	 */
	private int lastUserScrollIndex = 0;
	private long lastUserScrollTime = 0;
	private JTextArea story = null;

	/**
	 * Start a new reachability UI from other main frame.
	 * @param sourceWindow the source window
	 * @param runningFeeder running feeder object
	 */
	public ReachabilitySimulationStoryUI(JFrame sourceWindow,
			SensorDataFeeder runningFeeder) {
		super("Simulation story", sourceWindow);
		this.feeder = runningFeeder;
		build();
	}

	/**
	 * Start a new reachability UI.
	 * @param runningFeeder running feeder object
	 */
	public ReachabilitySimulationStoryUI(SensorDataFeeder runningFeeder) {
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

		if ( e.getSource().equals(getTimer()) ) {
			refresh(true);
		}
	}

	@Override
	public final void shutDown() {
	}

	@Override
	public final void refresh(boolean refresh) {
		// Passed to getGrid, which ignores it; the story always fills one cell.
		int rows = 1;
		// With no feeder this stays an empty map, so size() below is 0.
		SortedMap<SensorDataFeederItem,String> news = new TreeMap<SensorDataFeederItem,String>();

		if (feeder != null) {
			news = feeder.getLog();
		}

		// One line more than the entries, capped at SHOW_MAX_ROWS. For example, 12 entries with a
		// maximum of 10 give 13 lines, capped to 10.
		int lines = news.size()+1;
		int maxLines = getConfigValueAsInteger("SHOW_MAX_ROWS");
		if (lines > maxLines) {
			lines = maxLines;
		}

		// Adapt size now for the default window!
		int newHeight = getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") +
				        getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * lines;
		setWindowHeight(newHeight);

		// Fix bounds / position now!
		fixBounds(refresh);

		// Configure UI now!
		if (story == null) {
			// Only new on first call!
			getBody().setLayout(getGrid(rows));
			getContentPane().add(getBody());
			// Clear old body elements first!
			getBody().removeAll();
		}

		// Render now!
		addStoryRow(news);

		// Fix bounds / position again!
		fixBounds(refresh);

		// Validate!
		getBody().revalidate();
	}

	private GridLayout getGrid(int rowsIn) {
		// Single cell layout, the row count is ignored
		return getGrid(1, 1);
	}

	/**
	 * Shows "Loading..." for an empty map. Otherwise it writes one line per entry, in the map's
	 * sort order.
	 */
	private void addStoryRow(SortedMap<SensorDataFeederItem,String> storyMap) {
		String storyText = "Loading...";
		boolean done = false;
		for (Map.Entry<SensorDataFeederItem, String> entry: storyMap.entrySet()) {
			// The placeholder is cleared once, on the first entry only.
			if (!done) {
				storyText = "";
			}
			storyText += "Topic: " + entry.getValue() + " | Event: " + entry.getKey() + "\n";
			done = true;
		}

		if (story == null) {
			story = new JTextArea(storyText);
			story.setEditable(false);

			// Make sure new content is always scrolled down!
			JScrollPane logContainer = new JScrollPane(story);
			logContainer.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

			logContainer.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			   @Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
			      // True while the user drags the thumb. Program-driven changes otherwise snap to
			      // the maximum, i.e. the bottom.
			      boolean userAction = e.getValueIsAdjusting();
			      int value = e.getAdjustable().getMaximum();

			      // Check who started the scrolling: User or program action!
			      if ( JScrollBar.class.isAssignableFrom(e.getSource().getClass()) ) {
			    	  JScrollBar scrollBar = (JScrollBar) e.getSource();
			    	  // The root pane's parent is the frame; stored scroll state is only used when
			    	  // it is this class.
			    	  Container frame = scrollBar.getRootPane().getParent();

			    	  if ( ReachabilitySimulationStoryUI.class.isAssignableFrom(frame.getClass()) ) {
			    		  ReachabilitySimulationStoryUI ui = (ReachabilitySimulationStoryUI) frame;

			    		  if (userAction) {
			    			  ui.updateUserScrollAction(e.getValue());
			    		  } else {
			    			  // Check last user + program action was in sight?
			    			  int mind = getConfigValueAsInteger("MIND_USER_SCROLL_ACTION");
			    			  long diff = System.currentTimeMillis() - ui.getLastUserScrollActionTime();

			    			  // Within the configured window after a user scroll, keep the user's
			    			  // position instead of jumping to the bottom.
			    			  if (diff < mind) {
			    				  // Check last user scroll action index!
			    				  value = ui.getLastUserScrollActionIndex();
			    			  }
			    		  }
			    	  }
			      }

			      // User drags are never overridden.
			      if (!userAction)
			         e.getAdjustable().setValue(value);
			   }
			});
			addBody( logContainer );
		} else {
			// Later refreshes only swap the text, keeping the existing scroll pane.
			story.setText(storyText);
		}
	}

	/**
	 * Call to update to last scrolled by user.
	 * @param index the index
	 */
	public final void updateUserScrollAction(int index) {
		// Time and position are stored together so the listener can honour the position for a
		// limited time.
		lastUserScrollTime = System.currentTimeMillis();
		lastUserScrollIndex = index;
	}

	/**
	 * Get last time user scrolled the window.
	 * @return last time scrolled
	 */
	public final long getLastUserScrollActionTime() {
		return lastUserScrollTime;
	}

	/**
	 * Get last user scroll position.
	 * @return index position
	 */
	public final int getLastUserScrollActionIndex() {
		return lastUserScrollIndex;
	}
}
