/*
 * Builds a form from parameter declarations in an XML configuration and starts a SensorDataFeeder
 * from the values the user enters. loadLocalConfig reads each declaration into the parameters map,
 * keyed by name. refresh renders one label and field row per entry, choosing by field type between
 * a file picker, a digit-only text field, a free text field and a true/false combo box. Each
 * field's component name is a configured type prefix plus the parameter name. On Start,
 * actionPerformed cuts the prefix off again to rebuild name/value pairs and turns them into
 * "--name:value" arguments. It then starts the feeder, hands it to the parent window when there is
 * one, and closes the form.
 */
package de.mirator.reachability.ui.frame.simulation;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.tools.feeder.SensorDataFeeder;
import de.mirator.reachability.tools.feeder.SensorDataFeederNotifiable;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.enumeration.FieldType;
import de.mirator.reachability.ui.frame.simulation.resource.SimulationParameter;
import de.mirator.reachability.util.EnumerationUtil;
import de.mirator.reachability.util.ExternFileUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.XMLUtil;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ui class used to start a simulation.
 */
public class ReachabilityStartSimulationUI extends UI {

	private static final long serialVersionUID = -8177896150462099088L;

	/**
	 * Declared parameters, keyed by name. The map stays null until loadLocalConfig accepts a
	 * declaration. As a HashMap it does not keep declaration order, so rows appear in hash order.
	 */
	private Map<String,SimulationParameter> parameters;

	/**
	 * Start a new reachability UI from other main frame.
	 * @param sourceWindow the source window
	 */
	public ReachabilityStartSimulationUI(SensorDataFeederNotifiable sourceWindow) {
		// The notifiable is cast to JFrame, so anything passed in must also be a frame, or null.
		super("Start Simulation", (JFrame) sourceWindow);
		build();
	}

	/**
	 * Start a new reachability UI.
	 */
	public ReachabilityStartSimulationUI() {
		this(null);
	}

