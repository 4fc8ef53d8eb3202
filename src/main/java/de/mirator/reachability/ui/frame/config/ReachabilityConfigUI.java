/*
 * Shows the reachability configuration of one ConfigType in a Swing window and publishes edits
 * back over two messaging topics: one for requests and one for changes. A refresh without
 * properties shows a loading label, and requestConfiguration starts a result listener, waits, then
 * publishes a request for every property. A refresh with properties and grouped descriptions
 * rebuilds the panel as a two-column grid of group headings and label/editor rows. Each editor's
 * component name is a configured prefix followed by the property key, which is how the fetch
 * methods recover the key. A combo box change is sent at once, while Save sends the values of all
 * editors together.
 */
package de.mirator.reachability.ui.frame.config;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.properties.DisplayType;
import de.mirator.reachability.properties.PropertyDescription;
import de.mirator.reachability.properties.json.JsonRAPropertiesChange;
import de.mirator.reachability.properties.json.JsonRAPropertiesRequest;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.frame.config.resource.ReachabilityConfigUIResultListener;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * Config window for a single ConfigType; it is its own action and key listener for every editor it
 * creates.
 */
public class ReachabilityConfigUI extends UI {

    private static final long serialVersionUID = -5545005309077157181L;

    private JPanel contentPane = null;

    /**
     * Sent as Type in both request and change messages.
     */
    private ConfigType internalType = null;
    /**
     * Taken from the latest refresh call and copied into every change message.
     */
    private String serviceStateReference = null;

    /**
     * Current values keyed by property; only keys present here get an editor row.
     */
    private Map<String, String> config = null;
    /**
     * Descriptions merged from all groups; putAll adds to it on each refresh with data and never
     * clears it.
     */
    private Map<String, PropertyDescription> propertyDesc = null;

    /**
     * Listeners waiting for a configuration reply; requestConfiguration starts a new one only
     * while this set is empty.
     */
    private Set<ReachabilityConfigUIResultListener> updaters;

    private LPPublisher changeConfig = null;
    private LPPublisher requestConfig = null;

    /**
     * Both publishers and the type are assigned before build() runs, so anything build triggers
     * can already use them.
     */
    public ReachabilityConfigUI(JFrame parentWindow, ConfigType type) {
        super("Reachability Config: " + type, parentWindow);

        internalType = type;

        String requestTopic = MainConfig.get("REACHABILITY_CONFIG_REQUEST_TOPIC");
        String changeTopic = MainConfig.get("REACHABILITY_CONFIG_CHANGE_TOPIC");

        this.requestConfig = ConnectionUtil.getPublisher(requestTopic, this);
        this.changeConfig = ConnectionUtil.getPublisher(changeTopic, this);

        build();
    }

    @Override
    protected final void addMenu() {
        // The menu bar with the About entry exists only in standalone mode; the item name "about"
        // is what actionPerformed matches.
        if (isStandalone()) {
            JMenu help = new JMenu("Help");
            help.setMnemonic('H');

            JMenuItem about = new JMenuItem("About Reachability Agent");
            about.setMnemonic('A');
            about.setName("about");
            help.add(about);

            JMenuBar bar = new JMenuBar();
            bar.add(help);
            this.setJMenuBar(bar);

            about.addActionListener(this);
        }
    }

    /**
     * Two columns: the left holds a label or heading, the right holds its editor or a filler.
     */
    private GridLayout getGrid(int rowsIn) {
        return this.getGrid(rowsIn, 2);
    }

