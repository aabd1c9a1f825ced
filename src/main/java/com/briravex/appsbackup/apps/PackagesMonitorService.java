/*
 * Catches up on app installs, updates and removals on Android O and later, from a foreground
 * service, and forwards each new change to PackagesUpdatedReceiver as a synthetic ADDED or
 * REPLACED intent. Changes come from PackageManager.getChangedPackages, using a stored sequence
 * number, plus a list saved at shutdown. onCreate cancels the pending alarm and posts a delayed
 * process message on a static handler. doProcess then either enables a dynamic receiver for
 * package broadcasts, which posts more process messages, or stops the service, depending on a
 * preference. onDestroy schedules the next alarm, and static helpers schedule alarms for boot,
 * self-update and delayed starts and keep per-package state across an app data restore.
 */
package com.briravex.appsbackup.apps;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.PackagesUpdatedReceiver;
import com.briravex.appsbackup.R;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackagesMonitorService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String NEXT_ALARM_TIME_KEY = "next-automatic-packages-monitor-run-time";
	/**
	 * Per-package preference keys are built as "<package>-<this suffix>" and hold the last update
	 * time already forwarded for that package.
	 */
	private static final String PACKAGE_LAST_TAKEN_INTO_ACCOUNT_UPDATE_TIME_SUFFIX = "last-taken-into-account-update-time";
	/**
	 * String set of package names seen as changed at shutdown; _doProcess merges it in once and
	 * then removes it.
	 */
	private static final String UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY = "updated-packages-not-taked-into-account-before-last-boot";
	private static final String RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY = "run-packages-monitor-service-in-background";

	/**
	 * Receivers of this broadcast get EXTRA_NEXT_ALARM_TIME in epoch milliseconds, or 0 when the
	 * alarm was cancelled.
	 */
	public static final String ACTION_NEXT_ALARM_CHANGED = PackagesMonitorService.class.getName() + ".NEXT_ALARM_CHANGED";
	public static final String EXTRA_NEXT_ALARM_TIME = "next-alarm-time";

	/**
	 * In milliseconds: 10 minutes after boot, 30 seconds for delayed starts and after this app is
	 * replaced.
	 */
	private static final long START_SERVICE_AFTER_BOOT_DELAY = 10 * 60 * 1000L;
	private static final long START_SERVICE_DELAYED_DELAY = 30 * 1000L;
	private static final long START_SERVICE_AFTER_PACKAGE_REPLACED_DELAY = 30 * 1000L;

	private static final int NOTIFICATION_ID = 501;

	/**
	 * One hour, added to the current time when an instance is destroyed.
	 */
	private static final long DELAY_BETWEEN_TWO_CONSECUTIVE_SERVICE_EXECUTIONS = 60 * 60 * 1000L;

	/**
	 * Static so the static helpers (setRunnable, isRunning) can reach the live instance; onCreate
	 * sets the owner and onDestroy unsets it, and the same handler is reused across instances.
	 */
	private static PackagesMonitorHandler iHandler = null;
	/**
	 * Gates startService and startServiceDelayed; only setRunnable changes it, and it is not
	 * persisted.
	 */
	private static boolean iRunnable = true;

	private PackagesMonitorEnhancedBroadcastReceiver iReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (iHandler == null) iHandler = new PackagesMonitorHandler();
		iHandler.setOwner(this);
		// A service started with startForegroundService must call startForeground promptly, so
		// this happens before any other setup.
		startForeground(NOTIFICATION_ID, getNotification());
		iReceiver = new PackagesMonitorEnhancedBroadcastReceiver(this);
		ApplicationPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// Clearing the stored alarm time here means the setAlarms call in onDestroy cannot keep an
		// old time and will use now plus one hour.
		cancelAlarms(this);
		LogUtilities.show(this, "Class created");
		// The first processing pass runs one second after creation, on the handler.
		iHandler.sendDoProcessPendingUpdatesRequest();
	}

	@Override
	public void onDestroy() {
		// Unsetting the owner first turns any handler message still queued into a no-op.
		iHandler.unsetOwner(this);
		ApplicationPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		iReceiver.disable();
		setAlarms();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Minimum priority with channel "background-service"; tapping the notification opens
	 * MainActivity.
	 */
	private Notification getNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentText(getString(R.string.monitorizing_apps_updates_in_background));
		builder.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.monitorizing_apps_updates_in_background)));
		builder.setSmallIcon(R.drawable.stat_notify_background_process);
		builder.setWhen(System.currentTimeMillis());
		builder.setShowWhen(true);
		builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setPriority(Notification.PRIORITY_MIN);
		builder.setChannelId("background-service");
		return builder.build();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// This only reacts once the receiver is enabled, that is after the first pass; before
		// that, doProcess reads the same preference itself.
		if (iReceiver.isEnabled()) {
			if ((RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY.equals(key)) && (! ApplicationPreferences.getBoolean(this, RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY, ApplicationPreferences.PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_DEFAULT))) {
				stopSelf();
			}
		}
	}

	/**
	 * Example: the sequence query returns [a, b] and the saved set is {b, c}, so the list becomes
	 * [a, b, b, c]; the map from getChangedPackagesInfo collapses it to a, b and c, so each
	 * package is handled once.
	 */
	private void _doProcess() {
		List<String> packages = new ArrayList<String>();
		List<String> changedPackages = PackageManagerUtilities.getChangedPackages(this);
		Set<String> packagesBeforeBoot = ApplicationPreferences.getStrings(this, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY, null);
		LogUtilities.show(this, String.format("%d apps changed recently and %d apps changed before last boot", changedPackages == null ? 0 : changedPackages.size(), packagesBeforeBoot == null ? 0 : packagesBeforeBoot.size()));
		if (changedPackages != null) packages.addAll(changedPackages);
		if (packagesBeforeBoot != null) {
			packages.addAll(packagesBeforeBoot);
			// The key is cleared as soon as its names are copied into the working list.
			ApplicationPreferences.removeKey(this, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY);
		}
		Map<String, PackageInfo> packagesInfo = PackageManagerUtilities.getChangedPackagesInfo(this, packages);
		String key;
		// Each package has its own try, so a failure on one package is logged and the loop goes on
		// to the next.
		if (packagesInfo != null) for (String packageName : packagesInfo.keySet()) try {
			PackageInfo info = packagesInfo.get(packageName);
			key = String.format("%s-%s", packageName, PACKAGE_LAST_TAKEN_INTO_ACCOUNT_UPDATE_TIME_SUFFIX);
			// A null value means the info lookup failed, so the package is treated as removed and
			// its stored time is dropped.
			if (info == null) {
				LogUtilities.show(this, String.format("Package %s has been removed recently", packageName));
				ApplicationPreferences.removeKey(this, key);
			} else {
				// Example: firstInstallTime 1000 with lastUpdateTime 1000 counts as an install;
				// lastUpdateTime 5000 counts as an update.
				boolean isUpdate = ((info.lastUpdateTime != 0) && (info.lastUpdateTime != info.firstInstallTime));
				// Installs are always forwarded. An update is forwarded only when its time differs
				// from the stored one: with 5000 stored, 5000 is skipped and 7000 is forwarded.
				if ((!isUpdate) || (info.lastUpdateTime != ApplicationPreferences.getLong(this, key, 0))) {
					LogUtilities.show(this, String.format("Package %s has been %s recently", packageName, isUpdate ? "updated" : "installed"));
					Intent intent = new Intent(isUpdate ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED).setData(Uri.parse(String.format("package:%s", packageName)));
					PackagesUpdatedReceiver.doProcessPackageUpdate(this, intent);
					// The stored time is what the next pass compares against in the check above.
					ApplicationPreferences.putLong(this, key, isUpdate ? info.lastUpdateTime : info.firstInstallTime);
				} else {
					LogUtilities.show(this, String.format("Package %s has been updated recently but is processed before", packageName));
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
	}

	private void doProcess() {
		// The receiver stays off during the pass and is turned back on at the end only if the
		// background preference is true; otherwise the service stops itself.
		iReceiver.disable();
		LogUtilities.show(this, String.format("Task started at %s",  DateTimeUtilities.getStringDateTime(this, System.currentTimeMillis())));
		_doProcess();
		LogUtilities.show(this, String.format("Task ended at %s",  DateTimeUtilities.getStringDateTime(this, System.currentTimeMillis())));
		if (ApplicationPreferences.getBoolean(this, RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY, ApplicationPreferences.PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_DEFAULT)) {
			LogUtilities.show(this, "Monitorizing installs/updates in background due to user settings");
			iReceiver.enable();
		} else {
			LogUtilities.show(this, "Stopping service due to user settings");
			stopSelf();
		}
	}

	private void setAlarms() {
		setAlarms(this, System.currentTimeMillis() + DELAY_BETWEEN_TWO_CONSECUTIVE_SERVICE_EXECUTIONS);
	}

	/**
	 * Clears the stored time, cancels the alarm registered under this class name and broadcasts 0
	 * to listeners.
	 */
	private static void cancelAlarms(Context context) {
		ApplicationPreferences.removeKey(context, NEXT_ALARM_TIME_KEY);
		EnhancedAlarmsReceiver.cancel(context, PackagesMonitorService.class.getName());
		context.sendBroadcast(new Intent(ACTION_NEXT_ALARM_CHANGED).putExtra(EXTRA_NEXT_ALARM_TIME, 0));
	}

	private static void setAlarms(Context context, long millis) {
		long nextAlarm = ApplicationPreferences.getLong(context, NEXT_ALARM_TIME_KEY, 0);
		// An earlier future alarm wins. Example: stored now+10s and requested now+1h keeps
		// now+10s. A stored time in the past is ignored.
		if ((nextAlarm > System.currentTimeMillis()) && (nextAlarm < millis)) millis = nextAlarm;
		// Cancelling first leaves one alarm under this name; listeners get 0 and then the new
		// time.
		cancelAlarms(context);
		ApplicationPreferences.putLong(context, NEXT_ALARM_TIME_KEY, millis);
		EnhancedAlarmsReceiver.scheduleAtTime(context, PackagesMonitorService.class.getName(), null, millis);
		context.sendBroadcast(new Intent(ACTION_NEXT_ALARM_CHANGED).putExtra(EXTRA_NEXT_ALARM_TIME, millis));
		LogUtilities.show(MainService.class, String.format("Service will be executed at %s", DateTimeUtilities.getStringDateTime(context, millis)));
	}

	public static void startService(Context context) {
		// Does nothing below O, when setRunnable turned starting off, or when an instance already
		// owns the handler and is running.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (iRunnable) && ! isRunning(context)) context.startForegroundService(new Intent(context, PackagesMonitorService.class));
	}

	public static void startServiceDelayed(Context context) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (iRunnable) && ! isRunning(context)) {
			// Schedules a start 30 seconds later only when getNextAlarm reports no future alarm or
			// the background preference is true.
			if ((getNextAlarm(context) == 0) || ApplicationPreferences.getBoolean(context, RUN_PACKAGES_MONITOR_SERVICE_IN_BACKGROUND_KEY, ApplicationPreferences.PACKAGES_MONITOR_SERVICE_IS_RUNNING_IN_BACKGROUND_DEFAULT)) {
				setAlarms(context, System.currentTimeMillis() + START_SERVICE_DELAYED_DELAY);
			}
		}
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, PackagesMonitorService.class));
	}

	public static void setRunnable(Context context, boolean value) {
		iRunnable = value;
		if (value) PackagesMonitorService.startService(context);
		else {
			// With no live instance, stopService is enough. Otherwise the stop goes through the
			// handler, so stopSelf runs on the handler's thread and is skipped if the owner is
			// already gone.
			if ((iHandler == null) || ! iHandler.hasOwner()) stopService(context);
			else iHandler.sendStopBackgroundServiceRequest();
		}
	}

	public static boolean isRunning(Context context) {
		// Both the handler owner and the system's list of running services must agree that the
		// service is running.
		return (iHandler != null) && iHandler.hasOwner() && ServiceUtilities.isRunning(context, PackagesMonitorService.class);
	}

	public static void onBootCompleted(Context context) {
		// The platform's changed-packages sequence restarts at boot, so the stored number is
		// dropped and the next query starts from 0.
		ApplicationPreferences.removeKey(context, PackageManagerUtilities.GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY);
		setAlarms(context, System.currentTimeMillis() + START_SERVICE_AFTER_BOOT_DELAY);
	}

	/**
	 * Changes not yet processed are saved for after the reboot. This query also advances the
	 * stored sequence number.
	 */
	public static void onShutdownStarted(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<String> changedPackages = PackageManagerUtilities.getChangedPackages(context);
			if (changedPackages != null) {
				List<String> packagesNotTakedIntoAccountBeforeLastBoot = new ArrayList<String>();
				packagesNotTakedIntoAccountBeforeLastBoot.addAll(changedPackages);
				Set<String> packagesBeforeBoot = ApplicationPreferences.getStrings(context, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY, null);
				if (packagesBeforeBoot != null) {
					// Names saved at an earlier shutdown and not yet processed are kept, and names
					// already in the new list are not added twice.
					for (String packageName : packagesBeforeBoot) if (! changedPackages.contains(packageName)) packagesNotTakedIntoAccountBeforeLastBoot.add(packageName);
				}
				ApplicationPreferences.putStrings(context, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY, packagesNotTakedIntoAccountBeforeLastBoot);
			}
		}
	}

	public static void onMyPackageReplaced(Context context) {
		setAlarms(context, System.currentTimeMillis() + START_SERVICE_AFTER_PACKAGE_REPLACED_DELAY);
	}

	/**
	 * Returns 0 below O, when the "apps-backup-service-enabled" preference is false, or when the
	 * stored time is not in the future.
	 */
	public static long getNextAlarm(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0;
		if (! ApplicationPreferences.getBoolean(context, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT)) return 0;
		long result = ApplicationPreferences.getLong(context, NEXT_ALARM_TIME_KEY, 0);
		return (result > System.currentTimeMillis()) ? result : 0;
	}

	/**
	 * Copies the sequence number, every per-package update time and the pending set into the
	 * Bundle, so onAppDataRestoreEnded can write them back over the restored preferences.
	 */
	public static void onAppDataRestoreStarting(Context context, Bundle result) {
		result.putInt(PackageManagerUtilities.GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, ApplicationPreferences.getInteger(context, PackageManagerUtilities.GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, 0));
		SharedPreferences preferences = ApplicationPreferences.getPreferences(context);
		for (String key : preferences.getAll().keySet()) if (key.endsWith(PACKAGE_LAST_TAKEN_INTO_ACCOUNT_UPDATE_TIME_SUFFIX)) result.putLong(key, preferences.getLong(key, 0));
		Set<String> packagesUpdatedBeforeLastBoot = ApplicationPreferences.getStrings(context, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY, null);
		if (packagesUpdatedBeforeLastBoot != null) result.putStringArray(UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY, packagesUpdatedBeforeLastBoot.toArray(new String[packagesUpdatedBeforeLastBoot.size()]));
		LogUtilities.show(PackagesMonitorService.class, "Settings that depends on current execution has been saved");
	}

	public static void onAppDataRestoreEnded(Context context, Bundle savedData) {
		ApplicationPreferences.putInteger(context, PackageManagerUtilities.GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, savedData.getInt(PackageManagerUtilities.GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, 0));
		// Restored per-package times are deleted first, so only the values saved from this device
		// remain.
		for (String key : ApplicationPreferences.getPreferences(context).getAll().keySet()) if (key.endsWith(PACKAGE_LAST_TAKEN_INTO_ACCOUNT_UPDATE_TIME_SUFFIX)) ApplicationPreferences.removeKey(context, key);
		for (String key : savedData.keySet()) if (key.endsWith(PACKAGE_LAST_TAKEN_INTO_ACCOUNT_UPDATE_TIME_SUFFIX)) ApplicationPreferences.putLong(context, key, savedData.getLong(key, 0));
		ApplicationPreferences.removeKey(context, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY);
		String[] packagesUpdatedBeforeLastBoot = savedData.getStringArray(UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY);
		// An empty or missing saved array leaves the key removed, because the key was cleared just
		// above.
		if ((packagesUpdatedBeforeLastBoot != null) && (packagesUpdatedBeforeLastBoot.length > 0)) ApplicationPreferences.putStrings(context, UPDATED_PACKAGES_NOT_TAKED_INTO_ACCOUNT_BEFORE_LAST_BOOT_KEY, new HashSet<String>(Arrays.asList(packagesUpdatedBeforeLastBoot)));
		LogUtilities.show(PackagesMonitorService.class, "Settings that depends on current execution has been restored");
	}

	private static class PackagesMonitorHandler extends EnhancedHandler {
		/**
		 * DO_PROCESS_PENDING_UPDATES runs doProcess on the owner; DO_STOP_BACKGROUND_SERVICE calls
		 * stopSelf.
		 */
		private static final int DO_PROCESS_PENDING_UPDATES = 1;
		private static final int DO_STOP_BACKGROUND_SERVICE = 2;

		private static final long DO_PROCESS_START_DELAY = 1L * 1000L;

		@Override
		protected void onHandleMessage(Message message) {
			switch (message.what) {
				case DO_PROCESS_PENDING_UPDATES:
					// Without an owner, for example after onDestroy, the message is dropped.
					if (hasOwner()) ((PackagesMonitorService) getOwner()).doProcess();
					break;
				case DO_STOP_BACKGROUND_SERVICE:
					if (hasOwner()) ((PackagesMonitorService) getOwner()).stopSelf();
					break;
			}
		}

		public void sendDoProcessPendingUpdatesRequest() {
			sendMessageDelayed(obtainMessage(DO_PROCESS_PENDING_UPDATES), DO_PROCESS_START_DELAY);
		}

		public void sendStopBackgroundServiceRequest() {
			sendMessage(obtainMessage(DO_STOP_BACKGROUND_SERVICE));
		}
	}

	/**
	 * An inner class, so onReceive reads the service's static handler; it is created in onCreate
	 * and enabled only by doProcess.
	 */
	private class PackagesMonitorEnhancedBroadcastReceiver extends EnhancedBroadcastReceiver {
		PackagesMonitorEnhancedBroadcastReceiver(Context context) {
			super(context);
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
			// The intent's contents are not used: each broadcast posts another pass one second
			// later, and that pass reads the changes through the sequence number.
			iHandler.sendDoProcessPendingUpdatesRequest();
		}

		public void enable() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry a "package:" data URI, so the filter needs this scheme to
			// match them.
			filter.addDataScheme("package");
			enable(new IntentFilter[] { filter });
		}
	}

	private static class PackageManagerUtilities {
		private static final String GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY = "changed-packages-sequence-number";

		/**
		 * Reads the stored number, asks the platform for changes since it, and stores the returned
		 * number for the next call. Returns null when the platform returns null, and the stored
		 * number is then left as it was.
		 */
		public static List<String> getChangedPackages(Context context) {
			PackageManager manager = context.getPackageManager();
			int sequenceNumber = ApplicationPreferences.getInteger(context, GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, 0);
			LogUtilities.show(PackageManagerUtilities.class, String.format("Trying to retrieve last installed/updated packages using %d is the sequence number", sequenceNumber));
			ChangedPackages changedPackages = manager.getChangedPackages(sequenceNumber);
			LogUtilities.show(PackageManagerUtilities.class, String.format("%d recently changed apps", (changedPackages == null) ? 0 : changedPackages.getPackageNames().size()));
			if (changedPackages != null) {
				sequenceNumber = changedPackages.getSequenceNumber();
				LogUtilities.show(PackageManagerUtilities.class, String.format("Storing %s is the sequence number for next iteration", sequenceNumber));
				ApplicationPreferences.putInteger(context, GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, sequenceNumber);
			}
			return (changedPackages == null) ? null : changedPackages.getPackageNames();
		}

		public static Map<String, PackageInfo> getChangedPackagesInfo(Context context, List<String> packagesNames) {
			Map<String, PackageInfo> result = null;
			// Returns null for a null or empty list; the caller checks for null. A package whose
			// info lookup throws (it was removed) is logged and mapped to null.
			if ((packagesNames != null) && (!packagesNames.isEmpty())) {
				PackageManager manager = context.getPackageManager();
				result = new HashMap<String, PackageInfo>();
				for (String name : packagesNames)
					try {
						// Flags 0 asks only for basic package info; the caller uses only
						// firstInstallTime and lastUpdateTime.
						result.put(name, manager.getPackageInfo(name, 0));
					} catch (Exception e) {
						LogUtilities.show(PackageManagerUtilities.class, e);
						result.put(name, null);
					}
			}
			return result;
		}
	}
}
