package de.mirator.reachability.util;

/**
 * Prints the program's messages.
 */
public final class OutputUtil {

	private OutputUtil() {
	}

	/**
	 * Prints an error message on the error output.
	 * @param text the message
	 */
	public static void error(String text) {
		System.err.println("[ERROR] " + text);
	}
}
