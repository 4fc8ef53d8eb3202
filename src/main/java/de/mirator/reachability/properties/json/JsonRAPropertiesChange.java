package de.mirator.reachability.properties.json;

import de.mirator.reachability.conf.enumeration.ConfigType;

import java.util.Map;

/**
 * Changed properties of a {@link ConfigType}, sent to the Reachability Agent.
 */
public class JsonRAPropertiesChange {
	public String Id;
	public String Version;
	public ConfigType Type;
	public String ServiceStateReference;
	public Map<String, String> Properties;
}
