/*
 * Checks that the root-permissions card appears in the data list only while root is denied and the
 * data backup service is on. Its button asks for root again, and the card goes once the screen has
 * root.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static com.briravex.appsbackup.data.DataFixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootPermissionsCardTest {
	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	@Test
	public void cardShowsWhileRootIsMissingAndTheDataServiceIsOnAndItsButtonAsksForRoot() throws Exception {
		ApplicationPreferences.putBoolean(app(), "apps-backup-service-enabled", false);
		MainActivity screen = DataFixtures.open();
		// su refuses: the screen hears it as the root connection reports it.
		screen.disconnect();
		screen.onRootPermissionsDenied();
		// With the data service still off, the denial alone shows no card.
		assertNull(row(screen, R.layout.root_permissions_needed));
		ApplicationPreferences.putBoolean(app(), "data-backup-service-enabled", true);
		View card = row(screen, R.layout.root_permissions_needed);
		assertEquals(app().getString(R.string.service_is_enabled_but_needs_root_permissions_message_for_data_backup), DataFixtures.text(card, R.id.text));
		card.findViewById(R.id.got_root_permissions).performClick();
		// The button asks for root permissions again; waiting on areRootPermissionsReceived lets
		// that finish before the card is checked gone.
		assertTrue(Fixtures.idleUntil(screen::areRootPermissionsReceived));
		assertNull(row(screen, R.layout.root_permissions_needed));
	}
}
