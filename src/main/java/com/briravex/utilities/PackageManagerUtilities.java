/*
 * Reads facts about installed packages and about APK files that aren't installed, through the
 * PackageManager, and opens system screens to launch, uninstall or view a package. Most
 * installed-package lookups go through getApplicationInfo or getPackageInfo, which turn any
 * failure into null. Their callers then return null, -1 or a given default instead of throwing.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.briravex.dialogs.ApplicationsSelectionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageManagerUtilities {
	/**
	 * The installer name that isInstalledFromPlayStore compares against.
	 */
	private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";

	/**
	 * Null when the package isn't installed.
	 */
	public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
		try {
			// Flags 0 ask only for the basic info.
			return context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The info of an APK file that isn't installed, pointed at that file so its label and icon load;
	 * null for no file, as for an app whose backups are all gone.
	 */
	private static ApplicationInfo getArchiveApplicationInfo(Context context, String pathname) {
		// getPackageArchiveInfo parses the file and gives null when it isn't a readable package.
		PackageInfo packageInfo = (pathname == null) ? null : context.getPackageManager().getPackageArchiveInfo(pathname, 0);
		if ((packageInfo == null) || (packageInfo.applicationInfo == null)) return null;
		// Both source paths point at the file, or loadLabel and loadIcon can't reach the resources
		// of an APK that isn't installed.
		packageInfo.applicationInfo.sourceDir = packageInfo.applicationInfo.publicSourceDir = pathname;
		return packageInfo.applicationInfo;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return getApplicationInfo(context, packageName) != null;
	}

	public static String getApplicationLabel(Context context, String packageName, String defaultValue) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		// Returns the default when the package isn't installed.
		return (info == null) ? defaultValue : ApplicationsSelectionDialog.getApplicationLabel(context.getPackageManager(), info);
	}

	public static String getNotInstalledApplicationLabel(Context context, String pathname, String defaultValue) {
		ApplicationInfo info = getArchiveApplicationInfo(context, pathname);
		CharSequence label = (info == null) ? null : info.loadLabel(context.getPackageManager());
		// Returns the default when the file can't be read as a package or it has no label.
		return (label == null) ? defaultValue : label.toString();
	}

	public static Drawable getApplicationIcon(Context context, String packageName) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		return (info == null) ? null : info.loadIcon(context.getPackageManager());
	}

	public static Drawable getNotInstalledApplicationIcon(Context context, String pathname) {
		ApplicationInfo info = getArchiveApplicationInfo(context, pathname);
		return (info == null) ? null : info.loadIcon(context.getPackageManager());
	}

	public static String getApplicationVersionName(Context context, String packageName) {
		PackageInfo info = getPackageInfo(context, packageName);
		return (info == null) ? null : info.versionName;
	}

	/**
	 * -1 when the package isn't installed.
	 */
	@SuppressWarnings("deprecation")
	public static int getApplicationVersionNumber(Context context, String packageName) {
		PackageInfo info = getPackageInfo(context, packageName);
		// versionCode is the deprecated int form of the version, hence the suppressed warning.
		return (info == null) ? -1 : info.versionCode;
	}

	public static String getPackageInstalledLocation(Context context, String packageName) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		return (info == null) ? null : info.sourceDir;
	}

	/**
	 * The base APK first, then the split APKs; null when the package isn't installed.
	 */
	public static List<String> getPackageInstalledLocations(Context context, String packageName) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		// Also null when the info has no source path.
		if ((info == null) || (info.sourceDir == null)) return null;
		List<String> locations = new ArrayList<String>();
		locations.add(info.sourceDir);
		// splitSourceDirs is null for a single-APK app, which gives a one-entry list. A base plus
		// two splits gives three paths, with the base first.
		if (info.splitSourceDirs != null) Collections.addAll(locations, info.splitSourceDirs);
		return locations;
	}

	public static String getPackageDataLocation(Context context, String packageName) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		return (info == null) ? null : info.dataDir;
	}

	public static boolean isExecutable(Context context, String packageName) {
		// True only for packages that declare a launcher entry.
		return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
	}

	public static boolean execute(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// Without a launch intent, nothing starts and this returns false.
		if (intent == null) return false;
		activity.startActivity(intent);
		return true;
	}

	/**
	 * Gives valueIfUnknown when the installer can't be read, as for an app that isn't installed.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isInstalledFromPlayStore(Context context, String packageName, boolean valueIfUnknown) {
		try {
			// A null installer gives false, not valueIfUnknown. Only an exception, as for an
			// unknown package name, returns valueIfUnknown.
			return PLAY_STORE_PACKAGE_NAME.equals(context.getPackageManager().getInstallerPackageName(packageName));
		} catch (Exception e) {
			return valueIfUnknown;
		}
	}

	public static void showPlayStoreCard(Activity activity, String packageName) {
		// The market: URI needs an app that handles it; without one, startActivity throws
		// ActivityNotFoundException.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	/**
	 * Asks the system to uninstall the package, or the updates of an updated system app.
	 */
	public static void uninstallPackage(Activity activity, String packageName) throws Exception {
		// This only opens the system's uninstall screen; the user's choice isn't reported back.
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	/**
	 * killBackgroundProcesses ends only processes in the background and needs the
	 * KILL_BACKGROUND_PROCESSES permission.
	 */
	public static void forceStop(Context context, String packageName) {
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
	}
}
