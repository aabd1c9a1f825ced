/*
 * Feeds a chosen folder to the settings screen as the folder picker's result and walks the two
 * dialogs that follow. After the first is confirmed, a second lists the sub-folders of that folder
 * that hold a known data sub-folder. Confirming it records the folder in preferences and writes an
 * exists-in-folder history row for the ticked package only.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.FolderSelectionActivity;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.MainPreferencesFragment;
import com.briravex.appsbackup.PreferencesActivity;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.data.MainService.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OldDataBackupsTest {
	@Test
	public void foldersWithAKnownDataSubFolderAreOfferedAndTheChosenOnesRecorded() throws Exception {
		File folder = new File(app().getFilesDir(), "old");
		Fixtures.write(new File(folder, "org.example.notes/databases/db"), "rows");
		Fixtures.write(new File(folder, "org.example.games/files/save"), "level 3");
		// notes has databases and games has files, so both are offered; music is not one of the
		// data sub-folders, so other is left out, giving 2 list rows.
		Fixtures.write(new File(folder, "org.example.other/music/song"), "la");
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The folder picker's result, as it reaches the settings screen.
		Field requestCode = MainPreferencesFragment.class.getDeclaredField("DATA_BACKUP_FOLDER_SELECTION_ACTIVITY");
		requestCode.setAccessible(true);
		shadowOf(settings).callOnActivityResult(requestCode.getInt(null), Activity.RESULT_OK, new Intent().putExtra(FolderSelectionActivity.SELECTED_PATH, folder.getPath()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) found.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View item = list.getAdapter().getView(i, null, list);
			// Ticks only the notes row, found by its description text, so the list order is not
			// relied on.
			if ("org.example.notes".equals(((TextView) item.findViewById(R.id.description)).getText().toString())) item.performClick();
		}
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(folder.getPath(), ApplicationPreferences.getString(app(), "data-backup-folder", null));
		// The history row is written in the background, so the test idles until it appears; games,
		// offered but not ticked, gets none.
		assertTrue(Fixtures.idleUntil(() -> !DataFixtures.history("org.example.notes").isEmpty()));
		assertEquals(Collections.singletonList(State.STATE_BACKUP_EXISTS_IN_FOLDER + " 0 0 " + new File(folder, "org.example.notes")), DataFixtures.history("org.example.notes"));
		assertTrue(DataFixtures.history("org.example.games").isEmpty());
	}
}
