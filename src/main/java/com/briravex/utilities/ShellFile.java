/*
 * ShellFile models a file reached through shell commands rather than java.io, reading its type,
 * owner and group from `ls -l -d` output and its children from `ls -l`. A single shared
 * ShellFileCommonOperations probes the device's ls once to learn how many fields a folder line and
 * a file line split into, and whether names come back as full pathnames; child pathnames are then
 * cut out of listing lines using those counts. Each ShellFile caches its own ls line, and objects
 * built by listFiles start with their line from the listing, so later type or owner queries run no
 * further command. Link targets are resolved by running ls again on each target, and any error
 * output from the executor counts as failure.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShellFile {
	
	private static final String MD5SUM_COMMAND = "md5sum";
	/**
	 * Shared probe result, built on first use; a failed probe still leaves an object here, so the
	 * probe is never retried.
	 */
	private static ShellFileCommonOperations iShellFileCommonOperations = null;
	
	// Wraps a pathname in single quotes so the shell takes it as one literal argument
	private static String quoteArgument(String value) {
		// An embedded quote closes the quoting, adds an escaped quote and reopens it: it's becomes
		// 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	// This class manages all operations and behaviors which are common to all ShellFile objects
	private static class ShellFileCommonOperations {
		
		private static final String LS_SEPARATORS_REGEXP = "[ \t]+";
		private static final String LINES_SEPARATOR = "\n";
		private static final String GET_FILE_INFO_COMMAND = "ls -l -d";
		private static final String LIST_FILES_COMMAND = "ls -l";
		/**
		 * Matches the total line that ls -l prints before the entries of a folder.
		 */
		private static final String TOTAL_NUMBER_OF_FILES_IN_FOLDER_REGEXP = "^total [0-9]+$";
		
		/**
		 * Stays false unless the probe parses both lines; the instance methods that check it
		 * return null while it is false.
		 */
		private boolean iAvailable = false;
		
		/**
		 * Used as a split limit, so the last field keeps any spaces inside a name.
		 */
		private int iFolderInfoLength = -1;
		private int iFileInfoLength = -1;
		private boolean iFilenameIncludesPathname;
		
		ShellFileCommonOperations(ShellProcess.ShellProcessExecutor executor) {
			initialize(executor);
		}
		
		private void initialize(ShellProcess.ShellProcessExecutor executor) {
			List<String> commands = new ArrayList<String>();
			
			// The probe needs both commands to succeed and exactly two output lines: one for a
			// folder and one for a plain file.
			commands.add(String.format("%s /", GET_FILE_INFO_COMMAND));
			commands.add(String.format("%s /system/build.prop", GET_FILE_INFO_COMMAND));
			
			if (executor.execute(commands) && (executor.getErrorOutput() == null)) {
				String data = executor.getStandardOutput();
				if (data != null) {
					String[] lines = data.split(LINES_SEPARATOR);
					if (lines.length == 2) {
						String[] fields = lines[0].split(LS_SEPARATORS_REGEXP);
						iFilenameIncludesPathname = true;
						iFolderInfoLength = fields.length;
						// A folder line whose last field is not "/" is taken to lack a
						// full-pathname name, and one field is added so that splitting a listing
						// line leaves the child's name as its own last field.
						if (fields[fields.length - 1].equals("/") == false) {
							iFilenameIncludesPathname = false;
							iFolderInfoLength++;
						}
						// Kept apart from the folder count because getChildPathname picks the
						// limit by the type of each entry.
						iFileInfoLength = lines[1].split(LS_SEPARATORS_REGEXP).length;
						LogUtilities.show(ShellFileCommonOperations.class, String.format("LS command modifiers: fields-for-folder=%d, fields-for-file=%d, filenames-includes-full-pathname=%s", iFolderInfoLength, iFileInfoLength, Boolean.toString(iFilenameIncludesPathname)));
						iAvailable = true;
					} else LogUtilities.show(ShellFileCommonOperations.class, "Error parsing data output: " + Arrays.toString(lines));
				} else LogUtilities.show(ShellFileCommonOperations.class, "Error getting data output");
			} else LogUtilities.show(ShellFileCommonOperations.class, "Error executing commands");
		}
		
		public boolean isAvailable() { return iAvailable; }
		
		/**
		 * Static and independent of the probe; returns null when the command fails or writes any
		 * error output.
		 */
		public static String getFileInfo(ShellProcess.ShellProcessExecutor executor, String pathname) {
			String result = null;
			if (executor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, quoteArgument(pathname))) && (executor.getErrorOutput() == null)) {
				 result =executor.getStandardOutput();
			}
			return result;
		}
		
		/**
		 * Returns the listing lines with the leading total line removed; null when the probe
		 * failed, the command failed, or the folder is empty. For output "total 8\n-rw... a", the
		 * result is the single line "-rw... a". Output without a total line is returned unchanged.
		 */
		public String[] getChildsInfo(ShellProcess.ShellProcessExecutor executor, String pathname) {
			String[] result = null;
			if (isAvailable()) {
				if (executor.execute(String.format("%s %s", LIST_FILES_COMMAND, quoteArgument(pathname))) && (executor.getErrorOutput() == null)) {
					String data = executor.getStandardOutput();
					if (data != null) {
						String[] lines = data.split(LINES_SEPARATOR);
						if (lines[0] != null) {
							if (lines[0].matches(TOTAL_NUMBER_OF_FILES_IN_FOLDER_REGEXP)) {
								if (lines.length == 1) { 
									result = null;
									lines = null;
								} else {
									String[] data2 = new String[lines.length-1];
									for (int i=1 ; i < lines.length ; i++) data2[i-1] = lines[i];
									lines = data2;
								}
							}
							if (lines != null) result = lines;
						}
					}
				}
			}
			return result;
		}
		
		private String getChildPathname(String parentPathname, String info) {
			String result = null;
			if (isAvailable()) {
				if (isSoftLink(info) == false) {
					// With the limit, a name like "my file" stays whole in the last field instead
					// of splitting at its space.
					String[] fields = info.split(LS_SEPARATORS_REGEXP, (isDirectory(info) ? iFolderInfoLength : iFileInfoLength));
					// The name is used as it stands only when ls prints pathnames and either the
					// parent is relative or the name is already absolute; otherwise it is joined
					// to the parent.
					if ((iFilenameIncludesPathname) && ((parentPathname.startsWith("/") == false) || (fields[fields.length -1].startsWith("/")))) {
						result = fields[fields.length -1];
					} else result = String.format("%s/%s", parentPathname, fields[fields.length -1]);
				} else {
					// For a link the last field holds "name -> target"; only the part before the
					// arrow is the child's name.
					String[] fields = info.split(LS_SEPARATORS_REGEXP, iFolderInfoLength);
					fields = fields[fields.length -1].split(" -> ");
					if (fields.length == 2) {
						if ((iFilenameIncludesPathname) && ((parentPathname.startsWith("/") == false) || (fields[0].startsWith("/")))) {
							result = fields[0];
						} else result = String.format("%s/%s", parentPathname, fields[0]);
					}
				}
			}
			return result;
		}
		
		public String getReferencedPathname(String parentPathname, String info) {
			String result = null;
			if (isAvailable()) {
				if (isSoftLink(info)) {
					String[] fields;
					fields = info.split(LS_SEPARATORS_REGEXP, iFolderInfoLength);
					fields = fields[fields.length -1].split(" -> ");
					if (fields.length == 2) {
						// A relative target is joined to the link's folder: parent "/system" with
						// "bin -> xbin" gives "/system/xbin".
						if (fields[1].charAt(0) != '/') result = String.format("%s/%s", parentPathname, fields[1]);
						else result = fields[1];
					}
				}
			}
			return result;
		}
		
		/**
		 * The first character of the mode field gives the type; anything other than 'd' or 'l'
		 * counts as a plain file.
		 */
		public static boolean isDirectory(String info) { return (info.charAt(0) == 'd'); }
		public static boolean isSoftLink(String info) { return (info.charAt(0) == 'l'); }
		public static boolean isPlainFile(String info) { return ((isDirectory(info) == false) && (isSoftLink(info) == false)); }
		/**
		 * Owner and group follow the mode field of an ls -l line, and the link count where ls
		 * prints one (coreutils, toybox; the old toolbox doesn't).
		 */
		public static String getOwner(String info) { String[] fields = info.split(LS_SEPARATORS_REGEXP); return fields[fields[1].matches("[0-9]+") ? 2 : 1]; }
		/**
		 * Same link-count check as getOwner, one field further right.
		 */
		public static String getGroup(String info) { String[] fields = info.split(LS_SEPARATORS_REGEXP); return fields[fields[1].matches("[0-9]+") ? 3 : 2]; }
		/**
		 * Only the command status and the absence of error output matter; the listing itself is
		 * ignored.
		 */
		public static boolean exists(ShellProcess.ShellProcessExecutor executor, String pathname) { return ((executor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, quoteArgument(pathname)))) && ((executor.getErrorOutput() == null))); }
	}
	
	private final String iPathname;
	/**
	 * Cached ls line, filled lazily and never refreshed, so a file changed after the first query
	 * reports its old type and owner.
	 */
	private String iInfo;
	
	private ShellFile(String pathname, String info) {
		iPathname = pathname;
		iInfo = info;
	}

	public ShellFile(String pathname) { this(pathname, null); }
	/**
	 * Joins with "/" without normalising: folder "/" and "a" give "//a".
	 */
	public ShellFile(ShellFile folder, String filename) { this(String.format("%s/%s", folder.getPath(), filename), null); }
	
	/**
	 * Synchronized so concurrent first callers create one object; the first caller's executor runs
	 * the probe.
	 */
	private static synchronized ShellFileCommonOperations getShellFileCommonOperationsObject(ShellProcess.ShellProcessExecutor executor) {
		if (iShellFileCommonOperations == null) iShellFileCommonOperations = new ShellFileCommonOperations(executor);
		return iShellFileCommonOperations;
	}
	
	private String getFileInfo(ShellProcess.ShellProcessExecutor executor) {
		// A null result is stored as null, so a failed lookup is retried on the next call.
		if (iInfo == null) iInfo = ShellFileCommonOperations.getFileInfo(executor, iPathname);
		return iInfo;
	}

	public String getPath() { return iPathname; }
	
	public String getFilename() {
		int p = iPathname.lastIndexOf("/");
		// "/a/b.txt" gives "b.txt"; a pathname ending in "/" gives "".
		return ((p == -1) ? iPathname : iPathname.substring(p + 1)); 
	}
	
	public String getExtension() {
		String filename = getFilename();
		int p = filename.lastIndexOf(".");
		// The extension keeps its dot: "b.tar.gz" gives ".gz", and ".profile" gives ".profile".
		return ((p == -1) ? "" : filename.substring(p)); 
	}

	private String getParentPath(String pathname) {
		int p = pathname.lastIndexOf("/");
		// "/a" gives "", standing for the root; a pathname without "/" gives null.
		return ((p == -1) ? null : pathname.substring(0, p)); 
	}
	
	public String getParentPath() { return getParentPath(iPathname); }

	public String getOwner(ShellProcess.ShellProcessExecutor executor) { 
		String owner = null;
		String info = getFileInfo(executor);
		if (info != null) owner = ShellFileCommonOperations.getOwner(info);
		return owner;
	}

	public String getGroup(ShellProcess.ShellProcessExecutor executor) {
		String group = null;
		String info = getFileInfo(executor);
		if (info != null) group = ShellFileCommonOperations.getGroup(info);
		return group;
	}

	public boolean isDirectory(ShellProcess.ShellProcessExecutor executor) { 
		boolean result = false;
		String info = getFileInfo(executor);
		if (info != null) {
			if (ShellFileCommonOperations.isDirectory(info)) result = true;
			else if (ShellFileCommonOperations.isSoftLink(info)) {
				String pathname = getCanonicalPath(executor);
				if (pathname != null) {
					info = ShellFileCommonOperations.getFileInfo(executor, pathname);
					if (info != null) result = ShellFileCommonOperations.isDirectory(info);
				}
			}
		}
		return result;
	}

	public boolean isSoftLink(ShellProcess.ShellProcessExecutor executor) {
		boolean result = false;
		String info = getFileInfo(executor);
		if (info != null) result = ShellFileCommonOperations.isSoftLink(info);
		return result;
	}

	public boolean isHidden() { return getFilename().startsWith("."); }

	public boolean isPlainFile(ShellProcess.ShellProcessExecutor executor) { 
		boolean result = false;
		String info = getFileInfo(executor);
		if (info != null) {
			if (ShellFileCommonOperations.isPlainFile(info)) result = true;
			else if (ShellFileCommonOperations.isSoftLink(info)) {
				String pathname = getCanonicalPath(executor);
				if (pathname != null) {
					info = ShellFileCommonOperations.getFileInfo(executor, pathname);
					if (info != null) result = ShellFileCommonOperations.isPlainFile(info);
				}
			}
		}
		return result;
	}

	public boolean exists(ShellProcess.ShellProcessExecutor executor) { return ShellFileCommonOperations.exists(executor, iPathname); }

	/**
	 * Follows a chain of links, resolving each relative target against the folder of the previous
	 * link, until it reaches a non-link; returns null if any step cannot be listed or the links
	 * make a cycle.
	 */
	public String getCanonicalPath(ShellProcess.ShellProcessExecutor executor) {
		String pathname = null;
		String info = getFileInfo(executor);
		if (info  != null) {
			if (ShellFileCommonOperations.isSoftLink(info)) {
				ShellFileCommonOperations common = getShellFileCommonOperationsObject(executor);
				if (common != null) {
					// The first target is resolved against the folder holding this link.
					pathname = getParentPath();
					Set<String> visited = new HashSet<String>();
					while(true) {
						pathname = common.getReferencedPathname(pathname, info);
						// Seeing a pathname twice means the links loop back, as in a -> b -> a.
						if ((pathname == null) || (! visited.add(pathname))) {
							pathname = null;
							break;
						}
						info = ShellFileCommonOperations.getFileInfo(executor, pathname);
						if (info == null) {
							pathname = null;
							break;
						} else if (ShellFileCommonOperations.isSoftLink(info)) pathname = getParentPath(pathname);
						else break;
					}
				}
			} else pathname = getPath();
		}
		return pathname;
	}
	
	public List<ShellFile> listFiles(ShellProcess.ShellProcessExecutor executor) {
		List<ShellFile> result = null;
		// The first listing anywhere triggers the probe.
		ShellFileCommonOperations commons = getShellFileCommonOperationsObject(executor);
		if (commons != null) {
			String[] lines = commons.getChildsInfo(executor, iPathname);
			if (lines != null) {
				result = new ArrayList<ShellFile>();
				for (String line : lines) {
					String pathname = commons.getChildPathname(iPathname, line);
					// Each child is given its listing line, so later queries on it run no command;
					// lines whose name cannot be parsed are dropped. An empty folder yields null,
					// not an empty list.
					if (pathname != null) result.add(new ShellFile(pathname, line));
				}
			}
		}
		return result;
	}
	
	public String md5sum(ShellProcess.ShellProcessExecutor executor) {
		if (executor.execute(String.format("%s %s", MD5SUM_COMMAND, quoteArgument(iPathname))) && (executor.getErrorOutput() == null)) {
			String data = executor.getStandardOutput();
			// The digest is the first field of md5sum's output, which is followed by the pathname.
			if (data != null) return data.split("[ \t]+")[0];
		}
		return null;
	}
	
}
