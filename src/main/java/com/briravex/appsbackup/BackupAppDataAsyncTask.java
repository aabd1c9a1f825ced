/*
 * Backs up or restores the app's own preferences and database files as one zip archive on a
 * background thread. doInBackground hands the task to EnhancedDatabase.acquireLock as its lock
 * callback, and onDatabaseLockAcquired then picks the zip-building path or the unpack path by the
 * operation code. For the unpack path, unpackZip gets the task as its per-entry callback, so
 * onEntryFileLocated and onEntryFileRestored run for the archive's entries. The operated flags and
 * the restored-file count are filled during that work, never reset, and read afterwards to decide
 * the result, which is broadcast for either operation.
 */
package com.briravex.appsbackup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ZipFileUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BackupAppDataAsyncTask extends AsyncTask<Void,Void,Boolean> implements EnhancedDatabase.OnDatabaseLockAcquiredCallback, ZipFileUtilities.OnWorkingWithEntryFile {
	public static final String ACTION_BACKUP_RESTORED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_RESTORED";
	public static final String ACTION_OPERATION_ENDED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_ENDED";
	public static final String EXTRA_OPERATION = "operation";
	public static final String EXTRA_RESULT = "result";

	public static final int BACKUP_DATA = 1;
	public static final int RESTORE_DATA = 2;
	/**
	 * The archive written by a backup and read by a restore.
	 */
	protected final File iFile;
	
	private final Context iContext;
    private final boolean iOperateAppDataSettings;
    /**
     * Set on backup once preferences were exported, and on restore once the preferences entry was
     * seen; doInBackground requires it whenever settings were requested.
     */
    private boolean iAppDataSettingsOperated = false;
    private final boolean iOperateAppBackupsHistory;
    /**
     * On backup this becomes true only for a file named exactly DATABASE_NAME, so companion files
     * with longer names alone do not satisfy it.
     */
    private boolean iAppBackupsHistoryOperated = false;
    /**
     * Counts recognized archive entries, requested or not; a restore needs at least two.
     */
    private int iRestoredFilesCount = 0;
	protected final int iOperation;
	
	public BackupAppDataAsyncTask(Context context, File file, int operation, boolean operateAppDataSettings, boolean operateAppBackupsHistory) {
		iContext = context;
		iFile = file;
		iOperation = operation;
		iOperateAppDataSettings = operateAppDataSettings;
		iOperateAppBackupsHistory = operateAppBackupsHistory;
	}

	public BackupAppDataAsyncTask(Context context, File file) {
		this(context, file, BACKUP_DATA, true, true);
	}

	public BackupAppDataAsyncTask(Context context, File file, boolean operateAppDataSettings, boolean operateAppBackupsHistory) {
		this(context, file, RESTORE_DATA, operateAppDataSettings, operateAppBackupsHistory);
	}

	protected Context getContext() { return iContext; }
	
	/**
	 * Maps zip entry names to source paths (preferences under files/, every database-directory
	 * file whose name starts with DATABASE_NAME under databases/) and then writes and validates
	 * the zip.
	 */
	private boolean onBackupRequired() throws Exception {
		boolean result = false;
		// Created even when settings are not requested; the finally block deletes it in every
		// case.
		File file = File.createTempFile("preferences", null);
		try {
			Map<String,String> files = new HashMap<String,String>();
			if (iOperateAppDataSettings) {
				if (ApplicationPreferences.backup(getContext(), file.getPath())) {
					files.put("files/preferences.xml", file.getPath());
					iAppDataSettingsOperated = true;
				} else throw new Exception("Can't backup preferences");
			}
			if (iOperateAppBackupsHistory) {
				File[] databases = getContext().getDatabasePath(Database.DATABASE_NAME).getParentFile().listFiles();
				if (databases != null) for(File database : databases) {
					if (database.getName().startsWith(Database.DATABASE_NAME)) {
						files.put(String.format("databases/%s", database.getName()), database.getPath());
						iAppBackupsHistoryOperated |= database.getName().equals(Database.DATABASE_NAME);
					}
				}
			}
			// Any earlier archive is removed first so createZip starts from an empty path.
			iFile.delete();
			iFile.getParentFile().mkdirs();
			result = ZipFileUtilities.createZip(iFile.getPath(), files);
			if (result) result = ZipFileUtilities.isValid(iFile);
			// The backup time is recorded only after the written archive passes isValid.
			if (result) ApplicationPreferences.putLong(getContext(), "last-app-data-backup-time", System.currentTimeMillis());
		} catch (Exception e) {
			LogUtilities.show(this, e);
			result = false;
		} finally {
			file.delete();
		}
		return result;
	}

	@Override
	public boolean onEntryFileLocated(String zipFilePath, String contentFilePath) {
		if (contentFilePath.equals("files/preferences.xml")) {
			iRestoredFilesCount++;
			iAppDataSettingsOperated = true;
			return iOperateAppDataSettings;
		}
		if (contentFilePath.equals(String.format("databases/%s", Database.DATABASE_NAME))) {
			iRestoredFilesCount++;
			iAppBackupsHistoryOperated = true;
			return iOperateAppBackupsHistory;
		}
		// The trailing dash keeps the exact main database name for the branch above, while names
		// such as DATABASE_NAME plus "-suffix" land here and leave the history flag untouched.
		if (contentFilePath.startsWith(String.format("databases/%s-", Database.DATABASE_NAME))) {
			iRestoredFilesCount++;
			return iOperateAppBackupsHistory;
		}
		return false;
	}

	@Override
	public boolean onEntryFileRestored(String zipFilePath, String contentFilePath) {
		if (contentFilePath.equals("files/preferences.xml")) {
			boolean result = ApplicationPreferences.restore(getContext(), zipFilePath);
			new File(zipFilePath).delete();
			return result;
		}
		return true;
	}

	private boolean onRestoreRequired() {
		boolean result = ZipFileUtilities.isValid(iFile);
		// Unpacks into the parent of getFilesDir, so entry names starting with files/ and
		// databases/ resolve to those folders under that directory.
		if (result) result = ZipFileUtilities.unpackZip(iFile.getPath(), getContext().getFilesDir().getParentFile().getPath(), this);
		// For example, an archive holding only files/preferences.xml counts one entry and fails
		// even though unpacking succeeded.
		if (result) result = iRestoredFilesCount >= 2;
		// Sent whatever the result, so listeners can reload after any restore attempt.
		getContext().sendBroadcast(new Intent(ACTION_BACKUP_RESTORED));
		return result;
	}

	@Override
	public boolean onDatabaseLockAcquired() {
		try {
			if (iOperation == BACKUP_DATA) return onBackupRequired();
			else if (iOperation == RESTORE_DATA) return onRestoreRequired();
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	@Override
	protected Boolean doInBackground(Void... parameters) {
		long t = System.currentTimeMillis();
		boolean result = true;
		// With neither option requested the lock is never taken and the result stays true, but the
		// end broadcast still goes out.
		if (iOperateAppDataSettings || iOperateAppBackupsHistory) {
			result = EnhancedDatabase.acquireLock(this);
			// A requested part must also have been handled: a restore of settings from an archive
			// without the preferences entry returns false even if the lock step succeeded.
			if (iOperateAppDataSettings) result = result && iAppDataSettingsOperated;
			if (iOperateAppBackupsHistory) result = result && iAppBackupsHistoryOperated;
		}
		getContext().sendBroadcast(new Intent(ACTION_OPERATION_ENDED).putExtra(EXTRA_OPERATION, iOperation).putExtra(EXTRA_RESULT, result));
		LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - t));
		return result;
	}
}
