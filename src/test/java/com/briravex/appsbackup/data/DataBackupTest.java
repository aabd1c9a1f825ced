/*
 * Drives the data backup service from the screen's menu, from its daily alarm and directly. It
 * then reads the backup folder, the toast, the notification and the package's history rows to
 * check which data sub-folders are copied and how failed or partial copies are counted. Each test
 * installs a package whose data folder holds shared_prefs, databases, files and cache, and settles
 * pending work afterwards.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.data.MainService.State;
import com.briravex.utilities.DateTimeUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DataBackupTest {
	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	@Test
	public void startBackupNowCopiesTheChosenFoldersOfTheSelectedApps() throws Exception {
		DataFixtures.install("org.example.notes");
		MainActivity screen = DataFixtures.open();
		DataFixtures.check(screen, "org.example.notes");
		while (shadowOf(app()).getNextStartedService() != null) continue;
		// The loop above drains the services started while the screen loaded, so the next started
		// service can only come from the confirmed menu action.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.start_backup_now));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the confirmation before checking which service it started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		Fixtures.runService(MainService.class, null);
		File backup = new File(DataFixtures.backupFolder(), "org.example.notes");
		assertTrue(new File(backup, "files/notes/a.txt").exists());
		assertTrue(new File(backup, "shared_prefs/prefs.xml").exists());
		assertTrue(new File(backup, "databases/db").exists());
		// cache is left out, so three files are counted: prefs.xml, db and a.txt, which gives the
		// 3 and 0 of the message that the toast and notification 202 both show.
		assertFalse(new File(backup, "cache").exists());
		String text = app().getString(R.string.there_are_data_backup_created_with_correctly_copied_files_and_no_buggy_copied_files, 3, 0);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(202);
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void dailyAlarmStartsTheBackupAtTheChosenTime() throws Exception {
		ApplicationPreferences.putString(app(), "automatic-data-backup-time", "21:30");
		Fixtures.runService(MainService.class, null);
		// Running the service once schedules the next alarm at the time getNextDayTimeHour gives
		// for "21:30".
		assertEquals(DateTimeUtilities.getNextDayTimeHour("21:30"), ApplicationPreferences.getLong(app(), MainService.NEXT_ALARM_TIME_KEY, 0));
		DataFixtures.install("org.example.notes");
		MainService.setBackupEnabled(app(), "org.example.notes");
		ApplicationPreferences.putBoolean(app(), "data-backup-service-enabled", true);
		assertNotNull(Fixtures.fireAlarm(app(), MainService.class));
		Fixtures.runService(MainService.class, null);
		assertTrue(new File(DataFixtures.backupFolder(), "org.example.notes/databases/db").exists());
	}

	@Test
	public void failedCopiesGiveErrorOrPartialAndUnchangedFilesAreNotCopied() throws Exception {
		File dataDir = DataFixtures.install("org.example.notes");
		MainService.setBackupEnabled(app(), "org.example.notes");
		ApplicationPreferences.putBoolean(app(), "data-backup-service-enabled", true);
		File backup = new File(DataFixtures.backupFolder(), "org.example.notes");
		// A plain file where files/notes must be a folder makes the copy of a.txt fail. Only the
		// files folder is chosen, so the first run ends with 0 copied and 1 failed.
		Fixtures.write(new File(backup, "files/notes"), "a file where the folder goes");
		ApplicationPreferences.putStrings(app(), "data-backup-folders", new HashSet<String>(Collections.singletonList("files")));
		Fixtures.runService(MainService.class, null);
		// A failed run tries again an hour later.
		long retry = MainService.getNextAlarm(app()) - System.currentTimeMillis();
		assertTrue(retry > 59 * 60 * 1000 && retry <= 60 * 60 * 1000);
		// With the folder choice removed, the run covers prefs and db as well, giving 2 copied and
		// the same 1 failed, a partial result.
		ApplicationPreferences.removeKey(app(), "data-backup-folders");
		Fixtures.runService(MainService.class, null);
		// The non-short-circuit | runs both deletes. Removing the blocking file lets a.txt
		// through, so the last run copies prefs.xml, a.txt and the changed db: 3 copied, none
		// failed.
		assertTrue(new File(backup, "shared_prefs/prefs.xml").delete() | new File(backup, "files/notes").delete());
		Fixtures.write(new File(dataDir, "databases/db"), "more rows");
		Fixtures.runService(MainService.class, null);
		// Each row reads state, copied, failed and path; the first row comes from enabling the
		// package and has no path.
		assertEquals(Arrays.asList(State.STATE_BACKUP_ADDED_TO_LIST + " 0 0", State.STATE_BACKUP_ERROR + " 0 1 " + backup, State.STATE_BACKUP_PARTIALLY_OK + " 2 1 " + backup, State.STATE_BACKUP_OK + " 3 0 " + backup), DataFixtures.history("org.example.notes"));
		assertEquals("more rows", new String(Files.readAllBytes(new File(backup, "databases/db").toPath())));
	}

	@Test
	public void withoutChosenSubFoldersNothingIsCopied() throws Exception {
		DataFixtures.install("org.example.notes");
		MainService.setBackupEnabled(app(), "org.example.notes");
		// An empty folder set with a forced run writes the no-folders error as the second row and
		// creates no backup folder for the package.
		ApplicationPreferences.putStrings(app(), "data-backup-folders", new HashSet<String>());
		ApplicationPreferences.putBoolean(app(), MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
		Fixtures.runService(MainService.class, null);
		assertEquals(State.STATE_BACKUP_ERROR_NO_APP_FOLDERS_SET + " 0 0", DataFixtures.history("org.example.notes").get(1));
		assertFalse(new File(DataFixtures.backupFolder(), "org.example.notes").exists());
	}

	@Test
	public void anAppSwitchedOffIsNoLongerBackedUp() throws Exception {
		DataFixtures.install("org.example.notes");
		MainService.setBackupEnabled(app(), "org.example.notes");
		ApplicationPreferences.putBoolean(app(), MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
		Fixtures.runService(MainService.class, null);
		MainService.setBackupDisabled(app(), "org.example.notes");
		ApplicationPreferences.putBoolean(app(), MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
		Fixtures.runService(MainService.class, null);
		// The third and last row is the removal, so the forced run after switching the package off
		// adds no backup row.
		assertEquals(State.STATE_PACKAGE_REMOVED_FROM_LIST + " 0 0", DataFixtures.history("org.example.notes").get(2));
		assertEquals(3, DataFixtures.history("org.example.notes").size());
	}
}