    /**
     * Adds exactly two cells, label then editor, so each property fills one grid row; with no
     * description the key is the label and the editor falls back to a combo box.
     */
    private void addConfigRow(String key, PropertyDescription desc) {
        String selected = null;
        if (this.config.containsKey(key)) {
            selected = this.config.get(key);
        }

        DisplayType dspType = DisplayType.ENUM;
        if (desc != null) {
            dspType = desc.getDisplayType();
            contentPane.add(new JLabel(desc.getDisplayName()));
        } else {
            contentPane.add(new JLabel(key));
        }

        switch (dspType) {
            // A missing value shows "0"; the INT prefix in the name is what keyReleased filters on
            // and what fetchFromTextField strips.
            case INT: {
                if (selected == null) {
                    selected = "0";
                }

                JTextField field = new JTextField(selected);
                field.setEditable(true);
                field.setName(this.getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT") + key);
                field.addKeyListener(this);

                contentPane.add(field);
                break;
            }
            // Rendered as a multi-line text area with no listener, so its text is only sent when
            // Save is pressed.
            case TEXTFIELD: {
                if (selected == null) {
                    selected = "";
                }

                JTextArea area = new JTextArea(selected, this.getConfigValueAsInteger("DEFAULT_TEXTAREA_ROWS"), this.getConfigValueAsInteger("DEFAULT_TEXTAREA_COLUMNS"));
                area.setEditable(true);
                area.setName(this.getConfigValue("FIELD_LABEL_PREFIX_JTEXTAREA") + key);

                contentPane.add(area);
                break;
            }
            // Options are the display values of the possible values, and the stored raw value is
            // shown in its display form. Example: possible values
            // {"on"→"Enabled","off"→"Disabled"} with stored "off" gives size 2 and selection
            // "Disabled"; a stored "x" that is not a key grows size to 3 and puts "x" in the last
            // slot.
            case ENUM:
            default: {
                int size = 0;
                if (desc != null) {
                    size = desc.getPossibleValue().size();
                }

                String convertedSelected = selected;
                if (desc != null && desc.getPossibleValue().containsKey(selected)) {
                    convertedSelected = desc.getPossibleValue().get(selected);
                } else {
                    size++;
                }

                String[] convertedOptions = new String[size];
                int c = 0;
                if (desc != null) {
                    for (String converted : desc.getPossibleValue().values()) {
                        convertedOptions[c++] = converted;
                    }
                }

                // Only true when size was bumped for an unknown value, so the raw value is
                // appended once after the known options; with no description the array has one
                // slot holding the raw value.
                if (size != c) {
                    convertedOptions[c] = convertedSelected;
                }

                JComboBox<String> list = new JComboBox<String>(convertedOptions);
                list.setCursor(new Cursor(Cursor.HAND_CURSOR));
                list.setName(this.getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX") + key);

                // The selection is set before the listener is attached, so building the row does
                // not publish a change message.
                if (convertedOptions != null) {
                    list.setSelectedItem(convertedSelected);
                }

                list.addActionListener(this);

                contentPane.add(list);
                break;
            }
        }
    }

    /**
     * A bold heading plus an empty filler label keeps the two-column grid aligned; called with ""
     * it acts as a spacer row after each group.
     */
    private void addTopicRow(String topic) {
        JLabel top = new JLabel(topic);
        Font parentFont = this.getBody().getFont();
        top.setFont(new Font(parentFont.getFamily(), Font.BOLD, parentFont.getSize()));
        contentPane.add(top);
        contentPane.add(new JLabel(""));
    }

    /**
     * The empty label fills the left column so Save sits under the editors; the name
     * "JButton_submit" is what actionPerformed checks.
     */
    private void addSubmitRow() {
        contentPane.add(new JLabel(""));

        JButton submit = new JButton("Save");
        submit.setName("JButton_submit");
        submit.addActionListener(this);
        contentPane.add(submit);
    }

    /**
     * Dispatches on the event source type; a combo box selection publishes a one-property change
     * immediately.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (JMenuItem.class.isAssignableFrom(e.getSource().getClass())) {
            String menuItemType = ((JMenuItem) e.getSource()).getName();

            if ("about".equals(menuItemType)) {
                this.infoDialog("Version: " + MainConfig.get("REACHABILITY_UI_VERSION")
                        + "\nAuthor: Alex Sample <alex.sample@mail.example>");
            }
        }

        if (JComboBox.class.isAssignableFrom(e.getSource().getClass())) {
            @SuppressWarnings("unchecked") JComboBox<String> list = (JComboBox<String>) e.getSource();

            this.sendConfigChange(this.fetchFromComboBox(list));
        }

        if (JButton.class.isAssignableFrom(e.getSource().getClass())) {
            JButton button = (JButton) e.getSource();

            // Walks every child of the panel and collects all editors into one map keyed by
            // property, skipping labels, then sends them as a single change.
            if ("JButton_submit".equals(button.getName())) {
                Map<String, String> props = new HashMap<>();

                for (int i = 0; i < contentPane.getComponentCount(); i++) {
                    if (JComboBox.class.isAssignableFrom(contentPane.getComponent(i).getClass())) {
                        @SuppressWarnings("unchecked") JComboBox<String> list = (JComboBox<String>) contentPane.getComponent(i);
                        props.putAll(this.fetchFromComboBox(list));
                    }

                    if (JTextArea.class.isAssignableFrom(contentPane.getComponent(i).getClass())) {
                        JTextArea textarea = (JTextArea) contentPane.getComponent(i);
                        props.putAll(this.fetchFromTextArea(textarea));
                    }

                    if (JTextField.class.isAssignableFrom(contentPane.getComponent(i).getClass())) {
                        JTextField textfield = (JTextField) contentPane.getComponent(i);
                        props.putAll(this.fetchFromTextField(textfield));
                    }
                }

                this.sendConfigChange(props);
            }
        }
    }

    /**
     * Reacts only to INT fields: it strips every character except digits and minus, e.g. "1a2"
     * becomes "12", then checks the value against the "min" and "max" entries of the property's
     * possible values.
     */
    @Override
    public final void keyReleased(KeyEvent event) {
        if (JTextField.class.isAssignableFrom(event.getSource().getClass())) {
            JTextField field = (JTextField) event.getSource();
            String fieldLabel = this.getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT");

            if (field.getName().startsWith(fieldLabel)) {
                field.setText(field.getText().replaceAll("[^0-9-]", ""));

                String key = field.getName().substring(fieldLabel.length());
                try {
                    Integer value = Integer.valueOf(field.getText());

                    if (this.propertyDesc.containsKey(key)) {
                        Integer min = Integer.valueOf(this.propertyDesc.get(key).getPossibleValue().get("min"));
                        Integer max = Integer.valueOf(this.propertyDesc.get(key).getPossibleValue().get("max"));

                        // An out-of-range value is reset to "0" after the dialog; with min 1 and
                        // max 10, typing "12" leads to this reset.
                        if (value < min || value > max) {
                            this.infoDialog("Invalid value supplied. It needs to be a value between " + min + " and "
                                    + max);
                            field.setText("0");
                        }
                    }
                } catch (NumberFormatException e) {
                    // Reached for text such as "" or "-", and also when the description lacks
                    // "min" or "max", since Integer.valueOf(null) throws NumberFormatException;
                    // the prefix is the name of the current method, taken from a fresh stack
                    // trace.
                    OutputUtil.error(new Exception("").getStackTrace()[0].getMethodName() + "[NumberFormatException] " + e.getMessage());
                }
            }
        }
    }

    /**
     * Strips the combo prefix from the name to get the property key, then maps the shown text back
     * to its raw key, e.g. "Disabled" back to "off".
     */
    private Map<String, String> fetchFromComboBox(JComboBox<String> list) {
        String key = this.getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX");
        String property = list.getName().substring(key.length());
        String value = (String) list.getSelectedItem();

        // map the displayed value back to its underlying key
        if (propertyDesc.containsKey(property) && propertyDesc.get(property).getPossibleValue().containsValue(value)) {
            // With duplicate display values the first matching key in iteration order wins; text
            // that is not a display value, such as an appended raw value, is sent unchanged.
            for (Map.Entry<String, String> pair : propertyDesc.get(property).getPossibleValue().entrySet()) {
                if (pair.getValue().equals(value)) {
                    value = pair.getKey();
                    break;
                }
            }
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put(property, value);

        return result;
    }

    /**
     * Returns the area's text under the key left after removing the text-area prefix.
     */
    private Map<String, String> fetchFromTextArea(JTextArea textarea) {
        String key = this.getConfigValue("FIELD_LABEL_PREFIX_JTEXTAREA");
        String property = textarea.getName().substring(key.length());
        String value = textarea.getText();

        Map<String, String> result = new HashMap<String, String>();
        result.put(property, value);

        return result;
    }

    /**
     * The INT prefix is tested first, so a name carrying it is not cut with the shorter plain
     * prefix if one prefix starts with the other; fields built here always carry the INT prefix.
     */
    private Map<String, String> fetchFromTextField(JTextField textfield) {
        String keyText = this.getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD");
        String keyInt = this.getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT");

        String property;
        if (textfield.getName().startsWith(keyInt)) {
            property = textfield.getName().substring(keyInt.length());
        } else {
            property = textfield.getName().substring(keyText.length());
        }
        String value = textfield.getText();

        Map<String, String> result = new HashMap<String, String>();
        result.put(property, value);

        return result;
    }

    /**
     * Wraps the map in a change message stamped with this window's id, type and current service
     * state reference.
     */
    private void sendConfigChange(Map<String, String> changed) {
        JsonRAPropertiesChange chg = this.getChangeMsg(changed);
        ConnectionUtil.setMessageOnTopic(this.changeConfig, chg);
    }

    /**
     * Stops every pending result listener before disconnecting both publishers.
     */
    @Override
    public final void shutDown() {
        for (ReachabilityConfigUIResultListener updater : this.updaters) {
            updater.shutDown();
        }

        if (this.requestConfig != null) {
            this.requestConfig.disconnect();
        }

        if (this.changeConfig != null) {
            this.changeConfig.disconnect();
        }
    }

    /**
     * Ignores the flag and passes nulls, which clears the service state reference, shows the
     * loading label and requests the configuration again unless a listener is still pending.
     */
    @Override
    public final void refresh(boolean refresh) {
        this.refresh(null, null, null, null);
    }

    /**
     * With properties, this removes the listener that delivered them, merges the descriptions,
     * sizes the window and rebuilds the editor grid; otherwise it shows a loading label.
     */
    public final void refresh(Map<String, String> props, Map<String, Map<String, PropertyDescription>> desc, String serviceStateRef, ReachabilityConfigUIResultListener updater) {
        this.serviceStateReference = serviceStateRef;

        int rows = 1;
        boolean fnd = false;
        if (props != null && !props.isEmpty()) {
            this.updaters.remove(updater);

            if (desc != null) {
                for (Map<String, PropertyDescription> descr : desc.values()) {
                    if (this.propertyDesc == null) {
                        this.propertyDesc = new HashMap<>();
                    }
                    this.propertyDesc.putAll(descr);
                }
            }

            fnd = true;
            this.config = props;
            // Each group adds a heading row and a spacer row, and one more row is for Save.
            // Example: 5 properties in 2 groups give 5 + 4 + 1 = 10 rows, and the height is the
            // menu height plus 10 row heights, capped at the maximum.
            int addRows = desc.size() * 2;
            rows = this.config.size() + addRows + 1;

            int newHeight = (this.getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") + this.getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows);
            int maxHeight = this.getConfigValueAsInteger("MAX_DISPLAY_HEIGHT");
            if (newHeight > maxHeight) {
                newHeight = maxHeight;
            }

            this.setWindowHeight(newHeight);

            this.fixBounds(true);
        } else if (props != null) {
            fnd = true;
        }

        // The body is a single cell holding the scroll pane that wraps the grid panel.
        this.getBody().setLayout(getGrid(1, 1));

        this.contentPane = new JPanel();
        this.contentPane.setLayout(getGrid(rows));
        this.contentPane.setVisible(true);

        JScrollPane scroll = new JScrollPane(this.contentPane);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(this.getConfigValueAsInteger("SCROLL_SPEED"));
        scroll.setVisible(true);

        // The old scroll pane is removed first so repeated refreshes do not stack content in the
        // body.
        this.getBody().removeAll();
        this.getBody().add(scroll);
        this.getContentPane().add(this.getBody());

        this.contentPane.removeAll();

        // Rows are built per description group, and only for properties that also have a value in
        // config; config keys with no description get no row.
        if (this.config != null && desc != null) {
            for (Map.Entry<String, Map<String, PropertyDescription>> group : desc.entrySet()) {
                this.addTopicRow(group.getKey());

                for (Map.Entry<String, PropertyDescription> descEntry : group.getValue().entrySet()) {
                    if (this.config.containsKey(descEntry.getKey())) {
                        this.addConfigRow(descEntry.getKey(), descEntry.getValue());
                    }
                }

                this.addTopicRow("");
            }

            this.addSubmitRow();

            this.fixBounds(true);
        } else {
            String message = "Loading...";

            if (fnd) {
                message += "(Der Server braucht ungewöhnlich lange, es wird erneut versucht)";
            }

            contentPane.add(new JLabel(message));
        }

        this.contentPane.revalidate();
        this.getBody().revalidate();

        // A request is issued only when no properties were supplied at all.
        if (!fnd) {
            this.requestConfiguration();
        }
    }

    /**
     * At most one listener is outstanding; while one is pending, further calls do nothing.
     */
    private void requestConfiguration() {
        if (this.updaters == null) {
            this.updaters = new HashSet<ReachabilityConfigUIResultListener>();
        }

        if (this.updaters.isEmpty()) {
            JsonRAPropertiesRequest req = this.getRequestMsg();

            // The listener is started and the configured wait elapses before the request is
            // published, so the listener is already running when a reply can arrive; an
            // interrupted wait is logged and the request is still sent.
            ReachabilityConfigUIResultListener updater = new ReachabilityConfigUIResultListener(this, req.Id);
            updater.start();

            try {
                Thread.sleep(this.getConfigValueAsInteger("REQUEST_WAITING"));
            } catch (InterruptedException e) {
                OutputUtil.error("No sleeping time: " + e.getMessage());
            }
            ConnectionUtil.setMessageOnTopic(this.requestConfig, req);

            this.updaters.add(updater);
        }
    }

    /**
     * Combines the window id, UI version, type, the reference from the last refresh and the given
     * properties.
     */
    public final JsonRAPropertiesChange getChangeMsg(Map<String, String> properties) {
        JsonRAPropertiesChange chg = new JsonRAPropertiesChange();
        chg.Id = this.getId();
        chg.Version = MainConfig.get("REACHABILITY_UI_VERSION");
        chg.Type = this.internalType;
        chg.ServiceStateReference = this.serviceStateReference;
        chg.Properties = properties;

        return chg;
    }

    /**
     * Asks for every property via "*ALL"; its Id is handed to the result listener created in
     * requestConfiguration.
     */
    public final JsonRAPropertiesRequest getRequestMsg() {
        JsonRAPropertiesRequest req = new JsonRAPropertiesRequest();
        req.Id = this.getId();
        req.Version = MainConfig.get("REACHABILITY_UI_VERSION");
        req.Type = this.internalType;
        req.Property = "*ALL";

        return req;
    }
}
