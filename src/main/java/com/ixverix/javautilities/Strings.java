package com.ixverix.javautilities;

/**
 * String helpers.
 */
public final class Strings {
	private static final String TAG = "SQ-Strings";

	/**
	 * Compares dotted version strings numerically, part by part; a missing part counts as 0, and
	 * a part counts only by its leading digits. Negative means a is older than b, for example
	 * "4.0" against "15", while "4.0" and "4" are equal.
	 */
	public static int versionCompare(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); ++i) {
			int compare = Integer.compare(getPart(partsA, i), getPart(partsB, i));
			if (compare != 0) return compare;
		}
		return 0;
	}

	private static int getPart(String[] parts, int index) {
		if (index >= parts.length) return 0;
		String part = parts[index];
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) ++end;
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}
}
