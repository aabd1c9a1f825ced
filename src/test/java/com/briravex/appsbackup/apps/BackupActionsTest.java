/*
 * Exercises the per-app context menu of MainActivity on backups that MainService made:
 * reinstalling a chosen version, sharing one or several versions, and removing an app from the
 * list with or without its files. Most tests first make two versioned backups with
 * backUpTwoVersions. They then drive the dialogs with choose and the AppsScreenTest helpers.
 * Finally they inspect the activities started, the broadcasts, the toasts, the files and the
 * database rows. Caches are cleared before each test, and Fixtures.settle runs after each one.
 */
package com.briravex.appsbackup.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.utilities.IabHelper;
import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.PackagesInstallerStatusReceiver;
import com.briravex.appsbackup.R;
import com.briravex.dialogs.ApplicationsSelectionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a row's context menu does with its backups: reinstall, share, remove from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActionsTest {
	/**
	 * The only package these tests install and back up.
	 */
	private static final String PACKAGE = "com.example.twice";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * With multiple versions enabled, backups go into a folder named after the package, as
	 * "<package>-<versionCode>.apk"; the tests build their expected paths from this folder.
	 */
	private final File folder = new File(ApplicationPreferences.getAppsBackupFolder(app), PACKAGE);

	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	@Before
	public void clearCaches() throws Exception {
		ApplicationsSelectionDialog.clear();
		// Both resets run before each test so nothing cached by an earlier test is reused.
		Fixtures.forgetFileProviderRoots();
	}

	/**
	 * Backs up two versions of the package, the second one with a split APK.
	 */
	private void backUpTwoVersions() throws Exception {
		// Must be set before the first backup; otherwise the "-1" and "-2" files the tests expect
		// would not be written.
		ApplicationPreferences.putBoolean(app, "apps-backup-enable-support-for-multiple-apk-versions", true);
		File apk = Fixtures.write(new File(app.getFilesDir(), "twice/base.apk"), "one");
		Fixtures.install(app, PACKAGE, "1.0.1", 1, apk, null);
		// A user request followed by a run with an empty intent backs up the installed version 1.
		MainService.onPackageBackupRequiredByUser(app, PACKAGE);
		Fixtures.runService(MainService.class, new Intent());
		// The same base path is rewritten as "two" and a split is added, so version code 2 is
		// installed with one split.
		Fixtures.install(app, PACKAGE, "1.0.2", 2, Fixtures.write(apk, "two"), null, Fixtures.write(new File(app.getFilesDir(), "twice/split_config.en.apk"), "split"));
		MainService.onPackageBackupRequiredByUser(app, PACKAGE);
		Fixtures.runService(MainService.class, new Intent());
		// The split of version 2 lands in "<package>-2-bundles", which the later share and remove
		// tests rely on.
		assertTrue(new File(folder, PACKAGE + "-2-bundles/split_config.en.apk").exists());
	}

	/**
	 * Checks the items with these texts in the list dialog shown last, and accepts it.
	 */
	private static void choose(String... texts) {
		// Always reads the most recent dialog, so it must be called right after the menu item that
		// opened it.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a fresh item for each position. Clicking it
			// toggles that entry in the adapter.
			View item = list.getAdapter().getView(i, null, list);
			// Matches the exact description text, such as "1.0.1 (1)", which is the version name
			// followed by the code in parentheses.
			if (Arrays.asList(texts).contains(((TextView) item.findViewById(R.id.description)).getText().toString())) item.performClick();
		}
		AppsScreenTest.accept();
	}

	private boolean toastSays(int text) throws Exception {
		// Returns what Fixtures.idleUntil gives for the condition that the latest toast shows that
		// string.
		return Fixtures.idleUntil(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reinstallAsksWhichBackupAndSplitsGoThroughThePackageInstaller() throws Exception {
		backUpTwoVersions();
		MainActivity activity = AppsScreenTest.open();
		AppsScreenTest.contextItem(activity, PACKAGE, R.string.menu_reinstall_app);
		// Version 1 has no splits, so the app starts a plain view intent on the APK's content URI
		// with the package-archive MIME type.
		choose("1.0.1 (1)");
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Main.getUriFromFile(app, new File(folder, PACKAGE + "-1.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());

		// The split APKs go through the package installer: its session gets every file and is
		// committed. Android's "pm" command, the other installer, isn't on this machine.
		PackageInstaller installer = app.getPackageManager().getPackageInstaller();
		AppsScreenTest.contextItem(activity, PACKAGE, R.string.menu_reinstall_app);
		choose("1.0.2 (2)");
		ShadowDialog.getLatestDialog().findViewById(R.id.use_pi_installer).performClick();
		// Waits for the installer status broadcast, which arrives after the session has been set
		// up. Only then is the session's package name read.
		assertTrue(Fixtures.idleUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> PackagesInstallerStatusReceiver.ACTION_PACKAGE_INSTALLER_STATUS.equals(sent.getAction()))));
		assertEquals(PACKAGE, installer.getAllSessions().get(0).getAppPackageName());
		// Drains the main looper so that the dialogs of the first attempt are finished before the
		// menu is opened again.
		shadowOf(Looper.getMainLooper()).idle();
		AppsScreenTest.contextItem(activity, PACKAGE, R.string.menu_reinstall_app);
		choose("1.0.2 (2)");
		ShadowDialog.getLatestDialog().findViewById(R.id.use_pm_installer).performClick();
		assertTrue(toastSays(R.string.cant_complete_requested_operation));
	}

	/**
	 * Shares the chosen backups and unwraps the intent that the started activity carries in
	 * EXTRA_INTENT, the way a chooser intent does.
	 */
	private Intent shared(MainActivity activity, String... backups) {
		AppsScreenTest.contextItem(activity, PACKAGE, R.string.menu_share_backup);
		choose(backups);
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void oneBackupSharesItsFilesAndSeveralBecomeOneTar() throws Exception {
		backUpTwoVersions();
		MainActivity activity = AppsScreenTest.open();
		Intent send = shared(activity, "1.0.2 (2)");
		// One backup with a split is sent as several streams: the base APK URI first, then the
		// split.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Main.getUriFromFile(app, new File(folder, PACKAGE + "-2.apk")), Main.getUriFromFile(app, new File(folder, PACKAGE + "-2-bundles/split_config.en.apk"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		// Choosing two versions yields one "<package>.tar" in the temp folder, sent with
		// ACTION_SEND as a single stream.
		send = shared(activity, "1.0.1 (1)", "1.0.2 (2)");
		File tar = new File(Main.getInstance().getTempFilesFolder(), PACKAGE + ".tar");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Main.getUriFromFile(app, tar), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String content = new String(Files.readAllBytes(tar.toPath()));
		// Tar headers hold entry names as plain text, so a substring check shows both APKs are in
		// the archive.
		assertTrue(content.contains(PACKAGE + "-1.apk") && content.contains(PACKAGE + "-2.apk"));
	}

	/**
	 * Sets both checkboxes and accepts. The row leaves the screen at once, but the database rows
	 * are only gone after the alarm run of the service.
	 */
	private void removeFromList(boolean removeBackups, boolean addToBypassedApps) throws Exception {
		MainActivity activity = AppsScreenTest.open();
		AppsScreenTest.contextItem(activity, PACKAGE, R.string.menu_remove_from_list);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.remove_backups)).setChecked(removeBackups);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.add_app_to_bypassed_apps_list)).setChecked(addToBypassedApps);
		AppsScreenTest.accept();
		assertNull(AppsScreenTest.row(activity, PACKAGE));
		Fixtures.runService(MainService.class, Fixtures.fireAlarm(app, MainService.class));
		assertEquals(Collections.emptyList(), Fixtures.appRows(app, PACKAGE));
	}

	@Test
	public void removeFromListWithItsBackupsDeletesTheFiles() throws Exception {
		backUpTwoVersions();
		// Both boxes are checked, but the user is not paying, so the bypassed list stays unset.
		removeFromList(true, true);
		assertFalse(new File(folder, PACKAGE + "-1.apk").exists());
		assertFalse(new File(folder, PACKAGE + "-2.apk").exists());
		// The split bundle folder of version 2 is deleted along with the APKs.
		assertFalse(new File(folder, PACKAGE + "-2-bundles").exists());
		// Only a paying user may add it to the bypassed apps.
		assertNull(ApplicationPreferences.getStrings(app, "bypassed-apps", null));
	}

	@Test
	public void payingUserAddsTheRemovedAppToTheBypassedApps() throws Exception {
		// The product id the app checks for ownership; the finally block clears it so that later
		// tests run as a non-paying user.
		String pro = app.getPackageName() + ".pro";
		IabHelper.setOwned(pro, true);
		try {
			// Adds the row directly, without running a backup, pointing at a file right in the
			// package folder.
			Fixtures.addAppRow(app, PACKAGE, MainService.State.STATE_BACKUP_OK, System.currentTimeMillis(), Fixtures.write(new File(folder, PACKAGE + ".apk"), "one").getPath());
			// Keeps the files and asks only for the bypass.
			removeFromList(false, true);
			assertTrue(new File(folder, PACKAGE + ".apk").exists());
			// The exact package name is stored, not a pattern.
			assertEquals(Collections.singleton(PACKAGE), ApplicationPreferences.getStrings(app, "bypassed-apps", null));
		} finally {
			IabHelper.setOwned(pro, false);
		}
	}

	@Test
	public void aBackupThatCantBeRemovedKeepsTheAppListedAndTellsOfTheError() throws Exception {
		File backup = Fixtures.write(new File(folder, PACKAGE + ".apk"), "one");
		Fixtures.addAppRow(app, PACKAGE, MainService.State.STATE_BACKUP_OK, System.currentTimeMillis(), backup.getPath());
		MainActivity activity = AppsScreenTest.open();
		AppsScreenTest.contextItem(activity, PACKAGE, R.string.menu_remove_from_list);
		// Someone else has deleted the file meanwhile.
		assertTrue(backup.delete());
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.remove_backups)).setChecked(true);
		// The removal is confirmed only after the file is gone, so the service finds nothing to
		// delete.
		AppsScreenTest.accept();
		Fixtures.runService(MainService.class, Fixtures.fireAlarm(app, MainService.class));
		// A failed deletion leaves the rows in place instead of dropping the app.
		assertFalse(Fixtures.appRows(app, PACKAGE).isEmpty());
		List<CharSequence> texts = new ArrayList<CharSequence>();
		// Collects the text of every notification, since the error may not be the only one shown.
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) texts.add(shadowOf(notification).getContentText());
		assertTrue(texts.contains(app.getString(R.string.there_are_errors_in_the_background_process)));
	}
}
