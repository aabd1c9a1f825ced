/*
 * Number helpers for parsing text into longs, ints, floats and durations. Others join, search,
 * clamp, and take the minimum or maximum of small lists and arrays. parseInt and parseTime build
 * on parseLong, which strips whitespace before parsing.
 */
package com.briravex.utilities;

import java.util.List;

public class NumberUtilities {
    public static String join(List<Integer> values, String separator, String lastSeparator) {
        String string = "";
        String currentSeparator = "";
        for(int i=0; i<values.size(); i++) {
            string += currentSeparator + String.valueOf(values.get(i));
            // The separator chosen after item i goes before item i+1, so lastSeparator is used
            // only before the final item: [1, 2, 3] with ", " and " and " gives "1, 2 and 3".
            currentSeparator = (i == values.size() - 2) ? lastSeparator : separator;
        }
        return string;
    }
	
    public static String join(List<Integer> values, String separator) {
    	return join(values, separator, separator);
    }
    
    public static boolean isNumeric(String value) {
		boolean valid = false;
		try {
			// Any exception, including the NullPointerException from a null value, makes the
			// result false.
			NumberUtilities.parseLong(value); valid = true;
		} catch (Exception e) {}
		return valid;
	}
	
    // Removes every blank and tab character found in the value string before parsing
	public static long parseLong(String value) {
		return Long.parseLong(value.replaceAll("[\\s\\t]", ""));
	}
	
	public static long parseLong(String value, int base) {
		return Long.parseLong(value, base);
	}

	public static int parseInt(String value) {
		// The long is narrowed to int, so values outside the int range keep only their low 32
		// bits.
		return (int) parseLong(value);
	}
	
	public static int parseInt(String value, int base) {
		return (int) parseLong(value, base);
	}
	
	public static float parseFloat(String value) {
		return Float.parseFloat(value);
	}
	
	/**
	 * Reads "D days, H:M:S" or shorter colon forms into milliseconds. For example, "1 days,
	 * 02:03:04" gives 86400000 + 7200000 + 180000 + 4000 = 93784000.
	 */
	public static long parseTime(String value) {
		long time = 0;
		String chunks[] = value.split(":");
		int index = chunks[0].indexOf(" days, ");
		if (index != -1) {
			time += parseInt(chunks[0].substring(0, index)) * 24l * 3600l * 1000l;
			// Skips the seven characters of " days, " so that only the hours remain in the first
			// chunk.
			chunks[0] = chunks[0].substring(index + 7);
		}
		long multiplier = 1;
		// Works backwards from the last chunk and multiplies by 60 at each step, so a single chunk
		// "90" means 90 seconds.
		for(int i=chunks.length-1; i>=0; i--) {
			time += parseInt(chunks[i]) * 1000l * multiplier;
			multiplier *= 60;
		}
		return time;
	}
	
	public static int max(List<Integer> values, int defaultValue) {
		int max = defaultValue;
		// defaultValue is used only for a null or empty list; it never takes part in the
		// comparison.
		if ((values != null) && (values.isEmpty() == false)) {
			max = values.get(0);
			for(int i=1; i<values.size(); i++) max = Math.max(max, values.get(i));
		}
		return max;
	}

	public static long max(List<Long> values, long defaultValue) {
		long max = defaultValue;
		if ((values != null) && (values.isEmpty() == false)) {
			max = values.get(0);
			for(int i=1; i<values.size(); i++) max = Math.max(max, values.get(i));
		}
		return max;
	}

	public static int min(List<Integer> values, int defaultValue) {
		int min = defaultValue;
		if ((values != null) && (values.isEmpty() == false)) {
			min = values.get(0);
			for(int i=1; i<values.size(); i++) min = Math.min(min, values.get(i));
		}
		return min;
	}

	public static long min(List<Long> values, long defaultValue) {
		long min = defaultValue;
		if ((values != null) && (values.isEmpty() == false)) {
			min = values.get(0);
			for(int i=1; i<values.size(); i++) min = Math.min(min, values.get(i));
		}
		return min;
	}
	
	public static int indexOf(int[] values, int desiredValue) {
		for(int i=0; i<values.length; i++) if (values[i] == desiredValue) return i;
		return -1;
	}
	
	public static int indexOfNearby(int[] values, int desiredValue) {
		// values must hold at least one element. Ties keep the earlier index because the
		// comparison is strict, so 5 in [4, 6] gives 0.
		int index = 0, currentValue = values[0];
		for(int i=1; i<values.length; i++) {
			if (Math.abs(desiredValue - currentValue) >  Math.abs(desiredValue - values[i])) {
				currentValue = values[i]; index = i;
			}
		}
		return index;
	}
	
	public static int[] replace(int[] values, int oldValue, int newValue) {
		for(int i=0; i<values.length; i++) {
			// Only the first match is replaced, and the array is changed in place.
			if (values[i] == oldValue) {
				values[i] = newValue;
				break;
			}
		}
		return values;
	}
	
	public static long distance(long value1, long value2) {
		if (value1 > value2) return value1 - value2;
		return value2 - value1;
	}
	
	public static float ranged(float value, float min, float max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}
}
