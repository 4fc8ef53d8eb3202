package de.mirator.reachability.util;

/**
 * Helpers for enumerations.
 */
public final class EnumerationUtil {

	private EnumerationUtil() {
	}

	/**
	 * @param enumClass the enumeration
	 * @param name a constant's name
	 * @return whether the enumeration has a constant of that name
	 */
	public static <E extends Enum<E>> boolean contains(Class<E> enumClass, String name) {
		for (E constant : enumClass.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
