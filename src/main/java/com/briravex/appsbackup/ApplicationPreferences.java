/*
 * Wraps the app's default SharedPreferences with setting keys, defaults loaded from resources, a
 * version-driven migration, typed getters and setters, and whole-store backup and restore.
 * initialize must run first, because the non-final *_DEFAULT fields hold Java defaults (null,
 * false, 0) until initializeConstants fills them. The getOneTime getters delete the key after
 * reading it. putStrings and getStrings layer an ordered-list encoding over plain string sets by
 * writing a "<key>-type" marker beside the set. restore replaces every stored entry and then calls
 * initialize again, so a file saved under an older version number is migrated. Intervals packs a
 * delay's count and unit into one long.
 */
package com.briravex.appsbackup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ApplicationPreferences {
	/**
	 * initialize compares this against the stored version: a lower stored value runs upgrade, and
	 * any other mismatch is simply overwritten with this value.
	 */
	private static final float VERSION_VALUE = 2.3f;
	
	private static final String VERSION_KEY = "version";
		public static final String DEVICE_IDENTIFIER_KEY = "device-identifier";
		public static final String PRO_VERSION_KEY = "pro-key";
		public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
		public static final String ENTRY_POINT_KEY = "entry-point";
		/**
		 * These stay null until initializeConstants copies them from string resources.
		 */
		public static String ENTRY_POINT_DEFAULT, ENTRY_POINT_APPS_BACKUP, ENTRY_POINT_DATA_BACKUP, ENTRY_POINT_LAST_VISITED;
		public static final String LAST_VISITED_ENTRY_POINT_KEY = "last-visited-entry-point";
		public static final String LAST_SETTINGS_UPDATE_TIME_KEY = "last-settings-update-time";
		/**
		 * 3*60*60*1000 = 10,800,000 ms, three hours; the product fits in int before it is widened
		 * to long.
		 */
		public static final long LICENSE_GRACE_TIME = 3*60*60*1000;
		public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
		public static final String PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_KEY = "run-packages-monitor-service-in-background";
		public static boolean PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_DEFAULT;
		public static final String APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_KEY = "apps-backup-enable-support-for-multiple-apk-versions";
		public static boolean APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_DEFAULT;
		public static final String DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_KEY = "do-not-add-automatic-events-from-bypassed-apps";
		public static boolean DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_DEFAULT;
		public static final String APPS_BACKUP_FOLDER_STRUCTURE_KEY = "apps-backup-folders-structure";
			public static String FOLDER_STRUCTURE_SINGLE_FOLDER, FOLDER_STRUCTURE_ONE_FOLDER_PER_APP, APPS_BACKUP_FOLDER_STRUCTURE_DEFAULT;
		public static final String APPS_BACKUP_FOLDER_KEY = "apps-backup-folder";
		public static final String DATA_BACKUP_FOLDER_KEY = "data-backup-folder";
		public static final String PURGE_OLDER_BACKUPS_TIME_KEY = "purge-older-backups-time";
		public static long PURGE_OLDER_BACKUPS_TIME_DEFAULT;
		public static final String APPS_BACKUP_SERVICE_ENABLED_KEY = "apps-backup-service-enabled";
		public static boolean APPS_BACKUP_SERVICE_ENABLED_DEFAULT;
		public static final String DATA_BACKUP_SERVICE_ENABLED_KEY = "data-backup-service-enabled";
		public static boolean DATA_BACKUP_SERVICE_ENABLED_DEFAULT;
		public static final String APPS_BACKUP_WHEN_ADDED_DELAY_KEY = "apps-backup-when-added-delay";
		/**
		 * Holds an Intervals encoding of the delay, not milliseconds, because initializeConstants
		 * passes the resource value through Intervals.getSelection.
		 */
		public static long APPS_BACKUP_WHEN_ADDED_DELAY_DEFAULT;
		public static final String APPS_BACKUP_WHEN_UPDATED_DELAY_KEY = "apps-backup-when-updated-delay";
		public static long APPS_BACKUP_WHEN_UPDATED_DELAY_DEFAULT;
		public static final String AUTOMATIC_DATA_BACKUP_TIME_KEY = "automatic-data-backup-time";
		public static String AUTOMATIC_DATA_BACKUP_TIME_DEFAULT;
		public static final String DATA_BACKUP_FOLDERS_KEY = "data-backup-folders";
		/**
		 * Built as a HashSet, so putStrings would store it as a plain unordered set without the
		 * ordered-list marker.
		 */
		public static Set<String> DATA_BACKUP_FOLDERS_DEFAULT;
		public static final String GRAYSCALE_NOT_INSTALLED_APPS_ICONS_KEY = "grayscale-not-installed-apps-icons";
		public static boolean GRAYSCALE_NOT_INSTALLED_APPS_ICONS_DEFAULT;
		public static final String LONG_CLICK_IN_APP_ICON_OPENS_APP_KEY = "long-click-in-app-icon-opens-apps";
		public static boolean LONG_CLICK_IN_APP_ICON_OPENS_APP_DEFAULT;
		public static final String LONG_CLICK_IN_APP_LAYOUT_OPENS_CONTEXT_MENU_KEY = "long-click-in-app-layout-opens-context-menu";
		public static boolean LONG_CLICK_IN_APP_LAYOUT_OPENS_CONTEXT_MENU_DEFAULT;
		public static final String ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_KEY = "acquire-wakelock-when-running-in-background";
		public static boolean ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_DEFAULT;
		public static final String BYPASSED_APPS_KEY = "bypassed-apps";
		public static final String DEBUG_MODE_KEY = "debug-mode";
		
		public static final String LAST_APP_DATA_RESTORE_TIME_KEY = "last-app-data-restore-time";
		public static final String LAST_APP_DATA_BACKUP_TIME_KEY = "last-app-data-backup-time";
		
		public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.briravex.appsbackup";
		public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=RYO+Software";
	/**
	 * Reads only resources, so it can run before or after the stored preferences are touched;
	 * initialize calls it on every start.
	 */
	private static void initializeConstants(final Context context) {
		ENTRY_POINT_DEFAULT = context.getString(R.string.entry_point_default);
		ENTRY_POINT_APPS_BACKUP = context.getString(R.string.apps_backup_activity_id);
		ENTRY_POINT_DATA_BACKUP = context.getString(R.string.data_backup_activity_id);
		ENTRY_POINT_LAST_VISITED = context.getString(R.string.last_visited_activity_id);
		PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_DEFAULT = Boolean.parseBoolean(context.getString(R.string.run_packages_monitor_service_in_background_default));
		APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.apps_backup_enable_support_for_multiple_apk_versions_default));
		DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.do_not_add_automatic_events_from_bypassed_apps_default));
		FOLDER_STRUCTURE_SINGLE_FOLDER = context.getString(R.string.folders_structure_single_folder_value);
		FOLDER_STRUCTURE_ONE_FOLDER_PER_APP = context.getString(R.string.folders_structure_one_folder_per_app_value);
		APPS_BACKUP_FOLDER_STRUCTURE_DEFAULT = context.getString(R.string.apps_backup_folders_structure_default);
		PURGE_OLDER_BACKUPS_TIME_DEFAULT = Long.parseLong(context.getString(R.string.purge_older_backups_time_default));
		APPS_BACKUP_SERVICE_ENABLED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.apps_backup_service_enabled_default));
		DATA_BACKUP_SERVICE_ENABLED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.data_backup_service_enabled_default));
		// The resource holds milliseconds and is converted to the packed form, e.g. 120000 becomes
		// 2 minutes, stored as 26.
		APPS_BACKUP_WHEN_ADDED_DELAY_DEFAULT = Intervals.getSelection(Long.parseLong(context.getString(R.string.apps_backup_when_added_delay_default)));
		APPS_BACKUP_WHEN_UPDATED_DELAY_DEFAULT = Intervals.getSelection(Long.parseLong(context.getString(R.string.apps_backup_when_updated_delay_default)));
		AUTOMATIC_DATA_BACKUP_TIME_DEFAULT = context.getString(R.string.automatic_data_backup_time_default);
		DATA_BACKUP_FOLDERS_DEFAULT = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.data_backup_folders_default)));
		GRAYSCALE_NOT_INSTALLED_APPS_ICONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.grayscale_not_installed_apps_icons_default));
		LONG_CLICK_IN_APP_ICON_OPENS_APP_DEFAULT = Boolean.parseBoolean(context.getString(R.string.long_click_in_app_icon_opens_apps_default));
		LONG_CLICK_IN_APP_LAYOUT_OPENS_CONTEXT_MENU_DEFAULT = Boolean.parseBoolean(context.getString(R.string.long_click_in_app_layout_opens_context_menu_default));
		ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_DEFAULT = Boolean.parseBoolean(context.getString(R.string.acquire_wakelock_when_running_in_background_default));
	}
	
	/**
	 * Migration edits and the new version number are written together by the single commit at the
	 * end, so an interrupted start leaves the old version in place and upgrade runs again next
	 * time.
	 */
	public static void initialize(final Context context) {
		SharedPreferences preferences = getPreferences(context);
		initializeConstants(context);
		// A missing version reads as 0, so a store with no version key goes through upgrade with
		// version 0.
		if (preferences.getFloat(VERSION_KEY, 0f) != VERSION_VALUE) {
			Editor editor = null;
			// A stored version above VERSION_VALUE skips upgrade and only gets its number
			// overwritten.
			if (preferences.getFloat(VERSION_KEY, 0f) < VERSION_VALUE) {
				editor = upgrade(context, preferences, preferences.getFloat(VERSION_KEY, 0f));
			}
			if (editor == null) editor = preferences.edit();
			editor.putFloat(VERSION_KEY, VERSION_VALUE);
			editor.commit();
		}
	}
	
	/**
	 * Returns an uncommitted editor, and the caller commits it. The blocks test "version <", so
	 * they accumulate: from 2.1 both the 2.2 and 2.3 steps run. The 1.0 block needs exactly 1.0f,
	 * so version 0 skips it.
	 */
	private static Editor upgrade(final Context context, final SharedPreferences preferences, final float version) {
		Editor editor = preferences.edit();
		
		// Migration from the 1.0 preferences layout
		if (version == 1.0f) {
			// Old keys are copied under their new names but never removed.
			if (preferences.contains("service-enabled")) {
				editor.putBoolean(APPS_BACKUP_SERVICE_ENABLED_KEY, preferences.getBoolean("service-enabled", false));
			}
			if (preferences.contains("backup-folder")) {
				editor.putString(APPS_BACKUP_FOLDER_KEY, preferences.getString("backup-folder", null));
			}
			String[] keys = new String[] {
				"hide-help-on-service-enable-message",
				"hide-service-is-enabled-message",
				"hide-application-not-configured-message",
				"hide-history-possibly-incomplete-message",
				"hide-backup-all-apps-confirmation-message"
			};
			for (String key : keys) {
				if (preferences.contains(key)) {
					// For example "hide-service-is-enabled-message" becomes
					// "hide-service-is-enabled-message-for-apps-backup", keeping its boolean.
					editor.putBoolean(String.format("%s-for-apps-backup", key), preferences.getBoolean(key, false));
				}
			}
			if (preferences.contains("next-automatic-backup-time")) {
				editor.putLong("next-automatic-apps-backup-time", preferences.getLong("next-automatic-backup-time", 0));
			}
			if (preferences.contains("recently-updated-packages")) {
				editor.putString("recently-apps-updated-packages", preferences.getString("recently-updated-packages", ""));
			}
		}
		
		// Changes for 2.1 version
		if (version < 2.1f) editor.remove("cookies-consent-obtained");
		
		// Changes for 2.2 version
		if (version < 2.2f) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					final PackageManager packageManager = context.getPackageManager();
					// Sequence 0 asks for all changes since boot; the call yields null when there
					// are none, and then no sequence number is stored.
					final ChangedPackages changedPackages = packageManager.getChangedPackages(0);
					if (changedPackages != null) editor.putInt("changed-packages-sequence-number", changedPackages.getSequenceNumber());
					PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
					if (packageInfo != null) {
						// An app whose last update time is 0 or equals its install time is handled
						// as newly added; any other app is handled as replaced.
						Intent intent = (packageInfo.lastUpdateTime == 0l) || (packageInfo.lastUpdateTime == packageInfo.firstInstallTime) ?
								new Intent(Intent.ACTION_PACKAGE_ADDED) : new Intent(Intent.ACTION_PACKAGE_REPLACED);
						// Gives the intent the same "package:<name>" data form that system package
						// broadcasts carry.
						intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
						// Any exception here is logged and swallowed, so the editor is still
						// returned and the new version is still stamped.
						PackagesUpdatedReceiver.doProcessPackageUpdate(context, intent);
					}
				} catch (Exception exception) { LogUtilities.show(ApplicationPreferences.class, exception); }
			}
		}
		
		// Changes for 2.3 version
		if (version < 2.3f) {
			// Renames the dotted key to its hyphenated form; the put and the remove go through the
			// same editor.
			if (preferences.contains("bypass.backup-stored-in-a-insecure-location-dialog")) {
				editor.putBoolean("bypass-backup-stored-in-a-insecure-location-dialog", preferences.getBoolean("bypass.backup-stored-in-a-insecure-location-dialog", false));
				editor.remove("bypass.backup-stored-in-a-insecure-location-dialog");
			}
		}
		
		return(editor);
	}
	
	public static SharedPreferences getPreferences(final Context context) {
		return(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static boolean getBoolean(final Context context, final String key, final boolean defaultValue) {
		SharedPreferences preferences = getPreferences(context);
		return(preferences.getBoolean(key, defaultValue));
	}
	
	/**
	 * Returns defaultValue when the key is absent, yet the remove still runs, and it also deletes
	 * any "<key>-type" marker.
	 */
	public static boolean getOneTimeBoolean(final Context context, final String key, final boolean defaultValue) {
		boolean value = getBoolean(context, key, defaultValue);
		removeKey(context, key);
		return(value);
	}
	
	public static void putBoolean(final Context context, final String key, final boolean value) {
		SharedPreferences preferences = getPreferences(context);
		// commit writes synchronously before returning; its boolean result is not checked, so a
		// failed write goes unnoticed.
		preferences.edit().
			putBoolean(key, value).
			commit();
	}
	
	public static int getInteger(final Context context, final String key, final int defaultValue) {
		SharedPreferences preferences = getPreferences(context);
		return(preferences.getInt(key, defaultValue));
	}
	
	public static int getOneTimeInteger(final Context context, final String key, final int defaultValue) {
		int value = getInteger(context, key, defaultValue);
		removeKey(context, key);
		return(value);
	}
	
	public static void putInteger(final Context context, final String key, final int value) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().
			putInt(key, value).
			commit();
	}
	
	public static long getLong(final Context context, final String key, final long defaultValue) {
		return(getPreferences(context).getLong(key, defaultValue));
	}
	
	public static long getOneTimeLong(final Context context, final String key, final long defaultValue) {
		long value = getLong(context, key, defaultValue);
		removeKey(context, key);
		return(value);
	}
	
	public static void putLong(final Context context, final String key, final long value) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().
			putLong(key, value).
			commit();
	}

	public static String getString(final Context context, final String key, final String defaultValue) {
		SharedPreferences preferences = getPreferences(context);
		return(preferences.getString(key, defaultValue));
	}
	
	public static String getOneTimeString(final Context context, final String key, final String defaultValue) {
		String value = getString(context, key, defaultValue);
		removeKey(context, key);
		return(value);
	}
	
	public static void putString(final Context context, final String key, final String value) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().
			putString(key, value).
			commit();
	}
	
	/**
	 * Decodes a set as an ordered list only when the "<key>-type" marker reads "ordered-list";
	 * otherwise the set comes back as stored.
	 */
	public static Set<String> getStrings(final Context context, final String key, final Set<String> defaultValue) {
		String type = getString(context, String.format("%s-type", key), null);
		if ((type != null) && (type.equals("ordered-list"))) {
			Set<String> set = getPreferences(context).getStringSet(key, defaultValue);
			// getStringSet hands back the very default object when the key is absent, so this
			// identity test detects a missing key.
			if (set == defaultValue) return(defaultValue);
			Map<Integer,String> map = new HashMap<Integer,String>();
			for (String element : set) {
				// The split limit of 2 splits only at the first colon, so "3:a:b" gives index 3
				// and value "a:b".
				String[] tokens = element.split(":", 2);
				// A prefix that is not a number makes parseInt throw NumberFormatException, which
				// reaches the caller.
				map.put(Integer.parseInt(tokens[0]), tokens[1]);
			}
			set = new LinkedHashSet<String>();
			// Walks indices from 0 while they are consecutive: {"1:b","0:a"} gives [a, b], while
			// {"0:a","2:c"} gives only [a].
			for (int i = 0; map.containsKey(i); i++) {
				set.add(map.get(i));
			}
			return(set);
		} else {
			SharedPreferences preferences = getPreferences(context);
			return(preferences.getStringSet(key, defaultValue));
		}
	}
	
	public static Set<String> getOneTimeStrings(final Context context, final String key, final Set<String> defaultValue) {
		Set<String> values = getStrings(context, key, defaultValue);
		removeKey(context, key);
		return(values);
	}
	
	public static void putStrings(final Context context, final String key, final Set<String> values) {
		// Only a LinkedHashSet is treated as ordered. Any other set is stored as is, and its
		// marker is removed so a later read does not try to decode it.
		if ((values == null) || (!(values instanceof LinkedHashSet))) {
			SharedPreferences preferences = getPreferences(context);
			preferences.edit().
				putStringSet(key, values).
				remove(String.format("%s-type", key)).
				commit();
		} else {
			List<String> set = new ArrayList<String>();
			int i = 0;
			for (String value : values) {
				// Prefixes each value with its iteration position, e.g. [x, y] becomes {"0:x",
				// "1:y"}, because the stored set itself keeps no order.
				set.add(String.format("%d:%s", i, value));
				i++;
			}
			// The set and its marker are committed together, so a reader never sees one without
			// the other.
			getPreferences(context).edit().
				putStringSet(key, new HashSet<>(set)).
				putString(String.format("%s-type", key), "ordered-list").
				commit();
		}
	}
	
	/**
	 * Copying into a LinkedHashSet keeps only the first of any duplicates, so [a, b, a] is stored
	 * as [a, b].
	 */
	public static void putStrings(final Context context, final String key, final List<String> values) {
		putStrings(context, key, new LinkedHashSet<String>(values));
	}
	
	public static float getFloat(final Context context, final String key, final float defaultValue) {
		SharedPreferences preferences = getPreferences(context);
		return(preferences.getFloat(key, defaultValue));
	}
	
	public static float getOneTimeFloat(final Context context, final String key, final float defaultValue) {
		float value = getFloat(context, key, defaultValue);
		removeKey(context, key);
		return(value);
	}
	
	public static void putFloat(final Context context, final String key, final float value) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().
			putFloat(key, value).
			commit();
	}
	
	public static boolean hasKey(final Context context, final String key) {
		SharedPreferences preferences = getPreferences(context);
		return(preferences.contains(key));
	}
	
	/**
	 * Also drops the "<key>-type" marker, so a plain set stored later under the same key is not
	 * decoded as an ordered list.
	 */
	public static void removeKey(final Context context, final String key) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().remove(key).remove(String.format("%s-type", key)).commit();
	}
	
	/**
	 * Below Android Q the path is the user's stored choice, or null if none was saved. From Q on,
	 * the preference is ignored and a fixed folder inside the app's external files directory is
	 * used.
	 */
	public static String getAppsBackupFolder(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return(getPreferences(context).getString(APPS_BACKUP_FOLDER_KEY, null));
		} else {
			// If getExternalFilesDir returns null, File treats the parent as absent and the path
			// is just "apps".
			return(new File(context.getExternalFilesDir("backups"), "apps").getPath());
		}
	}
	
	public static String getAppsDataBackupFolder(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return(getPreferences(context).getString(DATA_BACKUP_FOLDER_KEY, null));
		} else {
			return(new File(context.getExternalFilesDir("backups"), "data").getPath());
		}
	}
	
	/**
	 * Returns true only when writeObject completed; failures to open or write are logged, not
	 * thrown.
	 */
	public static boolean backup(final Context context, final String path) {
		boolean result = false;
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(path)));
			try {
				// Writes the whole getAll map as one Java-serialized object, which restore reads
				// back with readObject.
				out.writeObject(getPreferences(context).getAll());
				result = true;
			} catch (Exception exception) { LogUtilities.show(ApplicationPreferences.class, exception); }
			finally { 
				// The nested try/finally closes the stream even when flush throws.
				try { out.flush(); } finally { out.close(); }
			}
		} catch (Exception exception) { LogUtilities.show(ApplicationPreferences.class, exception); }
		return(result);
	}
	
	public static boolean restore(final Context context, final String path) {
		boolean result = false;
		try {
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(new File(path)));
			try {
				Editor editor = getPreferences(context).edit();
				// Editor.clear is applied before the puts when commit runs, so every current key,
				// including ones absent from the file, is dropped.
				editor.clear();
				// The cast is unchecked; a file holding some other object makes later access fail,
				// and the exception is caught and logged below.
				Map<String,?> entries = (Map<String,?>)input.readObject();
				for (Entry<String,?> entry : entries.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					// Values are copied by their runtime type, and any type not listed is skipped.
					if (value instanceof Boolean) {
						editor.putBoolean(key, (Boolean)value);
					} else if (value instanceof Integer) {
						editor.putInt(key, (Integer)value);
					} else if (value instanceof Long) {
						editor.putLong(key, (Long)value);
					} else if (value instanceof String) {
						editor.putString(key, (String)value);
					} else if (value instanceof Float) {
						editor.putFloat(key, (Float)value);
					} else if (value instanceof Set<?>) {
						editor.putStringSet(key, (Set<String>)value);
					}
				}
				// Set after the copied entries, so it replaces any restore time carried in the
				// file.
				editor.putLong(LAST_APP_DATA_RESTORE_TIME_KEY, System.currentTimeMillis());
				// An exception before this line discards the editor, leaving the preferences
				// untouched.
				editor.commit();
				// Reloads the resource defaults and migrates the restored version key; an
				// exception from here on leaves the restored data committed yet returns false.
				initialize(context);
				Main.getInstance().onBackupRestored();
				result = true;
			} catch (Exception exception) { LogUtilities.show(ApplicationPreferences.class, exception); }
			finally {
				input.close();
			}
		} catch (Exception exception) { LogUtilities.show(ApplicationPreferences.class, exception); }
		return(result);
	}
	
	/**
	 * Reads ANDROID_ID from secure settings; the annotation only silences lint's
	 * hardware-identifier warning.
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceIdentifier(final Context context) {
		return(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	/**
	 * A stored interval is the count times the multiplier of its unit, index 0 for seconds and 1
	 * for minutes, and the unit is recovered from which multiplier divides the value.
	 */
	public static class Intervals {
	    // Seconds were once stored times 7, so 7 minutes (times 13) read back as 13 seconds. They are
	    // now stored times 101, which no count of minutes reaches; a time stored times 7 still reads
	    // as seconds.
	    private static int[] getTypesMultipliers() { return(new int[] { 101, 13 }); }
        /**
         * Labels are indexed like the multipliers, so a selected type indexes straight into this
         * array.
         */
        public static String[] getTypes(final Context context)  {
            return(new String[] { context.getString(R.string.seconds_title), context.getString(R.string.minutes_title) });
        }
        /**
         * Tries 101 before 13, so a value divisible by both, such as 1313, decodes as 13 with the
         * seconds multiplier.
         */
        public static int getSelectedValue(final long time){
            int[] multipliers = getTypesMultipliers();
            for (int i = 0; i < multipliers.length; i++){
                if ((time % multipliers[i]) == 0) return((int)(time / multipliers[i]));
            }
            // Fallback for values stored times 7, e.g. 35 gives 5. Any value not divisible by 101,
            // 13 or 7 gives 0.
            if ((time % 7) == 0) return((int)(time / 7));
            return(0);
        }
        /**
         * Has no times-7 test; such values fall through to 0, the seconds index, to pair with
         * getSelectedValue's fallback.
         */
        public static int getSelectedType(final long time) {
            int[] multipliers = getTypesMultipliers();
            for (int i = 0; i < multipliers.length; i++){
                if ((time % multipliers[i]) == 0) return(i);
            }
            return(0);
        }
        /**
         * An index outside 0 or 1 throws ArrayIndexOutOfBoundsException.
         */
        public static long getSelection(final long value, final int type) {
            return(value * getTypesMultipliers()[type]);
        }
        public static long getSelection(final long time) {
            // Whole minutes become the minutes unit, e.g. 120000 ms gives 2*13 = 26. Otherwise the
            // time is cut to whole seconds, so 2500 ms gives 2*101 = 202 and the half second is
            // lost.
            if ((time % (60*1000)) == 0) {
                return(getSelection(time / (60*1000), 1));
            } else {
                return(getSelection(time / 1000, 0));
            }
        }
        /**
         * Inverts the encoding: 26 gives 2 minutes, 120000 ms; 505 gives 5 seconds, 5000 ms.
         */
        public static long getTime(final long interval) {
            long value = getSelectedValue(interval);
            switch (getSelectedType(interval)) {
                case 0: return(value * 1000);
                case 1: return(value * 60 * 1000);
            }
            return(0);
        }
        /**
         * The count is passed as the format argument of the unit's string resource; with two
         * multipliers getSelectedType yields only 0 or 1.
         */
        public static String toString(final Context context, final long interval) {
            long value = getSelectedValue(interval);
            switch (getSelectedType(interval)) {
                case 0: return(context.getString(R.string.seconds_value, value));
                case 1: return(context.getString(R.string.minutes_value, value));
            }
            return(null);
        }
    }
	
	/**
	 * A missing version key is reported as VERSION_VALUE ("2.3") here, whereas initialize reads it
	 * as 0.
	 */
	public static String getPreferencesVersion(final Context context) { return(Float.toString(getPreferences(context).getFloat(VERSION_KEY,VERSION_VALUE))); }
}
