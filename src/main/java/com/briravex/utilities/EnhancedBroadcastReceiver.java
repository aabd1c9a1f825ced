/*
 * Broadcast receiver that registers itself, through the context given at construction, for a set
 * of action names or intent filters, and remembers whether it is registered so that enable and
 * disable can be called repeatedly. Subclasses supply onReceive.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.List;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private Context iContext;
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
		iEnabled = false;
	}

	public boolean isEnabled() {
		return iEnabled;
	}
	
	public void enable(String[] intentsNames) {
		if (iEnabled == false) {
			// One registration per action name. While already enabled, enable does nothing, so a
			// second call's filters are ignored until disable runs.
			for (String current : intentsNames) iContext.registerReceiver(this, new IntentFilter(current));
			iEnabled = true;
		}
	}
	
	public void enable(List<IntentFilter> intentsFilters) {
		if (iEnabled == false) {
			for (IntentFilter filter : intentsFilters) iContext.registerReceiver(this, filter);
			iEnabled = true;
		}
	}
	
	public void enable(IntentFilter[] intentsFilters) {
		if (iEnabled == false) {
			for (IntentFilter filter : intentsFilters) iContext.registerReceiver(this, filter);
			iEnabled = true;
		}
	}
	
	public void disable() {
		if (iEnabled == true) {
			// A single unregisterReceiver drops every registration made by the enable call.
			iContext.unregisterReceiver(this);
			iEnabled = false;
		}
	}
}
