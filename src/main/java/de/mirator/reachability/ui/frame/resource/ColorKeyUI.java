/*
 * Shows a window with one colored, bordered row per reachability status in a given status-to-color
 * mapping. refresh sets the window height to the menu height plus one row height per mapping
 * entry. On the first pass (refresh false) it installs a single-column grid and attaches the body
 * to the content pane. It then adds a row for each status in the map's iteration order. A Help
 * menu with an About item is built only when the window is standalone, and its click shows the
 * configured version. main builds a five-status demo mapping and opens the window without a source
 * window.
 */
package de.mirator.reachability.ui.frame.resource;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.util.OutputUtil;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class ColorKeyUI extends UI {

	private static final long serialVersionUID = 680298812488691640L;

	private Map<ReachabilityStatus, Color> colorKeyMap = new HashMap<ReachabilityStatus, Color>();

	public ColorKeyUI(final JFrame sourceWindow,
			final Map<ReachabilityStatus, Color> colorMapping) {
		// The title is fixed; sourceWindow may be null, as the one-argument constructor passes.
		super("Color Key", sourceWindow);

		// The mapping is assigned before build() so it is in place for the base-class build step.
		this.colorKeyMap = colorMapping;

		this.build();
	}

	public ColorKeyUI(final Map<ReachabilityStatus, Color> colorMapping) {
		this(null, colorMapping);
	}

	@Override
	protected final void addMenu() {

		if (this.isStandalone()) {

			final JMenu help = new JMenu("Help");
			help.setMnemonic('H');

			final JMenuItem about = new JMenuItem("About Reachability Agent");
			about.setMnemonic('A');
			// This name is the key actionPerformed matches on, so the two must stay in sync.
			about.setName("about");

			help.add(about);

			final JMenuBar bar = new JMenuBar();
			bar.add(help);

			this.setJMenuBar(bar);

			// Add Action-Listeners
			about.addActionListener(this);

		}

	}

	private GridLayout getGrid(final int rowsIn) {
		// One column with rowsIn rows, so each status gets a full-width row.
		return getGrid(rowsIn, 1);
	}

	private void addInfoRow(final ReachabilityStatus state) {

		// A status missing from the map adds nothing, keeping rows equal to the map size used for
		// the height.
		if (this.colorKeyMap.containsKey(state)) {

			final JLabel label = new JLabel(state.toString());
			label.setOpaque(true);

			final JPanel panel = new JPanel(new GridBagLayout());
			// The row's color comes from the panel background; the label sits centered in the
			// GridBagLayout.
			panel.setBackground(this.colorKeyMap.get(state));
			panel.setToolTipText(state.toString());
			panel.add(label);
			panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

			this.addBody(panel);
		}
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {

		// Events from anything other than a menu item are ignored.
		if (JMenuItem.class.isAssignableFrom(e.getSource().getClass())) {

			final String menuItemType = ((JMenuItem) e.getSource()).getName();

			if ("about".equals(menuItemType)) {
				infoDialog("Version: " + MainConfig.get("REACHABILITY_UI_VERSION")
						+ "\nAuthor: Jane Doe <jane.doe@mail.example>");
			}
		}
	}

	@Override
	public final void shutDown() {
		// Nothing to do here !
	}

	@Override
	public final void refresh(final boolean refresh) {

		// E.g. five entries with menu height M and row height R give a window height of M + 5R.
		final int rows = this.colorKeyMap.size();

		// Adjust height
		final int newHeight = this
				.getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT")
				+ this.getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows;
		this.setWindowHeight(newHeight);

		fixBounds(refresh);

		// Layout setup and attaching the body to the content pane happen only on the first pass;
		// removeAll clears the body before rows are added.
		if (!refresh) {
			// Build now a new layout grid, to fit our used panel sizes
			this.getBody().setLayout(this.getGrid(rows));

			// Add body to contentPane
			getContentPane().add(this.getBody());
			this.getBody().removeAll();
		}

		// Row order follows the map's iteration order, not the enum's declaration order.
		for (final ReachabilityStatus state : this.colorKeyMap.keySet()) {
			this.addInfoRow(state);
		}

		fixBounds(refresh);

		// Revalidation lets the grid lay out the newly added panels.
		this.getBody().revalidate();

	}

	public static void main(final String[] args) {

		// Removing the root appenders silences log4j output for the demo.
		Logger.getRootLogger().removeAllAppenders();
		try {
			// Any failure to apply the system look and feel is only reported, and the default look
			// is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final ClassNotFoundException e) {
			OutputUtil.error("[ClassNotFoundException] " + e.getMessage());
		} catch (final InstantiationException e) {
			OutputUtil.error("[InstantiationException] " + e.getMessage());
		} catch (final IllegalAccessException e) {
			OutputUtil.error("[IllegalAccessException] " + e.getMessage());
		} catch (final UnsupportedLookAndFeelException e) {
			OutputUtil.error("[UnsupportedLookAndFeelException] "
					+ e.getMessage());
		}

		final Map<ReachabilityStatus, Color> map = new HashMap<ReachabilityStatus, Color>();

		map.put(ReachabilityStatus.AVAILABLE, Color.GREEN);
		map.put(ReachabilityStatus.BUSY, Color.ORANGE);
		map.put(ReachabilityStatus.DO_NOT_DISTURB, Color.RED);
		map.put(ReachabilityStatus.UNAVAILABLE, Color.GRAY);
		map.put(ReachabilityStatus.NOT_CALCULATED, Color.WHITE);

		new ColorKeyUI(map);

	}
}
