/*
 * Checks the packages monitor service against the shadow package manager's numbered batches of
 * changed packages. One run hands each changed package on as one app row. With the background
 * setting on, a created service keeps listening, reads new batches when an install broadcast
 * arrives, and stops itself once that setting is switched off. The sequence number the service
 * stores in preferences is what the test waits on between steps.
 */
package com.briravex.appsbackup.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackagesMonitorServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes an apk whose content is the package name and builds its info at version 1.0.1, code
	 * 1. It then puts the given install and update times on that info and installs it into the
	 * shadow package manager, so the service sees these times.
	 */
	private void install(String packageName, long firstInstallTime, long lastUpdateTime) throws Exception {
		PackageInfo info = Fixtures.install(app, packageName, "1.0.1", 1, Fixtures.write(new File(app.getFilesDir(), packageName + ".apk"), packageName), null);
		info.firstInstallTime = firstInstallTime;
		info.lastUpdateTime = lastUpdateTime;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void changedPackagesAreHandedOnOnceAndTheServiceListensAsTheSettingSays() throws Exception {
		ApplicationPreferences.putBoolean(app, "apps-backup-service-enabled", true);
		install("com.example.installed", 1000L, 1000L);
		install("com.example.updated", 1000L, 5000L);
		shadowOf(app.getPackageManager()).addChangedPackage(0, "com.example.installed");
		shadowOf(app.getPackageManager()).addChangedPackage(0, "com.example.updated");
		Fixtures.runService(PackagesMonitorService.class, null);
		// The package whose first install and last update times match gets -1 as its first field,
		// and the one updated later gets -2.
		assertEquals(Arrays.asList("-1:null:1.0.1:1:-1"), Fixtures.appRows(app, "com.example.installed"));
		assertEquals(Arrays.asList("-2:null:1.0.1:1:-1"), Fixtures.appRows(app, "com.example.updated"));

		// In the background it keeps listening: an install broadcast makes it read the changes
		// again, and the update it has handed on already isn't handed on twice.
		ApplicationPreferences.putBoolean(app, "run-packages-monitor-service-in-background", true);
		install("com.example.late", 0L, 0L);
		shadowOf(app.getPackageManager()).addChangedPackage(1, "com.example.updated");
		ServiceController<PackagesMonitorService> controller = Robolectric.buildService(PackagesMonitorService.class).create();
		// Once batch 1 is added the stored number is awaited at 2; once batch 2 is added below, it
		// is awaited at 3.
		Fixtures.idleUntil(() -> ApplicationPreferences.getInteger(app, "changed-packages-sequence-number", 0) == 2);
		shadowOf(app.getPackageManager()).addChangedPackage(2, "com.example.late");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late")));
		assertTrue(Fixtures.idleUntil(() -> ApplicationPreferences.getInteger(app, "changed-packages-sequence-number", 0) == 3));
		// Batch 1 named the updated package again, yet it still has only one row.
		assertEquals(1, Fixtures.appRows(app, "com.example.updated").size());
		assertEquals("-1:null:1.0.1:1:-1", Fixtures.appRows(app, "com.example.late").get(0));
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		ApplicationPreferences.putBoolean(app, "run-packages-monitor-service-in-background", false);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}
}
