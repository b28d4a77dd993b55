// Stand-in for the outside org.aldan3 library, which no registry here serves: only the members this project calls.
package org.aldan3.util;

/**
 * Data conversions.
 */
@SuppressWarnings("javadoc")
public class DataConv {
	/** Returns the number that the text holds, or the default when it is null or not a number. */
	public static int toIntWithDefault(String s, int defVal) {
		if (s != null) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return defVal;
	}
}
