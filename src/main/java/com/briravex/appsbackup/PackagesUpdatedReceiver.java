/*
 * Routes package install, replace and removal broadcasts to the backup services. onReceive hands
 * the app's own-update event to PackagesMonitorService and sends any event that carries a data URI
 * through doProcessPackageUpdate. That method reads the package name from the URI and ignores
 * packages installed under /system/. It then dispatches to the add, replace or remove handler,
 * each of which acts only while the backup service preference is on. A static timestamp records
 * when the last URI-bearing event was handled, and getLastUpdateTime exposes it.
 */
package com.briravex.appsbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.briravex.appsbackup.apps.MainService;
import com.briravex.appsbackup.apps.PackagesMonitorService;
import com.briravex.appsbackup.apps.PurgeOlderBackupsService;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;

public class PackagesUpdatedReceiver extends BroadcastReceiver {
	// 5000 milliseconds (5 secs)
	private static final long MIN_INTERVAL_BETWEEN_EQUAL_APP_REPLACED_EVENTS = 5000;
	
	/**
	 * Set by onReceive after each URI-bearing event is processed, and read through
	 * getLastUpdateTime.
	 */
	private static long iLastUpdateTime = 0;
	
	/**
	 * Preference keys that persist the last replaced package and when its event arrived, so the
	 * debounce in onPackageReplaced holds across receiver instances.
	 */
	private static final String LAST_UPDATED_PACKAGE_NAME_KEY = "last-updated-package-name";
	private static final String LAST_UPDATED_PACKAGE_TIME_KEY = "last-updated-package-time";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			LogUtilities.show(this, String.format("Received event '%s", action));
			PackagesMonitorService.onMyPackageReplaced(context);
		}else if (intent.getData() != null) { 
			doProcessPackageUpdate(context, intent);
			PackagesUpdatedReceiver.iLastUpdateTime = System.currentTimeMillis();
		}
	}
	
	private static String getPackageNameByUri(Uri uri) {
		// Strips the scheme and the colon after it, for example "package:com.example.app" with
		// scheme "package" gives substring(8) = "com.example.app". A URI without a scheme is
		// returned whole.
		String uriString = uri.toString();
		String scheme = uri.getScheme();
		if (scheme != null && uriString.startsWith(scheme))
			return uriString.substring(scheme.length() + 1);
		return uriString;
	}

	private static void onPackageAdded(Context context, String packageName) {
		if (ApplicationPreferences.getBoolean(context, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT))
			MainService.onPackageAdded(context, packageName);
	}
	
	private static void onPackageReplaced(Context context, String packageName) {
		boolean doProcess = true;
		long now = System.currentTimeMillis();
		// Debounce: a replace for the same package within 5000 ms of the stored time is skipped.
		// The time is stored even when skipped, so events at 0, 3000 and 7000 ms process only the
		// first, since 3000 + 5000 > 7000.
		if (packageName.equals(ApplicationPreferences.getString(context, LAST_UPDATED_PACKAGE_NAME_KEY, null))) {
			long lastUpdateTime = ApplicationPreferences.getLong(context, LAST_UPDATED_PACKAGE_TIME_KEY, 0);
			if (lastUpdateTime + MIN_INTERVAL_BETWEEN_EQUAL_APP_REPLACED_EVENTS > now) doProcess = false;
		}
		ApplicationPreferences.putString(context, LAST_UPDATED_PACKAGE_NAME_KEY, packageName);
		ApplicationPreferences.putLong(context, LAST_UPDATED_PACKAGE_TIME_KEY, now);
		if ((ApplicationPreferences.getBoolean(context, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT)) && doProcess)
			MainService.onPackageReplaced(context, packageName);
	}

	private static void onPackageRemoved(Context context, String packageName) {
		if (ApplicationPreferences.getBoolean(context, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT))
			MainService.onPackageRemoved(context, packageName);
	}
	
	public static void doProcessPackageUpdate(Context context, Intent intent) {
		try {
			if ((intent != null) && (intent.getAction() != null) && (intent.getData() != null)) {
				String action = intent.getAction(), packageName = getPackageNameByUri(intent.getData());
				LogUtilities.show(PackagesUpdatedReceiver.class, String.format("Processing event '%s' related to package '%s'", action, packageName));
				String location = PackageManagerUtilities.getPackageInstalledLocation(context, packageName);
				LogUtilities.show(PackagesUpdatedReceiver.class, String.format("Package '%s' is installed at '%s'", packageName, location));
				// A null location still counts as a user app, so unknown locations are processed.
				if ((location == null) || (!location.startsWith("/system/"))) {
					if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
						// An ADDED event flagged as replacing is treated as a replacement, which
						// also puts it under the debounce.
						if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) onPackageReplaced(context, packageName);
						else onPackageAdded(context, packageName);
					}else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) onPackageReplaced(context, packageName);
					else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) onPackageRemoved(context, packageName);
					// When the updated package is this app itself, its three services are told
					// too.
					if ((context.getPackageName().equals(packageName))) {
						com.briravex.appsbackup.data.MainService.onMyPackageReplaced(context);
						MainService.onMyPackageReplaced(context);
						PurgeOlderBackupsService.onMyPackageReplaced(context);
					}
					com.briravex.appsbackup.data.MainActivity.onPackageUpdated(context, packageName, action);
				}
			}
		} catch (Exception e) { LogUtilities.show(PackagesUpdatedReceiver.class, e); }
	}

	public static long getLastUpdateTime() {
		return iLastUpdateTime;
	}

	public static String getUpdatedPackageName(Intent intent) {
		return getPackageNameByUri(intent.getData());
	}
}
