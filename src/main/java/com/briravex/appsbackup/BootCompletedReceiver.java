/*
 * On boot completion, clears the stored license verification time and lets four services set
 * themselves up again through their static onBootCompleted calls; any other action is only logged.
 */
package com.briravex.appsbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.appsbackup.apps.MainService;
import com.briravex.appsbackup.apps.PackagesMonitorService;
import com.briravex.appsbackup.apps.PurgeOlderBackupsService;
import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			ApplicationPreferences.removeKey(context, "last-license-verification-time");
			MainService.onBootCompleted(context);
			// Fully qualified because it is a different class from the imported MainService in the
			// apps package.
			com.briravex.appsbackup.data.MainService.onBootCompleted(context);
			PurgeOlderBackupsService.onBootCompleted(context);
			PackagesMonitorService.onBootCompleted(context);
		}
	}
}
