/*
 * Robolectric tests of the settings screen, plus static helpers that the backup and folder tests
 * also use. The helpers open the screen, find its main fragment by tag, tap an item as the list
 * does and confirm dialogs, each idling the main thread so that dialogs and summaries are up to
 * date before assertions. The tests cover which sections each entry point shows, stored values and
 * their summaries, pro items, recreation, stored string sets, about pages, the root item, a main
 * screen picking up a change on resume, and the bypassed apps list. After each test, background
 * loading is waited for and the paid state is reset, since some tests turn it on.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.briravex.utilities.LogUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// The screens' lists load in the background: none of it may reach the next test.
		Fixtures.settle();
		Fixtures.setPaid(app, false);
	}

	static PreferencesActivity open(Intent intent) {
		// Idling after setup lets the work the screen posts while starting run before the caller
		// looks at it.
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The fragment is registered under its class name; null means the activity hasn't added it.
	 */
	static MainPreferencesFragment fragment(PreferencesActivity activity) {
		return (MainPreferencesFragment) activity.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName());
	}

	/** Taps an item as the list does; returns the dialog it shows, if any. */
	static AlertDialog click(MainPreferencesFragment fragment, String key) {
		// Resetting first means a click that shows no dialog returns null instead of an earlier
		// dialog.
		ShadowDialog.reset();
		// Performing the click against the screen runs the same path as a tap in the list, so the
		// item's own click handling runs too.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Confirms through the positive button and lets the work it posts run.
	 */
	static void accept(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String summary(MainPreferencesFragment fragment, String key) {
		return fragment.findPreference(key).getSummary().toString();
	}

	@Test
	public void mainScreensOpenTheirOwnSectionAndTheSideBarAll() {
		com.briravex.appsbackup.apps.MainActivity apps = Robolectric.buildActivity(com.briravex.appsbackup.apps.MainActivity.class).setup().get();
		shadowOf(apps).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(apps).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		MainPreferencesFragment fragment = fragment(open(intent));
		assertNotNull(fragment.findPreference("apps_backup_preferences"));
		assertNull(fragment.findPreference("data_backup_preferences"));
		assertNull(fragment.findPreference("entry-point"));

		com.briravex.appsbackup.data.MainActivity data = Robolectric.buildActivity(com.briravex.appsbackup.data.MainActivity.class).setup().get();
		shadowOf(data).clickMenuItem(R.id.preferences);
		fragment = fragment(open(shadowOf(data).getNextStartedActivity()));
		assertNull(fragment.findPreference("apps_backup_preferences"));
		assertNotNull(fragment.findPreference("data_backup_preferences"));

		ListView side = data.findViewById(R.id.side_view);
		// The side bar's third row opens the full settings.
		side.getAdapter().getView(2, null, side).findViewById(R.id.main_layout).performClick();
		fragment = fragment(open(shadowOf(app).getNextStartedActivity()));
		assertNotNull(fragment.findPreference("apps_backup_preferences"));
		assertNotNull(fragment.findPreference("data_backup_preferences"));
		assertNotNull(fragment.findPreference("entry-point"));
	}

	@Test
	public void itemsShowTheirStoredValuesAndChangeThem() {
		MainPreferencesFragment fragment = fragment(open(new Intent(app, PreferencesActivity.class)));
		// With nothing stored, the entry point reads as the apps backup screen.
		assertEquals(app.getString(R.string.apps_backup_activity_name), summary(fragment, "entry-point"));
		click(fragment, "debug-mode");
		assertTrue(LogUtilities.isLoggingToFile());
		assertEquals(app.getString(R.string.debug_mode_enabled, LogUtilities.getLogFile(app)), summary(fragment, "debug-mode"));
		AlertDialog dialog = click(fragment, "entry-point");
		// The list's second row stands for the data backup screen, as the stored value and summary
		// then show.
		shadowOf(dialog).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ApplicationPreferences.ENTRY_POINT_DATA_BACKUP, ApplicationPreferences.getString(app, "entry-point", null));
		assertEquals(app.getString(R.string.data_backup_activity_name), summary(fragment, "entry-point"));

		assertEquals("Installed apps are backed up after 1 min", summary(fragment, "apps-backup-when-added-delay"));
		// The updated delay stays disabled until monitoring in the background is turned on.
		assertFalse(fragment.findPreference("apps-backup-when-updated-delay").isEnabled());
		click(fragment, "run-packages-monitor-service-in-background");
		assertTrue(ApplicationPreferences.getBoolean(app, "run-packages-monitor-service-in-background", false));
		assertTrue(fragment.findPreference("apps-backup-when-added-delay").isEnabled());
		dialog = click(fragment, "apps-backup-when-updated-delay");
		((NumberPicker) dialog.findViewById(R.id.value)).setValue(5);
		((Spinner) dialog.findViewById(R.id.type)).setSelection(0);
		accept(dialog);
		assertEquals("Updated apps are backed up after 5 s", summary(fragment, "apps-backup-when-updated-delay"));
		dialog = click(fragment, "apps-backup-when-updated-delay");
		((NumberPicker) dialog.findViewById(R.id.value)).setValue(7);
		((Spinner) dialog.findViewById(R.id.type)).setSelection(1);
		accept(dialog);
		assertEquals("Updated apps are backed up after 7 min", summary(fragment, "apps-backup-when-updated-delay"));

		assertEquals(app.getString(R.string.purge_older_backups_off), summary(fragment, "purge-older-backups-time"));
		assertEquals("Every day at 03:00", summary(fragment, "automatic-data-backup-time"));
		dialog = click(fragment, "automatic-data-backup-time");
		((android.widget.TimePicker) dialog.findViewById(R.id.time)).setHour(1);
		((android.widget.TimePicker) dialog.findViewById(R.id.time)).setMinute(30);
		accept(dialog);
		// The picked time is stored zero padded: hour 1 and minute 30 become 01:30.
		assertEquals("01:30", ApplicationPreferences.getString(app, "automatic-data-backup-time", null));
		assertEquals("Every day at 01:30", summary(fragment, "automatic-data-backup-time"));

		dialog = click(fragment, "data-backup-folders");
		ListView list = dialog.findViewById(R.id.list);
		// Toggling the fourth row of the folders list adds no_backup to the stored set and to the
		// summary.
		list.getAdapter().getView(3, null, list).performClick();
		accept(dialog);
		assertTrue(ApplicationPreferences.getStrings(app, "data-backup-folders", null).contains("no_backup"));
		assertTrue(summary(fragment, "data-backup-folders").contains("no_backup"));

		click(fragment, "acquire-wakelock-when-running-in-background");
		// Reading with a default of true proves that false was stored.
		assertFalse(ApplicationPreferences.getBoolean(app, "acquire-wakelock-when-running-in-background", true));
		// Debug mode was on during these changes, so the log file is no longer empty.
		assertTrue(LogUtilities.getLogFile(app).length() > 0);
		click(fragment, "debug-mode");
		assertFalse(LogUtilities.isLoggingToFile());
		assertEquals(app.getString(R.string.debug_mode_disabled), summary(fragment, "debug-mode"));

	}

	@Test
	public void proItemsWorkForAPayingUser() {
		// The paid state is set and handled before the screen opens, so the screen starts as pro.
		Fixtures.setPaid(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		MainPreferencesFragment fragment = fragment(open(new Intent(app, PreferencesActivity.class)));
		assertEquals("2.3 " + app.getString(R.string.pro), summary(fragment, "app_version"));
		// A paying user can't buy again.
		assertFalse(fragment.findPreference("buy_it").isEnabled());
		click(fragment, "apps-backup-enable-support-for-multiple-apk-versions");
		assertTrue(((CheckBoxPreference) fragment.findPreference("apps-backup-enable-support-for-multiple-apk-versions")).isChecked());
		assertTrue(ApplicationPreferences.getBoolean(app, "apps-backup-enable-support-for-multiple-apk-versions", false));

		assertEquals(app.getString(R.string.folders_structure_one_folder_per_app), summary(fragment, "apps-backup-folders-structure"));
		AlertDialog dialog = click(fragment, "apps-backup-folders-structure");
		ListView list = dialog.findViewById(R.id.list);
		// The folder structure list's first row is the single folder structure.
		list.getAdapter().getView(0, null, list).performClick();
		accept(dialog);
		assertEquals(ApplicationPreferences.FOLDER_STRUCTURE_SINGLE_FOLDER, ApplicationPreferences.getString(app, "apps-backup-folders-structure", null));
		assertEquals(app.getString(R.string.folders_structure_single_folder), summary(fragment, "apps-backup-folders-structure"));

		// Purging is off but keeps its 30 days; turning it on starts the purge.
		dialog = click(fragment, "purge-older-backups-time");
		assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.value)).getValue());
		((android.widget.CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(false);
		((NumberPicker) dialog.findViewById(R.id.value)).setValue(10);
		accept(dialog);
		// Ten days are stored in milliseconds: 10 times 86400000 gives 864000000.
		assertEquals(10 * 86400000L, ApplicationPreferences.getLong(app, "purge-older-backups-time", 0));
		assertEquals("Backups older than 10 days are deleted", summary(fragment, "purge-older-backups-time"));
		// The purge service start is the next one in the app's queue.
		assertEquals(com.briravex.appsbackup.apps.PurgeOlderBackupsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aRecreatedSettingsScreenKeepsOneScreenToGoBackFrom() {
		org.robolectric.android.controller.ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		controller.recreate();
		assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void aListStoredInOrderCanBeStoredAgainAsAPlainSet() {
		ApplicationPreferences.putStrings(app, "bypassed-apps", java.util.Arrays.asList("org.first", "org.second"));
		ApplicationPreferences.putStrings(app, "bypassed-apps", new java.util.HashSet<String>(java.util.Arrays.asList("org.third")));
		assertEquals(java.util.Collections.singleton("org.third"), ApplicationPreferences.getStrings(app, "bypassed-apps", null));
	}

	@Test
	public void aboutItemsShowTheirPages() {
		PreferencesActivity activity = open(new Intent(app, PreferencesActivity.class));
		MainPreferencesFragment fragment = fragment(activity);
		assertEquals("2.3", summary(fragment, "app_version"));
		String[][] pages = { { "free_software_licenses", "file:///android_asset/licenses/licenses.html" }, { "changelog", "file:///android_asset/changelog.html" },
				{ "user_data_policy", "https://developer.example/android-apps-privacy.html#user-data-policy" } };
		for (String[] page : pages) {
			AlertDialog dialog = click(fragment, page[0]);
			assertEquals(page[1], shadowOf((android.webkit.WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
		}
		click(fragment, "more_by_ryo_software");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/developer"));
	}

	@Test
	public void rootItemAsksForRootWhileItIsMissing() throws Exception {
		// Opened with root permissions already received, the item is disabled; a denial enables
		// it, and tapping it asks again until permissions arrive and it is disabled once more.
		PreferencesActivity activity = open(new Intent(app, PreferencesActivity.class).putExtra("root-permissions-received", true));
		MainPreferencesFragment fragment = fragment(activity);
		assertFalse(fragment.findPreference("got-root-permissions").isEnabled());
		activity.onRootPermissionsDenied();
		assertTrue(fragment.findPreference("got-root-permissions").isEnabled());
		click(fragment, "got-root-permissions");
		assertTrue(Fixtures.idleUntil(activity::areRootPermissionsReceived));
		assertFalse(fragment.findPreference("got-root-permissions").isEnabled());
	}

	@Test
	public void mainScreenPicksUpAChangedSettingOnResume() {
		// The apps screen is paused while settings turn the service on; on resume it reads the
		// setting again, so its switch is checked and labelled as enabled.
		org.robolectric.android.controller.ActivityController<com.briravex.appsbackup.apps.MainActivity> apps = Robolectric.buildActivity(com.briravex.appsbackup.apps.MainActivity.class).setup();
		shadowOf(apps.get()).clickMenuItem(R.id.preferences);
		apps.pause();
		PreferencesActivity preferences = open(shadowOf(apps.get()).getNextStartedActivity());
		click(fragment(preferences), "apps-backup-service-enabled");
		preferences.finish();
		apps.resume();
		android.widget.Switch serviceSwitch = apps.get().findViewById(R.id.checkbox);
		assertTrue(serviceSwitch.isChecked());
		assertEquals(app.getString(R.string.auto_backup_apps_enabled), serviceSwitch.getText().toString());
	}

	/**
	 * Resets the dialogs before using the add menu, so the dialog returned is the one that menu
	 * shows.
	 */
	private static AlertDialog menuAdd(PreferencesActivity activity) {
		ShadowDialog.reset();
		shadowOf(activity).clickMenuItem(R.id.add_bypassed_app);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(AlertDialog dialog, String text) {
		((android.widget.EditText) dialog.findViewById(R.id.name_1)).setText(text);
	}

	/**
	 * The row is built inside a parent layout, and the click goes to its view with the icon id,
	 * which deletes the entry.
	 */
	private static void delete(Preference preference) {
		android.view.View row = preference.getView(null, new android.widget.FrameLayout(preference.getContext()));
		row.findViewById(androidx.media.R.id.icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bypassedAppsAreAddedEditedAndDeleted() {
		Fixtures.setPaid(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		PreferencesActivity activity = open(new Intent(app, PreferencesActivity.class));
		MainPreferencesFragment fragment = fragment(activity);
		assertEquals(app.getString(R.string.bypassed_apps_none), summary(fragment, "bypassed-apps"));
		click(fragment, "bypassed-apps");
		activity.getFragmentManager().executePendingTransactions();
		// Tapping the item replaces the main fragment with the bypassed list, so pending
		// transactions run before it is looked up.
		BypassedAppsFragment bypassed = (BypassedAppsFragment) activity.getFragmentManager().findFragmentByTag(BypassedAppsFragment.class.getName());

		AlertDialog dialog = menuAdd(activity);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type(dialog, "com.example.*");
		accept(dialog);
		dialog = menuAdd(activity);
		type(dialog, "org.other");
		accept(dialog);
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("com.example.*", "org.other")), ApplicationPreferences.getStrings(app, "bypassed-apps", null));

		Preference other = bypassed.findPreference("bypassed-app-org.other");
		ShadowDialog.reset();
		other.performClick(bypassed.getPreferenceScreen());
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		type(dialog, "org.renamed");
		accept(dialog);
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("com.example.*", "org.renamed")), ApplicationPreferences.getStrings(app, "bypassed-apps", null));

		// The first deletion asks, and is told not to ask again; the second doesn't ask.
		ShadowDialog.reset();
		delete(other);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		accept(dialog);
		assertEquals(java.util.Collections.singleton("com.example.*"), ApplicationPreferences.getStrings(app, "bypassed-apps", null));
		ShadowDialog.reset();
		delete(bypassed.findPreference("bypassed-app-com.example.*"));
		assertNull(ShadowDialog.getLatestDialog());
		// With the last entry gone, the key is read back as absent rather than as an empty set.
		assertNull(ApplicationPreferences.getStrings(app, "bypassed-apps", null));
		activity.onBackPressed();
		activity.getFragmentManager().executePendingTransactions();
		assertEquals(app.getString(R.string.bypassed_apps_none), summary(fragment, "bypassed-apps"));
	}
}
