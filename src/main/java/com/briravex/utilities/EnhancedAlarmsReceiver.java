/*
 * Delivers named alarms to in-process observers through static registries. scheduleAtTime records
 * an AlarmData with an elapsedRealtime deadline and asks AlarmManager to broadcast back to this
 * receiver. When any broadcast arrives, every recorded alarm that is already due is removed, and
 * its action and object go to each observer registered for that action. If nothing was notified,
 * Main is told instead. Alarm records and observers live only in static lists guarded by their own
 * monitors, so a broadcast that arrives after those lists are emptied finds nothing to fire.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.appsbackup.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	/**
	 * Receives the action and the object given when scheduling, and is called while the observer
	 * list's lock is held.
	 */
	public interface EnhancedAlarmObserver {
		public void onAlarm(String action, Object extras);
	}

	/**
	 * Holds one observer with the actions it listens to, and addObserver keeps at most one such
	 * record per observer instance.
	 */
	private static class EnhancedAlarmObserverData {
		private final EnhancedAlarmObserver observer;
		private final List<String> actions;

		/**
		 * Unlike add, this copies the array as given, keeping any duplicates or nulls.
		 */
		EnhancedAlarmObserverData(EnhancedAlarmObserver observer, String[] actions) {
			this.actions = new ArrayList<String>();
			this.observer = observer;
			Collections.addAll(this.actions, actions);
		}

		public boolean observes(String action) {
			return this.actions.contains(action);
		}

		public void notify(String action, Object extras) {
			this.observer.onAlarm(action, extras);
		}

		public boolean add(String[] actions) {
			if (actions != null) {
				synchronized (this.actions) {
					for (String action : actions) {
						if (action != null && !this.actions.contains(action)) this.actions.add(action);
					}
				}
			}
			return(true);
		}

		/**
		 * Returns true once no actions remain, which tells removeObserver to drop the whole
		 * record.
		 */
		public boolean delete(String action) {
			synchronized (this.actions) {
				this.actions.remove(action);
				return(this.actions.isEmpty());
			}
		}
	}

	/**
	 * gid is unique per scheduling call and doubles as the PendingIntent request code, and when is
	 * an elapsedRealtime deadline.
	 */
	private static class AlarmData {
		public final int gid;
		public final String action;
		public final Object object;
		public long when;

		AlarmData(int gid, String action, Object object, long when) {
			this.gid = gid;
			this.action = action;
			this.object = object;
			this.when = when;
		}

		/**
		 * Distinct request codes keep each alarm's PendingIntent separate, so cancelling one
		 * leaves the others registered.
		 */
		private PendingIntent getPendingIntent(Context context) {
			Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
			intent.setAction(ACTION_ALARM_SCHEDULED);
			intent.putExtra(EXTRA_ACTION, this.action);
			intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, this.gid);
			return(PendingIntent.getBroadcast(context, this.gid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		@SuppressLint("InlinedApi")
		public void schedule(Context context) {
			// Exact alarms that also fire while idle need API 23, and plain exact alarms need API
			// 19. Otherwise, or when exact alarms are turned off, set is used and the platform may
			// defer the alarm.
			if (iSetExactAlarms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			} else if (iSetExactAlarms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			} else {
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			}
			// The logged wall-clock time adds the remaining elapsed offset to currentTimeMillis.
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)", iSetExactAlarms ? "exact" : "inexact", this.action, ((this.when - SystemClock.elapsedRealtime()) / 1000L), DateTimeUtilities.getTimeString(System.currentTimeMillis() + this.when - SystemClock.elapsedRealtime()), DateTimeUtilities.getNowString()));
		}

		public void cancel(Context context) {
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", this.action));
		}
	}

	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
	private static final String EXTRA_ACTION = "action";

	/**
	 * Both flags are read at each receive or schedule, so changing them affects only later calls.
	 */
	private static boolean iUseWakeLock = false;
	private static boolean iSetExactAlarms = true;
	private static final List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
	private static final List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
	/**
	 * This is incremented only while holding the iAlarmsData lock, so concurrent scheduling gets
	 * distinct ids.
	 */
	private static int iLastGID = 0;

	/**
	 * Notifies every observer listening for the action and returns whether at least one was
	 * notified.
	 */
	private static boolean onReceive(Context context, String action, Object object) {
		boolean sended = false;
		synchronized (iObservers) {
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event %s at %s", action, DateTimeUtilities.getNowString()));
			for (int i = iObservers.size()-1;i >= 0;i--) {
				EnhancedAlarmObserverData observer = iObservers.get(i);
				if (observer.observes(action)) {
					observer.notify(action, object);
					sended = true;
				}
			}
		}
		return(sended);
	}

	private static boolean onReceive(Context context, AlarmData data) {
		return(onReceive(context, data.action, data.object));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (iAlarmsData) {
			PowerManager.WakeLock wakeLock = null;
			if (iUseWakeLock) wakeLock = WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
			try {
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				boolean sended = false;
				long now = SystemClock.elapsedRealtime();
				// Fires every due alarm, not only the one this intent names, by comparing
				// deadlines with now. Iterating backwards keeps indices valid as entries are
				// removed.
				for (int i = iAlarmsData.size()-1;i >= 0;i--) if (iAlarmsData.get(i).when <= now) sended |= onReceive(context, iAlarmsData.remove(i));
				// Reached when no due alarm found an observer, for example when the list is empty.
				if (!sended) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) {
				LogUtilities.show(EnhancedAlarmsReceiver.class, e);
			} finally {
				if (wakeLock != null) WakeLockUtilities.release(wakeLock);
			}
		}
	}

	/**
	 * A null observer or null or empty actions are ignored. An observer already registered gets
	 * the new actions merged into its existing record.
	 */
	public static void addObserver(EnhancedAlarmObserver observer, String[] actions) {
		if (observer != null &&  actions != null && actions.length > 0) {
			synchronized (iObservers) {
				for (int i = iObservers.size()-1;i >= 0;i--) {
					EnhancedAlarmObserverData data = iObservers.get(i);
					if(data.observer == observer) {
						data.add(actions);
						return;
					}
				}
				iObservers.add(new EnhancedAlarmObserverData(observer, actions));
			}
		}
	}

	public static void addObserver(EnhancedAlarmObserver observer, String action) {
		addObserver(observer, new String[] { action });
	}

	/**
	 * Drops the record only when this removal leaves it with no actions.
	 */
	public static void removeObserver(EnhancedAlarmObserver observer, String action) {
		synchronized (iObservers) {
			for (int i = iObservers.size()-1;i >= 0;i--) {
				EnhancedAlarmObserverData data = iObservers.get(i);
				if(data.observer == observer && data.delete(action)) {
					iObservers.remove(i);
					break;
				}
			}
		}
	}

	public static void removeObserver(EnhancedAlarmObserver observer) {
		synchronized (iObservers) {
			// Stopping at the first match is enough because addObserver keeps one record per
			// observer.
			for (int i = iObservers.size()-1;i >= 0;i--) if(iObservers.get(i).observer == observer) {
				iObservers.remove(i);
				break;
			}
		}
	}

	public static void scheduleAtTime(Context context, String action, Object object, long time) {
		if (action != null) {
			// The wall-clock target becomes an elapsedRealtime deadline, so later clock changes do
			// not move the alarm. A time already past, for example 5 ms ago, notifies observers at
			// once on the caller's thread, and no alarm is recorded.
			long delay = (time - System.currentTimeMillis());
			if (delay < 0) onReceive(context, action, object);
			else {
				synchronized (iAlarmsData) {
					final AlarmData data = new AlarmData(++iLastGID, action, object, SystemClock.elapsedRealtime() + delay);
					iAlarmsData.add(data);
					data.schedule(context);
				}
			}
		}
	}

	public static void schedule(Context context, String action, Object object, long delay) {
		scheduleAtTime(context, action, object, System.currentTimeMillis() + delay);
	}

	public static void cancel(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size()-1;i >= 0;i--) {
				AlarmData data = iAlarmsData.get(i);
				// Stored actions are never null, so a null argument matches nothing.
				if (data.action.equals(action)) {
					iAlarmsData.remove(i);
					data.cancel(context);
				}
			}
		}
	}

	public static void cancel(Context context, String[] actions) {
		if (actions != null) for (String action : actions) cancel(context, action);
	}

	/**
	 * Checks only the in-memory list, not AlarmManager.
	 */
	public static boolean hasPendingAlarms(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size()-1;i >= 0;i--) if (iAlarmsData.get(i).action.equals(action)) return(true);
		}
		return(false);
	}

	public static void setUseWakeLocks(boolean use) {
		iUseWakeLock = use;
	}

	public static void setExactAlarms(boolean exact) {
		iSetExactAlarms = exact;
	}
}
