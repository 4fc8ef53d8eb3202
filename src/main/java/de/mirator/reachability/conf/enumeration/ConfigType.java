package de.mirator.reachability.conf.enumeration;

/**
 * The parts of the Reachability Agent's configuration.
 */
public enum ConfigType {
	SYSTEM, REASONER
}
