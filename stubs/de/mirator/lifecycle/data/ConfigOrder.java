/*
 * STAND-IN for the Living Place's lifecycle library (not served): the control
 * orders that all agents of a Living Place take.
 */
package de.mirator.lifecycle.data;

public enum ConfigOrder {
	start, sleep, stop
}
