/*
 * Purges old app backups in the background, keeping every backup newer than a cutoff and the
 * newest backup of each package. onStartCommand picks a delta, either from the intent or from the
 * preferences, and posts it through a static handler to the live service instance. That instance
 * runs an AsyncTask, which waits until MainService stops running, marks the chosen database rows
 * as purged and passes each file to MainService, restarts MainService, and then stops this
 * service. While an instance exists, MainService is set not runnable and the purge alarm is
 * cancelled; onDestroy restores both and schedules the next alarm at PURGE_HOUR.
 */
package com.briravex.appsbackup.apps;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.R;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.ThreadUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurgeOlderBackupsService extends Service {
    private static final int NOTIFICATION_ID = 301;
    /**
     * Passed to DateTimeUtilities.getNextDayTimeHour in setAlarms to compute the time of the next
     * scheduled run.
     */
    private static final String PURGE_HOUR = "03:00";
    /**
     * 10 * 60 * 1000 = 600000 ms, added to the current time by onMyPackageReplaced.
     */
    private static final long START_SERVICE_AFTER_PACKAGE_REPLACED_DELAY = 10 * 60 * 1000; // 10 minutes
    private static final long START_SERVICE_AFTER_BOOT_DELAY = 10 * 60 * 1000; // 10 minutes

    /**
     * Delay between onStartCommand posting the purge message and the handler delivering it.
     */
    private static final long START_SERVICE_INTERNAL_DELAY = 500; // 0.5 seconds

	private static final String EXTRA_DELTA_TIME="delta-time";
	
    /**
     * Static, so it outlives each service instance; onCreate sets the owner and onDestroy unsets
     * it, which lets the handler drop a message that arrives with no live service.
     */
    private static PurgeOlderBackupsHandler iHandler = null;
    
    public void onCreate() {
        super.onCreate();
        // From Android O, startService below uses startForegroundService, which requires the
        // service to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
        if (PurgeOlderBackupsService.iHandler == null) PurgeOlderBackupsService.iHandler = new PurgeOlderBackupsHandler();
        PurgeOlderBackupsService.iHandler.setOwner(this);
        // Sets MainService not runnable for as long as this instance exists; onDestroy sets it
        // back to runnable.
        MainService.setRunnable(this, false);
        // Cancels the pending purge alarm while the purge runs, since onDestroy schedules the next
        // one.
        cancelAlarms();
        LogUtilities.show(this, "Class created");
    }
    
    public void onDestroy() {
    	PurgeOlderBackupsService.iHandler.unsetOwner(this);
        MainService.setRunnable(this, true);
        setAlarms();
    	super.onDestroy();
        LogUtilities.show(this, "Class destroyed");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		boolean doProcess = false;
		// -1 marks "no delta yet"; the preference branch replaces it only when the backup service
		// is enabled.
		long time = -1l;
		// An explicit delta of 0 or more always purges, even when the backup service is disabled.
		// A negative or missing delta, or no intent when the system restarts the service, falls
		// back to the preferences.
		if ((intent != null) && intent.hasExtra(EXTRA_DELTA_TIME)) {
			time = intent.getLongExtra(EXTRA_DELTA_TIME, -1);
			doProcess = (time >= 0);
		}
		if (!doProcess) {
			if (ApplicationPreferences.getBoolean(getBaseContext(), "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT)) {
				time = ApplicationPreferences.getLong(getBaseContext(), "purge-older-backups-time", ApplicationPreferences.PURGE_OLDER_BACKUPS_TIME_DEFAULT);
				// Unlike the intent delta, a stored value of 0 means purging is off, so only a
				// positive value leads to a purge.
				doProcess = (time > 0);
			}
		}
		// The long is boxed to a Long in msg.obj, and the handler casts it back with (Long).
		if (doProcess) iHandler.sendMessageDelayed(iHandler.obtainMessage(PurgeOlderBackupsHandler.DO_PURGE_OLDER_BACKUPS, time), START_SERVICE_INTERNAL_DELAY);
		else stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
    
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private Notification getNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentText(getString(R.string.purging_older_backups));
		builder.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.purging_older_backups)));
		builder.setSmallIcon(R.drawable.stat_notify_background_process);
		// Tapping the notification opens MainActivity, with NOTIFICATION_ID as the request code.
		builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this,MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("background-service");
        return builder.build();
    }
    
	private void setAlarms() {
		// Uses the class name as the alarm key; cancelAlarms passes the same key to cancel this
		// alarm.
		EnhancedAlarmsReceiver.scheduleAtTime(this, PurgeOlderBackupsService.class.getName(), null, DateTimeUtilities.getNextDayTimeHour(PURGE_HOUR));
    }
    
    private void cancelAlarms() {
    	EnhancedAlarmsReceiver.cancel(this, PurgeOlderBackupsService.class.getName());
    }
    
    private void doProcess(long delta) {
    	AsyncTaskUtilities.execute(new PurgeOlderBackupsTask(delta));
    }
    
    private static class PurgeOlderBackupsHandler extends EnhancedHandler {
    	private static final int DO_PURGE_OLDER_BACKUPS = 1;
        protected void onHandleMessage(Message msg) {
        	if (msg.what == DO_PURGE_OLDER_BACKUPS) {
        		// Runs only while a service instance owns the handler.
        		if (hasOwner()) ((PurgeOlderBackupsService) getOwner()).doProcess((Long) msg.obj);
        	}
        }
    }
    
    /**
     * Inner, not static, so it uses the enclosing service's getBaseContext and stopSelf.
     */
    private class PurgeOlderBackupsTask extends AsyncTask<Void, Void, Void> {
    	private static final long MAIN_SERVICE_WAIT_TIME = 500;
        private final long iDelta;

        PurgeOlderBackupsTask(long delta) {
            iDelta = delta;
		}
		
        @Override
        public void onPreExecute() {
        	LogUtilities.show(this, String.format("Task started at %s", DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis())));
        }
        
    	protected void doInBackground() {
    		try {
    			Database database = new Database(getBaseContext(), true);
	    		if (database.open()) {
	        		try {    			
	        			// Example: with a delta of 604800000 ms (7 days), only rows whose WHEN is
	        			// at or before now minus 7 days can be purged.
	        			long purgeTime = System.currentTimeMillis() - iDelta;
	        			Map<String,Object[]> backups = new HashMap<String,Object[]>();
	        			Map<String,Boolean> pathsToKeep = new HashMap<String,Boolean>();
	        			Map<String,Boolean> lastBackupsPerPackage = new HashMap<String,Boolean>();
	        			List<String> where = new ArrayList<String>();
	        			List<String> whereArguments = new ArrayList<String>();
	        			where.add(String.format("%s=?", Database.AppTable.PURGED));
	        			whereArguments.add(Integer.toString(0));
	        			// Appends the backup-state condition and its arguments to the two lists,
	        			// so they stay in step with the placeholders.
	        			MainService.State.getSubqueryForStatesThatAreStoringBackup(where, whereArguments);
	        			// Joining ["a", "b"] gives "(a) AND (b)", so each condition keeps its own
	        			// grouping.
	        			Cursor cursor = database.App.get(
	        					"(" + StringUtilities.join(where, ") AND (") + ")",
	        					whereArguments.toArray(new String[whereArguments.size()]),
	        					String.format("%s DESC", Database.AppTable.WHEN));
	        			if (cursor != null) {
	        				try {
								for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            						String path = cursor.getString(Database.AppTable.PATHNAME_ORDER);
            						File file = (path == null ? null : new File(path));
	    	            			// Rows whose file is missing or not writable are skipped
	    	            			// entirely and do not count as a package's last backup, so an
	    	            			// older existing file can become the one that is kept.
	    	            			if ((file != null) && file.exists() && file.canWrite()) {
	    	    	    				if (cursor.getLong(Database.AppTable.WHEN_ORDER) > purgeTime) {
		    	    	    				LogUtilities.show(this, String.format("%s can't be purged due to is newer", path));
		    		        				pathsToKeep.put(path, true);
		    		        				lastBackupsPerPackage.put(cursor.getString(Database.AppTable.PACKAGE_NAME_ORDER), true);
		    		        				// Several rows can share one path; once any of them is
		    		        				// kept, the path is also taken off the purge list.
		    		        				backups.remove(path);
		    							} else if (!lastBackupsPerPackage.containsKey(cursor.getString(Database.AppTable.PACKAGE_NAME_ORDER))) {
		    	    	    				LogUtilities.show(this, String.format("%s can't be purged due to is the last app backup", path));
		    		        				lastBackupsPerPackage.put(cursor.getString(Database.AppTable.PACKAGE_NAME_ORDER), true);
		    		        				pathsToKeep.put(path, true);
		    							} else if (!pathsToKeep.containsKey(path)) {
		    	    	    				LogUtilities.show(this, String.format("%s can be purged", path));
		    	        					// The array holds row id, package, version name and
		    	        					// version number, and the purge loop below casts them
		    	        					// back in that order.
		    	        					backups.put(path, new Object[] { cursor.getLong(Database.AppTable.ROW_ID_ORDER), cursor.getString(Database.AppTable.PACKAGE_NAME_ORDER), cursor.getString(Database.AppTable.VERSION_NAME_ORDER), cursor.getInt(Database.AppTable.VERSION_NUMBER_ORDER) } );
		    							}
	    	    	    			}
	            				}
	            				if (!backups.isEmpty()) {
		    		        		for (String path : backups.keySet()) {
		    		    				Object[] info = backups.get(path);
		    			    			LogUtilities.show(this, String.format("Backup from %s at %s purged", info[1], path));
		    		        			// Only the row id stored for the path is marked purged,
		    		        			// then MainService is told which package, file and version
		    		        			// to remove.
		    		        			database.App.setPurged((Long) info[0], true);
		    			        		MainService.onBackupPurgeRequested(getBaseContext(), ((String) info[1]), path, ((String) info[2]), ((Integer) info[3]));
		    							}
			    		    		LogUtilities.show(this, String.format("%d backups has been purged due to created before %s", backups.size(), DateTimeUtilities.getStringDateTime(getBaseContext(), purgeTime)));
	            				} else LogUtilities.show(this, "No backups needs to be purged");
							} catch (Exception e) { LogUtilities.show(this, e);
	        				} finally { cursor.close(); }
	        			}
	        		} catch (Exception e) { LogUtilities.show(this, e);
					} finally {
						database.close();
		        		// Runs after every opened database, even when the purge throws, so
		        		// MainService is always restarted.
		        		MainService.startService(getBaseContext());
					}
	        	}
    		} catch (Exception e) { LogUtilities.show(this, e); }
    	}

    	@Override
    	protected Void doInBackground(Void... params) {
			while (MainService.isRunning(getBaseContext())) ThreadUtilities.sleep(MAIN_SERVICE_WAIT_TIME);
    		doInBackground();
    		return null;
    	}
    	
    	/**
    	 * Normal completion and cancellation both stop the service, and its onDestroy then
    	 * schedules the next run.
    	 */
    	private void onEnded() {
    		stopSelf();    		
    	}
    	
    	protected void onPostExecute(Void result) {
        	LogUtilities.show(this, String.format("Task ended at %s", DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis())));
    		onEnded();
    	}
    	
    	@Override
		protected void onCancelled() {
    		super.onCancelled();
    		onEnded();
		}
    }
    
	public static void startService(Context context, long delta) {
    	// A delta of 0 or more forces a purge with that age; a negative delta makes onStartCommand
    	// use the preferences.
    	Intent intent = new Intent(context,PurgeOlderBackupsService.class).putExtra(EXTRA_DELTA_TIME, delta);
		// startForegroundService from O onward matches the startForeground call in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
		else context.startForegroundService(intent);
	}
    
    /**
     * -1 makes the run follow the preferences and the backup-service-enabled setting.
     */
    public static void startService(Context context) { startService(context, -1); }
    
    public static void stopService(Context context) { context.stopService(new Intent(context, PurgeOlderBackupsService.class)); }
    
    /**
     * Requires both a handler with a live owner and the system's report that the service is
     * running.
     */
    public static boolean isRunning(Context context) { return (PurgeOlderBackupsService.iHandler != null) && PurgeOlderBackupsService.iHandler.hasOwner() && ServiceUtilities.isRunning(context, PurgeOlderBackupsService.class); }
    
    public static void onBootCompleted(Context context) {
        // Starts the service through the same alarm key 10 minutes after boot.
        EnhancedAlarmsReceiver.scheduleAtTime(context, PurgeOlderBackupsService.class.getName(), null, System.currentTimeMillis() + START_SERVICE_AFTER_BOOT_DELAY);
    }
    
    public static void onMyPackageReplaced(Context context) {
		EnhancedAlarmsReceiver.scheduleAtTime(context, PurgeOlderBackupsService.class.getName(), null, System.currentTimeMillis() + START_SERVICE_AFTER_PACKAGE_REPLACED_DELAY);
    }
}
