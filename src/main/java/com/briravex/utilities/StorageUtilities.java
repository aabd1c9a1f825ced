/*
 * Builds a list of external storage directories: the default external storage if mounted, plus
 * directories under /mnt and /storage whose lowercase names start with a known sdcard prefix.
 * Paths are canonicalised and deduplicated, can be limited to writable ones, and can be filtered
 * by asking a non-root shell whether each path is a directory.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtilities {
	private static final String[] MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS = { "/mnt", "/storage" };
	private static final String[] VALID_SDCARD_PREFIXES = { "sdcard", "extsdcard", "external_sd" };

	private static ArrayList<String> removeNotShellAvailablePathnames(Context context, ArrayList<String> externalStorageLocationsFiles) {
		ShellProcess shellProcess = new ShellProcess(context, ShellProcess.RootMode.ROOT_NOT_NEEDED);
		// If the shell cannot start, the list is returned unfiltered.
		if (shellProcess.connect()) {
			try {
				ShellProcess.ShellProcessExecutor shellProcessExecutor = shellProcess.getShellProcessExecutor();
				// Walking backwards lets remove(i) run without shifting entries not yet checked.
				for (int i = externalStorageLocationsFiles.size() - 1; i >= 0; i--) {
					if (!new ShellFile(externalStorageLocationsFiles.get(i)).isDirectory(shellProcessExecutor)) externalStorageLocationsFiles.remove(i);
				}
			} catch (Exception e) {
				LogUtilities.show(StorageUtilities.class, e);
			} finally {
				shellProcess.disconnect();
			}
		}
		return externalStorageLocationsFiles;
	}

	public static ArrayList<String> getAvailableMountPoints(Context context, boolean onlyWritableStorages, boolean removeNotShellValid) throws Exception {
		ArrayList<String> result = new ArrayList<String>(); String mountPoint; File storageFile;
		storageFile = Environment.getExternalStorageDirectory();
		if (storageFile != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Canonical paths let symlinked aliases of the same mount match in the duplicate check
			// below.
			mountPoint = storageFile.getCanonicalFile().getCanonicalPath();
			LogUtilities.show(StorageUtilities.class, String.format("Default external storage is pointing to: %s", mountPoint));
			result.add(mountPoint);
		}
		for (String root : MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS) {
			File rootFile = new File(root);
			File[] mountPointFiles = rootFile.exists() ? rootFile.listFiles() : null;
			if (mountPointFiles != null) {
				for (File mountPointFile : mountPointFiles) {
					if (mountPointFile.isDirectory() && (!onlyWritableStorages || mountPointFile.canWrite())) {
						String name = mountPointFile.getName().toLowerCase();
						for (String prefix : VALID_SDCARD_PREFIXES) {
							if (name.startsWith(prefix)) {
								mountPoint = mountPointFile.getCanonicalFile().getCanonicalPath();
								// Skips a path already added, such as the default storage reached
								// again through /mnt or /storage.
								if (result.indexOf(mountPoint) == -1) {
									LogUtilities.show(StorageUtilities.class, String.format("Adding external storage pointing to: %s", mountPoint));
									result.add(mountPoint);
								}
							}
						}
					}
				}
			}
		}
		LogUtilities.show(StorageUtilities.class, String.format("Returning %d external storage mountpoints", result.size()));
		return removeNotShellValid ? removeNotShellAvailablePathnames(context, result) : result;
	}
}
