/*
 * Acts as the launcher entry. It reads the saved entry-point preference, resolves "last visited"
 * to the entry stored under last-visited-entry-point, and opens either the apps backup screen or
 * the data backup screen. It then starts the purge service and finishes itself.
 */
package com.briravex.appsbackup;

import android.app.Activity;

import com.briravex.appsbackup.apps.PurgeOlderBackupsService;

public class MainActivity extends Activity {
	@Override
	protected void onResume() {
        super.onResume();
    	String preference = ApplicationPreferences.getString(this, "entry-point", ApplicationPreferences.ENTRY_POINT_DEFAULT);
    	if (ApplicationPreferences.ENTRY_POINT_LAST_VISITED.equals(preference))
    		preference = ApplicationPreferences.getString(this, "last-visited-entry-point", ApplicationPreferences.ENTRY_POINT_DEFAULT);
        // Only the apps-backup value opens the apps screen; every other value opens the data
        // screen.
        if (ApplicationPreferences.ENTRY_POINT_APPS_BACKUP.equals(preference)) Main.getInstance().startActivity(com.briravex.appsbackup.apps.MainActivity.class);
        else Main.getInstance().startActivity(com.briravex.appsbackup.data.MainActivity.class);
        // Turns off the transition so this activity is not seen on screen.
        overridePendingTransition(0, 0);
        
        PurgeOlderBackupsService.startService(this);
        finish();
    }
}
