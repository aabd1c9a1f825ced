package com.briravex.utilities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the shell command lines that the app runs as root, and tells which commands the device's
 * shell lacks.
 */
public class ShellCommands {
	private static final String TAR_COMMAND = "tar";

	private final Context iContext;
	private Boolean iTarCommandAvailable = null;

	public ShellCommands(Context context) {
		iContext = context;
	}

	private static String quote(String value) {
		// Single quotes stop all shell expansion; an inner quote closes the string, adds an
		// escaped quote and reopens it, so it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * The files are stored relative to the base folder; a null base (no common parent) is "/".
	 */
	public String[] getCreateTarCommand(String tarFile, String baseFolder, String[] files) {
		// A null base folder means the files have no common parent, so they are stored from the
		// root.
		if (baseFolder == null) baseFolder = "/";
		StringBuilder command = new StringBuilder(String.format("%s -cf %s -C %s", TAR_COMMAND, quote(tarFile), quote(baseFolder)));
		// The names are made relative to the base, so tar, run from there through -C, stores them
		// without that prefix.
		for (String file : FileUtilities.rebaseOn(baseFolder, files)) command.append(' ').append(quote(file));
		return new String[] { command.toString() };
	}

	public String getCopyFileCommand(String from, String to) {
		return String.format("cp %s %s", quote(from), quote(to));
	}

	public String getSystemPartitionMountCommand(boolean writable) {
		return String.format("mount -o remount,%s /system", writable ? "rw" : "ro");
	}

	public String getRemoveFileCommand(String pathname, boolean recursive) {
		// With -f a file that is already gone isn't an error.
		return String.format("rm %s %s", recursive ? "-rf" : "-f", quote(pathname));
	}

	public String getRebootCommand() {
		return "reboot";
	}

	public synchronized boolean isTarCommandAvailable() {
		if (iTarCommandAvailable == null) {
			List<String> commands = new ArrayList<String>();
			commands.add(TAR_COMMAND);
			// Found once per instance and kept, so a tar installed later isn't seen.
			iTarCommandAvailable = getMissingCommands(commands).isEmpty();
		}
		return iTarCommandAvailable;
	}

	/**
	 * Asks a plain shell for each command; one that it can't find, or every one when no shell
	 * starts, is missing.
	 */
	public List<String> getMissingCommands(List<String> commands) {
		List<String> missing = new ArrayList<String>(commands);
		ShellProcess shellProcess = new ShellProcess(iContext, ShellProcess.RootMode.ROOT_NOT_NEEDED);
		if (shellProcess.connect()) {
			try {
				ShellProcess.ShellProcessExecutor executor = shellProcess.getShellProcessExecutor();
				for (String command : commands) {
					// "command -v" prints where a found command is; a success with no output still
					// counts as missing.
					if (executor.execute(String.format("command -v %s", quote(command))) && (executor.getStandardOutput() != null)) missing.remove(command);
				}
			} finally {
				shellProcess.disconnect();
			}
		}
		return missing;
	}
}
