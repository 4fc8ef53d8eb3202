/*
 * Holds one simulation parameter, fixed at construction: its name, the text shown for it, the
 * input field it is edited in, and its default value.
 */
package de.mirator.reachability.ui.frame.simulation.resource;

import de.mirator.reachability.ui.enumeration.FieldType;

/**
 * A parameter of a simulation, as declared in the start frame's own file.
 */
public class SimulationParameter {

	private String name;
	private String display;
	private FieldType fieldType;
	private String defaultValue;

	public SimulationParameter(String name, String display, FieldType fieldType, String defaultValue) {
		this.name = name;
		this.display = display;
		this.fieldType = fieldType;
		this.defaultValue = defaultValue;
	}

	public final String getName() {
		return name;
	}

	public final String getDisplay() {
		return display;
	}

	public final FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * The default stays text whatever the field type, so an INTEGER or BOOLEAN default still
	 * arrives as a string to parse.
	 */
	public final String getDefaultValue() {
		return defaultValue;
	}
}
