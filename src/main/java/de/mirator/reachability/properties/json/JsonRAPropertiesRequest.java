package de.mirator.reachability.properties.json;

import de.mirator.reachability.conf.enumeration.ConfigType;

/**
 * Asks the Reachability Agent for the properties of a {@link ConfigType}.
 */
public class JsonRAPropertiesRequest {
	public String Id;
	public String Version;
	public ConfigType Type;
	public String Property;
}
