/*
 * Tests the automatic backup path under Robolectric. A package broadcast is handed straight to
 * PackagesUpdatedReceiver, which records a row at once. A fired MainService alarm then runs the
 * service, and the tests check the files it copied, the rows it added and its notification. Rows
 * are read through Fixtures.appRows as colon-separated strings. Later steps index them by
 * position, so each step must add its rows in the order the assertions expect.
 */
package com.briravex.appsbackup.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.PackagesUpdatedReceiver;
import com.briravex.appsbackup.R;
import com.briravex.dialogs.ApplicationsSelectionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Automatic backup: a package event is recorded and sets an alarm; when it fires, MainService
 * copies the APK through the root shell.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticBackupTest {
	/**
	 * Shared Robolectric application; every receiver, service and preference call below goes
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read once per test instance from the preferences, so it is the folder the service copies
	 * base APKs into.
	 */
	private final File folder = new File(ApplicationPreferences.getAppsBackupFolder(app));

	/**
	 * Runs before each test, so each one starts with the service preference true and the selection
	 * dialog cache empty, whatever an earlier test left.
	 */
	@Before
	public void enableTheService() {
		ApplicationPreferences.putBoolean(app, "apps-backup-service-enabled", true);
		ApplicationsSelectionDialog.clear();
	}

	/**
	 * Calls onReceive directly and synchronously, with no registered receiver. The data URI has
	 * the form "package:com.example.one", the form the package broadcasts carry.
	 */
	static void receive(Context context, String action, String packageName) {
		new PackagesUpdatedReceiver().onReceive(context, new Intent(action, Uri.parse("package:" + packageName)));
	}

	/**
	 * Returns the first notification on the "apps-backup-service" channel, or null. Callers
	 * dereference the result, so a missing notification fails the test with a
	 * NullPointerException.
	 */
	private Notification notification() {
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if ("apps-backup-service".equals(notification.getChannelId())) return notification;
		}
		return null;
	}

	/**
	 * Decodes with the platform default charset; the fixtures write only ASCII text, so the
	 * comparisons hold.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void addedPackageIsCopiedWithItsSplitsWhenTheAlarmFires() throws Exception {
		File apk = Fixtures.write(new File(app.getFilesDir(), "one/base.apk"), "base 1");
		File split = Fixtures.write(new File(app.getFilesDir(), "one/split_config.en.apk"), "split 1");
		// The split is passed after the null argument, and the installed info then gets a label
		// that the notification text is checked against.
		PackageInfo info = Fixtures.install(app, "com.example.one", "1.0.1", 10, apk, null, split);
		info.applicationInfo.nonLocalizedLabel = "Example One";
		shadowOf(app.getPackageManager()).installPackage(info);
		receive(app, Intent.ACTION_PACKAGE_ADDED, "com.example.one");
		// Right after the event only one row exists, with a null path; its version name and code
		// match the 1.0.1 and 10 given to install.
		assertEquals(Arrays.asList("-1:null:1.0.1:10:-1"), Fixtures.appRows(app, "com.example.one"));

		// The intent of the scheduled alarm is passed to the service, as if the alarm had fired.
		Fixtures.runService(MainService.class, Fixtures.fireAlarm(app, MainService.class));
		File backup = new File(folder, "com.example.one.apk");
		assertEquals("base 1", read(backup));
		// Splits are copied into a "<package>-bundles" folder next to the base copy, keeping their
		// own file names.
		assertEquals("split 1", read(new File(folder, "com.example.one-bundles/split_config.en.apk")));
		// The event row stays and the backup row is appended after it, carrying the copy's path.
		assertEquals(Arrays.asList("-1:null:1.0.1:10:-1", "1:" + backup + ":1.0.1:10:6"), Fixtures.appRows(app, "com.example.one"));
		Notification notification = notification();
		assertEquals(app.getString(R.string.there_are_one_app_backup_created, 1), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Example One", notification.extras.getString(Notification.EXTRA_TEXT));
		// Dismissing the notification clears the recently updated list.
		notification.deleteIntent.send();
		// Sending the delete intent only queues the work on the main looper; idling runs it before
		// the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MainService.getRecentlyUpdatedPackages(app, null).isEmpty());

		// An update with the same APK records the backup again without copying it.
		backup.setLastModified(1000000L);
		receive(app, Intent.ACTION_PACKAGE_REPLACED, "com.example.one");
		Fixtures.runService(MainService.class, Fixtures.fireAlarm(app, MainService.class));
		assertEquals(1000000L, backup.lastModified());
		// Indexes 2 and 3 are the rows this replace event and its rerun add after the first two.
		assertEquals("-2:null:1.0.1:10:-1", Fixtures.appRows(app, "com.example.one").get(2));
		assertEquals("1:" + backup + ":1.0.1:10:6", Fixtures.appRows(app, "com.example.one").get(3));

		receive(app, Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.one");
		// Removal adds its row straight from the receiver, without an alarm, and the version
		// fields are emptied to null and -1.
		assertEquals("-3:null:null:-1:-1", Fixtures.appRows(app, "com.example.one").get(4));
	}

	@Test
	public void bypassedPackageIsNotCopiedAndOneWithoutApkIsRetried() throws Exception {
		// The pattern "com.example.by*d" is expected to match "com.example.bypassed", so "*"
		// stands for any run of characters.
		ApplicationPreferences.putStrings(app, "bypassed-apps", new HashSet<String>(Arrays.asList("com.example.by*d")));
		File apk = Fixtures.write(new File(app.getFilesDir(), "by/base.apk"), "bypassed");
		Fixtures.install(app, "com.example.bypassed", "2.0.1", 20, apk, null);
		// Installed with no APK file, so the service has nothing to copy for it.
		Fixtures.install(app, "com.example.noapk", "3.0", 30, null, null);
		receive(app, Intent.ACTION_PACKAGE_ADDED, "com.example.bypassed");
		receive(app, Intent.ACTION_PACKAGE_ADDED, "com.example.noapk");

		// A single alarm run handles both pending packages.
		Fixtures.runService(MainService.class, Fixtures.fireAlarm(app, MainService.class));
		assertEquals("15:null:2.0.1:20:-1", Fixtures.appRows(app, "com.example.bypassed").get(1));
		assertFalse(new File(folder, "com.example.bypassed.apk").exists());
		// The package without an APK gets a row of its own, with no path and no version.
		assertEquals("14:null:null:-1:-1", Fixtures.appRows(app, "com.example.noapk").get(1));
		assertEquals(app.getString(R.string.there_are_errors_in_the_background_process), notification().extras.getString(Notification.EXTRA_TEXT));
		// The next alarm lies more than 50 seconds ahead, so a retry is scheduled rather than
		// dropped.
		assertTrue(MainService.getNextAlarm(app) > System.currentTimeMillis() + 50000L);

		// The retry copies the APK once the package has one.
		Fixtures.install(app, "com.example.noapk", "3.0", 30, Fixtures.write(new File(app.getFilesDir(), "no/base.apk"), "now"), null);
		Fixtures.runService(MainService.class, Fixtures.fireAlarm(app, MainService.class));
		assertEquals("now", read(new File(folder, "com.example.noapk.apk")));
		// The retry adds a third row, while the bypassed package gets none and still has no copy.
		assertEquals(3, Fixtures.appRows(app, "com.example.noapk").size());
		assertEquals(2, Fixtures.appRows(app, "com.example.bypassed").size());
		assertFalse(new File(folder, "com.example.bypassed.apk").exists());
	}
}
