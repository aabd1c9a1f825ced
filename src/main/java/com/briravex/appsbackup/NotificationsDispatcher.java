/*
 * Handles broadcasts sent from notification actions. The only action with an effect removes the
 * preference whose key is given in the "name" extra; every other action, including DO_NOTHING, is
 * only logged.
 */
package com.briravex.appsbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class NotificationsDispatcher extends BroadcastReceiver {
	/**
	 * Action for notification taps that should have no effect. onReceive has no branch for it, so
	 * it is only logged.
	 */
	public static final String ACTION_DO_NOTHING = NotificationsDispatcher.class.getName() + ".DO_NOTHING";
	
	public static final String EXTRA_NAME = "name";
	public static final String ACTION_REMOVE_SETTINGS_VALUE = NotificationsDispatcher.class.getName() + ".REMOVE_SETTINGS_VALUE";
	
	@Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LogUtilities.show(this, "Received event " + action);
        
        if (ACTION_REMOVE_SETTINGS_VALUE.equals(action)) {
        	ApplicationPreferences.removeKey(context, intent.getStringExtra(EXTRA_NAME));
        }
    }
}
