/*
 * Builds the settings screen from an XML preference resource and handles clicks and changes on its
 * entries: it opens dialogs, stores the chosen values through ApplicationPreferences, then
 * refreshes the summaries and enabled states that depend on them. Premium entries check Main's
 * paid status before acting. A new backup folder is chosen in a picker activity whose result comes
 * back through onActivityResult, which may scan the folder for older backups and record the chosen
 * ones in a background task. Backing up or restoring the app's own data pauses the background
 * services, runs the copy in an AsyncTask and resumes the services afterwards.
 */
package com.briravex.appsbackup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.briravex.appsbackup.ApplicationPreferences.Intervals;
import com.briravex.appsbackup.apps.MainService;
import com.briravex.appsbackup.apps.PackagesMonitorService;
import com.briravex.appsbackup.apps.PurgeOlderBackupsService;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StorageUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.ThreadUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Listens to its own preferences and, through PreferencesActivity.RootPreferencesFragment, lets
 * the hosting activity refresh the root-permission entry.
 */
public class MainPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, PreferencesActivity.RootPreferencesFragment {
	/**
	 * Keys of the two preference categories; a category is removed as a whole when the screen is
	 * opened with a type extra that leaves out its flag.
	 */
	private static final String APPS_BACKUP_PREFERENCES = "apps_backup_preferences";
	private static final String DATA_BACKUP_PREFERENCES = "data_backup_preferences";
	
	/**
	 * Its summary is not stored; onPreferenceChange looks it up from two parallel string arrays.
	 */
	private static final String ENTRY_POINT_KEY = "entry-point";
	
	/**
	 * Each key must match a key in R.xml.preferences, because initializePreferences calls methods
	 * on the result of findPreference without checking for null.
	 */
	private static final String BACKUP_AND_RESTORE_KEY = "backup-and-restore";
	private static final String GOT_ROOT_PERMISSIONS_KEY = "got-root-permissions";
	private static final String APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_KEY = "apps-backup-enable-support-for-multiple-apk-versions";
	private static final String ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_KEY = "acquire-wakelock-when-running-in-background";
	private static final String APPS_BACKUP_FOLDER_KEY = "apps-backup-folder";
	private static final String RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY = "run-packages-monitor-service-in-background";
	private static final String PURGE_OLDER_BACKUPS_TIME_KEY = "purge-older-backups-time";
	private static final String BYPASSED_APPS_KEY = "bypassed-apps";
	private static final String DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_KEY = "do-not-add-automatic-events-from-bypassed-apps";
	private static final String APPS_BACKUP_FOLDERS_STRUCTURE_KEY = "apps-backup-folders-structure";
	private static final String APPS_BACKUP_WHEN_ADDED_DELAY_KEY = "apps-backup-when-added-delay";
	private static final String APPS_BACKUP_WHEN_UPDATED_DELAY_KEY = "apps-backup-when-updated-delay";
	private static final String APPS_BACKUP_SERVICE_ENABLED_KEY = "apps-backup-service-enabled";
	private static final String DATA_BACKUP_FOLDER_KEY = "data-backup-folder";
	private static final String AUTOMATIC_DATA_BACKUP_TIME_KEY = "automatic-data-backup-time";
	private static final String DATA_BACKUP_FOLDERS_KEY = "data-backup-folders";
	private static final String DATA_BACKUP_SERVICE_ENABLED_KEY = "data-backup-service-enabled";
	private static final String BACKUP_APP_DATA_KEY = "backup-app-data";
	private static final String RESTORE_APP_DATA_KEY = "restore-app-data";
	private static final String DEBUG_MODE_KEY = "debug-mode";
	private static final String BUY_IT_KEY = "buy_it";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free_software_licenses";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more_by_ryo_software";
	private static final String USER_DATA_POLICY_KEY = "user_data_policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String APP_VERSION_KEY = "app_version";
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The picker
	 * is started from the activity, so the result reaches this fragment only if the hosting
	 * activity passes it on.
	 */
	private static final int APPS_BACKUP_FOLDER_SELECTION_ACTIVITY = 101;
    private static final int DATA_BACKUP_FOLDER_SELECTION_ACTIVITY = 103;
    
	/**
	 * Boolean preference keys that store a "don't show again" choice for the two warnings in
	 * startAppDataBackup.
	 */
	private static final String BYPASS_BACKUP_STORED_IN_A_INSECURE_LOCATION_DIALOG = "bypass-backup-stored-in-a-insecure-location-dialog";
	private static final String BYPASS_APP_DATA_BACKUP_CONFIRMATION_DIALOG = "bypass-app-data-backup-confirmation-dialog";
	
    /**
     * Size of the wrapping counter in the version click handler.
     */
    private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
    /**
     * Inclusive bounds of the purge dialog's day picker.
     */
    private static final int PURGE_DAYS_MIN = 5, PURGE_DAYS_MAX = 60;
	
