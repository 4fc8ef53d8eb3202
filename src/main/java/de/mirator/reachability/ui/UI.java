package de.mirator.reachability.ui;

import de.mirator.reachability.util.XMLUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.w3c.dom.Element;

/**
 * The base of all windows of the Reachability Agent User Interface.
 * <p>A frame builds itself by {@link #build()}: it reads its own file
 * <code>ui/&lt;class name&gt;.xml</code>, if it has one, adds its menu, lays out its
 * body by {@link #refresh(boolean)}, which puts the body into its content pane, and
 * is shown. Where its file sets a <code>REFRESH_INTERVAL</code> (ms), a timer
 * calls {@link #actionPerformed(java.awt.event.ActionEvent)} with itself as source.
 * The rendering values of all frames are read from <code>ui/UI.xml</code>.
 */
public abstract class UI extends JFrame implements ActionListener, MouseListener, KeyListener {

	private static final long serialVersionUID = 2950166352375104413L;

	private static final String VALUES = "/configuration/rendering/value";

	/**
	 * Read once, when the class loads, and shared by every frame.
	 */
	private static final Map<String, String> CONFIG = readValues("ui/UI.xml");

	private final JFrame parentWindow;
	/**
	 * This id goes out with the window's messages, so each window can be told apart.
	 */
	private final String id = UUID.randomUUID().toString();
	private final JPanel body = new JPanel();
	private Map<String, String> frameConfig = new HashMap<>();
	private int windowHeight = 0;
	private Timer timer = null;

	public UI(String title) {
		this(title, null);
	}

	public UI(String title, JFrame parentWindow) {
		super(title);
		this.parentWindow = parentWindow;

		// Closing a standalone window ends the JVM. A window opened from another one is only
		// disposed.
		setDefaultCloseOperation(isStandalone() ? EXIT_ON_CLOSE : DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Stops the timer and runs shutDown when the user closes the window.
				close();
			}
		});
	}

	protected abstract void addMenu();

	public abstract void refresh(boolean refresh);

	public abstract void shutDown();

	/** Reads the frame's own file, lays the frame out and shows it. */
	protected void build() {
		// For example, a subclass ReachabilityUI reads ui/ReachabilityUI.xml. Without that file,
		// frameConfig stays empty and no timer starts.
		String file = "ui/" + getClass().getSimpleName() + ".xml";
		if (UI.class.getClassLoader().getResource(file) != null) {
			loadLocalConfig(file);
		}

		// The order matters. The menu comes first, refresh fills the body, and fixBounds sizes
		// from the filled content. The timer starts last, so no tick reaches a frame that is not
		// yet built.
		addMenu();
		refresh(false);
		fixBounds(false);
		setVisible(true);

		if (frameConfig.containsKey("REFRESH_INTERVAL")) {
			// The interval is in ms. A value that is not a number throws here, after the frame is
			// already shown.
			timer = new Timer(getFrameConfigValueAsInteger("REFRESH_INTERVAL"), this);
			timer.start();
		}
	}

	/**
	 * Reads the frame's own rendering values.
	 * @param configFile the file's name on the classpath
	 */
	protected void loadLocalConfig(String configFile) {
		// Replaces the frame's values rather than merging them.
		frameConfig = readValues(configFile);
	}

	private static Map<String, String> readValues(String file) {
		Map<String, String> values = new HashMap<>();
		for (Element value : XMLUtil.elementListByXPath(XMLUtil.loadDocument(file), VALUES)) {
			// A name given twice keeps its last value. Values are trimmed.
			values.put(value.getAttribute("name"), value.getTextContent().trim());
		}
		return values;
	}

	public final String getConfigValue(String key) {
		// Returns null for an unknown key, so the integer form then throws NumberFormatException.
		return CONFIG.get(key);
	}

	public final int getConfigValueAsInteger(String key) {
		return Integer.parseInt(getConfigValue(key));
	}

	public final int getFrameConfigValueAsInteger(String key) {
		return Integer.parseInt(frameConfig.get(key));
	}

	public final JFrame getParentWindow() {
		return parentWindow;
	}

	/** @return whether the window was opened on its own, not from another window */
	public final boolean isStandalone() {
		return parentWindow == null;
	}

	/** @return an id unique to this window */
	public final String getId() {
		return id;
	}

	public final JPanel getBody() {
		return body;
	}

	public final void addBody(Component component) {
		body.add(component);
	}

	protected final GridLayout getGrid(int rows, int cols) {
		return new GridLayout(rows, cols);
	}

	public final Timer getTimer() {
		return timer;
	}

	public final void infoDialog(String text) {
		JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	/** @param height the height the window takes from the next {@link #fixBounds(boolean)} on */
	public final void setWindowHeight(int height) {
		windowHeight = height;
	}

	/**
	 * Sizes the window to its content, or to the height set, and places it
	 * beside its parent unless it is only refreshed.
	 * @param refresh whether the window is refreshed and keeps its place
	 */
	public final void fixBounds(boolean refresh) {
		// The width never shrinks below the current width. The height follows the content unless
		// setWindowHeight gave a positive value.
		int width = Math.max(getWidth(), getPreferredSize().width);
		setSize(width, windowHeight > 0 ? windowHeight : getPreferredSize().height);
		if (!refresh) {
			// A null parent centres the window on the screen.
			setLocationRelativeTo(parentWindow);
		}
	}

	/** Closes the window from code. */
	public final void killWindow() {
		// dispose alone fires no windowClosing, so close is called here to stop the timer and run
		// shutDown.
		close();
		dispose();
	}

	private void close() {
		if (timer != null) {
			timer.stop();
		}
		shutDown();
	}

	/**
	 * Empty listener methods, so subclasses override only the events they use.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
