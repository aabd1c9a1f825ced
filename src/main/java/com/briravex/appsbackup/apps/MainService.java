/*
 * Records a per-package history of app events in the database and runs a root shell worker that
 * copies installed APKs and their split files into a backup folder, or deletes earlier copies.
 * Static entry points write a State row and schedule an alarm through createAlarm. When started,
 * the service cancels alarms, calls doProcess through its handler after 500 ms and requests root.
 * onRootPermissionsGranted then runs MainServiceProcessTask, which walks the returned rows oldest
 * first, writes result rows and marks rows processed. A failed pass schedules a retry and shows a
 * notification, and the service stops itself when the task ends or when root or the shell commands
 * are unavailable.
 */
package com.briravex.appsbackup.apps;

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

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.NotificationsDispatcher;
import com.briravex.appsbackup.R;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.WakeLockUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the root listener so that ShellProcess.RootShellProcessConnectorTask, started by
 * doProcess with this service, can report back through onRootPermissionsGranted or
 * onRootPermissionsDenied.
 */
public class MainService extends Service implements ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * Broadcast actions are prefixed with the class name. NEXT_ALARM_CHANGED carries
	 * EXTRA_NEXT_ALARM_TIME, which is 0 after cancelAlarms. PACKAGE_STATUS_CHANGED and
	 * PACKAGE_UPDATED carry EXTRA_PACKAGE_NAME. SERVICE_ENDED carries the three result flags of
	 * the worker task.
	 */
	public static final String ACTION_NEXT_ALARM_CHANGED = MainService.class.getName() + ".NEXT_ALARM_CHANGED";
	public static final String ACTION_SERVICE_STARTED = MainService.class.getName() + ".SERVICE_STARTED";
	public static final String ACTION_PACKAGE_STATUS_CHANGED = MainService.class.getName() + ".PACKAGE_STATUS_CHANGED";
	public static final String ACTION_PACKAGE_UPDATED = MainService.class.getName() + ".PACKAGE_UPDATED";
	public static final String ACTION_SERVICE_ENDED = MainService.class.getName() + ".SERVICE_ENDED";
	/**
	 * Preference key for the set of package names whose backup changed files on disk. It is
	 * cleared by onActivityShowed, or through NotificationsDispatcher when the result notification
	 * is dismissed.
	 */
	private static final String RECENTLY_UPDATED_PACKAGES_KEY = "recently-apps-updated-packages";
	public static final String NEXT_ALARM_TIME_KEY = "next-automatic-apps-backup-time";
	public static final String LAST_UPDATE_KEY = "last-app-table-update-time";
	public static final String EXTRA_NEXT_ALARM_TIME = "next-alarm-time";
	public static final String EXTRA_PACKAGE_NAME = "package-name";
	public static final String EXTRA_ALL_PROCESSED = "all-processed";
	public static final String EXTRA_ANY_PACKAGE_UPDATED = "any-package-updated";
	public static final String EXTRA_ANY_BACKUP_PROCESSED = "any-backup-processed";
	/**
	 * SERVICE_NOTIFICATION_ID belongs to the foreground notification from getNotification.
	 * NOTIFICATION_ID belongs to the result notification that onShowingActivity and
	 * onActivityShowed cancel.
	 */
	private static final int SERVICE_NOTIFICATION_ID = 101;
	private static final int NOTIFICATION_ID = 102;
	/**
	 * All delays are in milliseconds: a 10 s cap while MainActivity is visible, a 60 s retry after
	 * a failed pass, 3 minutes after boot, a 1 s default and minimum after an event, and 500 ms
	 * from onCreate to doProcess.
	 */
	private static final long DELAY_BEFORE_NEXT_AUTOMATIC_ATTEMPT_DELAY_IF_ACTIVITY_ON_THE_FRONT = 10000;
	private static final long DELAY_BEFORE_NEXT_AUTOMATIC_ATTEMPT_DELAY = 60000;
	private static final long START_SERVICE_AFTER_BOOT_DELAY = 3 * 60000;
	private static final long START_SERVICE_DELAY = 1000;
	private static final long START_SERVICE_INTERNAL_DELAY = 500;
	/**
	 * Split files of a backup live in a sibling folder whose name is built by
	 * getPackageBundlesFolder from the main APK path plus this suffix.
	 */
	private static final String APK_BUNDLES_FOLDER = "bundles";
	private static final String APK_FILE_EXTENSION = "apk";
	/**
	 * Command names used to build the root shell lines below. Each path argument is passed through
	 * shellQuote.
	 */
	private static final String MKDIR_COMMAND = "mkdir";
	private static final String MKDIRS_COMMAND = MKDIR_COMMAND + " -p";
	private static final String RMDIR_COMMAND = "rmdir";
	private static final String CP_COMMAND = "cp";
	private static final String DIFF_COMMAND = "diff";
	private static final String RM_COMMAND = "rm";
	
	/**
	 * Created in onCreate and requiring root. It is handed to the root connector in doProcess and
	 * disconnected in onDestroy.
	 */
	private ShellProcess iShellProcess;
	/**
	 * Held for the whole life of the service when the wakelock setting is on, and released in
	 * onDestroy.
	 */
	private PowerManager.WakeLock iWakeLock = null;

	/**
	 * Event and result codes stored in the state column of app rows, with helpers that classify
	 * them. The values are persisted and read back with getInt, so changing a number would misread
	 * existing rows. Negative codes mark events, 1 and 11 to 15 are backup outcomes, and the codes
	 * from 101 on cover removal and purge requests and their results.
	 */
	public static class State {
		public static final int STATE_PACKAGE_ADDED = -1;
		public static final int STATE_PACKAGE_UPDATED = -2;
		public static final int STATE_PACKAGE_UNINSTALLED = -3;
		public static final int STATE_BACKUP_FORCED_BY_USER = -4;
		public static final int STATE_BACKUP_EXISTS_IN_FOLDER = -5;
		public static final int STATE_BACKUP_OK = 1;
		public static final int STATE_BACKUP_ERROR_NO_FOLDER_SET = 11;
		public static final int STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES = 12;
		public static final int STATE_BACKUP_ERROR_ACCESSING_BACKUP_FOLDER = 13;
		public static final int STATE_BACKUP_ERROR_CANT_LOCATE_APP = 14;
		public static final int STATE_BACKUP_BYPASSED_BY_USER_SETTINGS = 15;
		public static final int STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER = 102;
		public static final int STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER = 104;
		public static final int STATE_BACKUPS_REMOVE_REQUESTED_BY_USER = 103;
		public static final int STATE_BACKUP_REMOVE_REQUESTED_BY_USER = 101;
		public static final int STATE_BACKUP_PURGE_BY_USER_SETTINGS = 111;
		public static final int STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER = 105;
		public static final int STATE_PACKAGE_REMOVED_FROM_LIST = 106;
		public static final int STATE_BACKUPS_REMOVED_BY_USER_REQUEST = 202;
		public static final int STATE_BACKUP_REMOVED_BY_USER_REQUEST = 201;
		public static final int STATE_BACKUP_PURGED_BY_USER_SETTINGS = 112;
		
		/**
		 * Only these states may create the first row of a package in set, so a package without
		 * history can't start with an uninstall, error or removal state.
		 */
		private static boolean isBeginState(int aState) {
			return ((aState == STATE_PACKAGE_ADDED) || (aState == STATE_PACKAGE_UPDATED) || (aState == STATE_BACKUP_FORCED_BY_USER) || (aState == STATE_BACKUP_EXISTS_IN_FOLDER));
		}
		
		/**
		 * Outcome and passive states are stored already processed, so the worker leaves them
		 * alone. Every code not listed here, such as added, updated, forced, uninstalled-free
		 * requests and any removal or purge request, is stored pending.
		 */
		private static boolean needToBeProcessed(int auState) {
			switch (auState) {
				case STATE_BACKUP_ERROR_NO_FOLDER_SET:
				case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES:
				case STATE_BACKUP_ERROR_ACCESSING_BACKUP_FOLDER:
				case STATE_BACKUP_ERROR_CANT_LOCATE_APP:
				case STATE_PACKAGE_UNINSTALLED:
				case STATE_BACKUP_BYPASSED_BY_USER_SETTINGS:
				case STATE_PACKAGE_REMOVED_FROM_LIST:
				case STATE_BACKUP_EXISTS_IN_FOLDER:
				case STATE_BACKUP_PURGED_BY_USER_SETTINGS:
				case STATE_BACKUP_REMOVED_BY_USER_REQUEST:
				case STATE_BACKUPS_REMOVED_BY_USER_REQUEST:
				case STATE_BACKUP_OK:
					return false;
				default:
					return true;
			}
		}
		
		/**
		 * True for the states whose row should record the currently installed version;
		 * onPackageUpdated reads the version name and code from the package manager only for
		 * these.
		 */
		public static boolean isPerformingActionsAboutInstalledPackage(int aiState) {
			return ((aiState == STATE_PACKAGE_ADDED) || (aiState == STATE_PACKAGE_UPDATED) || (aiState == STATE_BACKUP_FORCED_BY_USER));
		}

		/**
		 * States that also drop the package from the list once their file deletions succeed.
		 */
		public static boolean isRemoveFromListRequested(int aiState) {
			return ((aiState == STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER) || (aiState == STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER) || (aiState == STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER));
		}

		/**
		 * States that make the worker delete stored APKs. Each of them has a mapping in
		 * getNewStateAfterDeletion.
		 */
		public static boolean isBackupDeletionRequested(int aiState) {
			switch(aiState) {
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUPS_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUP_PURGE_BY_USER_SETTINGS:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Maps a deletion request to the state written for each removed file: 102 and 101 become
		 * 201, 104 and 103 become 202, and 111 becomes 112. Other codes give 0, which
		 * doInBackground never passes because it calls this only after isBackupDeletionRequested.
		 */
		public static int getNewStateAfterDeletion(int aiState) {
			switch(aiState) {
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUP_REMOVE_REQUESTED_BY_USER:
					return STATE_BACKUP_REMOVED_BY_USER_REQUEST;
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUPS_REMOVE_REQUESTED_BY_USER:
					return STATE_BACKUPS_REMOVED_BY_USER_REQUEST;
				case STATE_BACKUP_PURGE_BY_USER_SETTINGS:
					return STATE_BACKUP_PURGED_BY_USER_SETTINGS;
			}
			return 0;
		}
		
		/**
		 * A user-forced backup always runs. Added or updated packages run only when the flag is
		 * true, which doInBackground reads from the apps-backup-service-enabled setting. Every
		 * other state returns false.
		 */
		public static boolean isBackupRequested(int aiState, boolean abAppsBackupWhenAddedUpdatedOrUninstalled) {
			switch(aiState) {
				case STATE_BACKUP_FORCED_BY_USER:
					return true;
				case STATE_PACKAGE_ADDED:
				case STATE_PACKAGE_UPDATED:
					return abAppsBackupWhenAddedUpdatedOrUninstalled;
				default:
					return false;
			}
		}
		
		/**
		 * Appends one OR clause with three placeholders, and the three matching arguments in the
		 * same order. It must list the same states as isStoringBackup so that database queries and
		 * in-memory checks agree.
		 */
		public static void getSubqueryForStatesThatAreStoringBackup(List<String> alSubqueries, List<String> alArgs) {
			alSubqueries.add(String.format("%s=? OR %s=? OR %s=?", Database.AppTable.STATE, Database.AppTable.STATE, Database.AppTable.STATE));
			alArgs.add(Integer.toString(STATE_BACKUP_FORCED_BY_USER));
			alArgs.add(Integer.toString(STATE_BACKUP_EXISTS_IN_FOLDER));
			alArgs.add(Integer.toString(STATE_BACKUP_OK));
		}

		/**
		 * States whose row pathname points at a saved APK: forced, found in the folder, or backed
		 * up successfully.
		 */
		public static boolean isStoringBackup(int aiState) {
			return ((aiState == STATE_BACKUP_FORCED_BY_USER) || (aiState == STATE_BACKUP_EXISTS_IN_FOLDER) || (aiState == STATE_BACKUP_OK));
		}
		
		/**
		 * Returns the user-facing label for a code, or null for a code that is not listed, such as
		 * 0.
		 */
		public static String toString(Context context, int aiState) {
			switch(aiState) {
				case STATE_PACKAGE_ADDED:
					return context.getString(R.string.package_added);
				case STATE_PACKAGE_UPDATED:
					return context.getString(R.string.package_updated);
				case STATE_PACKAGE_UNINSTALLED:
					return context.getString(R.string.package_uninstalled);
				case STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER:
					return context.getString(R.string.package_remove_from_list_requested_by_user);
				case STATE_BACKUP_OK:
					return context.getString(R.string.backup_ok);
				case STATE_BACKUP_FORCED_BY_USER:
					return context.getString(R.string.package_backup_forced_by_user);
				case STATE_BACKUP_PURGE_BY_USER_SETTINGS:
					return context.getString(R.string.backup_purge_started_by_user_settings);
				case STATE_BACKUP_ERROR_NO_FOLDER_SET:
					return context.getString(R.string.backup_error_not_backup_folder_set);
				case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES:
					return context.getString(R.string.backup_error_not_root_privileges);
				case STATE_BACKUP_ERROR_ACCESSING_BACKUP_FOLDER:
					return context.getString(R.string.backup_error_cant_access_to_backup_folder);
				case STATE_BACKUP_ERROR_CANT_LOCATE_APP:
					return context.getString(R.string.backup_error_cant_locate_apk);
				case STATE_BACKUP_BYPASSED_BY_USER_SETTINGS:
					return context.getString(R.string.backup_bypassed_by_user_settings);
				case STATE_PACKAGE_REMOVED_FROM_LIST:
					return context.getString(R.string.package_removed_from_list);
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER:
					return context.getString(R.string.package_remove_from_list_and_backup_deletion_requested_by_user);
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER:
					return context.getString(R.string.package_remove_from_list_and_backups_deletion_requested_by_user);
				case STATE_BACKUP_REMOVE_REQUESTED_BY_USER:
					return context.getString(R.string.backup_remove_requested_by_user);
				case STATE_BACKUPS_REMOVE_REQUESTED_BY_USER:
					return context.getString(R.string.backups_remove_requested_by_user);
				case STATE_BACKUP_PURGED_BY_USER_SETTINGS:
					return context.getString(R.string.backup_purged_by_user_settings);
				case STATE_BACKUP_EXISTS_IN_FOLDER:
					return context.getString(R.string.package_backup_exists_in_folder);
				case STATE_BACKUP_REMOVED_BY_USER_REQUEST:
					return context.getString(R.string.backup_removed_by_user_request);
				case STATE_BACKUPS_REMOVED_BY_USER_REQUEST:
					return context.getString(R.string.backups_removed_by_user_request);
			}
			return null;
		}
		
		/**
		 * Drawable for the state badge, with 0 for codes not listed. Every pending removal request
		 * shares the removing icon with the purge request.
		 */
		public static int toIcon(int aiState) {
			switch(aiState) {
				case STATE_PACKAGE_ADDED:
					return R.drawable.state_installed;
				case STATE_PACKAGE_UPDATED:
					return R.drawable.state_reinstalled;
				case STATE_BACKUP_FORCED_BY_USER:
					return R.drawable.state_added_by_user;
				case STATE_BACKUP_PURGE_BY_USER_SETTINGS:
					return R.drawable.state_removing;
				case STATE_BACKUP_PURGED_BY_USER_SETTINGS:
				case STATE_BACKUP_REMOVED_BY_USER_REQUEST:
				case STATE_BACKUPS_REMOVED_BY_USER_REQUEST:
					return R.drawable.state_removed;
				case STATE_PACKAGE_UNINSTALLED:
					return R.drawable.state_uninstalled;
				case STATE_BACKUP_OK:
					return R.drawable.state_saved;
				case STATE_BACKUP_ERROR_NO_FOLDER_SET:
					return R.drawable.state_folder_not_set;
				case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES:
					return R.drawable.state_no_root_privileges;
				case STATE_BACKUP_ERROR_ACCESSING_BACKUP_FOLDER:
				case STATE_BACKUP_ERROR_CANT_LOCATE_APP:
					return R.drawable.state_error;
				case STATE_BACKUP_BYPASSED_BY_USER_SETTINGS:
					return R.drawable.state_bypassed;
				case STATE_PACKAGE_REMOVED_FROM_LIST:
					return R.drawable.state_removed_from_list;
				case STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER:
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUPS_REMOVE_REQUESTED_BY_USER:
					return R.drawable.state_removing;
				case STATE_BACKUP_EXISTS_IN_FOLDER:
					return R.drawable.state_exists_in_folder;
			}
			return 0;
		}
		
		/**
		 * Background circle for the badge: green for stored backups, red for errors, gray for
		 * pending removals and black for finished removals or list removal. Any code not listed
		 * gets primary_color_circle, and aContext is not read.
		 */
		public static int getIconBackgroundColor(Context aContext, int aiState) {
			switch(aiState) {
				case STATE_BACKUP_FORCED_BY_USER:
					return R.drawable.light_blue_circle;
				case STATE_BACKUP_EXISTS_IN_FOLDER:
				case STATE_BACKUP_OK:
					return R.drawable.green_circle;
				case STATE_BACKUP_PURGED_BY_USER_SETTINGS:
					return R.drawable.orange_circle;
				case STATE_BACKUP_PURGE_BY_USER_SETTINGS:
					return R.drawable.light_orange_circle;
				case STATE_PACKAGE_REMOVED_FROM_LIST:
					return R.drawable.black_circle;
				case STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER:
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUP_REMOVE_REQUESTED_BY_USER:
				case STATE_BACKUPS_REMOVE_REQUESTED_BY_USER:
					return R.drawable.gray_circle;
				case STATE_BACKUP_ERROR_NO_FOLDER_SET:
				case STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES:
				case STATE_BACKUP_ERROR_ACCESSING_BACKUP_FOLDER:
				case STATE_BACKUP_ERROR_CANT_LOCATE_APP:
					return R.drawable.red_circle;
				case STATE_BACKUP_REMOVED_BY_USER_REQUEST:
				case STATE_BACKUPS_REMOVED_BY_USER_REQUEST:
					return R.drawable.black_circle;
				case STATE_PACKAGE_ADDED:
				case STATE_PACKAGE_UPDATED:
				case STATE_PACKAGE_UNINSTALLED:
					return R.drawable.blue_circle;
				case STATE_BACKUP_BYPASSED_BY_USER_SETTINGS:
					return R.drawable.orange_circle;
				default:
					return R.drawable.primary_color_circle;
			}
		}
		
		/**
		 * Always inserts a new history row rather than updating one. The row is stamped with the
		 * current time and gets its processed flag from needToBeProcessed. After that,
		 * LAST_UPDATE_KEY is refreshed and ACTION_PACKAGE_STATUS_CHANGED is broadcast.
		 */
		private static void set(Context aContext, Database aDb, String asPackage, int aiState, String location, String asVersionName, int aiVersionCode, long alSize) {
			try {
				// A package with no rows yet accepts only begin states. Both refusals throw into
				// the catch below, so nothing is written, and since every exception is logged and
				// swallowed, callers can't tell whether a row was stored.
				if (aDb.App.count(asPackage) == 0) {
					if (aiState == STATE_PACKAGE_UNINSTALLED) throw new Exception("Package uninstalled but no previous history created");
					if (!isBeginState(aiState)) throw new Exception(String.format("Status %d isn't a initial state", aiState));
				}
				LogUtilities.show(MainService.class, String.format("Adding a new state %d related to %s", aiState, asPackage));
				aDb.App.add(asPackage, aiState, System.currentTimeMillis(), location, !needToBeProcessed(aiState), asVersionName, aiVersionCode, alSize);
				ApplicationPreferences.putLong(aContext, LAST_UPDATE_KEY, System.currentTimeMillis());
				aContext.sendBroadcast(new Intent(ACTION_PACKAGE_STATUS_CHANGED).putExtra(EXTRA_PACKAGE_NAME, asPackage));
			} catch (Exception e) {
				LogUtilities.show(MainService.class, e);
			}
		}
		
		/**
		 * Overloads fill the missing fields with null and -1, which are the values stored when no
		 * location, version or size is known.
		 */
		private static void set(Context aContext, Database aDb, String asPackage, int aiState, String location, String asVersionName, int aiVersionCode) {
			set(aContext, aDb, asPackage, aiState, location, asVersionName, aiVersionCode, -1);
		}
		
		private static void set(Context aContext, Database aDb, String asPackage, int aiState, String location) {
			set(aContext, aDb, asPackage, aiState, location, null, -1, -1);
		}
		
		private static void set(Context aContext, Database aDb, String asPackage, int aiState) {
			set(aContext, aDb, asPackage, aiState, null, null, -1, -1);
		}
	}
	
	/**
	 * Background worker that makes one pass over the database rows with the root executor given by
	 * onRootPermissionsGranted. It returns, in this order, whether every row succeeded, whether
	 * any app was acted on and whether any backup was attempted.
	 */
	private class MainServiceProcessTask extends AsyncTask<Void, Void, Boolean[]> {
		private final ShellProcess.ShellProcessExecutor iShellProcessExecutor;
		
		MainServiceProcessTask(ShellProcess.ShellProcessExecutor aShellProcessExecutor) {
			iShellProcessExecutor = aShellProcessExecutor;
		}

		@SuppressWarnings("deprecation")
		private void showActiveOperationsNotification(int aiNbNotifications, String asNotificationText) {
        	// A count above 1 picks the multiple icon, and exactly 1 picks the single icon.
        	// doInBackground passes -1 for the error notice, which gets the single icon and keeps
        	// the activity name as its title.
        	Notification.Builder builder = new Notification.Builder(getBaseContext());
            builder.setDefaults(0);
            builder.setSmallIcon((aiNbNotifications > 1)?R.drawable.stat_notify_apps_backup_created_multiple:R.drawable.stat_notify_apps_backup_created_one);
            
            String title = getString(R.string.apps_backup_activity_name);
            // Only positive counts change the title, to the singular or the plural string with the
            // count inserted.
            if (aiNbNotifications > 0) {
            	if (aiNbNotifications == 1) title = getString(R.string.there_are_one_app_backup_created, aiNbNotifications);
            	else title = getString(R.string.there_are_more_than_one_app_backup_created, aiNbNotifications);
            }
            builder.setContentTitle(title);
            builder.setContentText(asNotificationText);
            builder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("apps-backup-service");
            // Tapping opens MainActivity. Dismissing sends a broadcast to NotificationsDispatcher
            // asking it to remove RECENTLY_UPDATED_PACKAGES_KEY, so a dismissed list starts empty
            // on the next pass.
            builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 103, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDeleteIntent(PendingIntent.getBroadcast(getBaseContext(), 104, new Intent(getBaseContext(), NotificationsDispatcher.class).setAction(NotificationsDispatcher.ACTION_REMOVE_SETTINGS_VALUE).putExtra("name", RECENTLY_UPDATED_PACKAGES_KEY), PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setStyle(new Notification.BigTextStyle().bigText(asNotificationText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
		}
		
		/**
		 * Builds the path of the main APK copy. Without multiple-version support, folder /b and
		 * package com.x give /b/com.x.apk. With it, the one-folder-per-app structure adds /com.x
		 * and an installed version 42 adds -42, giving /b/com.x/com.x-42.apk; a version of 0 or
		 * less adds no suffix.
		 */
		private String getPreservationPackageLocation(String asPackageName, String asBackupFolder) {
        	boolean lbMultipleVersionsEnabled = ApplicationPreferences.getBoolean(getBaseContext(), "apps-backup-enable-support-for-multiple-apk-versions", ApplicationPreferences.APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_DEFAULT);
        	String lsPackageName = asPackageName;
        	if (lbMultipleVersionsEnabled) {
        		String lsFolderStructure = ApplicationPreferences.getString(getBaseContext(), "apps-backup-folders-structure", ApplicationPreferences.APPS_BACKUP_FOLDER_STRUCTURE_DEFAULT);
        		if (ApplicationPreferences.FOLDER_STRUCTURE_ONE_FOLDER_PER_APP.equals(lsFolderStructure)) asBackupFolder += String.format("/%s", asPackageName);
	        	int liVersion = PackageManagerUtilities.getApplicationVersionNumber(getBaseContext(), asPackageName);
	        	if (liVersion > 0) lsPackageName += String.format("-%d", liVersion);
        	}
	    	return String.format("%s/%s.%s", asBackupFolder, lsPackageName, APK_FILE_EXTENSION);
		}

		/**
		 * Writes an error row and returns false when no backup folder is set or no root executor
		 * exists. The folder check comes first, so when both are missing only NO_FOLDER_SET is
		 * recorded.
		 */
		private boolean doPreProcess(ShellProcess.ShellProcessExecutor aShellProcessExecutor, Database aDb, String asPackageName, String asPackageBackupLocation) {
			if (asPackageBackupLocation == null) {
				LogUtilities.show(this, String.format("Package '%s' can't be preserved due to the backup folder isn't set", asPackageName));
				State.set(getBaseContext(), aDb, asPackageName, State.STATE_BACKUP_ERROR_NO_FOLDER_SET);
				return false;
			}
			if (aShellProcessExecutor == null) {
				LogUtilities.show(this, String.format("Package '%s' can't be preserved due to the root permissions aren't granted", asPackageName));
				State.set(getBaseContext(), aDb, asPackageName, State.STATE_BACKUP_ERROR_NO_ROOT_PRIVILEGES);
				return false;
			}
			return true;
		}
		
		/**
		 * Collects the distinct non-null pathnames from every row of the package whose state
		 * stores a backup. Errors are logged, and whatever was gathered until then is returned.
		 */
		private List<String> getBackupsCandidatesForDeletion(Database aDb, String asPackage) {
			List<String> alBackupLocations = new ArrayList<String>();
			try {
				Cursor lCursor = aDb.App.get(asPackage, null);
				if (lCursor != null) {
					try {
						for(lCursor.moveToFirst();!lCursor.isAfterLast();lCursor.moveToNext()) {
							if (State.isStoringBackup(lCursor.getInt(Database.AppTable.STATE_ORDER))) {
								String lsPathName = lCursor.getString(Database.AppTable.PATHNAME_ORDER);
								if ((lsPathName != null) && (!alBackupLocations.contains(lsPathName))) alBackupLocations.add(lsPathName);
							}
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
					} finally {
						lCursor.close();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return alBackupLocations;
		}
		
		/**
		 * Writes REMOVED_FROM_LIST before App.remove, so the status broadcast and LAST_UPDATE_KEY
		 * still fire for the package. State.set swallows its own errors, so false comes only from
		 * an exception in remove.
		 */
		private boolean doProcessRequestOfListRemoval(ShellProcess.ShellProcessExecutor aShellProcessExecutor, Database aDb, String asLastRelatedPackage) {
			try {
				State.set(getBaseContext(), aDb, asLastRelatedPackage, State.STATE_PACKAGE_REMOVED_FROM_LIST);
				aDb.App.remove(asLastRelatedPackage);
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
				return false;
			}
		}
		
		private boolean doProcessRequestOfDeletion(ShellProcess.ShellProcessExecutor aShellProcessExecutor, Database aDb, String asLastRelatedPackage, String asBackupLocation, int aiNewState, boolean abRemoveFromListRequested) {
			// A row that carries its own pathname deletes only that file. A null pathname, as in a
			// list removal request, deletes every stored backup of the package found by
			// getBackupsCandidatesForDeletion.
			List<String> alBackupLocations = (asBackupLocation != null)?new ArrayList<String>(Arrays.asList(asBackupLocation)):getBackupsCandidatesForDeletion(aDb, asLastRelatedPackage);
			boolean lbRemoveResult = true;
			if (alBackupLocations != null) {
				for(String lsPathName : alBackupLocations) {
					// A file counts as removed only when the command reports success and leaves no
					// error output. One failure makes the whole request false, but the loop still
					// goes on to the other files.
					lbRemoveResult &= aShellProcessExecutor.execute(String.format("%s %s", RM_COMMAND, shellQuote(lsPathName))) && (aShellProcessExecutor.getErrorOutput() == null);
					List<String> alBundles = getBackupedPackageBundlesFromPathname(getBaseContext(), lsPathName);
					// Each split file is removed and its bundles folder is then passed to rmdir.
					// rmdir refuses a folder that still holds files, so the folder goes away only
					// after its last split is removed.
					for(String lsBundlePathName : alBundles) aShellProcessExecutor.execute(String.format("%s %s; %s %s", RM_COMMAND, shellQuote(lsBundlePathName), RMDIR_COMMAND, shellQuote(new File(lsBundlePathName).getParent())));
					// Tries to remove the APK's parent folder. This succeeds only when that folder
					// is empty, for example a per-app folder with no other saved versions.
					aShellProcessExecutor.execute(String.format("%s %s", RMDIR_COMMAND, shellQuote(new File(lsPathName).getParent())));
					LogUtilities.show(this, String.format("Backup from package '%s' has been removed", asLastRelatedPackage));
					// A row with the new state and the file's path is written for each file
					// handled.
					State.set(getBaseContext(), aDb, asLastRelatedPackage, aiNewState, lsPathName);
				}
			}
			// The package leaves the list only when every removal succeeded, because && skips
			// doProcessRequestOfListRemoval otherwise.
			if (abRemoveFromListRequested) return lbRemoveResult && doProcessRequestOfListRemoval(aShellProcessExecutor, aDb, asLastRelatedPackage);
			return lbRemoveResult;
		}

		/**
		 * Copies one installed file and returns its backup path, an empty string when an identical
		 * copy already exists, or null on failure. When the flag is true, as for every file after
		 * the first, the target becomes the bundles folder of the main backup path plus the
		 * installed file's own name.
		 */
		private String doProcessBackupRequest(ShellProcess.ShellProcessExecutor aShellProcessExecutor, String asPackageName, String asPackageInstalledLocation, String asPackageBackupLocation, boolean abFileNameTakenFromInstalledLocation) {
			if (abFileNameTakenFromInstalledLocation) asPackageBackupLocation = String.format("%s/%s", getPackageBundlesFolder(asPackageBackupLocation), FileUtilities.getFileName(asPackageInstalledLocation));

			// mkdir -p creates the target's parent folder, including the bundles folder for
			// splits. Its result is not checked here.
			aShellProcessExecutor.execute(String.format("%s %s", MKDIRS_COMMAND, shellQuote(new File(asPackageBackupLocation).getParent())));
			// diff prints nothing for identical files. Success with empty standard and error
			// output therefore means this exact file is already saved, and the copy is skipped.
			if (aShellProcessExecutor.execute(String.format("%s %s %s", DIFF_COMMAND, shellQuote(asPackageInstalledLocation), shellQuote(asPackageBackupLocation))) && (aShellProcessExecutor.getErrorOutput() == null) && (aShellProcessExecutor.getStandardOutput() == null)) {
				LogUtilities.show(this, String.format("APK %s from package '%s' hasn't been backuped due to has backuped before", FileUtilities.getFileName(asPackageInstalledLocation), asPackageName));
				// An empty string means nothing had to be copied, which is not an error
				return "";
			}
			// cp -f overwrites an older copy at the same path. Success needs both a true result
			// and no error output.
			if (aShellProcessExecutor.execute(String.format("%s -R -f %s %s", CP_COMMAND, shellQuote(asPackageInstalledLocation), shellQuote(asPackageBackupLocation))) && (aShellProcessExecutor.getErrorOutput() == null)) {
				LogUtilities.show(this, String.format("APK %s from package '%s' has been backuped to %s", FileUtilities.getFileName(asPackageInstalledLocation), asPackageName, asPackageBackupLocation));
				return asPackageBackupLocation;
			}
			return null;
		}
		
		/**
		 * Backs up every installed file of a package. A package matching the bypass list gets a
		 * BYPASSED row and counts as success. Otherwise the first installed location goes to the
		 * main path and the rest go to the bundles folder.
		 */
		private boolean doProcessBackupRequest(ShellProcess.ShellProcessExecutor aShellProcessExecutor, Database aDb, String asPackageName, String asPackageBackupLocation) {
			if (isPackageBackupBypassed(getBaseContext(), asPackageName)) {
				State.set(getBaseContext(), aDb, asPackageName, State.STATE_BACKUP_BYPASSED_BY_USER_SETTINGS, null, 
						PackageManagerUtilities.getApplicationVersionName(getBaseContext(), asPackageName), PackageManagerUtilities.getApplicationVersionNumber(getBaseContext(), asPackageName), -1);
				return true;
			}
        	String lsPackageLocation = getPreservationPackageLocation(asPackageName, asPackageBackupLocation);
        	List<String> lsPackageInstalledLocations = PackageManagerUtilities.getPackageInstalledLocations(getBaseContext(), asPackageName);
        	// A null list means the package's files can't be found, and that is recorded as
        	// CANT_LOCATE_APP.
        	if (lsPackageInstalledLocations != null) {
        		boolean lbError = false, lbAdditionalSavedFile = false;
        		List<String> lsSavedBundles = new ArrayList<String>();
        		// The loop condition stops at the first failed file. Index 0 is the main APK, and
        		// the flag passed as i != 0 routes later files to the bundles folder.
        		for(int i = 0, l = lsPackageInstalledLocations.size(); !lbError && (i < l); i++) {
        			String lsResult = doProcessBackupRequest(aShellProcessExecutor, asPackageName, lsPackageInstalledLocations.get(i), lsPackageLocation, (i != 0));
        			if (lsResult == null) lbError = true;
        			else {
        				// Tracks whether any file was really copied, since an empty result means
        				// it was already present.
        				lbAdditionalSavedFile |= !lsResult.isEmpty();
        				// Names of the split files that are current are kept so that older splits
        				// left in the bundles folder can be pruned below.
        				if (i > 0) lsSavedBundles.add(FileUtilities.getFileName(lsPackageInstalledLocations.get(i)));
        			}
        		}
        		if (!lbError) {
					// The OK row stores the main path, the installed version and the size of the
					// saved main file. File.length gives 0 when the file can't be read.
					State.set(getBaseContext(), aDb, asPackageName, State.STATE_BACKUP_OK, lsPackageLocation, 
							PackageManagerUtilities.getApplicationVersionName(getBaseContext(), asPackageName), PackageManagerUtilities.getApplicationVersionNumber(getBaseContext(), asPackageName), new File(lsPackageLocation).length());
					List<String> alBundles = MainService.getBackupedPackageBundlesFromPathname(getBaseContext(), lsPackageLocation);
        			for(String lsBundle : alBundles) {
        				// Split files in the bundles folder that this pass didn't save belong to
        				// an older install, so they are deleted. A deletion also counts as a
        				// change for the notification.
        				if (!lsSavedBundles.contains(FileUtilities.getFileName(lsBundle))) {
        					new File(lsBundle).delete();
        					lbAdditionalSavedFile = true;
        				}
        			}
        			if (lbAdditionalSavedFile) {
        				// Removing and then re-adding keeps the package once in the list written
        				// back.
        				List<String> alPackages = getRecentlyUpdatedPackages(getBaseContext(), null);
        				alPackages.remove(asPackageName);
        				alPackages.add(asPackageName);
        				ApplicationPreferences.putStrings(getBaseContext(), RECENTLY_UPDATED_PACKAGES_KEY, alPackages);
        			}
					return true;
        		}
	    		// Reached only when a copy failed, and that case is recorded as
	    		// ACCESSING_BACKUP_FOLDER.
	    		LogUtilities.show(this, String.format("Package '%s' can't be backuped due to can't locate backup folders", asPackageName));
				State.set(getBaseContext(), aDb, asPackageName, State.STATE_BACKUP_ERROR_ACCESSING_BACKUP_FOLDER);
        	} else {
	    		LogUtilities.show(this, String.format("Package '%s' can't be backuped due to can't locate apk", asPackageName));
				State.set(getBaseContext(), aDb, asPackageName, State.STATE_BACKUP_ERROR_CANT_LOCATE_APP);
        	}
			return false;
		}
		
        @Override
        public void onPreExecute() {
			LogUtilities.show(this, String.format("Task started at %s", DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis())));
			sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
        }
        
		@Override
        public Boolean[] doInBackground(Void... aiValues) {
			// The first flag starts true and is cleared by any failed row or exception. The other
			// two flags can only turn true.
			boolean lbAllBackupProcessed = true;
			boolean lbAnyApplicationProcessed = false;
			boolean lbAnyBackupProcessed = false;
			
			try {
				Database lDb = new Database(getBaseContext(), true);
				if (lDb.open()) {
					try {
						// Rows come back ordered by time, oldest first, so the events of one
						// package are handled in the order they were recorded.
						Cursor lCursor = lDb.App.get(null, false, "time ASC");
						if (lCursor != null) {
							try {
								for(lCursor.moveToFirst();!lCursor.isAfterLast();lCursor.moveToNext()) {
									try {
										String lsPackageName = lCursor.getString(Database.AppTable.PACKAGE_NAME_ORDER);
										int liState = lCursor.getInt(Database.AppTable.STATE_ORDER);
										// lbPending false means the row was already deleted and
										// must not be marked. lbThisBackupProcessed defaults to
										// true, so a row that needs no action still counts as
										// done.
										boolean lbPending = true, lbThisBackupProcessed = true;
										LogUtilities.show(this, String.format("Begin parse of package %s (state=%d)", lsPackageName, liState));
										if (State.isBackupDeletionRequested(liState)) {
											LogUtilities.show(this, String.format("Trying to remove backup/s from package %s", lsPackageName));
											// Passes the row's own pathname (null for package-wide
											// requests), the result state for removed files and
											// whether the package should leave the list.
											lbThisBackupProcessed = doProcessRequestOfDeletion(iShellProcessExecutor, lDb, lsPackageName, lCursor.getString(Database.AppTable.PATHNAME_ORDER), State.getNewStateAfterDeletion(liState), State.isRemoveFromListRequested(liState));
											lbAnyApplicationProcessed = true;
										} else if (State.isBackupRequested(liState, ApplicationPreferences.getBoolean(getBaseContext(), "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT))) {
											LogUtilities.show(this, String.format("Trying to process backup from package %s", lsPackageName));
											// A null folder is turned into a NO_FOLDER_SET row by
											// doPreProcess, and the row then counts as failed.
											String lsBackupFolder = ApplicationPreferences.getAppsBackupFolder(getBaseContext());
											lbThisBackupProcessed = doPreProcess(iShellProcessExecutor, lDb, lsPackageName, lsBackupFolder);
											if (lbThisBackupProcessed) {
												lbThisBackupProcessed = doProcessBackupRequest(iShellProcessExecutor, lDb, lsPackageName, lsBackupFolder);
												lbAnyApplicationProcessed = true;
												lbAnyBackupProcessed = true;
											}
										} else if (liState == State.STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER) {
											// A plain list removal deletes the package rows, so no
											// processed flag is set afterwards, and its result
											// doesn't affect the overall flag.
											doProcessRequestOfListRemoval(iShellProcessExecutor, lDb, lsPackageName);
											lbPending = false;
										} else LogUtilities.show(this, "No futher action required for this state");
										// A row is marked processed only when its work succeeded
										// and the row still exists, because a removal combined
										// with list removal deletes it. A failed row stays
										// unmarked. Example: an added state while the service
										// setting is off takes no action here and is simply marked
										// processed.
										if (lbThisBackupProcessed && lbPending && lDb.App.exists(lCursor.getLong(Database.AppTable.ROW_ID_ORDER))) lbThisBackupProcessed &= lDb.App.setProcessed(lCursor.getLong(Database.AppTable.ROW_ID_ORDER), true);
										lbAllBackupProcessed &= lbThisBackupProcessed;
									} catch (Exception lException) {
										LogUtilities.show(this, lException);
										// An exception in one row is logged, and the loop
										// continues with the next row.
										lbAllBackupProcessed = false;
									}
								}
							} catch (Exception e) {
								LogUtilities.show(this, e);
								lbAllBackupProcessed = false;
							} finally {
								lCursor.close();
							}
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
						lbAllBackupProcessed = false;
					} finally {
						lDb.close();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
				lbAllBackupProcessed = false;
			}
			Boolean[] ltResult = new Boolean[]{lbAllBackupProcessed, lbAnyApplicationProcessed, lbAnyBackupProcessed};
			LogUtilities.show(this, String.format("Service execution results are: %s %s %s", Boolean.toString(lbAllBackupProcessed), Boolean.toString(lbAnyApplicationProcessed), Boolean.toString(lbAnyBackupProcessed)));
			// Any failure schedules another run 60 s out, or later if a later alarm is already
			// stored, and shows the error notification.
			if (!lbAllBackupProcessed) {
				createAlarm(getBaseContext(), DELAY_BEFORE_NEXT_AUTOMATIC_ATTEMPT_DELAY);
				showActiveOperationsNotification(-1, getString(R.string.there_are_errors_in_the_background_process));
			} else if (lbAnyBackupProcessed) {
				// After a successful pass that attempted backups, the stored package names become
				// labels. An uninstalled package falls back to the label read from its newest
				// readable backup APK and keeps its package name when neither label is found. The
				// list is then reversed and joined into the notification text.
				List<String> alPackages = getRecentlyUpdatedPackages(getBaseContext(), null);
				if (!alPackages.isEmpty()) {
					for(int i = 0, l = alPackages.size(); i < l; i++) {
						String lsLabel = PackageManagerUtilities.getApplicationLabel(getBaseContext(), alPackages.get(i), null);
						if (lsLabel == null) {
							String lsLastBackup = getLastAvailableBackup(getBaseContext(), alPackages.get(i));
							if (lsLastBackup != null) lsLabel = PackageManagerUtilities.getNotInstalledApplicationLabel(getBaseContext(), lsLastBackup, null);
						}
						if (lsLabel != null) alPackages.set(i, lsLabel);
					}
					Collections.reverse(alPackages);
					showActiveOperationsNotification(alPackages.size(), StringUtilities.join(alPackages, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)));
				}
			}
			return ltResult;
        }
        
        @Override
		protected void onPostExecute(Boolean[] ltResult) {
			LogUtilities.show(this, String.format("Task ended at %s", DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis())));

			sendBroadcast(new Intent(ACTION_SERVICE_ENDED).putExtra(EXTRA_ALL_PROCESSED, ltResult[0].booleanValue()).putExtra(EXTRA_ANY_PACKAGE_UPDATED, ltResult[1].booleanValue()).putExtra(EXTRA_ANY_BACKUP_PROCESSED, ltResult[2].booleanValue()));
			
			MainService.this.stopSelf();
		}
    }
    
    /**
     * Static handler that forwards the delayed start message to its current owner service.
     */
    private static class MainServiceHandler extends EnhancedHandler {
    	private static final int DO_PROCESS_PENDING_APPS = 1;

    	@Override
		protected void onHandleMessage(Message aMessage) {
    		switch(aMessage.what) {
    			case DO_PROCESS_PENDING_APPS:
    				// hasOwner drops a message that fires after onDestroy has called unsetOwner.
    				if (hasOwner()) ((MainService) getOwner()).doProcess();
    				break;
    		}
    	}    	
    }

    /**
     * Shared across service instances and created once. isRunning treats a handler with no owner
     * as a stopped service.
     */
    private static MainServiceHandler iHandler = null;
    /**
     * While false, startService does nothing. It is set through setRunnable.
     */
    private static boolean iRunnable = true;
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(SERVICE_NOTIFICATION_ID, getNotification());
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
    	if (iHandler == null) iHandler = new MainServiceHandler();
    	iHandler.setOwner(this);
    	cancelAlarms();
		LogUtilities.show(this, "Class created");
		if (ApplicationPreferences.getBoolean(this, "acquire-wakelock-when-running-in-background", ApplicationPreferences.ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_DEFAULT))
			iWakeLock = WakeLockUtilities.acquire(this, PowerManager.PARTIAL_WAKE_LOCK, MainService.class.getName());
    	iHandler.sendEmptyMessageDelayed(MainServiceHandler.DO_PROCESS_PENDING_APPS, START_SERVICE_INTERNAL_DELAY);
	}
	
	@Override
	public void onDestroy() {
		iShellProcess.disconnect();
		iHandler.unsetOwner(this);
		if (iWakeLock != null) iWakeLock.release();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	@SuppressWarnings("deprecation")
	private Notification getNotification() {
    	Notification.Builder builder = new Notification.Builder(getBaseContext());
        builder.setContentText(getString(R.string.performing_apps_backup));
        builder.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.performing_apps_backup)));
        builder.setSmallIcon(R.drawable.stat_notify_background_process);
		builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("background-service");
		return builder.build();
	}
	
	@Override
	public void onRootPermissionsGranted(ShellProcess aProcess) {
		LogUtilities.show(this, "Root permissions granted");
		ShellProcess.ShellProcessExecutor lShellProcessExecutor = aProcess.getShellProcessExecutor();
		if (lShellProcessExecutor != null) AsyncTaskUtilities.execute(new MainServiceProcessTask(lShellProcessExecutor));
		else {
		    LogUtilities.show(this, "Can't start shell process executor object");
			stopSelf();
		}
	}
	
	@Override
	public void onRootPermissionsDenied() {
		LogUtilities.show(this, "Can't get root permissions");
		stopSelf();
	}
	
	/**
	 * Picks the next run time from the stored one. If MainActivity is visible, the time is pulled
	 * in to at most now+10 s, then pushed out to at least now+alTimeDelta. With stored 0 and delta
	 * 1000 the result is now+1000. With stored now+300000 and delta 1000, it stays now+300000 when
	 * the activity is hidden and becomes now+10000 when it is visible.
	 */
	private static void createAlarm(Context aContext, long alTimeDelta) {
		long llTime = ApplicationPreferences.getLong(aContext, NEXT_ALARM_TIME_KEY, 0);
		if (MainActivity.isVisible()) llTime = Math.min(llTime, System.currentTimeMillis() + DELAY_BEFORE_NEXT_AUTOMATIC_ATTEMPT_DELAY_IF_ACTIVITY_ON_THE_FRONT);
		llTime = Math.max(System.currentTimeMillis() + alTimeDelta, llTime);
		ApplicationPreferences.putLong(aContext, NEXT_ALARM_TIME_KEY, llTime);
		EnhancedAlarmsReceiver.scheduleAtTime(aContext, MainService.class.getName(), null, llTime);
		aContext.sendBroadcast(new Intent(ACTION_NEXT_ALARM_CHANGED).putExtra(EXTRA_NEXT_ALARM_TIME, llTime));
		LogUtilities.show(MainService.class, String.format("Service will be executed at %s", DateTimeUtilities.getStringDateTime(aContext, llTime)));
	}
	
	/**
	 * Also clears the stored time, so getNextAlarm and the next createAlarm start from 0.
	 */
	private void cancelAlarms() {
		ApplicationPreferences.removeKey(this, NEXT_ALARM_TIME_KEY);
		EnhancedAlarmsReceiver.cancel(this, MainService.class.getName());
		sendBroadcast(new Intent(ACTION_NEXT_ALARM_CHANGED).putExtra(EXTRA_NEXT_ALARM_TIME, 0));
		LogUtilities.show(this, "Alarms cancelled");
	}
	
	/**
	 * Starts the root connection only when Main reports that the needed shell commands exist. The
	 * answer arrives later in onRootPermissionsGranted or onRootPermissionsDenied.
	 */
	private void doProcess() {
    	if (Main.getInstance().checkShellCommandsAvailability()) ShellProcess.RootShellProcessConnectorTask.start(iShellProcess, this);
    	else {
		    LogUtilities.show(this, "Not all shell commands are available...");
    		stopSelf();
    	}
	}
	
	/**
	 * Common path for external events: it opens the database, writes the state row and schedules a
	 * run at least 1000 ms away. Only onPackageAdded and onPackageReplaced pass their own delay,
	 * so only they can send ACTION_PACKAGE_UPDATED, and not when that delay equals 1000 ms.
	 */
	private static void onPackageUpdated(Context aContext, long alTimeDelta, String asPackageName, int aiState, String location, String asAppVersionName, int aiAppVersionCode) {
		try {
			Database lDb = new Database(aContext, true);
			if (lDb.open()) {
				try {
					State.set(aContext, lDb, asPackageName, aiState, location, asAppVersionName, aiAppVersionCode);
					createAlarm(aContext, Math.max(alTimeDelta, START_SERVICE_DELAY));
					if (alTimeDelta != START_SERVICE_DELAY) aContext.sendBroadcast(new Intent(ACTION_PACKAGE_UPDATED).putExtra(EXTRA_PACKAGE_NAME, asPackageName));
				} catch (Exception e) {
					LogUtilities.show(MainService.class, e);
				} finally {
					lDb.close();
				}
			}
		} catch (Exception e) {
		    LogUtilities.show(MainService.class, e);
		}
	}
	
	/**
	 * Reads the installed version only for added, updated or forced states. For every other state,
	 * null and -1 are stored instead.
	 */
	private static void onPackageUpdated(Context aContext, long alTimeDelta, String asPackageName, int aiState, String location) {
		onPackageUpdated(aContext, alTimeDelta, asPackageName, aiState, location,
				(State.isPerformingActionsAboutInstalledPackage(aiState))?PackageManagerUtilities.getApplicationVersionName(aContext, asPackageName):null,
				(State.isPerformingActionsAboutInstalledPackage(aiState))?PackageManagerUtilities.getApplicationVersionNumber(aContext, asPackageName):-1);
	}
	
	private static void onPackageUpdated(Context aContext, long alTimeDelta, String asPackageName, int aiState) {
		onPackageUpdated(aContext, alTimeDelta, asPackageName, aiState, null);
	}
	
	/**
	 * Overloads without a delay use START_SERVICE_DELAY, which also suppresses the
	 * ACTION_PACKAGE_UPDATED broadcast.
	 */
	private static void onPackageUpdated(Context aContext, String asPackageName, int aiState, String location, String asAppVersionName, int aiAppVersionCode) {
		onPackageUpdated(aContext, START_SERVICE_DELAY, asPackageName, aiState, location, asAppVersionName, aiAppVersionCode);
	}
	
	private static void onPackageUpdated(Context aContext, String asPackageName, int aiState, String location) {
		onPackageUpdated(aContext, START_SERVICE_DELAY, asPackageName, aiState, location);
	}
	
	private static void onPackageUpdated(Context aContext, String asPackageName, int aiState) {
		onPackageUpdated(aContext, START_SERVICE_DELAY, asPackageName, aiState);
	}
	
	/**
	 * Each mask from bypassed-apps becomes a regex with dots taken literally and * as any run of
	 * characters. find() matches anywhere in the name, so the mask com.foo.* matches com.foo.bar,
	 * and the mask foo matches it too. Other regex characters in a mask keep their regex meaning.
	 */
	private static boolean isPackageBackupBypassed(Context aContext, String asPackageName) {
		Set<String> lsPackageList = ApplicationPreferences.getStrings(aContext, "bypassed-apps", null);
		if (lsPackageList != null) {
			for(String lsPackageNameMask : lsPackageList) {
				lsPackageNameMask = lsPackageNameMask.replaceAll("[.]", "[.]").replaceAll("[*]", ".*");
				Matcher lMatcher = Pattern.compile(lsPackageNameMask).matcher(asPackageName);
				if (lMatcher.find()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops the event entirely for a bypassed package when
	 * do-not-add-automatic-events-from-bypassed-apps is on. Otherwise the configured added delay,
	 * converted by ApplicationPreferences.Intervals.getTime, sets the alarm.
	 */
	public static void onPackageAdded(Context aContext, String asPackageName) {
		if (ApplicationPreferences.getBoolean(aContext, "do-not-add-automatic-events-from-bypassed-apps", ApplicationPreferences.DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_DEFAULT) && isPackageBackupBypassed(aContext, asPackageName)) LogUtilities.show(MainService.class, "Bypassing event addition due to the user settings");
		else onPackageUpdated(aContext, ApplicationPreferences.Intervals.getTime(ApplicationPreferences.getLong(aContext, "apps-backup-when-added-delay", ApplicationPreferences.APPS_BACKUP_WHEN_ADDED_DELAY_DEFAULT)), asPackageName, State.STATE_PACKAGE_ADDED);
	}
	
	public static void onPackageReplaced(Context aContext, String asPackageName) {
		if (ApplicationPreferences.getBoolean(aContext, "do-not-add-automatic-events-from-bypassed-apps", ApplicationPreferences.DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_DEFAULT) && isPackageBackupBypassed(aContext, asPackageName)) LogUtilities.show(MainService.class, "Bypassing event addition due to the user settings");
		else onPackageUpdated(aContext, ApplicationPreferences.Intervals.getTime(ApplicationPreferences.getLong(aContext, "apps-backup-when-updated-delay", ApplicationPreferences.APPS_BACKUP_WHEN_UPDATED_DELAY_DEFAULT)), asPackageName, State.STATE_PACKAGE_UPDATED);
	}
	
	/**
	 * Uninstalls always use the 1 s default delay, and State.set refuses them for a package with
	 * no history.
	 */
	public static void onPackageRemoved(Context aContext, String asPackageName) {
		if (ApplicationPreferences.getBoolean(aContext, "do-not-add-automatic-events-from-bypassed-apps", ApplicationPreferences.DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_DEFAULT) && isPackageBackupBypassed(aContext, asPackageName)) LogUtilities.show(MainService.class, "Bypassing event addition due to the user settings");
		else onPackageUpdated(aContext, asPackageName, State.STATE_PACKAGE_UNINSTALLED);
	}
	
	/**
	 * Records a backup found on disk. As a begin state it can start a package's history, and it is
	 * stored already processed.
	 */
	public static void onPackageBackupExistsInFolder(Context aContext, String asPackageName, String backupPackageLocation) {
		onPackageUpdated(aContext, asPackageName, State.STATE_BACKUP_EXISTS_IN_FOLDER, backupPackageLocation);
	}

	/**
	 * A forced backup runs on the next pass even when the automatic service setting is off.
	 */
	public static void onPackageBackupRequiredByUser(Context aContext, String asPackageName) {
		onPackageUpdated(aContext, asPackageName, State.STATE_BACKUP_FORCED_BY_USER);
	}

	/**
	 * The given location limits deletion to that one file. The version name and code are stored in
	 * the request row as passed.
	 */
	public static void onBackupRemoveRequested(Context aContext, String asPackageName, String asBackupLocation, String asAppVersionName, int aiAppVersionCode) {
		onPackageUpdated(aContext, asPackageName, State.STATE_BACKUP_REMOVE_REQUESTED_BY_USER, asBackupLocation, asAppVersionName, aiAppVersionCode);
	}
	
	public static void onBackupPurgeRequested(Context aContext, String asPackageName, String asBackupLocation, String asAppVersionName, int aiAppVersionCode) {
		onPackageUpdated(aContext, asPackageName, State.STATE_BACKUP_PURGE_BY_USER_SETTINGS, asBackupLocation, asAppVersionName, aiAppVersionCode);
	}

	/**
	 * With abRemoveBackups, every stored backup is deleted before the package leaves the list.
	 * Without it, only the rows are removed and the files stay.
	 */
	public static void onRemoveFromListRequested(Context aContext, String asPackageName, boolean abRemoveBackups) {
		onPackageUpdated(aContext, asPackageName, (abRemoveBackups)?State.STATE_PACKAGE_REMOVE_FROM_LIST_AND_BACKUPS_REMOVE_REQUESTED_BY_USER:State.STATE_PACKAGE_REMOVE_FROM_LIST_REQUESTED_BY_USER);
	}

	@SuppressWarnings("deprecation")
	public static void startService(Context aContext) {
		if (iRunnable) {
			Intent intent = new Intent(aContext, MainService.class);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) aContext.startService(intent);
			else {
		    	aContext.startForegroundService(intent);
		    	PackagesMonitorService.startServiceDelayed(aContext);
			}
		}
	}
	
	public static void stopService(Context aContext) {
		aContext.stopService(new Intent(aContext, MainService.class));
	}
	
	/**
	 * Turning it back on starts the service at once.
	 */
	public static void setRunnable(Context aContext, boolean abRunnable) {
		iRunnable = abRunnable;
		if (abRunnable) MainService.startService(aContext);
	}
	
	/**
	 * Needs both an owned handler and the running-service check from ServiceUtilities.
	 */
	public static boolean isRunning(Context aContext) {
		if ((iHandler == null) || (!iHandler.hasOwner())) return false;
		return ServiceUtilities.isRunning(aContext, MainService.class);
	}
	
	/**
	 * Returns 0 when the service setting is off or the stored time has already passed; otherwise
	 * it returns the stored time.
	 */
	public static long getNextAlarm(Context aContext) {
		if (!ApplicationPreferences.getBoolean(aContext, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT)) return 0;
		long llNextAlarm = ApplicationPreferences.getLong(aContext, NEXT_ALARM_TIME_KEY, 0);
		return ((llNextAlarm > System.currentTimeMillis()))?llNextAlarm:0;
	}
	
	/**
	 * Only cancels the result notification; the recently updated list is kept.
	 */
	public static void onShowingActivity(Context aContext) {
		((NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
	
	/**
	 * Clears the recently updated list as well as the notification.
	 */
	public static void onActivityShowed(Context aContext) {
		ApplicationPreferences.removeKey(aContext, RECENTLY_UPDATED_PACKAGES_KEY);
		((NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
	
	/**
	 * Schedules the first run 3 minutes after boot and stores that time without a broadcast.
	 */
	public static void onBootCompleted(Context aContext) {
		long llTime = System.currentTimeMillis() + START_SERVICE_AFTER_BOOT_DELAY;
		ApplicationPreferences.putLong(aContext, NEXT_ALARM_TIME_KEY, llTime);
		EnhancedAlarmsReceiver.scheduleAtTime(aContext, MainService.class.getName(), null, llTime);
	}
	
	/**
	 * Reschedules the stored run time after this app is replaced. A stored 0 means no run was
	 * pending.
	 */
	public static void onMyPackageReplaced(Context aContext) {
		long llTime = ApplicationPreferences.getLong(aContext, NEXT_ALARM_TIME_KEY, 0);
		if (llTime != 0) EnhancedAlarmsReceiver.scheduleAtTime(aContext, MainService.class.getName(), null, llTime);
	}
	
	/**
	 * Adds mkdir, cp and rm to the given list, or to a new one, skipping names already present.
	 */
	public static List<String> getNeededShellCommands(List<String> alCommands) {
		if (alCommands == null) alCommands = new ArrayList<String>();
		String[] lsCommands = new String[]{MKDIR_COMMAND, CP_COMMAND, RM_COMMAND};
		for(String lsCommand : lsCommands) { if (!alCommands.contains(lsCommand)) alCommands.add(lsCommand); }
		return alCommands;
	}

	/**
	 * Wraps a value in single quotes for the shell, turning each inner quote into a sequence that
	 * closes, adds an escaped quote and reopens. For example, a'b becomes 'a'\''b'. A null value
	 * gives an empty quoted argument.
	 */
	private static String shellQuote(String asValue) {
		if (asValue == null) return "''";
		return "'" + asValue.replace("'", "'\\''") + "'";
	}

	/**
	 * Joins the location, as returned by FileUtilities.removeFileExtension, with -bundles. Backup,
	 * pruning and deletion all derive the folder here, so they stay in step.
	 */
	private static String getPackageBundlesFolder(String location) {
		return String.format("%s-%s", FileUtilities.removeFileExtension(location), APK_BUNDLES_FOLDER);
	}
	
	/**
	 * Extracts a package name from a flat backup name: /b/com.x.apk gives com.x, with the 4
	 * characters of .apk removed. Names containing a hyphen, such as com.x-42.apk, give null, as
	 * do paths not ending in .apk and paths whose last slash is missing or at index 0.
	 */
	public static String getPackageNameByBackupPathname(String location) {
		if (location.endsWith(String.format(".%s", APK_FILE_EXTENSION))) {
			int position = location.lastIndexOf("/");
			if (position > 0) {
				location = location.substring(position + 1, location.length() - 4);
				position = location.lastIndexOf("-");
				if (position >= 0) return null;
				return location;
			}
		}
		return null;
	}
	
	/**
	 * Scans only the files directly inside the folder and maps each recognised package name to its
	 * path, leaving out bypassed packages. A missing folder makes listFiles return null, which
	 * gives an empty map.
	 */
	public static HashMap<String, String> findBackupsAtFolder(Context aContext, String location) {
    	HashMap<String, String> alResult = new HashMap<String, String>();
    	File[] list = new File(location).listFiles();
    	if (list != null) {
    		for(File file : list) {
	    		if (file.isFile()) {
	    			String lsName = getPackageNameByBackupPathname(file.getPath());
	    			if (lsName != null) {
	        			LogUtilities.show(MainService.class, String.format("%s is a backup file", file.getPath()));
	    				if (isPackageBackupBypassed(aContext, lsName)) LogUtilities.show(MainService.class, String.format("Bypassing %s due to user settings", lsName));
	    				else alResult.put(lsName, file.getPath());
	    			}
	    		}
	    	}
    	}
    	return alResult;
	}
	
	/**
	 * Walks the package's rows newest first and returns the first stored-backup path whose file
	 * exists and is readable. It returns null when none qualifies or on error.
	 */
	public static String getLastAvailableBackup(Context aContext, String asPackageName) {
		try {
   			Database lDb = new Database(aContext, false);
			if (lDb.open()) {
				try {
					Cursor lCursor = lDb.App.get(asPackageName, "time DESC");
					if (lCursor != null) {
						try {
							for(lCursor.moveToFirst();!lCursor.isAfterLast();lCursor.moveToNext()) {
								if (!State.isStoringBackup(lCursor.getInt(Database.AppTable.STATE_ORDER))) continue;
    							String lsBackupPathName = lCursor.getString(Database.AppTable.PATHNAME_ORDER);
    							if (lsBackupPathName == null) continue;
								File lFile = new File(lsBackupPathName);
								if ((lFile.exists()) && (lFile.canRead())) return lsBackupPathName;
							}
					    } catch (Exception e) {
							LogUtilities.show(MainService.class, e);
					    } finally {
					    	lCursor.close();
					    }
					}
				} catch (Exception e) {
					LogUtilities.show(MainService.class, e);
				} finally {
					lDb.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(MainService.class, e);
		}
		return null;
	}
	
	/**
	 * Maps a display label to a backup path, newest rows first and each path once. Rows with a
	 * version use the formatted version as the label, and the newest path per label wins. Rows
	 * without a version are labelled last_backup while the map is empty and legacy_backup after
	 * that, each such row replacing the previous legacy entry. Returns null when the database
	 * can't be opened, the cursor is null or reading fails.
	 */
	public static Map<String, String> getAvailableBackups(Context aContext, String asPackageName) {
		try {
			Map<String, String> lAlternatives = new HashMap<String, String>();
   			Database lDb = new Database(aContext, false);
			if (lDb.open()) {
				try {
					Cursor lCursor = lDb.App.get(asPackageName, "time DESC");
					if (lCursor != null) {
						try {
							for(lCursor.moveToFirst();!lCursor.isAfterLast();lCursor.moveToNext()) {
								if (!State.isStoringBackup(lCursor.getInt(Database.AppTable.STATE_ORDER))) continue;
    							String lsBackupPathName = lCursor.getString(Database.AppTable.PATHNAME_ORDER);
    							if ((lsBackupPathName == null) || (lAlternatives.containsValue(lsBackupPathName))) continue;
								File lFile = new File(lsBackupPathName);
								if ((lFile.exists()) && (lFile.canRead())) {
									if ((lCursor.getInt(Database.AppTable.VERSION_NUMBER_ORDER) >= 0) && (lCursor.getString(Database.AppTable.VERSION_NAME_ORDER) != null)) {
										String lsVersion = aContext.getString(R.string.version_name_format, lCursor.getString(Database.AppTable.VERSION_NAME_ORDER), lCursor.getInt(Database.AppTable.VERSION_NUMBER_ORDER));
										if (!lAlternatives.containsKey(lsVersion)) lAlternatives.put(lsVersion, lsBackupPathName);
									} else lAlternatives.put(aContext.getString(lAlternatives.isEmpty()?R.string.last_backup:R.string.legacy_backup), lsBackupPathName);
								}
							}
					    } catch (Exception e) {
							LogUtilities.show(MainService.class, e);
							return null;
					    } finally {
					    	lCursor.close();
					    }
					    return lAlternatives;
					}
				} catch (Exception e) {
					LogUtilities.show(MainService.class, e);
				} finally {
					lDb.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(MainService.class, e);
		}
		return null;
	}
	
	/**
	 * Clears and refills the given list, or a new one, from the stored set. The order follows the
	 * set's iteration.
	 */
	public static List<String> getRecentlyUpdatedPackages(Context aContext, List<String> alPackages) {
		if (alPackages == null) alPackages = new ArrayList<String>();
		alPackages.clear();
		Set<String> lsPackageList = ApplicationPreferences.getStrings(aContext, RECENTLY_UPDATED_PACKAGES_KEY, null);
		if (lsPackageList != null) { for(String lsPackageName : lsPackageList) alPackages.add(lsPackageName); }
		return alPackages;
	}
	
	/**
	 * Appends every .apk file found in the package's bundles folder, and adds nothing when that
	 * folder is missing.
	 */
	public static List<String> getBackupedPackageBundlesFromPathname(Context aContext, String asPackagePathname, List<String> alLocations) {
		if (alLocations == null) alLocations = new ArrayList<String>();
		File folder = new File(getPackageBundlesFolder(asPackagePathname));
		if (folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null) {
				for(File file : files) {
					if (APK_FILE_EXTENSION.equals(FileUtilities.getFileExtension(file.getName()))) alLocations.add(file.getPath());
				}
			}
		}
		return alLocations;
	}
	
	public static List<String> getBackupedPackageBundlesFromPathname(Context aContext, String asPackagePathname) {
		return getBackupedPackageBundlesFromPathname(aContext, asPackagePathname, null);
	}
	
	/**
	 * Lists the main backup file first, then its split files. The main entry is included whether
	 * or not the file exists.
	 */
	public static List<File> getBackupedPackagesFromPathname(Context aContext, String asPackagePathname) {
		List<File> entries = new ArrayList<File>();
		entries.add(new File(asPackagePathname));
		List<String> locations = getBackupedPackageBundlesFromPathname(aContext, asPackagePathname);
		if (locations != null) { for(String location : locations) entries.add(new File(location)); }
		return entries;
	}
}
