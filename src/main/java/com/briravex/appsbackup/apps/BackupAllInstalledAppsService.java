/*
 * Backs up installed apps in the background, optionally including system apps. A start command
 * stores the flag and posts a delayed message to a static handler, which calls doProcess on its
 * current owner. doProcess runs an AsyncTask that waits until MainService stops running, asks
 * MainService to back up each selected package, and then stops this service. onCreate and
 * onDestroy work as a pair: they set and unset the handler owner, call MainService.setRunnable
 * with false and then true, send the start and end broadcasts, and take and release the optional
 * wake lock.
 */
package com.briravex.appsbackup.apps;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.R;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.ThreadUtilities;
import com.briravex.utilities.WakeLockUtilities;

import java.util.List;

public class BackupAllInstalledAppsService extends Service {
    private static final int NOTIFICATION_ID = 401;
    /**
     * Delay in milliseconds between a start command and the start of processing.
     */
    private static final long START_SERVICE_INTERNAL_DELAY = 500l;
    private static final String EXTRA_BACKUP_WILL_INCLUDE_SYSTEM_APPS_KEY = "backup-will-include-system-apps";
    private static final int DO_PROCESS_BACKUP_ALL_INSTALLED_APPS = 1;

	public static final String ACTION_SERVICE_STARTED = BackupAllInstalledAppsService.class.getName() + ".SERVICE_STARTED";
	public static final String ACTION_SERVICE_ENDED = BackupAllInstalledAppsService.class.getName() + ".SERVICE_ENDED";

	/**
	 * Kept static so isRunning can check it without an instance; each new service instance becomes
	 * its owner in onCreate.
	 */
	private static BackupAllInstalledAppsHandler iHandler = null;
	private boolean iIncludeSystemApps = false;
	private PowerManager.WakeLock iWakeLock = null;
	private BackupAllInstalledAppsTask iTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On Android O and later, startService uses startForegroundService, so the service must
		// enter the foreground here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
		if (iHandler == null) iHandler = new BackupAllInstalledAppsHandler();
		iHandler.setOwner(this);
		MainService.setRunnable(this, false);
		LogUtilities.show(this, "Class created");

		// The wake lock is taken only when the preference is on, so it may be null when released
		// in onDestroy.
		if (ApplicationPreferences.getBoolean(this, "acquire-wakelock-when-running-in-background", ApplicationPreferences.ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_DEFAULT))
			iWakeLock = WakeLockUtilities.acquire(this, PowerManager.PARTIAL_WAKE_LOCK, MainService.class.getName());
		sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
	}

	@Override
	public void onDestroy() {
		// A task still looping over the packages stops at its next cancellation check.
		if (iTask != null) iTask.cancel(false);
		// Without an owner, the handler drops a delayed process message that arrives after
		// destruction.
		iHandler.unsetOwner(this);
		MainService.setRunnable(this,true);
		sendBroadcast(new Intent(ACTION_SERVICE_ENDED));
		if (iWakeLock != null) iWakeLock.release();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves the previous flag in place, which is false for a new instance.
		if (intent != null) iIncludeSystemApps = intent.getBooleanExtra(EXTRA_BACKUP_WILL_INCLUDE_SYSTEM_APPS_KEY, false);
		iHandler.sendEmptyMessageDelayed(DO_PROCESS_BACKUP_ALL_INSTALLED_APPS, START_SERVICE_INTERNAL_DELAY);
		return super.onStartCommand(intent, flags, startId);
	}

	private Notification getNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentText(getString(R.string.backup_installed_apps_started));
		builder.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.backup_installed_apps_started)));
		builder.setSmallIcon(R.drawable.stat_notify_background_process);
		// Tapping the notification opens MainActivity.
		builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("background-service");
		return builder.build();
	}

	private void doProcess() {
		// The task is kept so onDestroy can cancel it.
		AsyncTaskUtilities.execute(iTask = new BackupAllInstalledAppsTask());
	}

	public static void startService(Context context, boolean includeSystemApps) {
		Intent intent = new Intent(context, BackupAllInstalledAppsService.class).putExtra(EXTRA_BACKUP_WILL_INCLUDE_SYSTEM_APPS_KEY, includeSystemApps);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent); else context.startForegroundService(intent);
	}
	
	public static void stopService(Context context) {
		context.stopService(new Intent(context, BackupAllInstalledAppsService.class));
	}

	public static boolean isRunning(Context context) {
		// Returns false whenever the handler is missing or has no owner, and only then asks the
		// system whether the service runs.
		if (((iHandler == null) || (! iHandler.hasOwner()))) return false;
		return ServiceUtilities.isRunning(context, BackupAllInstalledAppsService.class);
	}
	
	private static class BackupAllInstalledAppsHandler extends EnhancedHandler {
		@Override
		protected void onHandleMessage(Message msg) {
			if (msg.what == DO_PROCESS_BACKUP_ALL_INSTALLED_APPS) {
    			// Messages are ignored when no service instance currently owns the handler.
    			if (hasOwner()) ((BackupAllInstalledAppsService) getOwner()).doProcess();
			}
		}
	}

	private class BackupAllInstalledAppsTask extends AsyncTask<Void, Void, Void> {
		private static final long MAIN_SERVICE_WAIT_TIME = 500l;

		/**
		 * Runs after MainService has stopped; it is called from the varargs doInBackground below.
		 */
		protected void doInBackground() {
			try {
				List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
				if (packages != null) {
					for (PackageInfo packageInfo : packages) {
						boolean backupIt = iIncludeSystemApps;
						// Checked once per package, so cancelling stops the loop before the next
						// backup request.
						if (isCancelled()) return;
						// User apps and updated system apps are always backed up
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) backupIt = true;
						// Example with system apps excluded: a user app lacks FLAG_SYSTEM and is
						// backed up. A system app with FLAG_UPDATED_SYSTEM_APP is also backed up.
						// A system app without that flag keeps backupIt false and is skipped.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) backupIt = true;
						if (backupIt) MainService.onPackageBackupRequiredByUser(getBaseContext(), packageInfo.applicationInfo.packageName);
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop early; the task still finishes, and onPostExecute
				// stops the service.
				LogUtilities.show(this, e);
			}
		}
		
		/**
		 * Polls every 500 ms until MainService reports it is not running, and only then sends the
		 * backup requests.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			while (MainService.isRunning(getBaseContext())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
			doInBackground();
			return null;
		}
		
		private void onEnded() {
			// Both normal completion and cancellation end here, so the service always stops after
			// the task.
			stopSelf();
		}

		@Override
		protected void onPostExecute(Void result) {
			onEnded();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onEnded();
		}
	}
}
