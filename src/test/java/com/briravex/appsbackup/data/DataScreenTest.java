/*
 * Checks the data screen's list of installed packages. Checking a row switches the data backup on
 * or off, writes an added or removed history row and moves selected packages to the top. It also
 * updates the footer's selected count and enables the start-backup menu item only while something
 * is selected. The header counts system and user packages separately; system packages can be
 * hidden except those still selected, and the side bar opens the other screens.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static com.briravex.appsbackup.data.DataFixtures.history;
import static com.briravex.appsbackup.data.DataFixtures.packages;
import static com.briravex.appsbackup.data.DataFixtures.row;
import static com.briravex.appsbackup.data.DataFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.data.MainService.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataScreenTest {
	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	/**
	 * Layout ids that row() matches to find the list's footer and header rows.
	 */
	private static final int FOOTER = R.layout.device_installed_application_list_footer, HEADER = R.layout.device_installed_application_list_header;

	/**
	 * Idles the main looper first so the toolbar menu reflects the last selection change before
	 * the item is read.
	 */
	private static MenuItem startBackupNow(MainActivity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.start_backup_now);
	}

	@Test
	public void checkboxSwitchesTheBackupOnAndOffAndSelectedAppsComeFirst() throws Exception {
		DataFixtures.install("org.example.alpha");
		DataFixtures.install("org.example.beta");
		MainActivity screen = DataFixtures.open();
		// Besides the two installed packages, the list holds this app's own package.
		assertEquals(Arrays.asList("com.briravex.appsbackup", "org.example.alpha", "org.example.beta"), packages(screen));
		DataFixtures.check(screen, "org.example.beta");
		assertEquals(Arrays.asList("org.example.beta", "com.briravex.appsbackup", "org.example.alpha"), packages(screen));
		assertEquals(app().getString(R.string.selected_packages_count_one, 1), text(row(screen, FOOTER), R.id.selected_packages_count));
		assertTrue(startBackupNow(screen).isEnabled());
		DataFixtures.check(screen, "org.example.beta");
		assertEquals(Arrays.asList(State.STATE_BACKUP_ADDED_TO_LIST + " 0 0", State.STATE_PACKAGE_REMOVED_FROM_LIST + " 0 0"), history("org.example.beta"));
		// Zero selected uses the multiple form of the count string.
		assertEquals(app().getString(R.string.selected_packages_count_multiple, 0), text(row(screen, FOOTER), R.id.selected_packages_count));
		assertFalse(startBackupNow(screen).isEnabled());
		assertEquals(Arrays.asList("com.briravex.appsbackup", "org.example.alpha", "org.example.beta"), packages(screen));
		// A new screen shows what the rows stored.
		DataFixtures.check(screen, "org.example.alpha");
		screen = DataFixtures.open();
		assertEquals("org.example.alpha", packages(screen).get(0));
		assertTrue(((CheckBox) row(screen, "org.example.alpha").findViewById(R.id.checkbox)).isChecked());
	}

	@Test
	public void headerCountsSystemAppsAndSelection() throws Exception {
		for (String name : new String[] { "org.example.sys1", "org.example.sys2" }) {
			// Two system packages with no apk and a data folder under files. Their info gets
			// FLAG_SYSTEM and is installed into the shadow package manager so the list sees them
			// as system apps.
			PackageInfo info = Fixtures.install(app(), name, "1", 1, null, new File(app().getFilesDir(), name));
			info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
			shadowOf(app().getPackageManager()).installPackage(info);
		}
		DataFixtures.install("org.example.user");
		MainActivity screen = DataFixtures.open();
		View header = row(screen, HEADER);
		// 4 counts both system packages, the user package and this app itself, which is why the
		// user count is 2.
		assertEquals(app().getString(R.string.available_packages_title_multiple, 4), text(header, R.id.title));
		assertEquals(app().getString(R.string.system_packages_count_multiple, 2), text(header, R.id.system_packages_count));
		assertEquals(app().getString(R.string.user_packages_count_multiple, 2), text(header, R.id.user_packages_count));
		// Hidden system apps stay listed while their data backup is on.
		DataFixtures.check(screen, "org.example.sys1");
		assertTrue(shadowOf(screen).clickMenuItem(R.id.display_system_apps));
		// Hiding system apps reloads the list: sys2 drops out and sys1 stays because it is
		// selected, leaving 3 rows and a system count of 1.
		Fixtures.idleUntil(() -> packages(screen).size() == 3);
		assertEquals(Arrays.asList("org.example.sys1", "com.briravex.appsbackup", "org.example.user"), packages(screen));
		assertEquals(app().getString(R.string.system_packages_count_one, 1), text(row(screen, HEADER), R.id.system_packages_count));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.select_all));
		assertEquals(app().getString(R.string.selected_packages_count_multiple, 3), text(row(screen, FOOTER), R.id.selected_packages_count));
		// Select all raises the count to 3 and writes one added row for the user package, which
		// was not selected yet.
		assertEquals(Collections.singletonList(State.STATE_BACKUP_ADDED_TO_LIST + " 0 0"), history("org.example.user"));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.select_none));
		assertEquals(app().getString(R.string.selected_packages_count_multiple, 0), text(row(screen, FOOTER), R.id.selected_packages_count));
		assertEquals(State.STATE_PACKAGE_REMOVED_FROM_LIST + " 0 0", history("org.example.sys1").get(1));
	}

	@Test
	public void sideBarOpensTheOtherScreens() throws Exception {
		MainActivity screen = DataFixtures.open();
		ListView side = (ListView) screen.findViewById(R.id.side_view);
		// Row 0 opens the apps screen. Row 1 is clicked in between, and after row 2 the next
		// started activity is the preferences screen.
		side.getAdapter().getView(0, null, side).findViewById(R.id.main_layout).performClick();
		assertEquals(com.briravex.appsbackup.apps.MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		side.getAdapter().getView(1, null, side).findViewById(R.id.main_layout).performClick();
		side.getAdapter().getView(2, null, side).findViewById(R.id.main_layout).performClick();
		assertEquals(com.briravex.appsbackup.PreferencesActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
