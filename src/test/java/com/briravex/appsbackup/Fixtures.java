package com.briravex.appsbackup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: installed packages with real files, and waiting for the work that the app
 * does on background threads and hands back to the main thread.
 */
public final class Fixtures {
	private Fixtures() {}

	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) { writer.write(text); }
		return file;
	}

	/**
	 * Installs a package whose APK (and split APKs) and data folder are the given files.
	 */
	@SuppressWarnings("deprecation")
	public static PackageInfo install(Context context, String packageName, String versionName, int versionCode, File apk, File dataDir, File... splits) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = (apk == null) ? null : apk.getPath();
		info.applicationInfo.dataDir = (dataDir == null) ? null : dataDir.getPath();
		if (splits.length > 0) {
			info.applicationInfo.splitSourceDirs = new String[splits.length];
			for (int i = 0; i < splits.length; i++) info.applicationInfo.splitSourceDirs[i] = splits[i].getPath();
		}
		shadowOf(context.getPackageManager()).installPackage(info);
		return info;
	}

	/**
	 * The billing stand-in reports the pro item owned, or not, from its next inventory query on.
	 */
	public static void setPaid(Context context, boolean paid) {
		com.android.vending.billing.utilities.IabHelper.setOwned(context.getPackageName() + ".pro", paid);
	}

	/**
	 * Runs the main thread's queue, letting its clock go on, until the condition holds (or 20 s).
	 */
	public static boolean idleUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}
}
