package com.briravex.utilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StringUtilities {
	public static byte[] getBytes(String value) {
		// Always UTF-8, whatever the platform's default charset is.
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static List<String> getList(String[] values) {
		List<String> list = new ArrayList<String>();
		// A null array throws; null elements are kept as they are.
		Collections.addAll(list, values);
		return list;
	}

	public static String join(String[] values, String separator) {
		return ListUtilities.getString(values, separator);
	}

	public static String join(Collection<?> values, String separator) {
		return join(values, separator, separator);
	}

	/**
	 * The last separator goes before the final value, e.g. "a, b and c".
	 */
	public static String join(Collection<?> values, String separator, String lastSeparator) {
		StringBuilder builder = new StringBuilder();
		// last is -1 for an empty collection, so no separator is written and the result is "". A
		// single value gets no separator either.
		int i = 0, last = values.size() - 1;
		for (Object value : values) {
			if (i > 0) builder.append((i == last) ? lastSeparator : separator);
			builder.append(value);
			i++;
		}
		return builder.toString();
	}

	/**
	 * Cuts a text longer than maxLength and ends it with an ellipsis, within maxLength chars.
	 */
	public static String reduce(String value, int maxLength) {
		if ((value == null) || (value.length() <= maxLength)) return value;
		// maxLength - 1 chars plus the ellipsis make exactly maxLength, e.g. "abcdef" with 4 gives
		// "abc…". A longer text needs maxLength of at least 1.
		return value.substring(0, maxLength - 1) + "\u2026";
	}
}
