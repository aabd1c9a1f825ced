/*
 * Checks a data restore asked for from a package row's context menu. The screen schedules it, and
 * the fired alarm runs the data service. The service copies changed backup files back into the
 * data folder with set permissions and the folder's owner, and kills the app's background
 * processes unless the user chose to keep it running. It records the request and the result in the
 * history with file counts.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.data.MainService.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreDataTest {
	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	/** Backs the package's data up, then spoils it, gives its folder to nobody and asks the data screen to restore it. */
	private static File restore(boolean skipForceStop, boolean backupGone) throws Exception {
		File dataDir = DataFixtures.install("org.example.notes");
		MainService.setBackupEnabled(app(), "org.example.notes");
		ApplicationPreferences.putBoolean(app(), MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
		Fixtures.runService(MainService.class, null);
		// Deletes the whole backup tree, deepest paths first, so each folder is empty when its
		// turn comes.
		if (backupGone) try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(DataFixtures.backupFolder().toPath())) { paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete()); }
		Fixtures.write(new File(dataDir, "databases/db"), "spoilt");
		assertTrue(new File(dataDir, "files/notes/a.txt").delete());
		// The data folder's owner is changed so the test can see the restored files take that
		// owner rather than the test's user.
		Files.setOwner(dataDir.toPath(), dataDir.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
		MainActivity screen = DataFixtures.open();
		DataFixtures.row(screen, "org.example.notes").findViewById(R.id.show_options).performClick();
		screen.onContextItemSelected(new RoboMenuItem(R.id.restore_data));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(skipForceStop);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming only schedules the restore; firing its alarm and running the service do the
		// copy, and the last idle lets the toast show.
		assertNotNull(Fixtures.fireAlarm(app(), MainService.class));
		Fixtures.runService(MainService.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		return dataDir;
	}

	@Test
	public void restoreCopiesTheBackupBackAfterStoppingTheApp() throws Exception {
		File dataDir = restore(false, false);
		// prefs.xml was never touched, so only the spoilt db and the deleted a.txt come back,
		// which is the 2 in the restored row and the toast.
		assertEquals("rows", new String(Files.readAllBytes(new File(dataDir, "databases/db").toPath())));
		File restored = new File(dataDir, "files/notes/a.txt");
		assertEquals("a", new String(Files.readAllBytes(restored.toPath())));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(restored.toPath())));
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(restored.getParentFile().toPath())));
		assertEquals("nobody", Files.getOwner(restored.toPath()).getName());
		// The shadow activity manager records the package whose background processes were killed,
		// here the restored one.
		assertEquals("org.example.notes", shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		String backup = new File(DataFixtures.backupFolder(), "org.example.notes").getPath();
		List<String> history = DataFixtures.history("org.example.notes");
		// Row 0 is the added row and row 1 the forced backup; the request and its result follow,
		// both with the backup path.
		assertEquals(State.STATE_DATA_RESTORE_REQUESTED_BY_USER + " 0 0 " + backup, history.get(2));
		assertEquals(State.STATE_DATA_RESTORED_BY_USER_REQUEST + " 2 0 " + backup, history.get(3));
		assertEquals(app().getString(R.string.there_are_data_restored_with_correctly_copied_files_and_no_buggy_copied_files, 2, 0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theUserMayKeepTheAppRunning() throws Exception {
		restore(true, false);
		// With the keep-running box ticked no package is killed, and the two files are still
		// restored.
		assertNull(shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		assertTrue(DataFixtures.history("org.example.notes").get(3).startsWith(State.STATE_DATA_RESTORED_BY_USER_REQUEST + " 2 0 "));
	}

	@Test
	public void aBackupThatIsGoneRestoresNothingAndEndsTheRequest() throws Exception {
		restore(false, true);
		// With the backup gone, the request still ends with a restored row, counting 0 copied and
		// 0 failed.
		assertTrue(DataFixtures.history("org.example.notes").get(3).startsWith(State.STATE_DATA_RESTORED_BY_USER_REQUEST + " 0 0 "));
	}
}
