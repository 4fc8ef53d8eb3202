package de.mirator.reachability.properties;

/**
 * How a configuration property is edited: a number, a text or a choice.
 */
public enum DisplayType {
	INT, TEXTFIELD, ENUM
}
