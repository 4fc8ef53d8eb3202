package de.mirator.reachability.properties.json;

import de.mirator.reachability.properties.PropertyDescription;

import java.util.Map;

/**
 * The Reachability Agent's answer to a {@link JsonRAPropertiesRequest}.
 */
public class JsonRAPropertiesResult {
	public String RequestId;
	public Map<String, String> Properties;
	public Map<String, PropertyDescription> PropertiesDescription;
	public String ServiceStateReference;
}
