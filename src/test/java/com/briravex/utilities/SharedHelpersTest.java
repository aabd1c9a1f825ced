/*
 * Checks three helpers the screens share: hex colour strings from colour resources, change
 * observers on the database, and showing the progress dialog again.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.briravex.appsbackup.Database;
import com.briravex.dialogs.ProgressDialogViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The helpers that the screens share: colours in list texts, database change observers and the
 * progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void htmlColoursKeepSixDigits() {
		// The result holds six upper-case hex digits after the hash and no alpha pair.
		assertEquals("#0099CC", ColorUtilities.getHtmlColor(app, android.R.color.holo_blue_dark));
	}

	@Test
	public void observersHearOfACommitAfterAnEarlierWrite() throws Exception {
		int[] calls = { 0 };
		Database observed = new Database(app, false), writer = new Database(app, true);
		// The observer is registered on an instance that is never opened, so it can only hear of
		// writes made through the separate writer instance.
		observed.addObserver(() -> calls[0]++);
		assertTrue(writer.open());
		try {
			writer.App.add("com.example.one", 1, 1L, null, true);
			writer.beginTransaction();
			writer.App.add("com.example.two", 1, 2L, null, true);
			// Notifications arrive through the main looper. The write made before the transaction
			// gives one call, and the write inside the still-open transaction gives none until the
			// commit.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, calls[0]);
			writer.commitTransaction();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, calls[0]);
		} finally {
			writer.close();
		}
	}

	@Test
	public void aProgressDialogTheUserDismissedIsShownAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogViewer.show(activity, true);
		Dialog first = ShadowDialog.getLatestDialog();
		// Cancelling stands in for the user dismissing the dialog; the second show must still
		// display it.
		first.cancel();
		ProgressDialogViewer.show(activity, true);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Hiding the dialog keeps it from outliving the test.
		ProgressDialogViewer.hide(activity);
	}
}
