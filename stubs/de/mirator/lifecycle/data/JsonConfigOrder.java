/*
 * STAND-IN for the Living Place's lifecycle library (not served): a control
 * order as it is sent on the control topic.
 */
package de.mirator.lifecycle.data;

public class JsonConfigOrder {
	public String Version;
	public String Id;
	public ConfigOrder order;
}
