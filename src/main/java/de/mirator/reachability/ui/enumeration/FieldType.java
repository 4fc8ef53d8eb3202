package de.mirator.reachability.ui.enumeration;

/**
 * The input fields a simulation parameter can be shown in.
 */
public enum FieldType {
	FILE_CHOOSER, INTEGER, INPUT, BOOLEAN
}
