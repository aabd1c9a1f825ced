/*
 * Wraps the power service's wake locks: acquire creates and takes a lock in one call and returns
 * it for the caller to keep and later pass to release.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	public static PowerManager.WakeLock acquire(Context context, int levelAndFlags, String tag) {
		PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(levelAndFlags, tag);
		wakeLock.acquire();
		return wakeLock;
	}

	public static void release(PowerManager.WakeLock wakeLock) {
		// Releasing a lock that isn't held would throw, so an already released lock is left alone.
		if (wakeLock.isHeld()) wakeLock.release();
	}
}
