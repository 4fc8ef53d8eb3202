package de.mirator.reachability.util;

import java.io.File;

/**
 * Helpers for files outside the program.
 */
public final class ExternFileUtil {

	private ExternFileUtil() {
	}

	/**
	 * @param path a file's path
	 * @return whether it is a file that can be read
	 */
	public static boolean isAccessible(String path) {
		File file = new File(path);
		return file.isFile() && file.canRead();
	}
}
