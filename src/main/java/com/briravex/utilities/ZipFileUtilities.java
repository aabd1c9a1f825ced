package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtilities {
	/**
	 * Asked for each entry of an archive being unpacked: whether to extract it to the given path,
	 * and, once extracted, whether it was restored correctly.
	 */
	public interface OnWorkingWithEntryFile {
		boolean onEntryFileLocated(String zipFilePath, String contentFilePath);
		boolean onEntryFileRestored(String zipFilePath, String contentFilePath);
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		// Copies until read returns -1 at the end; neither stream is closed here, the callers
		// close them.
		byte[] buffer = new byte[65536];
		int count;
		while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
	}

	/**
	 * Writes each file under its entry name (entries maps entry names to file paths).
	 */
	public static boolean createZip(String path, Map<String, String> entries) {
		// The output is closed on every path; a failure midway leaves a partial archive at path
		// and gives false.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
			// Entries are written in the map's iteration order.
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				// A source file that can't be read stops the whole archive.
				try (InputStream in = new FileInputStream(entry.getValue())) { copy(in, out); }
				out.closeEntry();
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
	}

	/**
	 * Reads every entry through, so a truncated or corrupted archive is refused.
	 */
	public static boolean isValid(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				// Each entry is read to its end, so damage anywhere in its data throws instead of
				// passing.
				try (InputStream in = zip.getInputStream(entries.nextElement())) { copy(in, OutputStream.nullOutputStream()); }
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
	}

	/**
	 * Extracts, below folder, the entries that the listener accepts; true when every extracted
	 * entry was restored.
	 */
	public static boolean unpackZip(String path, String folder, OnWorkingWithEntryFile listener) {
		boolean result = true;
		try (ZipFile zip = new ZipFile(path)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The entry name is taken as a path below folder.
				File target = new File(folder, entry.getName());
				// Directory entries are skipped; a file's folders come from mkdirs below. The
				// listener gets the target path first and the entry name second.
				if (entry.isDirectory() || !listener.onEntryFileLocated(target.getPath(), entry.getName())) continue;
				// mkdirs also gives false when the folders exist, so its result is ignored; a real
				// failure shows when the file is opened.
				target.getParentFile().mkdirs();
				// Both streams close before the listener checks the restored file.
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) { copy(in, out); }
				// A failed entry doesn't stop the loop: later entries are still extracted, but the
				// result stays false.
				result &= listener.onEntryFileRestored(target.getPath(), entry.getName());
			}
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			// Files extracted before the exception stay on disk.
			result = false;
		}
		return result;
	}
}
