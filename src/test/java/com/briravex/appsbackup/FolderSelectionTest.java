/*
 * Robolectric test of the folder picker together with the settings screen it reports to. The
 * picker lists the mount points given in its start intent; opening a row loads the next folder in
 * the background, so the open helper waits for the shown folder name to change. A created folder's
 * name must match the regular expression passed as an extra, otherwise the error text passed
 * beside it is toasted. Saving finishes the picker with the canonical folder path, which is then
 * handed to the settings screen, confirmed and stored as the apps backup folder.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.utilities.StorageUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds each row's view from the adapter and reads its name, giving the rows exactly as the
	 * list shows them, the up item included.
	 */
	private static List<String> names(FolderSelectionActivity picker) {
		ListView list = picker.findViewById(R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		return names;
	}

	/**
	 * The current folder name is read before the click, since the wait compares against it; a name
	 * that isn't listed gives index -1.
	 */
	private static void open(FolderSelectionActivity picker, String name) throws Exception {
		ListView list = picker.findViewById(R.id.list);
		String folder = ((TextView) picker.findViewById(R.id.folder_name)).getText().toString();
		list.performItemClick(null, names(picker).indexOf(name), 0);
		assertTrue(Fixtures.idleUntil(() -> !folder.equals(((TextView) picker.findViewById(R.id.folder_name)).getText().toString())));
	}

	/**
	 * The create-folder menu item shows a dialog; the name goes into its text field and the dialog
	 * is confirmed.
	 */
	private static void mkdir(FolderSelectionActivity picker, String name) {
		shadowOf(picker).clickMenuItem(R.id.mkdir);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name_1)).setText(name);
		PreferencesTest.accept(dialog);
	}

	@Test
	public void pickerBrowsesCreatesAndReturnsTheFolderThatTheSettingsRecord() throws Exception {
		// Storage must count as mounted for its folders to be listed.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		// Two APK files and one subfolder go into Backups, so the listing inside it tells folders
		// from files.
		Fixtures.write(new File(root, "Backups/com.example.one.apk"), "apk");
		Fixtures.write(new File(root, "Backups/com.example.two.apk"), "apk");
		new File(root, "Backups/Old").mkdirs();
		// The settings screen starts the picker with these extras below Android 10.
		Intent intent = new Intent(app, FolderSelectionActivity.class).putExtra("start-folder", (String) null)
				.putStringArrayListExtra("root-folders", StorageUtilities.getAvailableMountPoints(app, true, true))
				.putExtra("folder-name-regexp", "^[a-zA-Z0-9_\\-\\.\\,]+$").putExtra("folder-name-error-message", app.getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
		FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		assertTrue(Fixtures.idleUntil(() -> names(picker).contains("Backups")));
		open(picker, "Backups");
		// Only the up item and the Old folder are listed: the two APK files are not shown.
		assertEquals(List.of(app.getString(R.string.folder_up), "Old"), names(picker));
		open(picker, app.getString(R.string.folder_up));
		assertTrue(names(picker).contains("Backups"));
		open(picker, "Backups");

		// The space and the exclamation mark fail the pattern, so the error message passed in the
		// intent is toasted and nothing is created.
		mkdir(picker, "bad name!");
		assertEquals(app.getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root, "Backups/bad name!").exists());
		mkdir(picker, "New");
		assertEquals(app.getString(R.string.folder_creation_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(root, "Backups/New").isDirectory());
		// Going up here lands in Backups, which the save then returns, so creating New also
		// entered it.
		open(picker, app.getString(R.string.folder_up));

		shadowOf(picker).clickMenuItem(R.id.save);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		String folder = shadowOf(picker).getResultIntent().getStringExtra("selected-folder");
		// The result is the canonical path, so the comparison uses the canonical form as well.
		assertEquals(new File(root, "Backups").getCanonicalPath(), folder);

		PreferencesActivity preferences = PreferencesTest.open(new Intent(app, PreferencesActivity.class));
		// On this SDK the folder item itself only says it can't be changed.
		AlertDialog info = PreferencesTest.click(PreferencesTest.fragment(preferences), "apps-backup-folder");
		assertEquals(app.getString(R.string.cant_be_changed_on_android_10_and_higher), ((TextView) info.findViewById(R.id.description)).getText().toString());
		// Delivers the picker's result intent to the settings screen as if the picker had returned
		// it.
		preferences.onActivityResult(101, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		PreferencesTest.accept((AlertDialog) ShadowDialog.getLatestDialog());
		// The dialog shown after the confirmation lists two rows; its first row is selected before
		// confirming.
		AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = found.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		PreferencesTest.accept(found);
		assertEquals(folder, ApplicationPreferences.getString(app, "apps-backup-folder", null));
		// Recorded while the apps service pauses; the task's end hides its progress dialog.
		assertTrue(Fixtures.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// One history row is read back from the database once the task has ended.
		assertEquals(1, count());
	}

	/**
	 * Returns -1 when the database can't be opened or read, so a failure shows as a wrong count
	 * rather than as an exception.
	 */
	private int count() {
		try {
			Database database = new Database(app, false);
			database.open();
			try { return database.App.count(null); } finally { database.close(); }
		} catch (Exception e) {
			return -1;
		}
	}
}
