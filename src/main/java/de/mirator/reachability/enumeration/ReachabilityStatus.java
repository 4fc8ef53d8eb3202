package de.mirator.reachability.enumeration;

/**
 * The reachability status the agent computes for a {@link ReachabilityGroup}.
 */
public enum ReachabilityStatus {
	AVAILABLE, BUSY, DO_NOT_DISTURB, UNAVAILABLE, NOT_CALCULATED
}
