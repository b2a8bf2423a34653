/*
 * Null-tolerant text helpers for cutting, parsing, regex extraction, padding and byte sizes.
 */
package com.torsaza.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static boolean isNUllOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The text between the first start and the next end after it; "" when either is missing.
	 */
	public static String getStringBetween(String s, String start, String end) {
		if (s == null) {
			return "";
		}
		int from = s.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		// The end is searched for only after the start text, e.g. ("a[12]b", "[", "]") gives "12".
		int to = s.indexOf(end, from);
		if (to < 0) {
			return "";
		}
		return s.substring(from, to);
	}

	public static int getIntegerBetween(String s, String start, String end) {
		return parseIntegerFromString(getStringBetween(s, start, end), 0);
	}

	/**
	 * The text is trimmed first; null or non-numeric text gives defValue.
	 */
	public static int parseIntegerFromString(String s, int defValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * The first group of the first match, "" when nothing matches.
	 */
	public static String getContentByRegExp(String s, String regex) {
		// The regex must have a capturing group, or group(1) throws.
		Matcher m = Pattern.compile(regex).matcher(s == null ? "" : s);
		if (m.find() && m.group(1) != null) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * An optional group that did not take part adds null to the list.
	 */
	public static List<String> getContentArrByRegExp(String s, String regex) {
		List<String> result = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(s == null ? "" : s);
		while (m.find()) {
			result.add(m.group(1));
		}
		return result;
	}

	/**
	 * Adds c on the left up to width, e.g. ("7", 3, '0') gives "007"; longer text is unchanged.
	 */
	public static String padLeft(String s, int width, char c) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	public static String padRight(String s, int width, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(c);
		}
		return sb.toString();
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		// The exponent picks the unit: 1536 bytes in base 1024 gives exponent 1, "Ki" and "1.5
		// KiB"; in base 1000 it gives "1.5 kB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
