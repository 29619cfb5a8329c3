/*
 * Stateless string utilities for deployment work: literal replacement, zero padding and trimming,
 * joining, conversion between package names and paths, whitespace trimming and XML escaping. All
 * but replace, joinStrings and escapeXml throw NullPointerException for a null input string.
 */
package com.peldelia.ext.system.helper;

/**
 * String helpers of the deploy code.
 */
public class StringHelper {

	/**
	 * Replaces every occurrence of from with to, literally.
	 */
	public static String replace(String s, String from, String to) {
		// An empty from is returned as is, because String.replace with an empty target would
		// insert to between every character.
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		return s.replace(from, to);
	}

	/**
	 * Pads with leading zeros up to the length: ("1", 4) gives "0001".
	 */
	public static String fillLeadingZeroToLength(String s, int length) {
		StringBuilder buf = new StringBuilder();
		// When s is already as long as length or longer, no zeros are added and s comes back
		// unchanged, e.g. ("12345", 4) gives "12345".
		for (int i = s.length(); i < length; i++) {
			buf.append('0');
		}
		return buf.append(s).toString();
	}

	/**
	 * Drops leading zeros: "0001" gives "1"; all zeros give "0".
	 */
	public static String trimLeadingZero(String s) {
		int i = 0;
		// Stopping one short of the end keeps the last character, so "000" gives "0" rather than
		// an empty result.
		while (i < s.length() - 1 && s.charAt(i) == '0') {
			i++;
		}
		return s.substring(i);
	}

	/**
	 * Joins the strings with the separator between them.
	 */
	public static String joinStrings(String[] strings, String separator) {
		StringBuilder buf = new StringBuilder();
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				if (i > 0) {
					// The separator goes before every element but the first, so ["a","b","c"] with
					// "," gives "a,b,c"; a null element is appended as "null".
					buf.append(separator);
				}
				buf.append(strings[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * "a/b" or "a\\b" gives "a.b"; separators at either end are dropped, so "" gives "".
	 */
	public static String toPackageNameFromPath(String path) {
		String name = path.replace('\\', '.').replace('/', '.');
		int start = 0;
		int end = name.length();
		// Only the outer dots are stripped: "/com/foo/" gives "com.foo", while an inner "a//b"
		// keeps both dots as "a..b".
		while (start < end && name.charAt(start) == '.') {
			start++;
		}
		while (end > start && name.charAt(end - 1) == '.') {
			end--;
		}
		return name.substring(start, end);
	}

	/**
	 * "a.b" gives "a/b"; the default package "" gives "".
	 */
	public static String toPathFromPackageName(String packageName) {
		return packageName.replace('.', '/');
	}

	/**
	 * Drops whitespace at both ends.
	 */
	public static String trimWhitespace(String s) {
		int start = 0;
		int end = s.length();
		while (start < end && Character.isWhitespace(s.charAt(start))) {
			start++;
		}
		while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(start, end);
	}

	/**
	 * Escapes &, <, > and " for XML or HTML text and double-quoted attribute values; null gives "".
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		// "&" is escaped first; escaping it later would turn the "&" of "&lt;" and the others into
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