	/**
	 * Plain instance field, so the count starts again from zero whenever the fragment is
	 * recreated.
	 */
	private int iAppVersionKeyClicks = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource must be loaded before initializePreferences, which looks each entry up with
		// findPreference.
		addPreferencesFromResource(R.xml.preferences);
		initializePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the activity's options menu each time this screen comes back to the front.
		getActivity().invalidateOptionsMenu();
        if (Main.getInstance().hasPayedFor()) {
            Preference version = findPreference(APP_VERSION_KEY);
            // onResume runs on every return to this screen, and initializePreferences may already
            // have appended the pro suffix. The endsWith check keeps the suffix from being added a
            // second time, and it also adds the suffix when the purchase happened after creation.
            if (! version.getSummary().toString().endsWith(" " + getString(R.string.pro))) {
            	version.setSummary(version.getSummary() + " " + getString(R.string.pro));
            }
        }
        // BypassedAppsFragment edits the set while this fragment is in the back stack, so the
        // summary is rebuilt on return.
        setBypassedAppsSummary();
	}
	
	/**
	 * Enabled only while the app-data backup file exists. The isAdded guard is needed because
	 * BackupAppDataTask calls this from onPostExecute, which can run after the fragment has been
	 * detached.
	 */
	private void setRestoreAppDataSettingsAvailability() {
        if(isAdded()) {
			Preference restoreAppData = findPreference(RESTORE_APP_DATA_KEY);
			if (restoreAppData != null) restoreAppData.setEnabled(getAppDataBackupFile().exists());
        }
	}
	
	private void initializePreferences() {
		findPreference(ENTRY_POINT_KEY).setOnPreferenceChangeListener(this);
		findPreference(GOT_ROOT_PERMISSIONS_KEY).setOnPreferenceClickListener(this);
		// The enabled state comes from the hosting RootActivity, so the activity must be a
		// RootActivity.
		setGotRootPermissionsPreferenceAvailability();
		findPreference(ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_KEY).setOnPreferenceChangeListener(this);
		findPreference(APPS_BACKUP_FOLDER_KEY).setOnPreferenceClickListener(this);
        findPreference(RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY).setOnPreferenceChangeListener(this);
        // Below Android O the switch is removed from its category.
        // setPackagesMonitorServiceDependenciesAvailability also does nothing below O, so there
        // the two delay entries stay enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)((PreferenceCategory) findPreference(APPS_BACKUP_PREFERENCES)).removePreference(findPreference(RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY));
		findPreference(PURGE_OLDER_BACKUPS_TIME_KEY).setOnPreferenceClickListener(this);
		findPreference(BYPASSED_APPS_KEY).setOnPreferenceClickListener(this);
		findPreference(APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_KEY).setOnPreferenceChangeListener(this);
		findPreference(APPS_BACKUP_FOLDERS_STRUCTURE_KEY).setOnPreferenceClickListener(this);
		findPreference(APPS_BACKUP_WHEN_ADDED_DELAY_KEY).setOnPreferenceClickListener(this);
		findPreference(APPS_BACKUP_WHEN_UPDATED_DELAY_KEY).setOnPreferenceClickListener(this);
		findPreference(DATA_BACKUP_FOLDER_KEY).setOnPreferenceClickListener(this);
		findPreference(AUTOMATIC_DATA_BACKUP_TIME_KEY).setOnPreferenceClickListener(this);
		findPreference(DATA_BACKUP_FOLDERS_KEY).setOnPreferenceClickListener(this);
		findPreference(BACKUP_APP_DATA_KEY).setOnPreferenceClickListener(this);
		findPreference(RESTORE_APP_DATA_KEY).setOnPreferenceClickListener(this);
		findPreference(DEBUG_MODE_KEY).setOnPreferenceChangeListener(this);
		((CheckBoxPreference) findPreference(DEBUG_MODE_KEY)).setChecked(LogUtilities.isLoggingToFile());
		findPreference(BUY_IT_KEY).setOnPreferenceClickListener(this);
		// Buying is offered only when a purchase is possible and has not been made yet.
		findPreference(BUY_IT_KEY).setEnabled(Main.getInstance().canBuyProVersion() && (! Main.getInstance().hasPayedFor()));
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
		findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		if (Main.getInstance().hasPayedFor()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
        findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		// Besides setting the summary, this enables or disables the matching service switch.
		setBackupFolderPreferenceSummary(APPS_BACKUP_FOLDER_KEY);
		setPackagesMonitorServiceDependenciesAvailability();
		setBypassedAppsSummary();
		setPurgeOlderBackupsTimeSummary();
		setBackupFolderPreferenceSummary(DATA_BACKUP_FOLDER_KEY);
		setBackupDelayPreferenceSummary(APPS_BACKUP_WHEN_ADDED_DELAY_KEY, R.string.backup_delay_when_app_installed_summary, R.string.backup_delay_when_app_installed_none_summary, ApplicationPreferences.APPS_BACKUP_WHEN_ADDED_DELAY_DEFAULT);
		setBackupDelayPreferenceSummary(APPS_BACKUP_WHEN_UPDATED_DELAY_KEY, R.string.backup_delay_when_app_updated_summary, R.string.backup_delay_when_app_updated_none_summary, ApplicationPreferences.APPS_BACKUP_WHEN_UPDATED_DELAY_DEFAULT);
		setAutomaticBackupTimePreferenceSummary(AUTOMATIC_DATA_BACKUP_TIME_KEY, ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT);
		setBackupFoldersPreferenceSummary(DATA_BACKUP_FOLDERS_KEY, ApplicationPreferences.DATA_BACKUP_FOLDERS_DEFAULT);
		// Calls the change listener directly so that the entry-point summary shows the stored
		// value. That branch only sets the summary, and its return value is ignored.
		onPreferenceChange(findPreference(ENTRY_POINT_KEY), ApplicationPreferences.getString(getActivity(), ENTRY_POINT_KEY, ApplicationPreferences.ENTRY_POINT_DEFAULT));
		setFoldersStructurePreferenceSummary(APPS_BACKUP_FOLDERS_STRUCTURE_KEY);
		setDebugModeSummary();
		
		// The "type" extra is a bit mask: 1 shows the apps settings, 2 the data settings
		if (getActivity().getIntent().hasExtra(PreferencesActivity.EXTRA_TYPE)) {
			// Starts with both flags and clears each one whose category is removed. For example,
			// an extra of 1 removes the data category, so type ends as 1 and the apps title is
			// set. An extra of 0 removes both categories and leaves type at 0, so the title is
			// left unchanged.
			int type = PreferencesActivity.FLAG_APPS_BACKUP_PREFERENCES | PreferencesActivity.FLAG_DATA_BACKUP_PREFERENCES;
			getPreferenceScreen().removePreference(findPreference(ENTRY_POINT_KEY));
			getPreferenceScreen().removePreference(findPreference(BACKUP_AND_RESTORE_KEY));
			if ((getActivity().getIntent().getIntExtra(PreferencesActivity.EXTRA_TYPE, 0) & PreferencesActivity.FLAG_APPS_BACKUP_PREFERENCES) == 0) {
				getPreferenceScreen().removePreference(findPreference(APPS_BACKUP_PREFERENCES));
				type &= ~ PreferencesActivity.FLAG_APPS_BACKUP_PREFERENCES;
			}
			if ((getActivity().getIntent().getIntExtra(PreferencesActivity.EXTRA_TYPE, 0) & PreferencesActivity.FLAG_DATA_BACKUP_PREFERENCES) == 0) {
				getPreferenceScreen().removePreference(findPreference(DATA_BACKUP_PREFERENCES));
				type &= ~ PreferencesActivity.FLAG_DATA_BACKUP_PREFERENCES;
			}
			// A title is set only when exactly one category remains; with both left, the activity
			// keeps its own title.
			if (type == PreferencesActivity.FLAG_APPS_BACKUP_PREFERENCES) getActivity().setTitle(R.string.apps_backup_activity_name); else
			if (type == PreferencesActivity.FLAG_DATA_BACKUP_PREFERENCES) getActivity().setTitle(R.string.data_backup_activity_name);
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ((preference.getKey().equals(APPS_BACKUP_FOLDER_KEY)) || (preference.getKey().equals(DATA_BACKUP_FOLDER_KEY))) {
            // Only below Android Q can the folder be picked; from Q on, the user just gets a
            // message that it can't be changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    Intent intent = new Intent(getActivity(), FolderSelectionActivity.class);
                    // The start folder is null when no folder has been stored yet.
                    intent.putExtra("start-folder", ApplicationPreferences.getString(getActivity(), preference.getKey(), null));
                    intent.putStringArrayListExtra("root-folders", StorageUtilities.getAvailableMountPoints(getActivity(), true, true));
                    // The picker accepts folder names made only of ASCII letters, digits,
                    // underscore, hyphen, dot and comma, and shows the given message when a typed
                    // name doesn't match.
                    intent.putExtra("folder-name-regexp", "^[a-zA-Z0-9_\\-\\.\\,]+$");
                    intent.putExtra("folder-name-error-message", getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
                    // The request code tells onActivityResult which of the two folder preferences
                    // the chosen path belongs to.
                    getActivity().startActivityForResult(intent, (preference.getKey().equals(APPS_BACKUP_FOLDER_KEY))?APPS_BACKUP_FOLDER_SELECTION_ACTIVITY:DATA_BACKUP_FOLDER_SELECTION_ACTIVITY);
                } catch (Exception e) {
                    LogUtilities.show(this, e);
                }
            } else {
                ShowMessageDialog.show(getActivity(), getString(R.string.information), getString(R.string.cant_be_changed_on_android_10_and_higher), getString(R.string.accept_button));
            }
		} else if (preference.getKey().equals(BYPASSED_APPS_KEY)) {
			if (! Main.getInstance().hasPayedFor()) {
				Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
			} else {
	            BypassedAppsFragment fragment = new BypassedAppsFragment();
	            // Shows the list inside android.R.id.list and adds it to the back stack, so Back
	            // returns here and onResume refreshes the summary.
	            getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
			}
		} else if (preference.getKey().equals(APPS_BACKUP_FOLDERS_STRUCTURE_KEY)) {
			if (! Main.getInstance().hasPayedFor()) {
				Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
			} else {
				String defaultValue = ApplicationPreferences.APPS_BACKUP_FOLDER_STRUCTURE_DEFAULT;
				ListSelectionDialog dialog = new ListSelectionDialog(
						getActivity(), preference.getTitle().toString(),
						new String[] { getString(R.string.folders_structure_single_folder), getString(R.string.folders_structure_one_folder_per_app) },
						new String[] { ApplicationPreferences.FOLDER_STRUCTURE_SINGLE_FOLDER, ApplicationPreferences.FOLDER_STRUCTURE_ONE_FOLDER_PER_APP },
						ApplicationPreferences.getString(getActivity(), preference.getKey(), defaultValue));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores one of the two FOLDER_STRUCTURE constants, then rereads it for
						// the summary.
						ApplicationPreferences.putString(getActivity(), preference.getKey(), ((ListSelectionDialog) dialog).getSelected());
						setFoldersStructurePreferenceSummary(preference.getKey());
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else if (preference.getKey().equals(APPS_BACKUP_WHEN_ADDED_DELAY_KEY)) {
			// The delay is one long value that Intervals splits into a number and a unit for the
			// dialog. A value of 0 means no delay and starts the dialog with the no-delay box
			// checked.
			long delay = ApplicationPreferences.getLong(getActivity(), APPS_BACKUP_WHEN_ADDED_DELAY_KEY, ApplicationPreferences.APPS_BACKUP_WHEN_ADDED_DELAY_DEFAULT);
			SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.backup_delay_when_app_installed_select_description),
					Intervals.getSelectedValue(delay), 1, 99, Intervals.getTypes(getActivity()), Intervals.getSelectedType(delay),
					true, getString(R.string.no_delay), (delay == 0));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SelectTimeIntervalDialog dialogObject = (SelectTimeIntervalDialog) dialog;
					// A checked no-delay box stores 0 whatever number is shown; otherwise
					// Intervals joins the number and unit back into one long value.
					long delay = (dialogObject.isChecked())? 0 : Intervals.getSelection(dialogObject.getValue(), dialogObject.getType());
					ApplicationPreferences.putLong(getActivity(), APPS_BACKUP_WHEN_ADDED_DELAY_KEY, delay);
					setBackupDelayPreferenceSummary(APPS_BACKUP_WHEN_ADDED_DELAY_KEY, R.string.backup_delay_when_app_installed_summary, R.string.backup_delay_when_app_installed_none_summary, ApplicationPreferences.APPS_BACKUP_WHEN_ADDED_DELAY_DEFAULT);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(APPS_BACKUP_WHEN_UPDATED_DELAY_KEY)) {
			// Same flow as the install delay, for the delay after an app is updated.
			long delay = ApplicationPreferences.getLong(getActivity(), APPS_BACKUP_WHEN_UPDATED_DELAY_KEY, ApplicationPreferences.APPS_BACKUP_WHEN_UPDATED_DELAY_DEFAULT);
			SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.backup_delay_when_app_updated_select_description),
					Intervals.getSelectedValue(delay), 1, 99, Intervals.getTypes(getActivity()), Intervals.getSelectedType(delay),
					true, getString(R.string.no_delay), (delay == 0));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    SelectTimeIntervalDialog dialogObject = (SelectTimeIntervalDialog) dialog;
					long delay = (dialogObject.isChecked())? 0 : Intervals.getSelection(dialogObject.getValue(), dialogObject.getType());
					ApplicationPreferences.putLong(getActivity(), APPS_BACKUP_WHEN_UPDATED_DELAY_KEY, delay);
					setBackupDelayPreferenceSummary(APPS_BACKUP_WHEN_UPDATED_DELAY_KEY, R.string.backup_delay_when_app_updated_summary, R.string.backup_delay_when_app_updated_none_summary, ApplicationPreferences.APPS_BACKUP_WHEN_UPDATED_DELAY_DEFAULT);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(PURGE_OLDER_BACKUPS_TIME_KEY)) {
			if (! Main.getInstance().hasPayedFor()) {
				Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
			} else {
				// Stored in milliseconds; a negative value keeps the days but disables purging
				long time = ApplicationPreferences.getLong(getActivity(), PURGE_OLDER_BACKUPS_TIME_KEY, ApplicationPreferences.PURGE_OLDER_BACKUPS_TIME_DEFAULT);
				SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.purge_older_backups_description),
						(int) (Math.abs(time)/ DateUtils.DAY_IN_MILLIS), PURGE_DAYS_MIN, PURGE_DAYS_MAX, new String[] { getString(R.string.days_name) }, 0, true, getString(R.string.purge_older_backups_off),
						(time <= 0));
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SelectTimeIntervalDialog dialogObject = (SelectTimeIntervalDialog) dialog;
						// The days are kept even when purging is turned off, by flipping the sign.
						// For example, 10 days off is stored as -864000000, and the dialog later
						// opens at 10 with the box checked.
						long time = dialogObject.getValue() * DateUtils.DAY_IN_MILLIS;
						if (dialogObject.isChecked()) time *= -1;
						ApplicationPreferences.putLong(getActivity(), PURGE_OLDER_BACKUPS_TIME_KEY, time);
						setPurgeOlderBackupsTimeSummary();
						// The purge service is started only when purging is on. Turning it off
						// starts nothing and doesn't stop anything here.
						if (time > 0) PurgeOlderBackupsService.startService(getActivity());
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else if (preference.getKey().equals(DATA_BACKUP_FOLDERS_KEY)) {
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					getResources().getStringArray(R.array.data_backup_folders), getResources().getStringArray(R.array.data_backup_folders),
					ApplicationPreferences.getStrings(getActivity(), DATA_BACKUP_FOLDERS_KEY, ApplicationPreferences.DATA_BACKUP_FOLDERS_DEFAULT), false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The selection replaces the whole stored set rather than being merged into
					// it.
					ApplicationPreferences.putStrings(getActivity(), DATA_BACKUP_FOLDERS_KEY, ((ListSelectionDialog) dialog).getSelection());
					setBackupFoldersPreferenceSummary(DATA_BACKUP_FOLDERS_KEY, ApplicationPreferences.DATA_BACKUP_FOLDERS_DEFAULT);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(AUTOMATIC_DATA_BACKUP_TIME_KEY)) {
			// The time is stored as a string. setAutomaticBackupTimePreferenceSummary expects an
			// integer before its first colon.
			SelectTimeDialog dialog = new SelectTimeDialog(getActivity(), ApplicationPreferences.getString(getActivity(), preference.getKey(), ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString(getActivity(), preference.getKey(), ((SelectTimeDialog) dialog).getTime());
					setAutomaticBackupTimePreferenceSummary(preference.getKey(), ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(GOT_ROOT_PERMISSIONS_KEY)) {
			// Disabled at once so repeated taps can't start a second connect.
			// setGotRootPermissionsPreferenceAvailability later sets the state again from
			// areRootPermissionsReceived.
			preference.setEnabled(false);
			if (! ((RootActivity) getActivity()).areRootPermissionsReceived()) ((RootActivity) getActivity()).connect();
		} else if (preference.getKey().equals(BACKUP_APP_DATA_KEY)) {
			if (! Main.getInstance().hasPayedFor()) {
				Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
			} else {
				// false makes the storage-location warning the first step.
				startAppDataBackup(false);
			}
		} else if (preference.getKey().equals(RESTORE_APP_DATA_KEY)) {
			if (! Main.getInstance().hasPayedFor()) {
				Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
			} else if (! getAppDataBackupFile().exists()) {
				Toast.makeText(getActivity(), R.string.cant_complete_restore, Toast.LENGTH_LONG).show();
				setRestoreAppDataSettingsAvailability();
			} else {
				SelectAppDataToRestoreDialog dialog = new SelectAppDataToRestoreDialog(getActivity());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SelectAppDataToRestoreDialog dialogObject = (SelectAppDataToRestoreDialog) dialog;
						// The five-argument constructor makes this task a restore. A clear option
						// takes effect only when the matching restore box is unchecked.
						AsyncTaskUtilities.execute(new BackupAppDataTask(getAppDataBackupFile(),
								dialogObject.isRestoreAppSettingsChecked(), dialogObject.isClearAppSettingsChecked(),
								dialogObject.isRestoreAppBackupsHistoryChecked(), dialogObject.isClearAppBackupsHistoryChecked()));
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else if (preference.getKey().equals(BUY_IT_KEY)) {
			// The purchase flow is entirely in Main.
			Main.getInstance().buyProVersion(getActivity());
		} else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
			// Licenses and changelog are HTML bundled in the app's assets; the privacy page below
			// is loaded from the web.
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(R.string.free_software_licenses);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(MORE_BY_RYO_SOFTWARE_KEY)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			// NEW_TASK starts the store listing in its own task, separate from this settings
			// screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "https://developer.example/android-apps-privacy.html#user-data-policy");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(CHANGELOG_KEY)) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/changelog.html");
			dialog.setTitle(R.string.changelog);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(APP_VERSION_KEY)) {
            // Every seventh click on the version asks for a promo code
            iAppVersionKeyClicks = (iAppVersionKeyClicks + 1) % REQUIRED_APP_VERSION_KEY_CLICKS;
            // The counter wraps, so clicks 1 to 6 leave it at 1 to 6 and the seventh brings it to
            // 0. Only an unpaid user is then asked for a code.
            if ((iAppVersionKeyClicks == 0) && (! Main.getInstance().hasPayedFor())) {
                PreferencesActivity activity = (PreferencesActivity) getActivity();
                activity.onPromoCodeEnterRequired(getActivity(), false);
            }
        }
		// Returning false tells the framework the click was not consumed.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if (preference.getKey().equals(RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY)) {
			// The framework saves only after this method returns. The explicit put makes the
			// availability check below read the new value instead of the old one.
			ApplicationPreferences.putBoolean(getActivity(), RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY, (boolean) value);
			setPackagesMonitorServiceDependenciesAvailability();
        } else if (preference.getKey().equals(APPS_BACKUP_ENABLE_SUPPORT_FOR_MULTIPLE_APK_VERSIONS_KEY)) {
        	// Only switching the option on needs the paid version; switching it off is always
        	// allowed.
        	if (((boolean) value) && (! Main.getInstance().hasPayedFor())) {
                Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
                return false;
            }
		} else if (preference.getKey().equals(ENTRY_POINT_KEY)) {
			// ids and descriptions are parallel arrays. An id that isn't found leaves the summary
			// as it was.
			String[] ids = getResources().getStringArray(R.array.entry_points_ids);
			String[] descriptions = getResources().getStringArray(R.array.entry_points_descriptions);
			for(int i = 0; i < ids.length; i++) {
				if (ids[i].equals(value)) {
					preference.setSummary(descriptions[i]);
					break;
				}
			}
		} else if (preference.getKey().equals(ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_KEY)) {
			// Takes effect at once in the alarms receiver; the framework stores the value after
			// true is returned.
			EnhancedAlarmsReceiver.setUseWakeLocks((boolean) value);
		} else if (preference.getKey().equals(DEBUG_MODE_KEY)) {
			// Checked turns on full debug logging to a file; unchecked goes back to errors only.
			LogUtilities.initialize(getActivity(), (((boolean) value)?LogUtilities.DEBUG_ALL:LogUtilities.DEBUG_ERRORS), ((boolean) value));
			ApplicationPreferences.putBoolean(getActivity(), DEBUG_MODE_KEY, (boolean) value);
			// The summary reads the logger's state, not the stored flag, so it must follow the
			// initialize call.
			setDebugModeSummary();
		}
		return true;
	}
	
	/**
	 * Two steps: with confirmed false, the storage-location warning appears unless it was
	 * bypassed; with confirmed true, an overwrite warning appears only when the backup file
	 * already exists and that warning was not bypassed. For example, a first backup with neither
	 * flag set shows only the location warning, then runs.
	 */
	private void startAppDataBackup(final boolean confirmed) {
		final File file = getAppDataBackupFile();
		if (! confirmed) {
			if (ApplicationPreferences.getBoolean(getActivity(), BYPASS_BACKUP_STORED_IN_A_INSECURE_LOCATION_DIALOG, false)) {
				// With the location warning bypassed, this goes straight to the confirmed step
				// through a single recursive call.
				startAppDataBackup(true);
			} else {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(
						R.string.backup_stored_in_sdcard_confirmation, file.getParent(), file.getPath()), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bypass flag is saved only when the box is ticked, but accepting goes
						// on to the next step either way.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getActivity(), BYPASS_BACKUP_STORED_IN_A_INSECURE_LOCATION_DIALOG, true);
						startAppDataBackup(true);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else {
			// An overwrite warning is only needed when there is something to overwrite.
			if ((! ApplicationPreferences.getBoolean(getActivity(), BYPASS_APP_DATA_BACKUP_CONFIRMATION_DIALOG, false)) && (file.exists())) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.backup_app_data_confirmation), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getActivity(), BYPASS_APP_DATA_BACKUP_CONFIRMATION_DIALOG, true);
						AsyncTaskUtilities.execute(new BackupAppDataTask(file));
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				AsyncTaskUtilities.execute(new BackupAppDataTask(file));
			}
		}
	}
	
    private void setPurgeOlderBackupsTimeSummary() {
        Preference preference = findPreference(PURGE_OLDER_BACKUPS_TIME_KEY);
        if (preference != null) {
            long time = ApplicationPreferences.getLong(getActivity(), PURGE_OLDER_BACKUPS_TIME_KEY, ApplicationPreferences.PURGE_OLDER_BACKUPS_TIME_DEFAULT);
            // Zero or a negative value means off. Otherwise the whole days are shown, so
            // 1296000000 ms shows as 15.
            if (time <= 0) preference.setSummary(R.string.purge_older_backups_off); else
            	preference.setSummary(getString(R.string.purge_older_backups_on, time/ DateUtils.DAY_IN_MILLIS));
        }
    }
    
	private void setPackagesMonitorServiceDependenciesAvailability() {
        // From Android O on, both delay entries are enabled only while the packages monitor
        // service is set to run in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean value = ApplicationPreferences.getBoolean(getActivity(), RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY, ApplicationPreferences.PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_DEFAULT);
            findPreference(APPS_BACKUP_WHEN_ADDED_DELAY_KEY).setEnabled(value);
            findPreference(APPS_BACKUP_WHEN_UPDATED_DELAY_KEY).setEnabled(value);
        }
	}
	
	private void setBypassedAppsSummary() {
		Preference preference = findPreference(BYPASSED_APPS_KEY);
		if (preference != null) {
			Set<String> bypassedApps = ApplicationPreferences.getStrings(getActivity(), BYPASSED_APPS_KEY, null);
			// A null or empty set gives the "none" text. Otherwise the summary has two paragraphs,
			// the count and the automatic-events setting, each chosen by plural rules for the set
			// size.
			if ((bypassedApps != null) && (bypassedApps.size() != 0)) {
				preference.setSummary(String.format("%s\n\n%s",
						getResources().getQuantityString(R.plurals.bypassed_apps_count, bypassedApps.size(), bypassedApps.size()),
						getResources().getQuantityString((ApplicationPreferences.getBoolean(getActivity(), DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_KEY, ApplicationPreferences.DO_NOT_ADD_AUTOMATIC_EVENTS_FROM_BYPASSED_APPS_DEFAULT))?R.plurals.do_not_add_automatic_events_from_bypassed_apps_on:R.plurals.do_not_add_automatic_events_from_bypassed_apps_off, bypassedApps.size(), bypassedApps.size())));
			} else {
				preference.setSummary(getString(R.string.bypassed_apps_none));
			}
		}
	}

	private void setDebugModeSummary() {
		// When logging to a file, the log file location is put into the summary.
		if (! LogUtilities.isLoggingToFile()) {
			findPreference(DEBUG_MODE_KEY).setSummary(R.string.debug_mode_disabled);
		} else {
			findPreference(DEBUG_MODE_KEY).setSummary(getString(R.string.debug_mode_enabled, LogUtilities.getLogFile(getActivity())));
		}
	}

	@Override
	public void setGotRootPermissionsPreferenceAvailability() {
        // The isAdded guard keeps findPreference and getActivity from being used while the
        // fragment is detached.
        if(isAdded()) {
			findPreference(GOT_ROOT_PERMISSIONS_KEY).setEnabled(! ((RootActivity) getActivity()).areRootPermissionsReceived());
        }
	}
	
	private void setBackupDelayPreferenceSummary(String key, int summary, int noSummary, long defValue) {
		long delay = ApplicationPreferences.getLong(getActivity(), key, defValue);
		// A delay of 0 picks the "none" text. The formatted interval is passed in both cases, and
		// that text may ignore it.
		findPreference(key).setSummary(getString(((delay == 0)?noSummary:summary), ApplicationPreferences.Intervals.toString(getActivity(), delay)));
	}
	
	/**
	 * Maps the changed setting to the service switch it gates. The apps switch needs an apps
	 * folder. Any other key, including the time key, goes to the data switch, which needs both a
	 * data folder and a backup time.
	 */
	private void setEnableServiceAvailability(String key) {
		boolean available;
		if (APPS_BACKUP_FOLDER_KEY.equals(key)) {
			available = ApplicationPreferences.getAppsBackupFolder(getActivity()) != null;
			key = APPS_BACKUP_SERVICE_ENABLED_KEY;
		} else {
			available = (ApplicationPreferences.getAppsDataBackupFolder(getActivity()) != null) && (ApplicationPreferences.getString(getActivity(), AUTOMATIC_DATA_BACKUP_TIME_KEY, ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT) != null);
			key = DATA_BACKUP_SERVICE_ENABLED_KEY;
		}
		findPreference(key).setEnabled(available);
	}
	
	private void setBackupFolderPreferenceSummary(String key) {
		String backupFolder;
		// The summary goes on the given key itself, and any key other than the apps folder key
		// reads the data folder.
		if (APPS_BACKUP_FOLDER_KEY.equals(key)) {
			backupFolder = ApplicationPreferences.getAppsBackupFolder(getActivity());
		} else {
			backupFolder = ApplicationPreferences.getAppsDataBackupFolder(getActivity());
		}
		// The generic hint is shown for an unset or empty folder; either way, the matching service
		// switch is then updated.
		if ((backupFolder == null) || (backupFolder.isEmpty())) {
			findPreference(key).setSummary(R.string.backup_folder_summary);
		} else {
			findPreference(key).setSummary(backupFolder);
		}
		setEnableServiceAvailability(key);
	}
	
	private void setFoldersStructurePreferenceSummary(String key) {
		String defValue = ApplicationPreferences.APPS_BACKUP_FOLDER_STRUCTURE_DEFAULT;
		String value = ApplicationPreferences.getString(getActivity(), key, defValue);
		// Every value other than the single-folder constant is shown as one folder per app.
		findPreference(key).setSummary((ApplicationPreferences.FOLDER_STRUCTURE_SINGLE_FOLDER.equals(value))?R.string.folders_structure_single_folder:R.string.folders_structure_one_folder_per_app);
	}
	
	private void setAutomaticBackupTimePreferenceSummary(String key, String defValue) {
		String value = ApplicationPreferences.getString(getActivity(), key, defValue);
		if ((value == null) || (value.isEmpty())) {
			findPreference(key).setSummary(R.string.automatic_backup_time_summary);
		} else {
		    // Only the hour before the first colon decides the wording, so "1:30" uses the
		    // singular text and "13:00" the plural. A value without an integer there makes
		    // parseInt throw.
		    if (Integer.parseInt(value.split(":")[0]) == 1) {
		        findPreference(key).setSummary(getString(R.string.automatic_backup_time_summary_if_selected_singular, value));
		    } else {
		        findPreference(key).setSummary(getString(R.string.automatic_backup_time_summary_if_selected_plural, value));
		    }
		}
		setEnableServiceAvailability(key);
	}
	
	private void setBackupFoldersPreferenceSummary(String key, Set<String> defValues) {
		Set<String> values = ApplicationPreferences.getStrings(getActivity(), key, defValues);
		if ((values == null) || (values.size() == 0)) {
			findPreference(key).setSummary(R.string.data_backup_folders_summary_empty);
		} else {
			// Joins the folder names with one separator between middle items and another before
			// the last.
			findPreference(key).setSummary(getString(R.string.data_backup_folders_summary, StringUtilities.join(values, getString(R.string.folders_middle_separator), getString(R.string.folders_last_separator))));
		}
	}
	
    /**
     * The map goes from backup path to package name. Both lists are filled in the same loop, so
     * paths and packages stay index-aligned.
     */
    private void onOldAppsBackupsLocated(final String folder, HashMap<String, String> backups) {
        List<String> paths = new ArrayList<String>(), packages = new ArrayList<String>();
        for(String path : backups.keySet()) {
            paths.add(path);
            packages.add(backups.get(path));
        }
        final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), getString(R.string.old_backups), paths, packages, null, true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new folder is saved only on accept; Cancel keeps the previous folder
                        // and records nothing.
                        ApplicationPreferences.putString(getActivity(), APPS_BACKUP_FOLDER_KEY, folder);
                        setBackupFolderPreferenceSummary(APPS_BACKUP_FOLDER_KEY);
                        List<String> selection = ((ListSelectionDialog) dialog).getSelection();
                        if ((selection != null) && (! selection.isEmpty())) {
                        	// Only the backups the user ticked are recorded, off the UI thread.
                        	AsyncTaskUtilities.execute(new AnotateAppBackupsExistingInFolder(selection));
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
    }
	
	private void onNeedsToFindAppsBackups(final String folder) {
		// result becomes true only when the selection dialog is shown. A failed shell connect, an
		// exception or an empty result all fall through to saving the folder directly with a
		// toast.
		boolean result = false;
		ShellProcess shell = new ShellProcess(getActivity(), ShellProcess.RootMode.ROOT_NOT_NEEDED);
		if (shell.connect()) {
			try {
	    		HashMap<String, String> backups = MainService.findBackupsAtFolder(getActivity(), folder);
	    		if ((backups != null) && (! backups.isEmpty())) {
	    			onOldAppsBackupsLocated(folder, backups);
	    			result = true;
				}
	    	} catch(Exception e) {
	    		LogUtilities.show(this, e);
			} finally {
				// The shell is released whether or not the search succeeded.
				shell.disconnect();
			}
		}
		if (! result) {
            ApplicationPreferences.putString(getActivity(), APPS_BACKUP_FOLDER_KEY, folder);
            setBackupFolderPreferenceSummary(APPS_BACKUP_FOLDER_KEY);
            Toast.makeText(getActivity(), R.string.no_old_backups_found, Toast.LENGTH_LONG).show();
		}
	}
	
	private void onAppsBackupFolderSet(final String folder) {
		// Yes scans the new folder for old backups before saving it; No saves the folder at once.
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.find_old_backups_in_the_selected_folder_confirmation));
		dialog.setTitle(R.string.find_old_backups_in_the_selected_folder_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNeedsToFindAppsBackups(folder);
					}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putString(getActivity(), APPS_BACKUP_FOLDER_KEY, folder);
                        setBackupFolderPreferenceSummary(APPS_BACKUP_FOLDER_KEY);
					}
		});
		dialog.show();
	}
	
    /**
     * Same flow as onOldAppsBackupsLocated, storing the data folder and recording data backups.
     */
    private void onOldDataBackupsLocated(final String folder, HashMap<String, String> backups) {
        List<String> paths = new ArrayList<String>(), packages = new ArrayList<String>();
        for(String path : backups.keySet()) {
            paths.add(path);
            packages.add(backups.get(path));
        }
        final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), getString(R.string.old_backups), paths, packages, null, true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putString(getActivity(), DATA_BACKUP_FOLDER_KEY, folder);
                        setBackupFolderPreferenceSummary(DATA_BACKUP_FOLDER_KEY);
                        List<String> selection = ((ListSelectionDialog) dialog).getSelection();
                        if ((selection != null) && (! selection.isEmpty())) {
                        	AsyncTaskUtilities.execute(new AnotateDataBackupsExistingInFolder(selection));
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
    }
    
	private void onNeedsToFindDataBackups(final String folder) {
		boolean result = false;
		ShellProcess shell = new ShellProcess(getActivity(), ShellProcess.RootMode.ROOT_NOT_NEEDED);
		if (shell.connect()) {
			try {
	    		// Unlike the apps search, the data search is passed the connected shell's
	    		// executor.
	    		HashMap<String, String> backups = com.briravex.appsbackup.data.MainService.findBackupsAtFolder(shell.getShellProcessExecutor(), getActivity(), folder);
	    		if ((backups != null) && (! backups.isEmpty())) {
	    			onOldDataBackupsLocated(folder, backups);
	    			result = true;
				}
	    	} catch(Exception e) {
	    		LogUtilities.show(this, e);
			} finally {
				shell.disconnect();
			}
		}
		if (! result) {
            ApplicationPreferences.putString(getActivity(), DATA_BACKUP_FOLDER_KEY, folder);
            setBackupFolderPreferenceSummary(DATA_BACKUP_FOLDER_KEY);
            Toast.makeText(getActivity(), R.string.no_old_backups_found, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same choice as onAppsBackupFolderSet, for the data backup folder.
	 */
	private void onDataBackupFolderSet(final String folder) {
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.find_old_backups_in_the_selected_folder_confirmation));
		dialog.setTitle(R.string.find_old_backups_in_the_selected_folder_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNeedsToFindDataBackups(folder);
					}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putString(getActivity(), DATA_BACKUP_FOLDER_KEY, folder);
                        setBackupFolderPreferenceSummary(DATA_BACKUP_FOLDER_KEY);
					}
		});
		dialog.show();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick is handled. The picker must return the "selected-folder" extra,
		// because equals is called on it.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == APPS_BACKUP_FOLDER_SELECTION_ACTIVITY) {
				final String folder = data.getStringExtra("selected-folder");
	    		// Picking the folder already in use does nothing, so no scan dialog appears.
	    		if (! folder.equals(ApplicationPreferences.getAppsBackupFolder(getActivity()))) onAppsBackupFolderSet(folder);
            } else if (requestCode == DATA_BACKUP_FOLDER_SELECTION_ACTIVITY) {
                final String folder = data.getStringExtra("selected-folder");
                if (! folder.equals(ApplicationPreferences.getAppsDataBackupFolder(getActivity()))) onDataBackupFolderSet(folder);
            }
		}
	}
	
	private File getAppDataBackupFile() {
		// A fixed location under the external storage root, not in either chosen backup folder;
		// the restore entry's enabled state depends on whether this file exists.
		return new File(String.format("%s/AppsBackup/data.bin", Environment.getExternalStorageDirectory()));
	}
	
	// iOperation is 1 for a backup and 2 for a restore
	private class BackupAppDataTask extends BackupAppDataAsyncTask {
		/**
		 * Polling interval while waiting for the services to stop.
		 */
		private static final long MAIN_SERVICE_WAIT_TIME = 500;
		private boolean iClearAppDataSettings;
		private boolean iClearAppBackupsHistory;
		
		BackupAppDataTask(File file) {
			super(getActivity(), file);
		}
		
		BackupAppDataTask(File file, boolean restoreAppSettings, boolean clearAppSettings,
				boolean restoreAppBackupsHistory, boolean clearAppBackupsHistory) {
			super(getActivity(), file, restoreAppSettings, restoreAppBackupsHistory);
			// A clear flag is kept only when that part is not being restored. Restore settings
			// plus clear settings gives no clear; clear settings alone wipes the stored
			// preferences after the restore.
			iClearAppDataSettings = ((! restoreAppSettings) && (clearAppSettings));
			iClearAppBackupsHistory = ((! restoreAppBackupsHistory) && (clearAppBackupsHistory));
		}
		
		/**
		 * Clears both tables in one open database. The && stops after a failed App clear, leaving
		 * Data untouched. An open failure or an exception returns false, and the database is
		 * closed in every case where it was opened.
		 */
		private boolean clearDatabase() {
			try {
				Database database = new Database(getActivity(), true);
				if (database.open()) {
					try {
						return ((database.App.clear()) && (database.Data.clear()));
					} catch(Exception e) {
						LogUtilities.show(this, e);
					} finally {
						database.close();
					}
				}
			} catch(Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}
		
		@Override
	    protected Boolean doInBackground(Void... arguments) {
			// All three services are first marked as not runnable, then each one is waited on
			// until it stops, so none of them touches the data while it is copied. They are
			// allowed to run again afterwards, in reverse order.
			PackagesMonitorService.setRunnable(getActivity(), false);
			MainService.setRunnable(getActivity(), false);
			com.briravex.appsbackup.data.MainService.serviceRunnable(getActivity(), false);
			while(PackagesMonitorService.isRunning(getActivity())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
			while(MainService.isRunning(getActivity())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
			while(com.briravex.appsbackup.data.MainService.isRunning(getActivity())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
			
			Bundle bundle = new Bundle();
			// The same bundle is handed to the starting and ended calls so the monitor service can
			// carry state across the restore.
			if (iOperation == RESTORE_DATA) PackagesMonitorService.onAppDataRestoreStarting(getActivity(), bundle);
	    	boolean result = super.doInBackground();
	    	if ((result) && (iOperation == RESTORE_DATA)) {
				// commit writes synchronously and reports success. Using &= makes any failed clear
				// turn the whole result into a failure.
				if (iClearAppDataSettings) result &= ApplicationPreferences.getPreferences(getActivity()).edit().clear().commit();
				if (iClearAppBackupsHistory) result &= clearDatabase();
			}
			// The ended call runs even when the restore failed, pairing each starting call.
			if (iOperation == RESTORE_DATA) PackagesMonitorService.onAppDataRestoreEnded(getActivity(), bundle);
	    	
			com.briravex.appsbackup.data.MainService.serviceRunnable(getActivity(), true);
			MainService.setRunnable(getActivity(), true);
			PackagesMonitorService.setRunnable(getActivity(), true);
			return result;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// After a backup, the restore entry may now be enabled; after a restore, the fragment
	    	// is rebuilt so every entry rereads the restored values.
	    	super.onPostExecute(result);
	    	if (! result) {
	    		Toast.makeText(getActivity(), ((iOperation == BACKUP_DATA)?R.string.cant_complete_backup:R.string.cant_complete_restore), Toast.LENGTH_LONG).show();
	    	} else {
				Toast.makeText(getActivity(), ((iOperation == BACKUP_DATA)?R.string.backup_done:R.string.restore_done), Toast.LENGTH_SHORT).show();
	    	}
			if (iOperation == BACKUP_DATA) {
				setRestoreAppDataSettingsAvailability();
			} else {
				((PreferencesActivity) getActivity()).recreateCurrentFragment();
			}
	    }
	}
	
	/**
	 * Pauses the apps MainService, records each selected backup path under the package name
	 * derived from it, and lets the service run again in finally, even when an entry throws. A
	 * progress dialog covers the work.
	 */
	private class AnotateAppBackupsExistingInFolder extends AsyncTask<Void, Void, Void> {
		private static final long MAIN_SERVICE_WAIT_TIME = 500;
		private final List<String> iSelection;
        
		AnotateAppBackupsExistingInFolder(List<String> selection) {
			iSelection = selection;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}
		
	    @Override
	    protected Void doInBackground(Void... arguments) {
	    	try {
	    		MainService.setRunnable(getActivity(), false);
	    		while(MainService.isRunning(getActivity())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
		    	// Package names are derived from each backup's path, not taken from the search
		    	// map.
		    	for (String backup : iSelection) MainService.onPackageBackupExistsInFolder(getActivity(), MainService.getPackageNameByBackupPathname(backup), backup);
	    	} catch(Exception e) {
	    		LogUtilities.show(this, e);
			} finally {
				MainService.setRunnable(getActivity(), true);
			}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void arguments) {
	    	ProgressDialogViewer.hide(getActivity());
	    }
	}
	
	/**
	 * Same as AnotateAppBackupsExistingInFolder, but it pauses the data MainService and records
	 * data backups there.
	 */
	private class AnotateDataBackupsExistingInFolder extends AsyncTask<Void, Void, Void> {
		private static final long MAIN_SERVICE_WAIT_TIME = 500;
		private final List<String> iSelection;
        
		AnotateDataBackupsExistingInFolder(List<String> selection) {
			iSelection = selection;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}
		
	    @Override
	    protected Void doInBackground(Void... arguments) {
	    	try {
	    		com.briravex.appsbackup.data.MainService.serviceRunnable(getActivity(), false);
	    		while(com.briravex.appsbackup.data.MainService.isRunning(getActivity())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
		    	// Each path is recorded against the package name that the data service derives
		    	// from it.
		    	for (String backup : iSelection) com.briravex.appsbackup.data.MainService.setBackupExistsInFolder(getActivity(), com.briravex.appsbackup.data.MainService.getPackageNameByBackupPathname(backup), backup);
	    	} catch(Exception e) {
	    		LogUtilities.show(this, e);
			} finally {
				com.briravex.appsbackup.data.MainService.serviceRunnable(getActivity(), true);
			}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void arguments) {
	    	ProgressDialogViewer.hide(getActivity());
	    }
	}
}
