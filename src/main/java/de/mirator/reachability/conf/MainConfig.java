package de.mirator.reachability.conf;

import de.mirator.reachability.util.OutputUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings, read from <code>reachability.properties</code> on the classpath.
 */
public final class MainConfig {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = MainConfig.class.getClassLoader().getResourceAsStream("reachability.properties")) {
			SETTINGS.load(in);
		} catch (IOException | NullPointerException e) {
			OutputUtil.error("[MainConfig] Settings could not be read: " + e.getMessage());
		}
	}

	private MainConfig() {
	}

	/**
	 * @param key a setting's name
	 * @return its value, or <code>null</code>
	 */
	public static String get(String key) {
		return SETTINGS.getProperty(key);
	}
}
