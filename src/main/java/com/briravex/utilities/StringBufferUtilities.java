package com.briravex.utilities;

public class StringBufferUtilities {
	public static void append(StringBuffer buffer, String value) {
		// A null value appends the four characters "null", unlike set.
		buffer.append(value);
	}

	public static void clear(StringBuffer buffer) {
		// Only the length drops to zero; the buffer keeps its capacity for reuse.
		buffer.setLength(0);
	}

	/**
	 * A null value leaves the buffer empty.
	 */
	public static void set(StringBuffer buffer, String value) {
		clear(buffer);
		if (value != null) buffer.append(value);
	}

	/**
	 * An empty buffer gives null, which callers read as "no output".
	 */
	public static String toString(StringBuffer buffer) {
		return (buffer.length() == 0) ? null : buffer.toString();
	}
}
