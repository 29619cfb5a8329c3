package com.allavan.system.utility;

/**
 * String helpers of the runtime: concatenation, "{n}" formatting and null/blank tests.
 */
public class StringUtil {

	/**
	 * Joins the text of all parts; a null part is written as "null".
	 */
	public static String concat(Object... parts) {
		StringBuilder buf = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				buf.append(part);
			}
		}
		return buf.toString();
	}

	/**
	 * Replaces each "{n}" in the pattern with params[n]. A null params array returns the pattern
	 * unchanged; placeholders without a matching parameter are kept as they are.
	 */
	public static String format(String pattern, Object[] params) {
		if (pattern == null || params == null || params.length == 0) {
			return pattern;
		}
		StringBuilder buf = new StringBuilder(pattern.length() + 16 * params.length);
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int end = pattern.indexOf('}', i + 1);
				if (end > i + 1) {
					String index = pattern.substring(i + 1, end);
					if (isDigits(index)) {
						int n = Integer.parseInt(index);
						if (n < params.length) {
							buf.append(params[n]);
							i = end + 1;
							continue;
						}
					}
				}
			}
			buf.append(c);
			i++;
		}
		return buf.toString();
	}

	private static boolean isDigits(String s) {
		if (s.length() == 0 || s.length() > 9) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** True for null, "" and whitespace-only text. */
	public static boolean isNullOrBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** True when the text holds something besides whitespace. */
	public static boolean isNotNullAndBlank(String s) {
		return !isNullOrBlank(s);
	}

	public static boolean isNotNull(String s) {
		return s != null;
	}

	/** True when the text is neither null nor "". */
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
