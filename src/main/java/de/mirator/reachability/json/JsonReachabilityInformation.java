package de.mirator.reachability.json;

import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;

import java.util.Map;

/**
 * The statuses the Reachability Agent has computed, one per group.
 */
public class JsonReachabilityInformation {
	public Map<ReachabilityGroup, ReachabilityStatus> currentStatus;
}
