/*
 * Static helpers that convert between delimited strings and lists of strings, longs or integers,
 * and join lists, arrays and sets back into text. Others copy, merge, sort or compare lists. The
 * default separator is the newline in VALUES_SEPARATOR, so getString(list) and getStrings(value)
 * use the same format. The conversion helpers treat a null input as empty, and the list-filling
 * ones append to the list the caller passes or to a new one.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtilities {
	private static final String VALUES_SEPARATOR = "\n";
	
	// Like List.indexOf, but returns the given default value
	// when the element is not in the list
	public static int indexOf(List<?> list, Object object, int defaultValue) {
		int index = list.indexOf(object);
		return index == -1 ? defaultValue : index;
	}
	
	public static int indexOf(Object[] array, Object object, int defaultValue) {
		if (array != null) {
			for(int i=0; i<array.length; i++) {
				if (array[i].equals(object)) return i;
			}
		}
		return defaultValue;
	}

	/**
	 * Sorts the given list in place and returns that same list; a null list is returned as null.
	 */
	public static List<Long> sort(List<Long> list, boolean ascending) {
		if (list != null) {
			if (ascending) {
				Collections.sort(list, new Comparator<Long>() {
					@Override
					public int compare(Long a, Long b) {
						if (a < b) return -1; if (a > b) return 1;
						return 0;
					}
				});
			} else {
				Collections.sort(list, new Comparator<Long>() {
					@Override
					public int compare(Long a, Long b) {
						// The descending comparator swaps the signs, so [3, 1, 2] becomes [3, 2,
						// 1].
						if (a < b) return 1; if (a > b) return -1;
						return 0;
					}
				});
			}
		}
		return list;
	}
	
	public static List<String> getStrings(List<String> list, String value, String separator) {
		if (list == null) list = new ArrayList<String>();
		// A null or empty value leaves the list as it was, rather than adding one empty string.
		if ((value != null) && (value.length() > 0)) {
			// split takes a regular expression and drops trailing empty strings, so "a\nb\n" adds
			// only "a" and "b".
			String[] values = value.split(separator);
			for(String eachValue : values) list.add(eachValue);
		}
		return list;
	}

	public static List<String> getStrings(List<String> list, String value) {
		return getStrings(list, value, VALUES_SEPARATOR);
	}
	
	public static List<String> getStrings(String value, String separator) {
		return getStrings(null, value, separator);
	}

	public static List<String> getStrings(String value) {
		return getStrings(null, value, VALUES_SEPARATOR);
	}
	
	public static String getString(List<?> list, String separator) {
		StringBuilder builder = new StringBuilder();
		if ((list != null) && (list.isEmpty() == false)) {
			// The separator starts empty and is set after the first item, so it only appears
			// between items: [1, 2] with "," gives "1,2".
			String actualSeparator = "";
			int size = list.size();
			for(int i=0; i<size; i++) {
				builder.append(String.format("%s%s", actualSeparator, list.get(i).toString()));
				actualSeparator = separator;
			}
		}
		return builder.toString();
	}
	
	public static String getString(List<?> list) {
		return getString(list, VALUES_SEPARATOR);
	}
	
	public static String getString(String[] array, String separator) {
		StringBuilder builder = new StringBuilder();
		if ((array != null) && (array.length > 0)) {
			String actualSeparator = "";
			for(String eachValue : array) {
				builder.append(String.format("%s%s", actualSeparator, eachValue));
				actualSeparator = separator;
			}
		}
		return builder.toString();
    }
	
	public static String getString(Set<String> set, String separator) {
		StringBuilder builder = new StringBuilder();
		if ((set != null) && (set.size() > 0)) {
			for(String eachValue : set) {
				// Items appear in the iteration order that the Set implementation decides.
				if (builder.length() != 0) builder.append(separator);
				builder.append(eachValue);
			}
		}
		return builder.toString();
    }
	
	public static String getString(String[] array) {
		return getString(array, VALUES_SEPARATOR);
	}
	
	public static List<Long> getLongs(List<Long> list, String value, String separator) {
		if (list == null) list = new ArrayList<Long>();
		if ((value != null) && (value.length() > 0)) {
			String[] values = value.split(separator);
			// Each piece goes through NumberUtilities.parseLong, which strips whitespace first, so
			// "1\n 2" gives [1, 2]. A non-numeric piece throws NumberFormatException, and the
			// pieces before it stay appended.
			for(String eachValue : values) list.add(NumberUtilities.parseLong(eachValue));
		}
		return list;
	}

	public static List<Long> getLongs(List<Long> list, String value) {
		return getLongs(list, value, VALUES_SEPARATOR);
	}
	
	public static List<Long> getLongs(String value, String separator) {
		return getLongs(null, value, separator);
	}

	public static List<Long> getLongs(String value) {
		return getLongs(null, value, VALUES_SEPARATOR);
	}
	
	public static List<Integer> getIntegers(List<Integer> list, String value, String separator) {
		if (list == null) list = new ArrayList<Integer>();
		if ((value != null) && (value.length() > 0)) {
			String[] values = value.split(separator);
			// parseInt narrows a long, so a piece outside the int range wraps instead of failing.
			for(String eachValue : values) list.add(NumberUtilities.parseInt(eachValue));
		}
		return list;
	}

	public static List<Integer> getIntegers(List<Integer> list, String value) {
		return getIntegers(list, value, VALUES_SEPARATOR);
	}
	
	public static List<Integer> getIntegers(String value, String separator) {
		return getIntegers(null, value, separator);
	}

	public static List<Integer> getIntegers(String value) {
		return getIntegers(null, value, VALUES_SEPARATOR);
	}

	public static Set<String> toSet(List<String> list) {
    	Set<String> set = new HashSet<String>();
    	if (list != null) {
    		for(String item : list) set.add(item);
    	}
    	return set;
    }
	
	public static <E> List<E> clone(List<E> list) {
		// Returns null for a null list; otherwise it returns a new ArrayList holding the same
		// element references.
		List<E> targets = null;
		if (list != null) {
			targets = new ArrayList<E>();
			for(E element : list) targets.add(element);
		}
		return targets;
	}
	
	public static List<String> trim(List<String> values) {
		if (values != null) {
			// Trims in place, so the caller's list itself is changed and then returned.
			for(int i=0; i<values.size(); i++) values.set(i, values.get(i).trim());
		}
		return values;
	}

	public static <E> void copy(List<E> theTargetList, List<E> sourceList) {
		// The target is cleared first, so a null source leaves it empty.
		theTargetList.clear();
		if (sourceList != null) {
			for(E eachElement : sourceList) theTargetList.add(eachElement);
		}
	}

    public static <E> void combine(List<E> theTargetList, List<E> sourceList, boolean duplicates) {
		if ((sourceList != null) && (sourceList.isEmpty() == false)) {
			for(E item : sourceList) {
				boolean allow = true;
				// Containment is checked against the target as it grows, so when duplicates is
				// false a value repeated in the source is added only once.
				if (duplicates == false) allow = (theTargetList.contains(item) == false);
				if (allow) theTargetList.add(item);
			}
		}
	}
    
    public static <E> boolean equals(List<E> list1, List<E> list2) {
    	if (list1 == null) return (list2 == null);
    	if (list2 == null) return false;
    	if (list1.size() != list2.size()) return false;
    	// Order is ignored: equal sizes plus each element of list1 appearing somewhere in list2 is
    	// enough.
    	for(E element : list1) if (list2.contains(element) == false) return false;
    	return true;
    }
}
