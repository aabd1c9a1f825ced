/*
 * Robolectric tests of backing up the app's own settings and apps history to a file on external
 * storage and restoring them from the settings screen. Every test runs as a paying user, set
 * before it and undone after it. The backUp helper opens the screen, proves restoring is refused
 * without a file, backs up and waits for the done toast. The restore helper ticks the chosen boxes
 * in the restore dialog, confirms, waits for its toast and returns the settings fragment as it
 * stands afterwards, which the tests then check together with the database.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;

import com.briravex.utilities.LogUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppDataBackupTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file the backup writes and the restore reads; backUp checks that it exists once the
	 * backup is done.
	 */
	private final File file = new File(Environment.getExternalStorageDirectory(), "AppsBackup/data.bin");

	@Before
	public void setUp() {
		// Idling the main thread lets the billing answer be handled before a test opens any
		// screen.
		Fixtures.setPaid(app, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		Fixtures.setPaid(app, false);
	}

	/**
	 * Opens the database for each call; with a package name it adds one history row first, and
	 * with null it only returns the row count.
	 */
	private int addHistory(String packageName) throws Exception {
		Database database = new Database(app, true);
		database.open();
		try {
			if (packageName != null) database.App.add(packageName, 1, System.currentTimeMillis(), "/backups/" + packageName + ".apk", true);
			return database.App.count(null);
		} finally {
			database.close();
		}
	}

	/**
	 * Backup and restore report their end by toast after their background work, so this polls the
	 * main thread for up to 20 s instead of asserting at once.
	 */
	private void waitToast(int text) throws Exception {
		assertTrue(Fixtures.idleUntil(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast())));
	}

	private MainPreferencesFragment backUp() throws Exception {
		MainPreferencesFragment fragment = PreferencesTest.fragment(PreferencesTest.open(new Intent(app, PreferencesActivity.class)));
		// Without a backup file a restore can't start, and its item is disabled until a backup.
		PreferencesTest.click(fragment, "restore-app-data");
		assertEquals(app.getString(R.string.cant_complete_restore), ShadowToast.getTextOfLatestToast());
		assertFalse(fragment.findPreference("restore-app-data").isEnabled());
		PreferencesTest.accept(PreferencesTest.click(fragment, "backup-app-data"));
		waitToast(R.string.backup_done);
		assertTrue(file.isFile());
		assertTrue(fragment.findPreference("restore-app-data").isEnabled());
		return fragment;
	}

	/**
	 * The dialog's confirm button stays disabled until a box is ticked.
	 */
	private MainPreferencesFragment restore(MainPreferencesFragment fragment, int... boxes) throws Exception {
		AlertDialog dialog = PreferencesTest.click(fragment, "restore-app-data");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		for (int box : boxes) ((CheckBox) dialog.findViewById(box)).setChecked(true);
		PreferencesActivity activity = (PreferencesActivity) fragment.getActivity();
		// Resetting the toasts means the wait below can't be satisfied by the backup's own toast.
		ShadowToast.reset();
		PreferencesTest.accept(dialog);
		waitToast(R.string.restore_done);
		// The fragment is looked up again after pending transactions run, so the caller checks the
		// screen as it is after the restore.
		activity.getFragmentManager().executePendingTransactions();
		return PreferencesTest.fragment(activity);
	}

	@Test
	public void settingsAndHistoryAreBackedUpAndRestored() throws Exception {
		addHistory("com.example.one");
		MainPreferencesFragment fragment = PreferencesTest.fragment(PreferencesTest.open(new Intent(app, PreferencesActivity.class)));
		PreferencesTest.click(fragment, "debug-mode");
		fragment = backUp();
		PreferencesTest.click(fragment, "debug-mode");
		assertFalse(LogUtilities.isLoggingToFile());
		addHistory("com.example.two");
		while (shadowOf(app).getNextStartedService() != null);

		// The loop above empties the queue of started services, so the last check sees only a
		// start made by the restore.
		fragment = restore(fragment, R.id.restore_app_settings, R.id.restore_app_backups_history);
		assertTrue(ApplicationPreferences.getBoolean(app, "debug-mode", false));
		assertTrue(LogUtilities.isLoggingToFile());
		assertTrue(((CheckBoxPreference) fragment.findPreference("debug-mode")).isChecked());
		assertEquals(1, addHistory(null));
		// The services paused for the restore run again.
		assertEquals(com.briravex.appsbackup.data.MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void restoreCanClearWhatItDoesNotRestore() throws Exception {
		addHistory("com.example.one");
		MainPreferencesFragment fragment = backUp();
		ApplicationPreferences.putString(app, "apps-backup-folders-structure", "single-folder");
		fragment = restore(fragment, R.id.restore_app_settings, R.id.clear_app_backups_history);
		assertEquals(null, ApplicationPreferences.getString(app, "apps-backup-folders-structure", null));
		assertEquals(0, addHistory(null));
	}
}
