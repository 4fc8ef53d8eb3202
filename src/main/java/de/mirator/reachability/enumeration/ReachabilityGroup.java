package de.mirator.reachability.enumeration;

/**
 * The groups of callers the agent computes a {@link ReachabilityStatus} for.
 */
public enum ReachabilityGroup {
	FAMILY, FRIENDS, COLLEAGUES, OTHERS
}
