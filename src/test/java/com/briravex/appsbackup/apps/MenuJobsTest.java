/*
 * Drives the apps screen's options menu. It backs up the apps picked in
 * ApplicationsSelectionDialog, queues installed apps through BackupAllInstalledAppsService, and
 * purges older backups with PurgeOlderBackupsService, both on demand and on its alarm. Each action
 * starts in MainActivity. The service it started is fetched with Fixtures.startedService and run
 * with Fixtures.runService, and where that service starts MainService in turn, MainService is run
 * too before files and rows are checked. The helpers dataRows and backup read the database and
 * seed it directly.
 */
package com.briravex.appsbackup.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.utilities.IabHelper;
import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.R;
import com.briravex.dialogs.ApplicationsSelectionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The apps screen's menu: back up chosen apps, back up all installed apps, purge older backups.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(ApplicationPreferences.getAppsBackupFolder(app));

	@After
	public void settle() throws Exception {
		Fixtures.settle();
	}

	@Before
	public void clearCaches() {
		ApplicationsSelectionDialog.clear();
	}

	/**
	 * Counts the Data rows for a package with no second filter. try-with-resources closes the
	 * cursor before the finally block closes the database, even when the query throws.
	 */
	private int dataRows(String packageName) throws Exception {
		Database database = new Database(app, false);
		database.open();
		try (Cursor cursor = database.Data.get(packageName, null)) {
			return cursor.getCount();
		} finally {
			database.close();
		}
	}

	@Test
	public void chosenAppsAreBackedUpAndAlsoDataTurnsOnTheirDataBackup() throws Exception {
		// Flag 0 makes both packages ordinary user apps.
		AppsScreenTest.install(app, "com.example.pick1", 0);
		AppsScreenTest.install(app, "com.example.pick2", 0);
		MainActivity activity = AppsScreenTest.open();
		shadowOf(activity).clickMenuItem(R.id.select_apps_to_backup);
		ApplicationsSelectionDialog dialog = (ApplicationsSelectionDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// The selection list is filled later, so the loop only starts once the adapter has items.
		assertTrue(Fixtures.idleUntil(() -> list.getAdapter().getCount() > 0));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			// Clicks every item whose package name has the "com.example.pick" prefix, selecting
			// both apps.
			if (((TextView) item.findViewById(R.id.package_name)).getText().toString().startsWith("com.example.pick")) item.performClick();
		}
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		AppsScreenTest.accept();
		// Accepting starts MainService, which is then run with its recorded intent.
		Fixtures.runService(MainService.class, Fixtures.startedService(app, MainService.class));
		for (String packageName : new String[] { "com.example.pick1", "com.example.pick2" }) {
			assertTrue(new File(folder, packageName + ".apk").exists());
			// Exactly one data row per chosen package shows a data backup was made for each.
			assertEquals(1, dataRows(packageName));
		}
		// The preference is still true after the run.
		assertTrue(ApplicationPreferences.getBoolean(app, "force-data-backup-in-next-service-execution", false));
		shadowOf(app).clearStartedServices();
	}

	private void backupAllInstalledApps(MainActivity activity, boolean includeSystemApps) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.backup_all_installed_applications);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(includeSystemApps);
		AppsScreenTest.accept();
		Fixtures.runService(BackupAllInstalledAppsService.class, Fixtures.startedService(app, BackupAllInstalledAppsService.class));
	}

	@Test
	public void allInstalledAppsAreUserAndUpdatedSystemAppsAndSystemAppsWhenAsked() throws Exception {
		AppsScreenTest.install(app, "com.example.user", 0);
		// An updated system app carries both flags, so it counts apart from a plain system app.
		AppsScreenTest.install(app, "com.example.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		AppsScreenTest.install(app, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
		MainActivity activity = AppsScreenTest.open();
		backupAllInstalledApps(activity, false);
		// Only the state field of the first row is compared; user and updated system apps are
		// queued with "-4".
		assertEquals("-4", Fixtures.appRows(app, "com.example.user").get(0).split(":")[0]);
		assertEquals("-4", Fixtures.appRows(app, "com.example.updated").get(0).split(":")[0]);
		// Without the checkbox a plain system app gets no row.
		assertEquals(Collections.emptyList(), Fixtures.appRows(app, "com.example.system"));
		// Queuing also starts MainService.
		assertNotNull(Fixtures.startedService(app, MainService.class));
		backupAllInstalledApps(activity, true);
		// With the checkbox the plain system app is queued too.
		assertEquals("-4", Fixtures.appRows(app, "com.example.system").get(0).split(":")[0]);
	}

	@Test
	public void stoppingTheBackupOfAllAppsEndsItsRequests() throws Exception {
		AppsScreenTest.install(app, "com.example.user", 0);
		// It waits while a backup service runs, and is stopped meanwhile.
		org.robolectric.android.controller.ServiceController<MainService> running = org.robolectric.Robolectric.buildService(MainService.class).create();
		android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
		info.service = new android.content.ComponentName(app, MainService.class);
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// Starts the bulk service with flags 0 and start id 1.
		org.robolectric.android.controller.ServiceController<BackupAllInstalledAppsService> controller = org.robolectric.Robolectric.buildService(BackupAllInstalledAppsService.class).create().startCommand(0, 1);
		// Idles the main looper for one second, long enough for the service to start waiting.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		controller.destroy();
		running.destroy();
		// The 1.5 second sleep gives any background work time to write rows if stopping had not
		// ended it; no rows may appear.
		Thread.sleep(1500);
		assertEquals(Collections.emptyList(), Fixtures.appRows(app, "com.example.user"));
	}

	@Test
	public void purgeNowIsAProFeature() throws Exception {
		MainActivity activity = AppsScreenTest.open();
		// Checks the user is not paying, so the menu item must refuse.
		assertFalse(Main.getInstance().hasPayedFor());
		shadowOf(activity).clickMenuItem(R.id.purge_older_backups_now);
		assertEquals(app.getString(R.string.is_a_pro_feature), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString());
		// No purge service may have been started.
		assertEquals(null, Fixtures.startedService(app, PurgeOlderBackupsService.class));
	}

	/**
	 * Writes "<package>/<package>-<version>.apk" and a row dated daysAgo days back. The long
	 * factor keeps the product from overflowing int: 30 days is 2,592,000,000 ms, above the int
	 * maximum.
	 */
	private File backup(String packageName, int version, int daysAgo) throws Exception {
		File file = Fixtures.write(new File(folder, packageName + "/" + packageName + "-" + version + ".apk"), packageName);
		Fixtures.addAppRow(app, packageName, MainService.State.STATE_BACKUP_OK, System.currentTimeMillis() - daysAgo * 86400000L, file.getPath());
		return file;
	}

	@Test
	public void purgeNowDeletesBackupsOlderThanTheAgeButTheNewestOfEachApp() throws Exception {
		String pro = app.getPackageName() + ".pro";
		IabHelper.setOwned(pro, true);
		try {
			// Two backups aged 10 and 8 days are meant to be purged, while the 1-day one is the
			// app's newest.
			List<File> older = Arrays.asList(backup("com.example.many", 1, 10), backup("com.example.many", 2, 8));
			File newest = backup("com.example.many", 3, 1);
			// The only backup of its app: at 20 days it is older than the rest but must survive as
			// the newest.
			File single = backup("com.example.single", 1, 20);
			MainActivity activity = AppsScreenTest.open();
			assertTrue(Main.getInstance().hasPayedFor());
			shadowOf(activity).clickMenuItem(R.id.purge_older_backups_now);
			AppsScreenTest.accept();
			// The purge service starts MainService, which is run next so that the deletions and
			// rows are done.
			Fixtures.runService(PurgeOlderBackupsService.class, Fixtures.startedService(app, PurgeOlderBackupsService.class));
			Fixtures.runService(MainService.class, Fixtures.startedService(app, MainService.class));
			for (File file : older) {
				assertFalse(file.exists());
				// Each deleted file gets a row with state 112, its path and no version.
				assertTrue(Fixtures.appRows(app, "com.example.many").contains("112:" + file + ":null:-1:-1"));
			}
			assertTrue(newest.exists());
			assertTrue(single.exists());
			// No row is added for the app whose only backup was kept.
			assertEquals(1, Fixtures.appRows(app, "com.example.single").size());
		} finally {
			IabHelper.setOwned(pro, false);
		}
	}

	@Test
	public void scheduledPurgeTakesTheAgeFromTheSettings() throws Exception {
		File older = backup("com.example.many", 1, 10);
		File newest = backup("com.example.many", 2, 1);
		ApplicationPreferences.putBoolean(app, "apps-backup-service-enabled", true);
		// Its alarm fires: with purging off (the default) nothing is purged.
		Main.onNotNotifiedAlarm(app, PurgeOlderBackupsService.class.getName(), 0L);
		Fixtures.runService(PurgeOlderBackupsService.class, Fixtures.startedService(app, PurgeOlderBackupsService.class));
		assertEquals(2, Fixtures.appRows(app, "com.example.many").size());
		// Sets the age to 5 days, so the 10-day backup now qualifies and the 1-day one does not.
		ApplicationPreferences.putLong(app, "purge-older-backups-time", 5 * 86400000L);
		// The system restarts it with no intent: it takes the age from the settings too.
		org.robolectric.android.controller.ServiceController<PurgeOlderBackupsService> restarted = org.robolectric.Robolectric.buildService(PurgeOlderBackupsService.class).create();
		// Calls onStartCommand directly with a null intent, as a system restart delivers one.
		restarted.get().onStartCommand(null, 0, 1);
		// Waits until the service stops itself, showing it finished with no intent.
		assertTrue(Fixtures.idleUntil(() -> shadowOf(restarted.get()).isStoppedBySelf()));
		restarted.destroy();
		// The purge is completed by the MainService run that it started.
		Fixtures.runService(MainService.class, Fixtures.startedService(app, MainService.class));
		assertFalse(older.exists());
		assertTrue(newest.exists());
	}
}
