package de.mirator.reachability.json;

import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;

/**
 * The user's correction of a group's status, sent to the Reachability Agent.
 */
public class JsonReachabilityInstruction {
	public String Id;
	public String Version;
	public ReachabilityGroup Group;
	public ReachabilityStatus Status;
	public String Remark;
}
