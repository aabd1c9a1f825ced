/*
 * Backs one package up, clicks its row on the data screen and opens the history screen with the
 * intent that click started, which carries type "data". The history lists newest first. The
 * backup-ok row shows the 3 copied and 0 failed files, while the older added-to-list row has its
 * details hidden.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static com.briravex.appsbackup.data.DataFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.HistoryActivity;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataHistoryTest {
	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	@Test
	public void aDataRowOpensItsHistoryWithTheFileCounts() throws Exception {
		DataFixtures.install("org.example.notes");
		MainService.setBackupEnabled(app(), "org.example.notes");
		ApplicationPreferences.putBoolean(app(), MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
		Fixtures.runService(MainService.class, null);
		MainActivity screen = DataFixtures.open();
		// Clicking the row's main layout starts the history screen, which is read back as the next
		// started activity.
		DataFixtures.row(screen, "org.example.notes").findViewById(R.id.main_layout).performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals("data", intent.getStringExtra("type"));
		ListView list = (ListView) Robolectric.buildActivity(HistoryActivity.class, intent).setup().get().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list), oldest = list.getAdapter().getView(1, null, list);
		assertTrue(text(newest, R.id.state).startsWith(app().getString(R.string.backup_ok)));
		assertEquals(app().getString(R.string.there_are_data_backup_created_with_correctly_copied_files_and_no_buggy_copied_files, 3, 0), text(newest, R.id.details));
		assertTrue(text(oldest, R.id.state).startsWith(app().getString(R.string.package_added_to_list)));
		// text gives null for a view that is not visible, so the added-to-list row shows no file
		// counts.
		assertNull(text(oldest, R.id.details));
	}
}
