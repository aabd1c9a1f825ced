/*
 * Runs as an Android service that uses a root shell to copy chosen app data folders into a backup
 * folder, and to copy a backup back into an app's data folder. The work is driven by per-package
 * state rows in a database. onCreate reads one-time flags, cancels the pending alarm and posts a
 * delayed handler message. doProcess then checks that the shell commands exist and that a run is
 * due before it asks for root. Once root is granted, MainServiceProcessTask walks the rows oldest
 * first on a background thread, copies only files whose md5 sums differ, appends an outcome row
 * per package and stops the service. onDestroy then schedules the next alarm, and static helpers
 * let other code add state rows, request a restore or reschedule after boot or upgrade.
 */
package com.briravex.appsbackup.data;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.NotificationsDispatcher;
import com.briravex.appsbackup.R;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.ShellFile;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ShellProcess.RootMode;
import com.briravex.utilities.ShellProcess.RootShellProcessConnectorTask;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.WakeLockUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The root shell request started in doProcess reports back through onRootPermissionsGranted or
 * onRootPermissionsDenied, and each path ends in stopSelf.
 */
public class MainService extends Service implements RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * These two values go out as EXTRA_OPERATION on the ACTION_SERVICE_ENDED broadcast, chosen by
	 * iRestoringData.
	 */
	public static final String BACKUP_OPERATION = "backup";
	public static final String RESTORE_OPERATION = "restore";
	
	/**
	 * The integer codes stored in each package's database rows. Negative codes and 203 mark list
	 * membership, 1 to 15 are backup outcomes and 301 to 304 are restore requests and outcomes.
	 * The static helpers map a code to text, an icon or a background colour.
	 */
	public static class State {
		public static final int STATE_BACKUP_ADDED_TO_LIST = -1;
		public static final int STATE_BACKUP_FORCED_BY_USER = -2;
		public static final int STATE_BACKUP_EXISTS_IN_FOLDER = -4;
		public static final int STATE_PACKAGE_REMOVED_FROM_LIST = 203;
		
		public static final int STATE_BACKUP_OK = 1;
		public static final int STATE_BACKUP_PARTIALLY_OK = 2;
		public static final int STATE_BACKUP_ERROR = 3;
		public static final int STATE_BACKUP_ERROR_NO_FOLDER_SET = 11;
		public static final int STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES = 12;
		public static final int STATE_BACKUP_ERROR_CANT_LOCATE_APP = 14;
		public static final int STATE_BACKUP_ERROR_NO_APP_FOLDERS_SET = 15;
		
		public static final int STATE_DATA_RESTORE_REQUESTED_BY_USER = 301;
		public static final int STATE_DATA_RESTORED_BY_USER_REQUEST = 302;
		public static final int STATE_DATA_RESTORED_BY_USER_REQUEST_PARTIALLY = 303;
		public static final int STATE_DATA_RESTORED_BY_USER_REQUEST_ERROR = 304;
				
		/**
		 * Appends a row stamped with the current time, then broadcasts
		 * ACTION_PACKAGE_STATUS_CHANGED for the package. If the database write throws, the
		 * broadcast is skipped as well, and the exception is only logged.
		 */
		private static void set(Context context, Database database, String packageName, int state, String backupDataPathName, int correctCopiedFiles, int buggyCopiedFiles) {
			try { 
				database.Data.add(packageName, state, System.currentTimeMillis(), backupDataPathName, correctCopiedFiles, buggyCopiedFiles);
				context.sendBroadcast(new Intent(ACTION_PACKAGE_STATUS_CHANGED).putExtra(EXTRA_PACKAGE_ID, packageName));
			} catch (Exception e) { LogUtilities.show(MainService.class, e); }
		}
		/**
		 * Used for error and list states, which carry no path and zero counts.
		 */
		private static void set(Context context, Database database, String packageName, int state) { set(context, database, packageName, state, null, 0, 0); }
    	
    	/**
    	 * Codes not listed here, such as 0, give null, so callers must handle a missing text.
    	 */
    	public static String toString(Context context, int state) {
    		switch(state) {
    			case STATE_BACKUP_ADDED_TO_LIST:
    			case STATE_BACKUP_FORCED_BY_USER: return context.getString(R.string.package_added_to_list);
    			case STATE_BACKUP_EXISTS_IN_FOLDER: return context.getString(R.string.package_backup_exists_in_folder);
    			case STATE_PACKAGE_REMOVED_FROM_LIST: return context.getString(R.string.package_removed_from_list);
    			case STATE_DATA_RESTORE_REQUESTED_BY_USER: return context.getString(R.string.package_data_restore_requested_by_user);
    			case STATE_DATA_RESTORED_BY_USER_REQUEST: return context.getString(R.string.package_data_restored_by_user_request);
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_PARTIALLY: return context.getString(R.string.package_data_restored_by_user_request_partially_ok);
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_ERROR: return context.getString(R.string.package_data_restored_by_user_request_error);
    			case STATE_BACKUP_OK: return context.getString(R.string.backup_ok);
    			case STATE_BACKUP_PARTIALLY_OK: return context.getString(R.string.backup_partially_ok);
    			case STATE_BACKUP_ERROR: return context.getString(R.string.backup_error);
    			case STATE_BACKUP_ERROR_CANT_LOCATE_APP: return context.getString(R.string.backup_error_cant_locate_apk);
    			case STATE_BACKUP_ERROR_NO_FOLDER_SET: return context.getString(R.string.backup_error_not_backup_folder_set);
    			case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES: return context.getString(R.string.backup_error_not_root_privileges);
    			case STATE_BACKUP_ERROR_NO_APP_FOLDERS_SET: return context.getString(R.string.backup_error_not_app_folders_set);
    		}
    		return null;
    	}

    	/**
    	 * True only for codes 1, 2, 3, 302, 303 and 304, the outcome rows whose copied-file counts
    	 * were actually filled in.
    	 */
    	public static boolean hasSignificantNumbers(int state) { return refersToBackupOperation(state) || refersToRestoreOperation(state); }
    	
    	/**
    	 * Picks one of four strings by whether each count is above zero. The "big" variants are
    	 * used when a member list is given. For example, a backup with 5 correct and 0 buggy files
    	 * picks the "correctly copied, no buggy" text. Every variant receives the same three
    	 * format arguments, so the members text is passed even when it is null.
    	 */
    	public static String toString(Context context, boolean backupOperation, int correctCopiedFiles, int buggyCopiedFiles, String members) {
			int resId;
			if (members != null && ! members.isEmpty()) {
    			if (buggyCopiedFiles > 0 && correctCopiedFiles > 0) resId = (backupOperation ? R.string.there_are_data_backup_created_with_correctly_copied_files_and_buggy_copied_files_big : R.string.there_are_data_restored_with_correctly_copied_files_and_buggy_copied_files_big);
    			else if (buggyCopiedFiles > 0) resId = (backupOperation ? R.string.there_are_data_backup_created_with_no_correctly_copied_files_and_buggy_copied_files_big : R.string.there_are_data_restored_with_no_correctly_copied_files_and_buggy_copied_files_big);
    			else if (correctCopiedFiles > 0) resId = (backupOperation ? R.string.there_are_data_backup_created_with_correctly_copied_files_and_no_buggy_copied_files_big : R.string.there_are_data_restored_with_correctly_copied_files_and_no_buggy_copied_files_big);
    			else resId = (backupOperation ? R.string.there_are_data_backup_created_with_no_correctly_copied_files_and_no_buggy_copied_files_big : R.string.there_are_data_restored_with_no_correctly_copied_files_and_no_buggy_copied_files_big);
    			return context.getString(resId, correctCopiedFiles, buggyCopiedFiles, members);
			}
			if (buggyCopiedFiles > 0 && correctCopiedFiles > 0) resId = (backupOperation ? R.string.there_are_data_backup_created_with_correctly_copied_files_and_buggy_copied_files : R.string.there_are_data_restored_with_correctly_copied_files_and_buggy_copied_files);
			else if (buggyCopiedFiles > 0) resId = (backupOperation ? R.string.there_are_data_backup_created_with_no_correctly_copied_files_and_buggy_copied_files : R.string.there_are_data_restored_with_no_correctly_copied_files_and_buggy_copied_files);
			else if (correctCopiedFiles > 0) resId = (backupOperation ? R.string.there_are_data_backup_created_with_correctly_copied_files_and_no_buggy_copied_files : R.string.there_are_data_restored_with_correctly_copied_files_and_no_buggy_copied_files);
			else resId = (backupOperation ? R.string.there_are_data_backup_created_with_no_correctly_copied_files_and_no_buggy_copied_files : R.string.there_are_data_restored_with_no_correctly_copied_files_and_no_buggy_copied_files);
			return context.getString(resId, correctCopiedFiles, buggyCopiedFiles, members);
    	}
    	/**
    	 * The state decides the wording only through refersToBackupOperation, so any code other
    	 * than 1, 2 or 3 gets the restore wording.
    	 */
    	public static String toString(Context context, int state, int correctCopiedFiles, int buggyCopiedFiles, String members) { return toString(context, refersToBackupOperation(state), correctCopiedFiles, buggyCopiedFiles, members); }
    	public static String toString(Context context, boolean backupOperation, int correctCopiedFiles, int buggyCopiedFiles) { return toString(context, backupOperation, correctCopiedFiles, buggyCopiedFiles, null); }
    	public static String toString(Context context, int state, int correctCopiedFiles, int buggyCopiedFiles) { return toString(context, refersToBackupOperation(state), correctCopiedFiles, buggyCopiedFiles, null); }
    	
    	/**
    	 * Returns a drawable resource id, not a colour. Unlisted codes fall back to
    	 * primary_color_circle, and an existing backup shares green with a successful one.
    	 */
    	public static int getIconBackgroundColor(Context context, int state) {
    		switch(state) {
    			case STATE_BACKUP_ADDED_TO_LIST: return R.drawable.blue_circle;
    			case STATE_BACKUP_FORCED_BY_USER: return R.drawable.light_blue_circle;
    			case STATE_BACKUP_EXISTS_IN_FOLDER: return R.drawable.green_circle;
    			case STATE_PACKAGE_REMOVED_FROM_LIST: return R.drawable.black_circle;
    			case STATE_DATA_RESTORE_REQUESTED_BY_USER: return R.drawable.light_fuchsia_circle;
    			case STATE_DATA_RESTORED_BY_USER_REQUEST: return R.drawable.fuchsia_circle;
    			case STATE_BACKUP_OK: return R.drawable.green_circle;
    			case STATE_BACKUP_PARTIALLY_OK:
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_PARTIALLY: return R.drawable.light_red_circle;
    			case STATE_BACKUP_ERROR:
    			case STATE_BACKUP_ERROR_CANT_LOCATE_APP:
    			case STATE_BACKUP_ERROR_NO_FOLDER_SET:
    			case STATE_BACKUP_ERROR_NO_APP_FOLDERS_SET:
    			case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES:
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_ERROR: return R.drawable.red_circle;
    		}
    		return R.drawable.primary_color_circle;
    	}

    	/**
    	 * Every code except 203 counts as enabled, including the error and restore codes.
    	 */
    	public static boolean isBackupEnabled(int state) { return (state != STATE_PACKAGE_REMOVED_FROM_LIST); }

    	/**
    	 * Only the three backup outcome codes count here. The backup error codes 11 to 15 do not,
    	 * so they get the restore wording in toString.
    	 */
    	private static boolean refersToBackupOperation(int state) {
    		if (state == STATE_BACKUP_OK) return true;
    		else if (state == STATE_BACKUP_PARTIALLY_OK) return true;
    		else return (state == STATE_BACKUP_ERROR);
    	}
    	
    	private static boolean refersToRestoreOperation(int state) {
    		switch(state) {
    			case STATE_DATA_RESTORED_BY_USER_REQUEST:
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_PARTIALLY:
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_ERROR:
    				return true;
    		}
    		return false;
    	}

    	/**
    	 * Unknown codes return 0, which is not a valid drawable, so callers must check for it.
    	 */
    	public static int toIcon(int state) {
    		switch(state) {
    			case STATE_BACKUP_ADDED_TO_LIST: return R.drawable.state_added;
    			case STATE_BACKUP_FORCED_BY_USER: return R.drawable.state_added_by_user;
    			case STATE_BACKUP_EXISTS_IN_FOLDER: return R.drawable.state_exists_in_folder;
    			case STATE_PACKAGE_REMOVED_FROM_LIST: return R.drawable.state_stop;
    			case STATE_DATA_RESTORE_REQUESTED_BY_USER: return R.drawable.state_restoring;
    			case STATE_DATA_RESTORED_BY_USER_REQUEST: return R.drawable.state_restored;
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_PARTIALLY: return R.drawable.state_error;
    			case STATE_DATA_RESTORED_BY_USER_REQUEST_ERROR: return R.drawable.state_fatal_error;
    			case STATE_BACKUP_OK: return R.drawable.state_saved;
    			case STATE_BACKUP_PARTIALLY_OK: return R.drawable.state_error;
    			case STATE_BACKUP_ERROR: return R.drawable.state_fatal_error;
    			case STATE_BACKUP_ERROR_NO_FOLDER_SET: return R.drawable.state_folder_not_set;
    			case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES: return R.drawable.state_no_root_privileges;
    			case STATE_BACKUP_ERROR_CANT_LOCATE_APP: return R.drawable.state_error;
    			case STATE_BACKUP_ERROR_NO_APP_FOLDERS_SET: return R.drawable.state_folder_not_set;
    		}
    		return 0;
    	}
	}
	
	/**
	 * getNeededShellCommands reports these base names. MKDIRS_COMMAND adds -p, so missing parent
	 * folders are created and an existing folder is not an error.
	 */
	private static final String MKDIR_COMMAND = "mkdir";
	private static final String MKDIRS_COMMAND = MKDIR_COMMAND + " -p";
	private static final String CP_COMMAND = "cp";
	private static final String RM_COMMAND = "rm";
	private static final String TOUCH_COMMAND = "touch";
	private static final String CHOWN_COMMAND = "chown";
	private static final String CHMOD_COMMAND = "chmod";
	
	/**
	 * Delays in milliseconds. A restore request runs 1 s after it is made, and doProcess runs 250
	 * ms after onCreate. A failed run retries after one hour, and runs after boot or upgrade are
	 * scheduled 5 minutes out.
	 */
	private static final long START_SERVICE_DELAY = 1000;
	private static final long START_SERVICE_INTERNAL_DELAY = 250;
	private static final long START_SERVICE_TIME_AFTER_FAIL_DELAY = 60 * 60 * 1000;
	private static final long START_SERVICE_AFTER_BOOT_DELAY = 5 * 60 * 1000;
	private static final long START_SERVICE_AFTER_UPGRADE_DELAY = 5 * 60 * 1000;

	/**
	 * Broadcast actions: started from onPreExecute, status changed for each row written by
	 * State.set, ended with the counts from onPostExecute, and next-alarm changed whenever the
	 * alarm is set or cancelled.
	 */
	public static final String ACTION_SERVICE_STARTED = MainService.class.getName() + ".SERVICE_STARTED";
	public static final String EXTRA_OPERATION = "operation";
	public static final String EXTRA_CORRECTLY_COPIED_FILES = "correctly-copied-files";
	public static final String EXTRA_BUGGY_COPIED_FILES = "buggy-copied-files";
	public static final String ACTION_PACKAGE_STATUS_CHANGED = MainService.class.getName() + ".PACKAGE_STATUS_CHANGED";
	public static final String EXTRA_PACKAGE_ID = "package-id";
	public static final String ACTION_SERVICE_ENDED = MainService.class.getName() + ".SERVICE_ENDED";
	public static final String ACTION_NEXT_ALARM_CHANGED = MainService.class.getName() + ".NEXT_ALARM_CHANGED";
	/**
	 * These three flag keys are read through getOneTimeBoolean in onCreate. restoreData writes the
	 * restore flags and onBootCompleted removes all three.
	 */
	public static final String FORCE_BACKUP_IN_NEXT_EXECUTION_KEY = "force-data-backup-in-next-service-execution";
	public static final String FORCE_RESTORE_IN_NEXT_EXECUTION_KEY = "force-data-restore-in-next-service-execution";
	public static final String SKIP_FORCE_STOP_APP_IN_RESTORE_KEY = "skip-force-stop-app-in-restore";
	/**
	 * NEXT_ALARM_TIME_KEY holds the scheduled start in epoch milliseconds. LAST_RUN_TIME_KEY is
	 * written only when a backup task ends with no failed copies, and needsToBeRun compares
	 * against it.
	 */
	public static final String NEXT_ALARM_TIME_KEY = "next-automatic-data-backup-time";
	public static final String LAST_RUN_TIME_KEY = "last-data-backup-time";
	/**
	 * Holds the names of packages whose backup copied or failed at least one file; it feeds the
	 * summary notification. It is removed by onActivityShowed, or through NotificationsDispatcher
	 * when the notification is dismissed.
	 */
	private static final String RECENTLY_UPDATED_PACKAGES_KEY = "recently-data-updated-packages";
	
	/**
	 * 201 is used for the foreground notification and 202 for the summary notification. 203 and
	 * 204 are used only as PendingIntent request codes in showActiveOperationsNotification.
	 */
	private static final int SERVICE_NOTIFICATION_ID = 201;
    private static final int NOTIFICATION_ID = 202;
    /**
     * Both fields are static, so they outlive a single service instance. iHandler is pointed at
     * whichever instance is current, and iRunnable gates every startService call in the process.
     */
    private static MainServiceHandler iHandler = null;
    private static boolean iRunnable = true;
    
    /**
     * Copied from the one-time preferences in onCreate and read on both the main and background
     * threads.
     */
    private boolean iForceBackupInNextExecution;
    private boolean iRestoringData;
    private boolean iSkipForceStopAppInRestore;

    private ShellProcess iShellProcess;
    /**
     * iTaskExecuted turns true only once doProcess starts the root connection, and
     * iProcessEndedWithoutErrors is set in onPostExecute. onDestroy uses the pair to decide
     * between a one-hour retry and the next daily time.
     */
    private boolean iTaskExecuted = false;
	private boolean iProcessEndedWithoutErrors = false;
    /**
     * Stays null unless the wake-lock preference is on, which is why onDestroy checks it before
     * releasing.
     */
    private WakeLock iWakeLock = null;
    
    @Override
	public void onCreate() {
    	super.onCreate();
    	// On Android O and later, startService uses startForegroundService, and such a service
    	// must call startForeground promptly.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(SERVICE_NOTIFICATION_ID, getNotification());
    	iShellProcess = new ShellProcess(this, RootMode.ROOT_REQUIRED);
		// One handler is shared by all instances. setOwner redirects its delayed message to this
		// instance, and onDestroy detaches it again.
		if (iHandler == null) iHandler = new MainServiceHandler();
    	iHandler.setOwner(this);
    	// The service is running now, so the stored alarm is dropped. onDestroy always schedules
    	// the next one.
    	cancelAlarms();
    	// The restore flag switches the whole run into restore mode: backup rows are skipped, and
    	// success is not recorded as a last run.
    	iRestoringData = ApplicationPreferences.getOneTimeBoolean(this, FORCE_RESTORE_IN_NEXT_EXECUTION_KEY, false);
    	iSkipForceStopAppInRestore = ApplicationPreferences.getOneTimeBoolean(this, SKIP_FORCE_STOP_APP_IN_RESTORE_KEY, false);
    	iForceBackupInNextExecution = ApplicationPreferences.getOneTimeBoolean(this, FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, false);
    	LogUtilities.show(this, "Class created");
    	if (ApplicationPreferences.getBoolean(this, "acquire-wakelock-when-running-in-background", ApplicationPreferences.ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_DEFAULT)) {
    		iWakeLock = WakeLockUtilities.acquire(this, PowerManager.PARTIAL_WAKE_LOCK, MainService.class.getName());
    	}
	    // doProcess is posted to the handler instead of being called here, so it runs after
	    // onCreate has returned.
	    iHandler.sendEmptyMessageDelayed(MainServiceHandler.DO_PROCESS_PENDING_BACKUPS, START_SERVICE_INTERNAL_DELAY);
	}
	
	@Override
	public void onDestroy() {
        iShellProcess.disconnect();
		iHandler.unsetOwner(this);
		long nextAlarmTime = 0;
		// A restore run, or a run that never reached the root request, leaves nextAlarmTime at 0
		// and falls through to the next daily time.
		if (! iRestoringData) {
			if (iTaskExecuted) {
				// Example: a backup run that ends at 10:00 with 2 failed copies reschedules for
				// 11:00. If root was denied, onPostExecute never ran, so the flag is still false
				// and the same one-hour retry applies.
				if (! iProcessEndedWithoutErrors) nextAlarmTime = (System.currentTimeMillis() + START_SERVICE_TIME_AFTER_FAIL_DELAY);
				else {
					nextAlarmTime = 0;
					ApplicationPreferences.putLong(this, LAST_RUN_TIME_KEY, System.currentTimeMillis());
				}
			}
		}
		// createNextAlarm turns 0 into the next configured daily time.
		createNextAlarm(this, nextAlarmTime);
		if (iWakeLock != null) iWakeLock.release();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	/**
	 * Builds the ongoing notification required for foreground running, at minimum priority on the
	 * "background-service" channel. Tapping it opens MainActivity.
	 */
	private Notification getNotification() {
    	Notification.Builder builder = new Notification.Builder(this);
		builder.setContentText(getString(R.string.performing_apps_data_backup));
		builder.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.performing_apps_data_backup)));
		builder.setSmallIcon(R.drawable.stat_notify_background_process);
    	builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("background-service");
    	return builder.build();
	}
	
	/**
	 * A time of 0 means the next occurrence of the configured daily backup time. The time is
	 * stored, an alarm keyed by this class name is scheduled, and listeners are told through
	 * ACTION_NEXT_ALARM_CHANGED.
	 */
	private static void createNextAlarm(Context context, long nextAlarmTime) {
	    if (nextAlarmTime == 0) nextAlarmTime = DateTimeUtilities.getNextDayTimeHour(ApplicationPreferences.getString(context, "automatic-data-backup-time", ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT));
		ApplicationPreferences.putLong(context, NEXT_ALARM_TIME_KEY, nextAlarmTime);
		EnhancedAlarmsReceiver.scheduleAtTime(context, MainService.class.getName(), null, nextAlarmTime);
		context.sendBroadcast(new Intent(ACTION_NEXT_ALARM_CHANGED));
	}

	/**
	 * Undoes createNextAlarm: removes the stored time, cancels the alarm with the same key and
	 * broadcasts the change.
	 */
	private void cancelAlarms() {
		ApplicationPreferences.removeKey(this, NEXT_ALARM_TIME_KEY);
	    EnhancedAlarmsReceiver.cancel(this, MainService.class.getName());
	    sendBroadcast(new Intent(ACTION_NEXT_ALARM_CHANGED));
	}
	
	/**
	 * A forced backup runs even when the service is disabled. Otherwise it runs when there is no
	 * last run, when the last run is over 24 hours old, or when the last run came before todayHour
	 * and todayHour has passed. Example: if todayHour is 03:00 today and the last run was 23:00
	 * yesterday, the check passes at 08:00 but fails at 02:00.
	 */
	private boolean needsToBeRun() {
		if (iForceBackupInNextExecution) return true;
		if (ApplicationPreferences.getBoolean(this, "data-backup-service-enabled", ApplicationPreferences.DATA_BACKUP_SERVICE_ENABLED_DEFAULT)) {
			long lastRunTime = ApplicationPreferences.getLong(this, LAST_RUN_TIME_KEY, 0);
			if (lastRunTime == 0) return true;
			else if ((lastRunTime + 24 * 60 * 60 * 1000L) < System.currentTimeMillis()) return true;
			else {
				long todayHour = DateTimeUtilities.getCurrentDayTimeHour(ApplicationPreferences.getString(this, "automatic-data-backup-time", ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT));
				return ((lastRunTime < todayHour) && (todayHour < System.currentTimeMillis()));
			}
		}
		return false;
	}
	
	@Override
	public void onRootPermissionsGranted(ShellProcess shellProcess) {
		LogUtilities.show(this, "Root permissions granted");
		// Without an executor no copying can happen, so the service stops. iTaskExecuted is
		// already true, so onDestroy schedules the one-hour retry.
		ShellProcessExecutor shellProcessExecutor = shellProcess.getShellProcessExecutor();
		if (shellProcessExecutor != null) AsyncTaskUtilities.execute(new MainServiceProcessTask(shellProcessExecutor));
		else {
			LogUtilities.show(this, "Can't start shell process executor object");
			stopSelf();
		}
	}
	
	@Override
	public void onRootPermissionsDenied() {
	    LogUtilities.show(this, "Can't get root permissions");
		// Because doProcess set iTaskExecuted before asking for root, a denial also leads
		// onDestroy to schedule the one-hour retry for backup runs.
		stopSelf();
	}
	
	/**
	 * Does all file work off the main thread. The Integer[2] result holds the correctly copied and
	 * failed-copy totals over every row handled in this run.
	 */
	private class MainServiceProcessTask extends AsyncTask<Void, Void, Integer[]> {
		private final ShellProcessExecutor iShellProcessExecutor;
		
		MainServiceProcessTask(ShellProcessExecutor shellProcessExecutor) { iShellProcessExecutor = shellProcessExecutor; }
		
		private void showActiveOperationsNotification(int correctCopiedFiles, int buggyCopiedFiles, int processedPackagesCount, String processedApps) {
			Notification.Builder builder = new Notification.Builder(getBaseContext());
			builder.setDefaults(0);
			// The icon switches to the multiple-apps variant when more than one package is in the
			// recent list, not in this run alone.
			builder.setSmallIcon(processedPackagesCount > 1 ? R.drawable.stat_notify_data_backup_created_multiple : R.drawable.stat_notify_data_backup_created_one);
			builder.setContentTitle(getString(R.string.data_backup_activity_name));
			builder.setContentText(State.toString(getBaseContext(), true, correctCopiedFiles, buggyCopiedFiles));
			builder.setAutoCancel(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("data-backup-service");
			builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID+1, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
			// Dismissing the notification asks NotificationsDispatcher to remove the
			// recent-packages key, so the next summary starts from an empty list.
			builder.setDeleteIntent(PendingIntent.getBroadcast(getBaseContext(), NOTIFICATION_ID+2, new Intent(getBaseContext(), NotificationsDispatcher.class).setAction(NotificationsDispatcher.ACTION_REMOVE_SETTINGS_VALUE).putExtra("name", RECENTLY_UPDATED_PACKAGES_KEY), PendingIntent.FLAG_UPDATE_CURRENT));
			if (processedApps != null && ! processedApps.isEmpty()) builder.setStyle(new Notification.BigTextStyle().bigText(State.toString(getBaseContext(), true, correctCopiedFiles, buggyCopiedFiles, processedApps)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
		}
		
		/**
		 * A file is skipped only when both checksums exist and match. A missing source sum, or a
		 * destination that does not exist yet, forces the copy.
		 */
		private boolean needsToBeCopied(ShellProcessExecutor shellProcessExecutor, ShellFile source, ShellFile destination) {
			String sourceChecksum = source.md5sum(shellProcessExecutor);
			if (sourceChecksum == null) return true;
			else {
				String destinationChecksum = destination.md5sum(shellProcessExecutor);
				return ((destinationChecksum == null) || ! destinationChecksum.equals(sourceChecksum));
			}
		}
		
		/**
		 * Wraps the value in single quotes for the shell and turns each embedded quote into close,
		 * escaped quote, reopen. For example, it's becomes 'it'\''s'.
		 */
		private String quoteArgument(String argument) {
			return "'" + argument.replace("'", "'\\''") + "'";
		}

		private boolean copyFile(ShellProcessExecutor shellProcessExecutor, String source, String destination) {
			// Any error output counts as a failure even when execute returns true, so warnings
			// from cp are counted as buggy copies.
			return (shellProcessExecutor.execute(String.format("%s -R -f %s %s", CP_COMMAND, quoteArgument(source), quoteArgument(destination))) && shellProcessExecutor.getErrorOutput() == null);
		}

		/**
		 * mkdir -p also creates missing parents. The .nomedia file marks the folder so Android
		 * media scanning skips it. Neither command's result is checked.
		 */
		private void createFolder(ShellProcessExecutor shellProcessExecutor, String folder) {
    		shellProcessExecutor.execute(String.format("%s %s", MKDIRS_COMMAND, quoteArgument(folder)));
    		shellProcessExecutor.execute(String.format("%s %s", TOUCH_COMMAND, quoteArgument(folder + "/.nomedia")));
		}
		private void setOwner(ShellProcessExecutor shellProcessExecutor, String name, String user, String group) {
			// Skipped unless both user and group are given, so backup copies, which pass nulls,
			// keep whatever owner cp gives them.
			if (user != null && group != null) shellProcessExecutor.execute(String.format("%s %s.%s %s", CHOWN_COMMAND, user, group, quoteArgument(name)));
		}
		private void setPermissions(ShellProcessExecutor shellProcessExecutor, String filename, String permissions) {
			if (permissions != null) shellProcessExecutor.execute(String.format("%s %s %s", CHMOD_COMMAND, permissions, quoteArgument(filename)));
		}

		/**
		 * Recursively copies changed files and returns {copied, failed}. Unchanged files count in
		 * neither slot, and a folder that gives no listing yields {0, 0}. The destination folder
		 * is created lazily on the first file that needs copying. Owner and folder permissions
		 * apply only to folders that directly receive a copied file; parents made by mkdir -p keep
		 * their defaults. Example: a changed a.xml, an unchanged b.xml and a failing sub/c.db give
		 * {1, 1}.
		 */
		private int[] copyFiles(ShellProcessExecutor shellProcessExecutor, ShellFile source, ShellFile destination, String folderOwner, String folderGroup, String folderPermissions, String filePermissions) {
			int [] results = new int[] { 0, 0 };
			LogUtilities.show(this, String.format("Trying to backup files at %s", source.getPath()));
			List<ShellFile> files = source.listFiles(shellProcessExecutor);
			if (files != null) {
				boolean destinationFolderCreated = false; 
				for (ShellFile sourceFile:files) {
					ShellFile destinationFile = new ShellFile(destination, sourceFile.getFilename());
					if (sourceFile.isDirectory(shellProcessExecutor)) {
						LogUtilities.show(this, String.format("Entering subfolder at %s", sourceFile.getPath()));
						int[] partialResults = copyFiles(shellProcessExecutor, sourceFile, destinationFile, folderOwner, folderGroup, folderPermissions, filePermissions);
						// Child totals are added slot by slot, so the counts add up over the whole
						// tree.
						for (int i = 0;i < partialResults.length; i++) results[i] += partialResults[i];
					} else {
						if (needsToBeCopied(shellProcessExecutor, sourceFile, destinationFile)) {
							if (destinationFolderCreated == false) { 
								createFolder(shellProcessExecutor, destination.getPath());
								setOwner(shellProcessExecutor, destination.getPath(), folderOwner, folderGroup);
								setPermissions(shellProcessExecutor, destination.getPath(), folderPermissions);
								destinationFolderCreated = true;
							}
							if (copyFile(shellProcessExecutor, sourceFile.getPath(), destinationFile.getPath())) {
								setOwner(shellProcessExecutor, destinationFile.getPath(), folderOwner, folderGroup);
								setPermissions(shellProcessExecutor, destinationFile.getPath(), filePermissions);
								LogUtilities.show(this, String.format("Backup for file at %s is done", sourceFile.getPath()));
								results[0]++;
							} else {
								LogUtilities.show(this, String.format("Backup for file at %s can't be created", sourceFile.getPath()));
								results[1]++;
							}
						} else LogUtilities.show(this, String.format("File at %s isn't updated since last backup", sourceFile.getPath()));
					}
				}
			}
			return results;
		}
		/**
		 * The form used for backups, with no chown or chmod.
		 */
		private int[] copyFiles(ShellProcessExecutor shellProcessExecutor, ShellFile source, ShellFile destination) { return copyFiles(shellProcessExecutor, source, destination, null, null, null, null); }

		/**
		 * The checks run in order: backup folder, then root executor, then the chosen app folders,
		 * the last only when checkPackageFolders is set. The first failure appends its error row
		 * and returns false, so the caller does not mark the row processed.
		 */
		private boolean doPreProcess(ShellProcessExecutor shellProcessExecutor, Database database, String packageName, String backupFolder, boolean checkPackageFolders, Set<String> pkgFolders) {
			if (backupFolder == null) {
				LogUtilities.show(this, String.format("Package '%s' can't be preserved due to the backup folder isn't set", packageName));
				State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_ERROR_NO_FOLDER_SET);
			} else if (shellProcessExecutor == null) {
				LogUtilities.show(this, String.format("Package '%s' can't be preserved due to the root permissions aren't granted", packageName));
				State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES);
			} else if (! checkPackageFolders || (pkgFolders != null && ! pkgFolders.isEmpty())) return true;
			else {
				LogUtilities.show(this, String.format("Package '%s' can't be preserved due to the user hasn't selected the app folders", packageName));
				State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_ERROR_NO_APP_FOLDERS_SET);
			}
			return false;
		}

		/**
		 * Copies each entry of the backup folder into the app's data folder and records a restore
		 * outcome row. Subfolder contents take the owner and group read from the data folder, with
		 * 0755 folders and 0644 files. Top-level plain files are copied without chown or chmod.
		 */
		private int[] doProcessRestoreRequest(ShellProcessExecutor shellProcessExecutor, Database database, String packageName, String backupFolder) {
			String destinationFolder = PackageManagerUtilities.getPackageDataLocation(getBaseContext(), packageName);
			int[] results = new int[] { 0, 0 };
			if (destinationFolder != null) {
				ShellFile destinationShellFile = new ShellFile(destinationFolder);
				String dataFilesOwner = destinationShellFile.getOwner(shellProcessExecutor);
				String dataFilesGroup = destinationShellFile.getGroup(shellProcessExecutor);
				boolean appStopped = false;
				// As in copyFiles, a folder that gives no listing (empty, or gone) restores nothing.
				List<ShellFile> backupSubfolders = new ShellFile(backupFolder).listFiles(shellProcessExecutor);
				if (backupSubfolders != null) for(ShellFile backupSubfolder:backupSubfolders) {
					if(backupSubfolder.isDirectory(shellProcessExecutor)) {
						// appStopped is shared by both branches, so at most one stop call runs per
						// package. The plain-file branch does not read iSkipForceStopAppInRestore.
						if (appStopped == false && iSkipForceStopAppInRestore == false) {
							PackageManagerUtilities.forceStop(getBaseContext(), packageName);
							appStopped = true;
						}
						int[] partialResults = copyFiles(shellProcessExecutor, backupSubfolder, new ShellFile(String.format("%s/%s", destinationFolder, backupSubfolder.getFilename())), dataFilesOwner, dataFilesGroup, "0755", "0644");
						for (int i = 0;i < partialResults.length; i++) results[i] += partialResults[i];
					} else if(backupSubfolder.isPlainFile(shellProcessExecutor)) {
						if (appStopped == false) {
							((ActivityManager)getBaseContext().getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
							appStopped = true;
						}
						if (copyFile(shellProcessExecutor, backupSubfolder.getPath(), String.format("%s/%s", destinationFolder, backupSubfolder.getFilename()))) results[0]++;
						else results[1]++;
					}
				}
				// The outcome follows the counts. No failures means restored, including 0 of 0;
				// failures with nothing copied mean error; a mix such as 3 copied and 1 failed is
				// partial. The backup path uses the same rule.
				if (results[1] == 0) State.set(getBaseContext(), database, packageName, State.STATE_DATA_RESTORED_BY_USER_REQUEST, backupFolder, results[0], results[1]);
				else if (results[0] == 0) State.set(getBaseContext(), database, packageName, State.STATE_DATA_RESTORED_BY_USER_REQUEST_ERROR, backupFolder, results[0], results[1]);
				else State.set(getBaseContext(), database, packageName, State.STATE_DATA_RESTORED_BY_USER_REQUEST_PARTIALLY, backupFolder, results[0], results[1]);
			} else {
				LogUtilities.show(this, String.format("Package '%s' can't be restored due to can't locate apk", packageName));
				State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_ERROR_CANT_LOCATE_APP);
			}
			return results;
		}

		/**
		 * Each chosen folder that exists under the app's data location is copied to
		 * backupFolder/packageName/folder. pkgFolders cannot be null or empty here, because
		 * doPreProcess has already checked it.
		 */
		private int[] doProcessBackupRequest(ShellProcessExecutor shellProcessExecutor, Database database, String packageName, String backupFolder, Set<String> pkgFolders) {
			String folderToSave = PackageManagerUtilities.getPackageDataLocation(getBaseContext(), packageName);
			int[] results = new int[] { 0, 0 };
			if (folderToSave != null) {
				String destinationFolder = String.format("%s/%s", backupFolder, packageName);
				for (String pkgFolder:pkgFolders) {
					ShellFile sourceFile = new ShellFile(String.format("%s/%s", folderToSave, pkgFolder));
					if (sourceFile.exists(shellProcessExecutor)) {
						int[] partialResults = copyFiles(shellProcessExecutor, sourceFile, new ShellFile(String.format("%s/%s", destinationFolder, pkgFolder)));
						for (int i = 0;i < partialResults.length; i++) results[i] += partialResults[i];
					}
				}
				// A backup with nothing changed, 0 and 0, is still recorded as STATE_BACKUP_OK
				// with its path.
				if (results[1] == 0) State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_OK, destinationFolder, results[0], results[1]);
				else if (results[0] == 0) State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_ERROR, destinationFolder, results[0], results[1]);
				else State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_PARTIALLY_OK, destinationFolder, results[0], results[1]);
				// The loop only tests whether either count is nonzero. Removing the name before
				// adding it keeps it from appearing twice and puts it last in the list that is
				// stored.
				for (int i = 0;i < 2;i++) {
					if (results[i] != 0) {
						List<String> packages = getRecentlyUpdatedPackages(getBaseContext(), null);
						packages.remove(packageName);
						packages.add(packageName);
						ApplicationPreferences.putStrings(getBaseContext(), RECENTLY_UPDATED_PACKAGES_KEY, packages);
						break;
					}
				}
			} else {
				LogUtilities.show(this, String.format("Package '%s' can't be preserved due to can't locate apk", packageName));
				State.set(getBaseContext(), database, packageName, State.STATE_BACKUP_ERROR_CANT_LOCATE_APP);
			}
			return results;
		}
		
		/**
		 * The package's newest row tells whether its backup is still on: switching it off adds a
		 * row after the older ones that still wait to be processed.
		 */
		private boolean isBackupEnabled(Database database, String packageName) throws Exception {
			// Newest time comes first, and row id breaks ties within the same millisecond. A
			// package with no rows at all counts as enabled.
			Cursor cursor = database.Data.get(packageName, String.format("%s DESC, %s DESC", Database.DataTable.WHEN, Database.DataTable.ROW_ID));
			try { return (! cursor.moveToFirst()) || State.isBackupEnabled(cursor.getInt(Database.DataTable.STATE_ORDER)); } finally { cursor.close(); }
		}
		
		@Override
		public void onPreExecute() {
			LogUtilities.show(this, String.format("Task started at %s", DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis())));
	        // Runs on the main thread before doInBackground, so listeners see the start before any
	        // status change.
	        sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
		}
		/**
		 * Walks every row the query returns and handles a restore request in any run, even when
		 * iRestoringData is false. Backup rows are handled only in backup runs. A failure in one
		 * row is logged and the loop moves on, so one bad package does not stop the rest.
		 */
		public Integer[] doInBackground() {
			// Both slots are set to 0 up front so the totals can be added to, and so a failed
			// database open still returns zeros.
			Integer[] results = new Integer[2];
			results[0] = results[1] = 0;
			try {
				Database database = new Database(getBaseContext(), true);
				if (database.open()) {
					try {
						// Rows are read oldest first by "time".
						Cursor cursor = database.Data.get(null, false, String.format("%s ASC", Database.DataTable.WHEN));
						if (cursor != null) {
							try {
								for(cursor.moveToFirst();cursor.isAfterLast() == false;cursor.moveToNext()) {
									try {
										String packageName = cursor.getString(Database.DataTable.PACKAGE_NAME_ORDER);
										int state = cursor.getInt(Database.DataTable.STATE_ORDER);
										LogUtilities.show(this, String.format("Begin parse of package %s (state=%d)", packageName, state));
										boolean markPackageAsProcessed = false;
										if (state == State.STATE_DATA_RESTORE_REQUESTED_BY_USER) {
											LogUtilities.show(this, String.format("Trying to process restore for package %s", packageName));
											// For a restore row, the path column holds the backup
											// folder that was passed to restoreData.
											String backupPathName = cursor.getString(Database.DataTable.PATHNAME_ORDER);
											if (doPreProcess(iShellProcessExecutor, database, packageName, backupPathName, false, null)) {
												int[] result = doProcessRestoreRequest(iShellProcessExecutor, database, packageName, backupPathName);
												for (int i = 0;i < result.length; i++) results[i] += result[i];
												markPackageAsProcessed = true;
											}
										} else if (iRestoringData == false) {
											// Packages whose backup already exists in the folder,
											// or that were removed from the list (by this row or a
											// newer one), are skipped and not marked processed.
											if (state != State.STATE_BACKUP_EXISTS_IN_FOLDER) {
												// Both the row's own state and the package's newest
												// row must allow a backup, so a later removal
												// cancels a backup row that is still waiting.
												if (State.isBackupEnabled(state) && isBackupEnabled(database, packageName)) {
													LogUtilities.show(this, String.format("Trying to process backup from package %s", packageName));
													// The folder and the chosen app folders are read
													// again for each row, so preference changes made
													// during a run apply to the rows handled after them.
													String backupFolder = ApplicationPreferences.getAppsDataBackupFolder(getBaseContext());
													Set<String> pkgFolders = ApplicationPreferences.getStrings(getBaseContext(), "data-backup-folders", ApplicationPreferences.DATA_BACKUP_FOLDERS_DEFAULT);
													if (doPreProcess(iShellProcessExecutor, database, packageName, backupFolder, true, pkgFolders)) {
														int[] result = doProcessBackupRequest(iShellProcessExecutor, database, packageName, backupFolder, pkgFolders);
														for (int i = 0;i < result.length; i++) results[i] += result[i];
														markPackageAsProcessed = true;
													}
												}
											}
										}
										// Only rows that passed doPreProcess are marked. A row
										// whose checks failed is left as it was, next to the error
										// row just added.
										if (markPackageAsProcessed) database.Data.setProcessed(cursor.getLong(Database.DataTable.ROW_ID_ORDER), true);
									} catch (Exception e) { LogUtilities.show(this, e); } 
								}
							} catch (Exception e) { LogUtilities.show(this, e); } finally { cursor.close(); }
						}
					} catch (Exception e) { LogUtilities.show(this, e); } finally { database.close(); }
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
			return results;
		}
		
		@Override
		protected Integer[] doInBackground(Void... params) {
			Integer [] results = doInBackground();
			LogUtilities.show(this, String.format("Service execution results are: %d, %d", results[0], results[1]));
			if (iRestoringData == false) {
				Set<String> packages = ApplicationPreferences.getStrings(getBaseContext(), RECENTLY_UPDATED_PACKAGES_KEY, null);
				if (packages != null && ! packages.isEmpty()) {
					List<String> packageNames = new ArrayList<String>();
					for (String packageName:packages) {
						String packageLabel = PackageManagerUtilities.getApplicationLabel(getBaseContext(), packageName, null);
						if (packageLabel == null) {
							String pathName = com.briravex.appsbackup.apps.MainService.getLastAvailableBackup(getBaseContext(), packageName);
							if (pathName != null) packageLabel = PackageManagerUtilities.getNotInstalledApplicationLabel(getBaseContext(), pathName, null);
						}
						packageNames.add(packageLabel != null ? packageLabel : packageName);
					}
					Collections.reverse(packageNames);
					// The package count comes from the stored set, and the names are joined with
					// separate middle and last separators.
					showActiveOperationsNotification(results[0], results[1], packages.size(), StringUtilities.join(packageNames, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)));
				}
			}
			return results;
		}
		
		@Override
		protected void onPostExecute(Integer[] results) {
			LogUtilities.show(this, String.format("Task ended at %s", DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis())));
			sendBroadcast(new Intent(ACTION_SERVICE_ENDED).putExtra(EXTRA_OPERATION, iRestoringData ? RESTORE_OPERATION : BACKUP_OPERATION).putExtra(EXTRA_CORRECTLY_COPIED_FILES, results[0]).putExtra(EXTRA_BUGGY_COPIED_FILES, results[1]));
			iProcessEndedWithoutErrors = (results[1] == 0);
			stopSelf();
		}
	}
	
	public static void startService(Context context) {
		// While iRunnable is false, every start request is dropped, including ones from alarms
		// that reach this method.
		if (iRunnable) {
			Intent intent = new Intent(context, MainService.class);
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
	    	else context.startForegroundService(intent);
		}
	}
	
	/**
	 * The flag lives only in this process's static memory. Turning it back on starts the service
	 * at once.
	 */
	public static void serviceRunnable(Context context, boolean runnable) {
		iRunnable = runnable;
		if (runnable) startService(context);
	}

	private static class MainServiceHandler extends EnhancedHandler {
		private static final int DO_PROCESS_PENDING_BACKUPS = 1;

		@Override
		protected void onHandleMessage(Message message) {
		    switch(message.what) {
		    	case DO_PROCESS_PENDING_BACKUPS: if (hasOwner()) ((MainService)getOwner()).doProcess(); break;
		    }
		}
	}
	
	
	/**
	 * The service stops at once unless the root connection was started. Then only the root
	 * callbacks or the task's onPostExecute call stopSelf.
	 */
	private void doProcess() {
		boolean stop = true;
		if (Main.getInstance().checkShellCommandsAvailability()) {
			// A restore request skips the schedule test in needsToBeRun.
			if (iRestoringData == true || needsToBeRun() == true) {
				iTaskExecuted = true;
				stop = false;
				RootShellProcessConnectorTask.start(iShellProcess, this);
			}
		} else LogUtilities.show(this, "Not all shell commands are available...");
		if (stop) stopSelf();
	}
	
	/**
	 * All three must hold: the handler exists, an instance owns it, and the system reports the
	 * service as running.
	 */
	public static boolean isRunning(Context context) { return (iHandler != null) && iHandler.hasOwner() && ServiceUtilities.isRunning(context, MainService.class); }
	/**
	 * Reports 0 while the service is disabled, even if a time such as a pending restore start is
	 * stored.
	 */
	public static long getNextAlarm(Context context) { return ApplicationPreferences.getBoolean(context, "data-backup-service-enabled", ApplicationPreferences.DATA_BACKUP_SERVICE_ENABLED_DEFAULT)?ApplicationPreferences.getLong(context, NEXT_ALARM_TIME_KEY, 0):0L;}
	
	/**
	 * Opens its own database for one write, because it is called from outside the running service.
	 * If open fails, nothing is recorded and nothing is logged.
	 */
	private static void onStateUpdated(Context context, String packageName, int state, String pathName) {
		try {
			Database database = new Database(context, true);
			if (database.open()) {
				try { State.set(context, database, packageName, state, pathName, 0, 0); }
				catch (Exception e) { LogUtilities.show(MainService.class, e); }
				finally { database.close(); }
			}
		} catch (Exception e) { LogUtilities.show(MainService.class, e); }
	}
	private static void onStateUpdated(Context context, String packageName, int state) { onStateUpdated(context, packageName, state, null); }
		
	/**
	 * Each wrapper appends one state row. These rows are read by the next run through the
	 * newest-row check and the row walk.
	 */
	public static void setBackupEnabled(Context context, String packageName) { onStateUpdated(context, packageName, State.STATE_BACKUP_ADDED_TO_LIST); }
	public static void setBackupDisabled(Context context, String packageName) { onStateUpdated(context, packageName, State.STATE_PACKAGE_REMOVED_FROM_LIST); }
	public static void setBackupExistsInFolder(Context context, String packageName, String backupFolder) { onStateUpdated(context, packageName, State.STATE_BACKUP_EXISTS_IN_FOLDER, backupFolder); }
	
	/**
	 * The request row is written before the flags and the alarm, so it is already there when the
	 * service starts about one second later.
	 */
	public static void restoreData(Context context, String packageName, String backupFolder, boolean skipForceStopApp) {
		onStateUpdated(context, packageName, State.STATE_DATA_RESTORE_REQUESTED_BY_USER, backupFolder);
		ApplicationPreferences.putBoolean(context, FORCE_RESTORE_IN_NEXT_EXECUTION_KEY, true);
		ApplicationPreferences.putBoolean(context, SKIP_FORCE_STOP_APP_IN_RESTORE_KEY, skipForceStopApp);
		createNextAlarm(context, System.currentTimeMillis() + START_SERVICE_DELAY);
	}
	
	/**
	 * Only hides the summary; the recent-packages list is kept, unlike in onActivityShowed.
	 */
	public static void onShowingActivity(Context context) { ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID); }
	
	public static void onActivityShowed(Context context) {
		ApplicationPreferences.removeKey(context, RECENTLY_UPDATED_PACKAGES_KEY);
		((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/**
	 * Clears all three one-time flags so a forced run does not carry over a reboot. Restore
	 * request rows stay in the database and are handled by any later run, since that branch does
	 * not depend on iRestoringData.
	 */
	public static void onBootCompleted(Context context) {
		ApplicationPreferences.removeKey(context, FORCE_RESTORE_IN_NEXT_EXECUTION_KEY);
		ApplicationPreferences.removeKey(context, SKIP_FORCE_STOP_APP_IN_RESTORE_KEY);
		ApplicationPreferences.removeKey(context, FORCE_BACKUP_IN_NEXT_EXECUTION_KEY);
		EnhancedAlarmsReceiver.schedule(context, MainService.class.getName(), null, START_SERVICE_AFTER_BOOT_DELAY);
	}
	
	public static void onMyPackageReplaced(Context context) {
		// Unlike boot, the one-time flags are kept, so a forced restore or backup still applies to
		// the run scheduled five minutes later.
		EnhancedAlarmsReceiver.schedule(context, MainService.class.getName(), null, START_SERVICE_AFTER_UPGRADE_DELAY);
	}
	
	/**
	 * Appends each command that is missing and never adds duplicates. A null list is replaced by a
	 * new one, which is returned.
	 */
	public static List<String> getNeededShellCommands(List<String> destination) {
		if (destination == null) destination = new ArrayList<String>();
		for (String command:new String[] { MKDIR_COMMAND, CP_COMMAND, RM_COMMAND, TOUCH_COMMAND, CHOWN_COMMAND, CHMOD_COMMAND }) if (destination.contains(command) == false) destination.add(command);
		return destination;
	}
	
	/**
	 * Returns the text after the last slash. For example, /sdcard/Backup/com.example.app gives
	 * com.example.app. A path with no slash, or with its only slash at the start, gives null, and
	 * a trailing slash gives an empty string.
	 */
	public static String getPackageNameByBackupPathname(String pathname) {
		int i = pathname.lastIndexOf("/");
		if (i > 0) return pathname.substring(i + 1);
		return null;
	}
	
	/**
	 * Maps package name to folder path for each direct subfolder that has at least one child named
	 * like an entry of the data_backup_folders array. Plain files and folders without such a child
	 * are left out, and an unlisted folder gives an empty map.
	 */
	public static HashMap<String, String> findBackupsAtFolder(ShellProcessExecutor shellProcessExecutor, Context context, String pathname) {
		String [] backupFolderSubfolders = context.getResources().getStringArray(R.array.data_backup_folders);
		HashMap<String, String> result = new HashMap<String, String>();
		List<ShellFile> files = new ShellFile(pathname).listFiles(shellProcessExecutor);
		if (files != null) for (ShellFile file:files) {
			if (file.isDirectory(shellProcessExecutor)) {
				String packageName = getPackageNameByBackupPathname(file.getPath());
				if (packageName != null) {
					boolean folderIsNotInvalid = false;
					List<ShellFile> subfolders = file.listFiles(shellProcessExecutor);
					if (subfolders != null) for (ShellFile subfolder:subfolders) {
						for(String backupFolderSubfolder:backupFolderSubfolders) {
							if (backupFolderSubfolder.equals(subfolder.getFilename())) {
								folderIsNotInvalid = true;
								break;
							}
						}
					}
					if (folderIsNotInvalid) result.put(packageName, file.getPath());
				}
			}
		}
		return result;
	}
	
	/**
	 * The buffer is cleared before it is filled, so the result holds only the stored names. A null
	 * buffer is replaced by a new list, and the list is returned so callers can reuse it.
	 */
	public static List<String> getRecentlyUpdatedPackages(Context context, List<String> buffer) {
		if (buffer == null) buffer = new ArrayList<String>();
		buffer.clear();
		Set<String> packages = ApplicationPreferences.getStrings(context, RECENTLY_UPDATED_PACKAGES_KEY, null);
		if (packages != null) { for (String packageName:packages) buffer.add(packageName); }
		return buffer;
	}
}
