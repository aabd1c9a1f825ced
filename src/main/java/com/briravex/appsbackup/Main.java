/*
 * The application object that sets up shared parts before any screen or service works. onCreate
 * stores the instance, initializes the database, preferences and logging, creates notification
 * channels, builds the shell-command helper and the purchase observer, then registers for the four
 * service alarms and for system shutdown. Alarms, whether delivered to this observer or received
 * with none, reach startService, which matches them by service class name. Activities report
 * themselves so terminate can finish the front one, and each calls checkRunnable before working,
 * which also drives the storage-permission request on older Android. Pro status combines an in-app
 * purchase with a registration key.
 */
package com.briravex.appsbackup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.briravex.appsbackup.apps.PackagesMonitorService;
import com.briravex.appsbackup.apps.PurgeOlderBackupsService;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.registration.RegistrationServer;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.ShellCommands;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.List;

/**
 * The application: creates and joins the app's parts at start, starts the services when their
 * alarms fire, and answers the screens about purchases, permissions and shell commands.
 */
public class Main extends Application implements EnhancedAlarmsReceiver.EnhancedAlarmObserver {
	/**
	 * The request code that onRequestPermissionsResult matches; results with any other code are
	 * left to the caller.
	 */
	private static final int REQUEST_STORAGE_PERMISSIONS = 1001;
	private static final String[] STORAGE_PERMISSIONS = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * The alarm actions are the service class names, the same strings that startService compares.
	 */
	private static final String[] SERVICES_ACTIONS = new String[] {
			com.briravex.appsbackup.apps.MainService.class.getName(),
			com.briravex.appsbackup.data.MainService.class.getName(),
			PurgeOlderBackupsService.class.getName(),
			PackagesMonitorService.class.getName() };
	private static final String TEMP_FILES_FOLDER = "temp";

	/**
	 * Set in onCreate. Before that, getInstance returns null.
	 */
	private static Main iInstance = null;

	private InAppPurchaseObserver iInAppPurchaseObserver;
	private ShellCommands iShellCommands;
	/**
	 * Null until checkShellCommandsAvailability first runs; after that it holds the commands
	 * listed by the error message.
	 */
	private List<String> iMissingShellCommands = null;
	/**
	 * Only one activity is tracked. unsetCurrentActivity clears it only when it is still the same
	 * one, so a late call from an older activity doesn't drop the newer one.
	 */
	private Activity iCurrentActivity = null;
	private boolean iTerminated = false;
	/**
	 * True while the permission dialog is pending, so activities that check meanwhile don't ask a
	 * second time.
	 */
	private boolean iRequestingPermissions = false;
	/**
	 * Cached account names, rebuilt after clearRegistrationData.
	 */
	private String[] iRegistrationAvailableAccounts = null;

