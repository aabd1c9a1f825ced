/*
 * Robolectric tests of app-wide behaviour: the launcher screen forwarding to the screen chosen by
 * the entry-point setting, alarms starting their service, a refused registration key and an unpaid
 * purchase, and the upgrade of a first version database. Started activities and services are read
 * from the app's queue one at a time, so each check consumes the start it inspects. After every
 * test the background work of the screens is waited for, so none of it reaches the next test.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.briravex.appsbackup.apps.PurgeOlderBackupsService;
import com.briravex.utilities.EnhancedAlarmsReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void settle() throws Exception {
		// The screens' lists load in the background: none of it may reach the next test.
		Fixtures.settle();
	}

	/**
	 * The launcher screen forwards at once; the class of the activity it started is taken from the
	 * queue.
	 */
	private String startLauncher() {
		Robolectric.buildActivity(MainActivity.class).setup();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOpensTheEntryPointScreenAndStartsThePurge() {
		ApplicationPreferences.putString(app, "entry-point", ApplicationPreferences.ENTRY_POINT_DATA_BACKUP);
		assertEquals(com.briravex.appsbackup.data.MainActivity.class.getName(), startLauncher());
		// The first launch also starts the purge service.
		assertEquals(PurgeOlderBackupsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ApplicationPreferences.putString(app, "entry-point", ApplicationPreferences.ENTRY_POINT_APPS_BACKUP);
		assertEquals(com.briravex.appsbackup.apps.MainActivity.class.getName(), startLauncher());
		ApplicationPreferences.putString(app, "entry-point", ApplicationPreferences.ENTRY_POINT_LAST_VISITED);
		// With the last visited choice, the screen is picked from the last visited setting, here
		// the data backup screen.
		ApplicationPreferences.putString(app, "last-visited-entry-point", ApplicationPreferences.ENTRY_POINT_DATA_BACKUP);
		assertEquals(com.briravex.appsbackup.data.MainActivity.class.getName(), startLauncher());
	}

	/**
	 * Sends the next scheduled alarm's pending intent directly, without moving the clock, then
	 * idles the main thread so the receiver's work runs.
	 */
	private void fireAlarm() throws Exception {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmStartsItsServiceWithAndWithoutAnObserver() throws Exception {
		String action = com.briravex.appsbackup.apps.MainService.class.getName();
		EnhancedAlarmsReceiver.schedule(app, action, null, 0);
		fireAlarm();
		assertEquals(action, shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After a restart nothing observes the alarm: it still starts the service.
		EnhancedAlarmsReceiver.removeObserver(Main.getInstance());
		EnhancedAlarmsReceiver.schedule(app, action, null, 0);
		fireAlarm();
		assertEquals(action, shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void registrationKeyIsRefusedAndPurchaseEndsUnpaid() {
		// The permission and one account let the registration dialog read the account, whose name
		// is then stored as the pro account.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		PreferencesActivity.onPromoCodeEnterRequired(preferences, false);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("0123-4567");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("user@example.com", ApplicationPreferences.getString(app, "pro-account", null));
		assertFalse(Main.getInstance().hasPayedFor());

		com.briravex.appsbackup.apps.MainActivity screen = Robolectric.buildActivity(com.briravex.appsbackup.apps.MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Main.getInstance().canBuyProVersion());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.buy_it));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Main.getInstance().hasPayedFor());
	}

	@Test
	public void aFirstVersionDatabaseIsUpgradedWhenOpened() throws Exception {
		// Builds a version 1 database by hand: two tables of five columns and one row stored with
		// state 0.
		app.deleteDatabase(Database.DATABASE_NAME);
		app.getDatabasePath(Database.DATABASE_NAME).getParentFile().mkdirs();
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(Database.DATABASE_NAME), null);
		for (String table : new String[] { "summaries", "packages" }) old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package STRING, state INTEGER, time INTEGER, pathname STRING)");
		old.execSQL("INSERT INTO packages (package, state, time, pathname) VALUES ('com.example.old', 0, 1, '/backups/com.example.old.apk')");
		old.setVersion(1);
		old.close();
		// Reading through the app upgrades the database: the row comes back with state 1, no
		// version name, and -1 for the version code and size.
		assertEquals(java.util.Collections.singletonList("1:/backups/com.example.old.apk:null:-1:-1"), Fixtures.appRows(app, "com.example.old"));
	}
}
