/*
 * Robolectric tests of the apps backup screen. Each test seeds installed packages, backup files
 * and history rows through Fixtures, then opens the screen and waits until its list is loaded and
 * root is granted. It reads rows as joined text and drives the switch, the side bar, context menus
 * and dialogs. The static helpers are package-visible so other tests in this package can reuse
 * them, and they act on the dialog shown last. Each test first clears state the selection dialog
 * keeps statically and settles background work when it ends.
 */
package com.briravex.appsbackup.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.HistoryActivity;
import com.briravex.appsbackup.PreferencesActivity;
import com.briravex.appsbackup.R;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.DateTimeUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The backup folder the preferences give; backup APKs and history files are written under it.
	 */
	private final File folder = new File(ApplicationPreferences.getAppsBackupFolder(app));

	@After
	public void settle() throws Exception {
		// Waits out background loading, so none of it reaches the next test.
		Fixtures.settle();
	}

	@Before
	public void clearLabels() {
		// The selection dialog keeps this state statically, so without the reset one test's
		// entries would reach the next.
		ApplicationsSelectionDialog.clear();
	}

	/**
	 * Opens the apps screen and waits until its list is loaded and root is granted.
	 */
	static MainActivity open() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Fails when root is never granted or the list stays empty.
		assertTrue(Fixtures.idleUntil(() -> activity.areRootPermissionsReceived() && (((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() > 0)));
		return activity;
	}

	/**
	 * Clicks the positive button of the dialog shown last.
	 */
	static void accept() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button's handler posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The texts that the view shows, joined by " | ".
	 */
	private static String texts(View view) {
		// A view that isn't VISIBLE adds no text, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) return "";
		String texts = (view instanceof TextView) ? ((TextView) view).getText().toString() : "";
		for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
			String child = texts(((ViewGroup) view).getChildAt(i));
			// The view's own text comes first and empty parts are dropped; for example, "A"
			// followed by "" and "B" gives "A | B".
			texts = child.isEmpty() ? texts : texts.isEmpty() ? child : texts + " | " + child;
		}
		return texts;
	}

	static List<String> rows(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		// Each row is a fresh view made with no view to recycle, so its texts come only from the
		// adapter's data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static void tap(Switch button) {
		// The switch is held pressed during the click, so the click looks like a user's tap to any
		// code that checks isPressed.
		button.setPressed(true);
		button.performClick();
		button.setPressed(false);
	}

	@Test
	public void listsTheHistoryWithRecentBackupsFirstAndTurnsTheServiceOnOnlyWithRoot() throws Exception {
		long now = System.currentTimeMillis();
		// One installed app backed up an hour ago, one uninstalled app backed up five days ago,
		// the service on and the next alarm due in an hour.
		install(app, "com.example.recent", 0);
		Fixtures.addAppRow(app, "com.example.recent", MainService.State.STATE_BACKUP_OK, now - 3600000L, Fixtures.write(new File(folder, "com.example.recent.apk"), "recent").getPath());
		Fixtures.addAppRow(app, "com.example.old", MainService.State.STATE_BACKUP_OK, now - 5 * 86400000L, Fixtures.write(new File(folder, "com.example.old.apk"), "old").getPath());
		ApplicationPreferences.putBoolean(app, "apps-backup-service-enabled", true);
		ApplicationPreferences.putLong(app, MainService.NEXT_ALARM_TIME_KEY, now + 3600000L);
		MainActivity activity = open();
		List<String> rows = rows(activity);
		// Five rows: a header and one app for each group, then the footer with the next backup
		// time.
		assertEquals(5, rows.size());
		assertEquals("1 recently backed up app", rows.get(0));
		// The package name shows upper-cased, with the version name and code that install gives.
		assertTrue(rows.get(1).startsWith("COM.EXAMPLE.RECENT | 1.0.1 (1) | "));
		assertTrue(rows.get(1).endsWith(" | Backed up, " + DateTimeUtilities.getStringDateTime(app, now - 3600000L)));
		assertEquals("1 other app", rows.get(2));
		assertTrue(rows.get(3).startsWith("COM.EXAMPLE.OLD | NOT INSTALLED | Backed up, "));
		assertEquals(app.getString(R.string.next_automatic_backup_time, DateTimeUtilities.getStringDateTime(app, now + 3600000L)), rows.get(4));
		// Without that order, one header counts them all and the apps go by name.
		shadowOf(activity).clickMenuItem(R.id.display_recent_backups_first);
		// The list reloads in the background, so the test waits for the merged header.
		assertTrue(Fixtures.idleUntil(() -> rows(activity).get(0).startsWith("2 apps in the list")));
		assertEquals("2 apps in the list | 1 recently backed up app", rows(activity).get(0));
		// In a single group the apps go by name, so the old app comes first.
		assertTrue(rows(activity).get(1).startsWith("COM.EXAMPLE.OLD"));

		// The switch turns the service off, and on only while root is granted.
		Switch button = (Switch) activity.findViewById(R.id.checkbox);
		tap(button);
		assertFalse(ApplicationPreferences.getBoolean(app, "apps-backup-service-enabled", true));
		// Turned off, the footer, now the fourth row after the header and both apps, reports that
		// all backups are on time.
		assertEquals(app.getString(R.string.all_backups_are_on_time), rows(activity).get(3));
		activity.setRootPermissionsReceived(false);
		tap(button);
		// Without root the tap can't turn the service on: the switch stays unchecked and the
		// preference off.
		assertFalse(button.isChecked());
		assertFalse(ApplicationPreferences.getBoolean(app, "apps-backup-service-enabled", true));
		activity.setRootPermissionsReceived(true);
		ApplicationPreferences.removeKey(app, MainService.NEXT_ALARM_TIME_KEY);
		// With the alarm time and the started services cleared, only what turning on starts is
		// seen next.
		shadowOf(app).clearStartedServices();
		tap(button);
		assertTrue(ApplicationPreferences.getBoolean(app, "apps-backup-service-enabled", false));
		assertEquals(app.getString(R.string.auto_backup_apps_enabled), button.getText().toString());
		// With root, turning the switch on starts MainService.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The side bar opens the data screen and the settings.
		ListView side = (ListView) activity.findViewById(R.id.side_view);
		// Only activities that the side bar starts are read from here on.
		shadowOf(app).clearNextStartedActivities();
		// The side bar's second item opens the data screen and its third opens the settings.
		side.getAdapter().getView(1, null, side).findViewById(R.id.main_layout).performClick();
		assertEquals(com.briravex.appsbackup.data.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		side.getAdapter().getView(2, null, side).findViewById(R.id.main_layout).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The view of the package's row, as the list would show it.
	 */
	static View row(MainActivity activity, String packageName) {
		// Finds the row by its package name in fresh views, then scrolls the list to it and idles
		// so the list lays it out, and returns the list's own child at that position; null when no
		// row matches.
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.package_name);
			if ((name != null) && packageName.equals(name.getText().toString())) {
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// The child index is the row's position minus the first visible position.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/**
	 * Opens the row's context menu as its options button does and clicks the item with this title.
	 */
	static void contextItem(MainActivity activity, String packageName, int title) {
		row(activity, packageName).findViewById(R.id.show_options).performClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		while (!activity.getString(title).equals(menu.getAdapter().getItem(i).toString())) i++;
		shadowOf(menu).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Installs a package with an APK, a data folder and a launcher activity, plus these flags.
	 */
	static String install(Application app, String packageName, int flags) throws Exception {
		// Version 1.0.1 with code 1; the APK holds the package name as text, and the data folder
		// is a path inside the app's files.
		PackageInfo info = Fixtures.install(app, packageName, "1.0.1", 1, Fixtures.write(new File(app.getFilesDir(), packageName + ".apk"), packageName), new File(app.getFilesDir(), packageName));
		info.applicationInfo.flags |= flags;
		// Reinstalled after the flags are added, so the package manager reports them.
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// A MAIN and LAUNCHER filter on the ".Main" activity lets a launch intent resolve to it.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		return packageName;
	}

	private String installWithBackup(String packageName, int flags) throws Exception {
		// Adds a successful backup row dated now, pointing to an APK in the backup folder.
		Fixtures.addAppRow(app, packageName, MainService.State.STATE_BACKUP_OK, System.currentTimeMillis(), Fixtures.write(new File(folder, packageName + ".apk"), packageName).getPath());
		return install(app, packageName, flags);
	}

	@Test
	public void rowActionsStartTheirIntentsAndLongClicksFollowTheSettings() throws Exception {
		ComponentName launcher = new ComponentName(installWithBackup("com.example.runnable", 0), "com.example.runnable.Main");
		app.getPackageManager().setInstallerPackageName(launcher.getPackageName(), "com.android.vending");
		// The system flags decide which uninstall items the context menu offers for each package.
		String updated = installWithBackup("com.example.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		String system = installWithBackup("com.example.system", ApplicationInfo.FLAG_SYSTEM);
		MainActivity activity = open();
		contextItem(activity, launcher.getPackageName(), R.string.menu_execute_app);
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		contextItem(activity, launcher.getPackageName(), R.string.menu_uninstall_app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.runnable", intent.getDataString());
		contextItem(activity, launcher.getPackageName(), R.string.menu_show_play_store_card);
		assertEquals("market://details?id=com.example.runnable", shadowOf(app).getNextStartedActivity().getDataString());
		contextItem(activity, updated, R.string.menu_uninstall_updates);
		assertEquals("package:com.example.updated", shadowOf(app).getNextStartedActivity().getDataString());
		// A system app is removed through the root shell, which can't remount /system here.
		contextItem(activity, system, R.string.menu_uninstall_app);
		// The system app's uninstall asks for confirmation first.
		accept();
		assertEquals(app.getString(R.string.cant_complete_requested_operation), ShadowToast.getTextOfLatestToast());

		View row = row(activity, launcher.getPackageName());
		// By default a long click on the icon launches the app and one on the layout is handled;
		// both return true.
		assertTrue(row.findViewById(R.id.icon).performLongClick());
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(row.findViewById(R.id.main_layout).performLongClick());
		ApplicationPreferences.putBoolean(app, "long-click-in-app-icon-opens-apps", false);
		ApplicationPreferences.putBoolean(app, "long-click-in-app-layout-opens-context-menu", false);
		assertFalse(row.findViewById(R.id.icon).performLongClick());
		// With both settings off, the long clicks aren't handled and nothing is started.
		assertFalse(row.findViewById(R.id.main_layout).performLongClick());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aDatabaseThatCantBeOpenedLeavesTheFixedCards() throws Exception {
		app.deleteDatabase("data.db");
		// A directory where the database file should be keeps it from being opened.
		assertTrue(app.getDatabasePath("data.db").mkdirs());
		// The list still ends loading.
		open();
	}

	@Test
	public void historyOfARowListsItsBackupsNewestFirstAndRemovesOne() throws Exception {
		long now = System.currentTimeMillis();
		// Two backups in the package's own subfolder, from two days and one day ago.
		File older = Fixtures.write(new File(folder, "com.example.history/com.example.history-1.apk"), "one");
		File newer = Fixtures.write(new File(folder, "com.example.history/com.example.history-2.apk"), "two");
		Fixtures.addAppRow(app, "com.example.history", MainService.State.STATE_BACKUP_OK, now - 2 * 86400000L, older.getPath());
		Fixtures.addAppRow(app, "com.example.history", MainService.State.STATE_BACKUP_OK, now - 86400000L, newer.getPath());
		MainActivity activity = open();
		row(activity, "com.example.history").findViewById(R.id.main_layout).performClick();
		// Clicking the row shows a dialog, and accepting it opens the history for a result.
		accept();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list);
		View first = list.getAdapter().getView(0, null, list);
		// The newest backup comes first, with its date, version and size.
		assertEquals("Backed up, " + DateTimeUtilities.getStringDateTime(app, now - 86400000L) + " | 1.0.1 (1), 6 B", texts(first));
		assertEquals(2, list.getAdapter().getCount());
		first.findViewById(R.id.remove).performClick();
		accept();
		// The removal runs in MainService, which Fixtures runs with the intent that the
		// confirmation started.
		Fixtures.runService(MainService.class, shadowOf(app).getNextStartedService());
		assertFalse(newer.exists());
		assertTrue(older.exists());
		// The history gains two rows after the two seeded ones, both for the removed file.
		assertEquals(Arrays.asList("101:" + newer + ":1.0.1:1:-1", "201:" + newer + ":null:-1:-1"), Fixtures.appRows(app, "com.example.history").subList(2, 4));
		// Once the history reloads, its first row reports that the backup was removed at the
		// user's request.
		assertTrue(Fixtures.idleUntil(() -> texts(list.getAdapter().getView(0, null, list)).startsWith(app.getString(R.string.backup_removed_by_user_request))));
	}
}