	public static Main getInstance() {
		return iInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so the initializations that follow can already reach the instance through
		// getInstance.
		iInstance = this;
		EnhancedDatabase.initialize(this);
		ApplicationPreferences.initialize(this);
		// Runs after ApplicationPreferences is initialized, because it reads the stored settings.
		applyPreferences();
		// Channels exist only from Android 8. Creating them on every start keeps existing
		// channels, and only their names are updated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("apps-backup-service", getString(R.string.apps_backup_activity_name), NotificationManager.IMPORTANCE_DEFAULT));
			manager.createNotificationChannel(new NotificationChannel("data-backup-service", getString(R.string.data_backup_activity_name), NotificationManager.IMPORTANCE_DEFAULT));
			manager.createNotificationChannel(new NotificationChannel("background-service", getString(R.string.background_services), NotificationManager.IMPORTANCE_MIN));
		}
		iShellCommands = new ShellCommands(this);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		// Registers for the four service actions; onAlarm receives one of them.
		EnhancedAlarmsReceiver.addObserver(this, SERVICES_ACTIONS);
		// Tells the packages monitor when the device begins shutting down. This receiver stays
		// registered for the life of the process.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PackagesMonitorService.onShutdownStarted(context);
			}
		}, new IntentFilter(Intent.ACTION_SHUTDOWN));
		LogUtilities.show(this, "Application started");
	}

	/**
	 * Applies the settings that other parts keep in memory: logging and wake locks.
	 */
	private void applyPreferences() {
		// Debug mode logs everything; otherwise only errors are logged.
		boolean debug = ApplicationPreferences.getBoolean(this, "debug-mode", false);
		LogUtilities.initialize(this, debug ? LogUtilities.DEBUG_ALL : LogUtilities.DEBUG_ERRORS, debug);
		EnhancedAlarmsReceiver.setUseWakeLocks(ApplicationPreferences.getBoolean(this, "acquire-wakelock-when-running-in-background", ApplicationPreferences.ACQUIRE_WAKELOCK_WHEN_RUNNING_IN_BACKGROUND_DEFAULT));
	}

	/**
	 * Restored settings may hold another device's purchase state, so it is checked again.
	 */
	public void onBackupRestored() {
		applyPreferences();
		// Clears the purchase observer's cache so pro status is worked out again.
		iInAppPurchaseObserver.clearCache();
	}

	/**
	 * Each service's alarm action is its class name; the service starts through its own start.
	 */
	private static void startService(Context context, String action) {
		// An action that matches none of the four service names is ignored.
		if (com.briravex.appsbackup.apps.MainService.class.getName().equals(action)) com.briravex.appsbackup.apps.MainService.startService(context);
		else if (com.briravex.appsbackup.data.MainService.class.getName().equals(action)) com.briravex.appsbackup.data.MainService.startService(context);
		else if (PurgeOlderBackupsService.class.getName().equals(action)) PurgeOlderBackupsService.startService(context);
		else if (PackagesMonitorService.class.getName().equals(action)) PackagesMonitorService.startService(context);
	}

	@Override
	public void onAlarm(String action, Object extras) {
		startService(this, action);
	}

	/**
	 * An alarm that no observer took, as after the process was restarted.
	 */
	public static void onNotNotifiedAlarm(Context context, String action, long time) {
		// Logs the action and its time in milliseconds, then starts the matching service anyway.
		LogUtilities.show(Main.class, String.format("Alarm %s received at %d without observers", action, time));
		startService(context, action);
	}

	public void startActivity(Class<?> activityClass) {
		// NEW_TASK is required because the start comes from the application context rather than
		// from an activity.
		startActivity(new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public synchronized void setCurrentActivity(Activity activity) {
		iCurrentActivity = activity;
	}

	public synchronized void unsetCurrentActivity(Activity activity) {
		if (iCurrentActivity == activity) iCurrentActivity = null;
	}

	/**
	 * Runs synchronized with setCurrentActivity, so the activity finished here is the current one.
	 * Activities opened later end themselves through checkRunnable.
	 */
	public synchronized void terminate() {
		iTerminated = true;
		if (iCurrentActivity != null) iCurrentActivity.finish();
	}

	public boolean terminated() {
		return iTerminated;
	}

	/**
	 * False once the app was terminated (the activity finishes) and while the storage permissions
	 * that a backup folder below Android 10 needs are being asked for.
	 */
	public boolean checkRunnable(Activity activity) {
		// After termination, each activity that checks finishes itself.
		if (iTerminated) {
			activity.finish();
			return false;
		}
		// While the dialog is pending, this returns false without asking again.
		if (iRequestingPermissions) return false;
		// Only below Android 10 are storage permissions requested. A true result from the helper
		// marks a request in progress; otherwise the activity may run.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && PermissionUtilities.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSIONS)) {
			iRequestingPermissions = true;
			return false;
		}
		return true;
	}

	/**
	 * True when the storage permissions were granted; without them the app can't work and ends.
	 */
	public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] results) {
		// Any other request code returns false and leaves the pending flag as it is.
		if (requestCode != REQUEST_STORAGE_PERMISSIONS) return false;
		iRequestingPermissions = false;
		if (PermissionUtilities.permissionsGranted(permissions, results)) return true;
		// A denial terminates the app, finishing the current activity and every one that later
		// checks.
		terminate();
		return false;
	}

	public boolean hasPayedFor() {
		// The purchase is checked first, so the registration key is asked about only when no
		// purchase is known.
		return iInAppPurchaseObserver.hasPayedFor() || isRegistrationKeyValid();
	}

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingSupported();
	}

	public boolean buyProVersion(Activity activity) {
		return iInAppPurchaseObserver.buyProVersion(activity);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return iInAppPurchaseObserver.onActivityResult(requestCode, resultCode, data);
	}

	public void showPremiumFeatureDialog(final Activity activity, String message, DialogInterface.OnClickListener listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.pro);
		// The buy button appears only when billing is supported. Cancel is always shown and calls
		// the caller's listener.
		if (canBuyProVersion()) dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buy_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyProVersion(activity);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), listener);
		dialog.show();
	}

	public synchronized String[] getRegistrationAvailableAccounts() {
		if (iRegistrationAvailableAccounts == null) {
			// Google account names are read once and cached. With no such accounts, the result is
			// an empty array.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			iRegistrationAvailableAccounts = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) iRegistrationAvailableAccounts[i] = accounts[i].name;
		}
		return iRegistrationAvailableAccounts;
	}

	public synchronized void clearRegistrationData() {
		iRegistrationAvailableAccounts = null;
	}

	/**
	 * Asks the registration server about the stored account and key, for this device.
	 */
	public boolean isRegistrationKeyValid() {
		String account = ApplicationPreferences.getString(this, ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null);
		String key = ApplicationPreferences.getString(this, ApplicationPreferences.PRO_VERSION_KEY, null);
		// Without both a stored account and a stored key, this returns false without contacting
		// the registration server.
		if ((account == null) || (key == null)) return false;
		return RegistrationServer.isKeyValid(account, key, ApplicationPreferences.getDeviceIdentifier(this));
	}

	public void shareIt(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ApplicationPreferences.PLAY_STORE_APP_LINK);
		activity.startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
	}

	/**
	 * Creates the folder under the cache directory when it is missing; an existing folder is
	 * returned as it is.
	 */
	public File getTempFilesFolder() {
		File folder = new File(getCacheDir(), TEMP_FILES_FOLDER);
		folder.mkdirs();
		return folder;
	}

	public static Uri getUriFromFile(Context context, File file) {
		// The authority is the package name plus ".fileprovider", and it must match the
		// FileProvider declared for the app.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	public ShellCommands getShellCommands() {
		return iShellCommands;
	}

	/**
	 * Whether the shell has every command that the two backup services run; asked once.
	 */
	public synchronized boolean checkShellCommandsAvailability() {
		// Computed once; later calls reuse the stored list.
		if (iMissingShellCommands == null) {
			// The apps service's list, started from null, is passed to the data service's call,
			// and that call's result is what gets checked.
			iMissingShellCommands = iShellCommands.getMissingCommands(com.briravex.appsbackup.data.MainService.getNeededShellCommands(com.briravex.appsbackup.apps.MainService.getNeededShellCommands(null)));
		}
		return iMissingShellCommands.isEmpty();
	}

	public void showShellCommandsAvailabilityErrorMessage(Activity activity) {
		// Reads iMissingShellCommands, so checkShellCommandsAvailability must have run first;
		// before that the list is null.
		ShowMessageDialog.show(activity, getString(R.string.warning), getString(R.string.shell_commands_not_available, StringUtilities.join(iMissingShellCommands, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator))), getString(R.string.accept_button));
	}
}
