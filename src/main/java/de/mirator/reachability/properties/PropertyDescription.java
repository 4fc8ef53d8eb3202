package de.mirator.reachability.properties;

import java.util.Map;

/**
 * Describes how a configuration property is shown: its name, its group, its
 * {@link DisplayType} and its possible values (stored value -&gt; shown text;
 * for {@link DisplayType#INT} the keys "min" and "max").
 */
public class PropertyDescription {

	private String displayName;
	private String displayGroup;
	private DisplayType displayType;
	private Map<String, String> possibleValue;

	public PropertyDescription(String displayName, String displayGroup, DisplayType displayType,
			Map<String, String> possibleValue) {
		this.displayName = displayName;
		this.displayGroup = displayGroup;
		this.displayType = displayType;
		this.possibleValue = possibleValue;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getDisplayGroup() {
		return displayGroup;
	}

	public final DisplayType getDisplayType() {
		return displayType;
	}

	public final Map<String, String> getPossibleValue() {
		return possibleValue;
	}
}
