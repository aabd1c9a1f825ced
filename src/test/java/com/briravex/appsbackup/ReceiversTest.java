/*
 * Tests of the app's broadcast receivers. The boot receiver is called directly and its alarms are
 * read back from the shadow AlarmManager. The installer status receiver is reached by an explicit
 * broadcast, and its result is observed through the latest toast and the next started activity.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.briravex.appsbackup.apps.MainService;
import com.briravex.appsbackup.apps.PackagesMonitorService;
import com.briravex.appsbackup.apps.PurgeOlderBackupsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootCompletedReschedulesTheServices() {
		// A stored verification time that the boot receiver must clear, as the last assertion
		// checks.
		ApplicationPreferences.putLong(app, "last-license-verification-time", 1L);
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Set<String> actions = new HashSet<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Each alarm's PendingIntent names the service to run in its "action" extra; a set
			// ignores alarm order and repeats.
			actions.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("action"));
		}
		assertEquals(new HashSet<String>(Arrays.asList(MainService.class.getName(), com.briravex.appsbackup.data.MainService.class.getName(),
				PurgeOlderBackupsService.class.getName(), PackagesMonitorService.class.getName())), actions);
		long delay = ApplicationPreferences.getLong(app, MainService.NEXT_ALARM_TIME_KEY, 0) - System.currentTimeMillis();
		// 180000 ms is three minutes: the apps service's next alarm must be at most three minutes
		// away, with up to ten seconds allowed to pass while the test runs.
		assertTrue((delay > 170000L) && (delay <= 180000L));
		assertFalse(ApplicationPreferences.hasKey(app, "last-license-verification-time"));
	}

	/**
	 * Sends one status with a confirm-install intent attached, idles so the receiver runs, and
	 * returns the toast it showed, or null when it showed none.
	 */
	private String installerStatus(int status) {
		// Without the reset, a toast from an earlier status would be returned for a status that
		// shows none.
		ShadowToast.reset();
		app.sendBroadcast(new Intent(app, PackagesInstallerStatusReceiver.class).setAction(PackagesInstallerStatusReceiver.ACTION_PACKAGE_INSTALLER_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, status)
				.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void installerStatusReceiverShowsItsResult() {
		assertEquals(app.getString(R.string.action_done), installerStatus(PackageInstaller.STATUS_SUCCESS));
		assertEquals(app.getString(R.string.cant_complete_requested_operation), installerStatus(PackageInstaller.STATUS_FAILURE_CONFLICT));
		// Before it installs, the installer asks the user to confirm.
		assertNull(installerStatus(PackageInstaller.STATUS_PENDING_USER_ACTION));
		// For a pending status the receiver starts the attached confirm intent instead of showing
		// a toast.
		assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
	}
}
