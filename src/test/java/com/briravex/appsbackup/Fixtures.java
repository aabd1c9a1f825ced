package com.briravex.appsbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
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
	 * Creates and starts the service, runs the main thread until it stops itself, then destroys it.
	 */
	public static <T extends Service> T runService(Class<T> serviceClass, Intent intent) throws Exception {
		// No start flags, start id 1.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		// The main thread runs until the service has called stopSelf.
		boolean stopped = idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
		// Destroyed even when it didn't stop, so it doesn't run on into the next test.
		controller.destroy();
		if (!stopped) throw new AssertionError(serviceClass.getSimpleName() + " didn't stop");
		return controller.get();
	}

	/**
	 * Lets the clock reach the service's earliest alarm, fires it, and returns the start of that
	 * service that it made (null when it made none).
	 */
	public static Intent fireAlarm(Application app, Class<?> serviceClass) throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// An alarm names its service in the "action" extra; of those that match, the earliest
			// trigger wins.
			if (serviceClass.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("action")) && ((alarm == null) || (scheduled.triggerAtTime < alarm.triggerAtTime))) alarm = scheduled;
		}
		// The service must have an alarm scheduled. max(0, …) keeps an overdue alarm from giving a
		// negative wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime())));
		// Sending the pending intent fires the alarm; the idle that follows lets its receiver run.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return startedService(app, serviceClass);
	}

	/**
	 * The next start of this service that the app made, skipping the starts of other services.
	 */
	public static Intent startedService(Application app, Class<?> serviceClass) {
		// Each call takes the start off the queue, so skipped starts of other services are gone
		// for later calls too.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (serviceClass.getName().equals(started.getComponent().getClassName())) return started;
		}
		return null;
	}

	/**
	 * The apps history of a package, oldest first: each row as "state:pathname:version:code:size".
	 */
	public static List<String> appRows(Context context, String packageName) throws Exception {
		List<String> rows = new ArrayList<String>();
		Database database = new Database(context, false);
		database.open();
		try (Cursor cursor = database.App.get(packageName, "_id ASC")) {
			// Columns 2, 4, 7, 8 and 9 give state, pathname, version, code and size, in that
			// order.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) rows.add(cursor.getInt(2) + ":" + cursor.getString(4) + ":" + cursor.getString(7) + ":" + cursor.getInt(8) + ":" + cursor.getLong(9));
		} finally {
			database.close();
		}
		return rows;
	}

	/**
	 * FileProvider keeps in a static cache the folders of the first app it served; each test's app
	 * has its own folders.
	 */
	public static void forgetFileProviderRoots() throws Exception {
		// Reads a private field by reflection; FileProvider without that field throws
		// NoSuchFieldException.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Adds a processed row to the apps history, as an earlier run of the app would have left it.
	 */
	public static void addAppRow(Context context, String packageName, int state, long time, String pathname) throws Exception {
		Database database = new Database(context, true);
		database.open();
		try {
			// Every row gets the same trailing values "1.0.1", 1 and 6.
			database.App.add(packageName, state, time, pathname, true, "1.0.1", 1, 6);
		} finally {
			database.close();
		}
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
		// A null apk leaves both source paths null.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = (apk == null) ? null : apk.getPath();
		info.applicationInfo.dataDir = (dataDir == null) ? null : dataDir.getPath();
		// Without splits, splitSourceDirs stays unset.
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
		// 400 rounds of 100 ms move the looper clock 20 s; the 50 ms real sleeps give background
		// threads up to 20 s of real time as well.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Waits until no background task runs and the main thread has handled what they handed back,
	 * so that nothing of a test reaches the next one.
	 */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The result is ignored: a pool that never goes idle just ends the wait after 400 rounds.
		idleUntil(() -> (pool.getActiveCount() == 0) && shadowOf(Looper.getMainLooper()).isIdle());
	}
}