	@Override
	protected final void loadLocalConfig(String configFile) {
		Document config = XMLUtil.loadDocument(configFile);

		String xParameters = "/configuration/rendering/parameters/parameter";

		for (Element param : XMLUtil.elementListByXPath(config, xParameters)) {
			String name = param.getAttribute("name");
			String display = param.getAttribute("display");
			String type = param.getAttribute("type");
			// The element's text becomes the field's default value; an empty element gives an
			// empty default.
			String defaultValue = param.getTextContent();

			// The check comes first because FieldType.valueOf throws IllegalArgumentException for
			// a name that is not an enum constant.
			if ( EnumerationUtil.contains(FieldType.class, type) ) {
				FieldType fieldType = FieldType.valueOf(type);
				SimulationParameter parameter = new SimulationParameter(name, display, fieldType, defaultValue);

				if (parameters == null)
					parameters = new HashMap<String,SimulationParameter>();

				// A later declaration with the same name replaces the earlier one.
				parameters.put(name, parameter);
			} else {
				OutputUtil.error("[loadConfig] Unknown field type '" + type + "' of parameter '" + name+ " for file '" + configFile + "' using xPath '" + xParameters + "'. Declaration ignored!");
			}
		}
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

		if ( JButton.class.isAssignableFrom(e.getSource().getClass()) ) {
			JButton button = (JButton) e.getSource();

			// This name is the configured button prefix plus "submit", as set in addSubmitRow.
			if ( (getConfigValue("BUTTON_LABEL_PREFIX")+"submit").equals(button.getName()) ) {

				// Fetch values of all our components now and _somewhere_ start an instance
				Map<String, String> params = new HashMap<String,String>();
				// Every body component is visited. Labels and buttons match neither type check and
				// are skipped.
				for (int i=0; i < getBody().getComponentCount(); i++) {

					if ( JComboBox.class.isAssignableFrom(getBody().getComponent(i).getClass()) ) {
						JComboBox<String> list = (JComboBox<String>) getBody().getComponent(i);
						String key = getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX");
						// The parameter name is the component name with the combo box prefix cut
						// off. The selected "true" or "false" is always stored, even when the user
						// left it unchanged.
						String parameter = list.getName().substring(key.length());
						String value = (String)list.getSelectedItem();
						params.put(parameter, value);
					}

					if ( JTextField.class.isAssignableFrom(getBody().getComponent(i).getClass()) ) {
						JTextField field = (JTextField) getBody().getComponent(i);

						// The file chooser, integer and plain text prefixes are each tried, and
						// the one that matches is cut off the field name to get the parameter
						// name.
						for (String key : new String[] { getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER"), getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT"), getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD") }) {
							if ( field.getName().startsWith(key) ) {
								String parameter = field.getName().substring(key.length());
								String value = field.getText();

								// Empty fields are left out of params, so the feeder receives no
								// argument for them.
								if (!value.isEmpty()) {
									// The story file is checked before anything starts. If it
									// cannot be read, a dialog is shown and the method returns
									// without creating a feeder.
									if ("storyfile".equals(parameter)) {
										if (!ExternFileUtil.isAccessible(value)) {
											infoDialog("File could not be found or read!");
											return;
										}

										// Remove path from story file and add it again as storypath!
										String file = value.substring(value.lastIndexOf("\\")+1);
										String path = value.substring(0, value.lastIndexOf("\\")+1);

										params.put(parameter, file);
										params.put("storypath", path);
									} else {
											params.put(parameter, value);
									}
								}
							}
						}
					}
				}

				// Build the feeder arguments from these params now!
				String[] feederArgs = new String[params.size()];
				// The array has exactly one slot per params entry, and each entry fills one slot.
				int i=0;
				// Transform in our expected format!
				for (Map.Entry<String,String> kv : params.entrySet()) {
					// Each entry becomes "--name:value", or just "--name" when the value is empty;
					// for example speed=10 gives "--speed:10". The arguments follow HashMap
					// iteration order.
					feederArgs[i] = "--"+kv.getKey();

					if (!kv.getValue().isEmpty()) {
						feederArgs[i] += ":"+kv.getValue();
					}

					i++;
				}

				// The parent window is added as a notifiable before start() is called and is
				// registered as the simulation feeder afterwards. Both steps are skipped when the
				// form is standalone.
				SensorDataFeeder feeder = new SensorDataFeeder(feederArgs);
				if (!isStandalone()) {
					feeder.addNotifiable( (SensorDataFeederNotifiable) this.getParentWindow() );
				}
				feeder.start();

				// Set this new feeder
				if (!isStandalone()) {
					((SensorDataFeederNotifiable) getParentWindow()).registerSimulationFeeder( feeder);
				}

				// And close this window now!
				killWindow();

				return;
			}
		}
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		// Open a JFileChooser view if we click
		// on a JTextField with correct prefix!
		if ( JTextField.class.isAssignableFrom(e.getSource().getClass()) ) {
			JTextField field = (JTextField) e.getSource();

			// Only file chooser fields react to clicks. They are not editable, so this dialog is
			// the only way to change their value.
			if ( field.getName().startsWith(getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER")) ) {
				JFileChooser chooser = new JFileChooser();

				// Preset current filename if set!
				if (!field.getText().isEmpty()) {
					chooser.setSelectedFile(new File(field.getText()));
				}

				int result = chooser.showOpenDialog(this);

				// Cancelling or closing the dialog leaves the field text unchanged.
				if (result == JFileChooser.APPROVE_OPTION) {
					String file = chooser.getSelectedFile().getAbsolutePath();

					field.setText(file);
				}
			}
		}
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		// Remove non-digit characters!
		if ( JTextField.class.isAssignableFrom(e.getSource().getClass()) ) {
			JTextField field = (JTextField) e.getSource();
			// After each key release, every non-digit is removed, so "12a3" becomes "123". A minus
			// sign is removed too.
			if ( field.getName().startsWith(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT")) ) {
				field.setText(field.getText().replaceAll("[^0-9]", ""));
			}
		}
	}

	@Override
	public final void shutDown() {
	}

	@Override
	public final void refresh(boolean refresh) {
		// One header, one row per parameter, a spacer and the submit row. Three parameters give 1
		// + 3 + 2 = 6 rows, and the height is the menu height plus six row heights.
		int rows = 1 + parameters.size() + 2;

		// Adapt size now for the default window!
		int newHeight = getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") +
				        getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows;
		setWindowHeight(newHeight);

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
		addTopicRow("Parameter:");
		for (String param : parameters.keySet()) {
			addParameterRow(param);
		}

		// Spacing row...
		addTopicRow("");

		// Options
		addSubmitRow();

		// Fix bounds / position again!
		fixBounds(refresh);

		// Validate!
		getBody().revalidate();
	}

	private GridLayout getGrid(int rowsIn) {
		return getGrid(rowsIn, 2);
	}

	private void addParameterRow(String key) {

		// Keys not in the map add nothing, which would leave the two-column grid without its label
		// and field pair.
		if (parameters.containsKey(key)) {
			SimulationParameter param = parameters.get(key);

			addBody( new JLabel( param.getDisplay() ) );
			switch (param.getFieldType()) {
			case FILE_CHOOSER:
				JTextField field = new JTextField(param.getDefaultValue());
				// The field is read-only because its value is set through the file chooser opened
				// in mousePressed.
				field.setEditable(false);
				field.setName( getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER") + param.getName() );
				field.addMouseListener(this);
				addBody( field );
				break;

			case INTEGER:
				JTextField integerField = new JTextField(param.getDefaultValue());
				integerField.setEditable(true);
				integerField.setName( getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT") + param.getName() );
				integerField.addKeyListener(this);
				addBody( integerField );
				break;

			case INPUT:
				JTextField inputField = new JTextField(param.getDefaultValue());
				inputField.setEditable(true);
				inputField.setName( getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD") + param.getName() );
				addBody( inputField );
				break;

			case BOOLEAN:
				String[] options = new String[] { "true", "false" };
				JComboBox<String> list = new JComboBox<String>(options);
				list.setCursor(new Cursor(Cursor.HAND_CURSOR));
				list.setName( getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX") + param.getName() );
				// With an empty default, the first option, "true", stays selected. A non-editable
				// JComboBox ignores a default that is not one of its options.
				if (!param.getDefaultValue().isEmpty()) {
					list.setSelectedItem(param.getDefaultValue());
				}
				addBody( list );
				break;

			// A field type without a case gets a plain "Text" label, so it gives no value on
			// submit.
			default:
				addBody( new JLabel("Text") );
			}
		}
	}

	private void addTopicRow(String topic) {
		JLabel top = new JLabel(topic);
		Font parentFont = getBody().getFont();
		top.setFont(new Font(parentFont.getFamily(), Font.BOLD, parentFont.getSize()));

		addBody( top );
		// The empty second cell keeps the topic alone on its row.
		addBody( new JLabel("") );
	}

	private void addSubmitRow() {
		// The empty left cell places the Start button in the right column.
		addBody( new JLabel("") );

		JButton submit = new JButton("Start");
		submit.setName( getConfigValue("BUTTON_LABEL_PREFIX") + "submit" );
		submit.addActionListener(this);
		addBody(submit);
	}
}
