/*
 * Path helpers over slash-separated strings: they find the common leading directories of several
 * paths, strip a base directory off a path, and split out a file's name or extension. The three
 * common-path methods drop each path's first character, split it on "/" and pass the segment
 * arrays to getCommonBeginParts.
 */
package com.briravex.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtilities {
	
	/**
	 * Walks the first array's segments and stops at the first index where any other array differs.
	 * For example, [a,b,c] and [a,b,d] differ at index 2, which gives "/a/b". Returns null when
	 * the very first segments differ, and also when no difference is found.
	 */
	private static String getCommonBeginParts(List<String[]> list, String separator) {
		String common;
		for(int i=0; i<list.get(0).length; i++) {
			boolean different = false; common = list.get(0)[i];
			for(int j=1; j<list.size(); j++) if (common.equals(list.get(j)[i]) == false) {
				different = true; break;
			}
			if (different) {
				if (i == 0) return null;
				StringBuffer buffer = new StringBuffer();
				for(int j=0; j<i; j++) {
					buffer.append("/").append(list.get(0)[j]);
				}
				return buffer.toString();
			}
		}
		return null;
	}
	
	public static String getCommonPathname(List<String> pathnames) {
		List<String[]> parts = new ArrayList<String[]>();
		// substring(1) drops the leading "/" so that split yields no empty first segment.
		for(String pathname : pathnames) parts.add(pathname.substring(1).split("/"));
		return getCommonBeginParts(parts, "/");
	}
	
	public static String getCommonPathname(String[] pathnames) {
		List<String[]> parts = new ArrayList<String[]>();
		for(String pathname : pathnames) parts.add(pathname.substring(1).split("/"));
		return getCommonBeginParts(parts, "/");
	}
	
	public static File getCommonFile(List<File> files) {
		List<String[]> parts = new ArrayList<String[]>();
		for(File file : files) parts.add(file.getPath().substring(1).split("/"));
		String path = getCommonBeginParts(parts, "/");
		return path == null ? null : new File(path);
	}
	
	public static String rebaseOn(String basePath, String path) {
		// Appending "/" lets a base of "/data" turn "/data/x" into "x" while leaving "/database/x"
		// unchanged.
		if (basePath.endsWith("/") == false) basePath = String.format("%s/", basePath);
		if (path.startsWith(basePath)) return path.substring(basePath.length());
		return path;
	}
	
	public static String[] rebaseOn(String basePath, String[] paths) {
		if (basePath.endsWith("/") == false) basePath = String.format("%s/", basePath);
		String[] targets = new String[paths.length];
		for(int i=0; i<paths.length; i++) targets[i] = rebaseOn(basePath, paths[i]);
		return targets;
	}
	
	public static String removeFileExtension(String pathname) {
		// A dot in a directory name is also treated as an extension start.
		int index = pathname.lastIndexOf(".");
		if (index >= 0) pathname = pathname.substring(0, index);
		return pathname;
	}
	
	public static String getFileName(String pathname) {
		int index = pathname.lastIndexOf("/");
		if (index >= 0) pathname = pathname.substring(index + 1);
		return pathname;
	}
	
	public static String getFileExtension(String pathname) {
		int index = pathname.lastIndexOf(".");
		// Returns null, not an empty string, when there is no dot.
		return (index < 0) ? null : pathname.substring(index + 1);
	}
	
}
