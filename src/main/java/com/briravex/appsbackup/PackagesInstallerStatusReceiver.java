/*
 * Shows the outcome of an app install. It handles status broadcasts from committed
 * PackageInstaller sessions and the synthetic success or failure broadcasts from InstallApp, under
 * one action. A pending-user-action status opens the installer's confirmation screen; any other
 * status shows a done or failed toast.
 */
package com.briravex.appsbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import com.briravex.utilities.LogUtilities;

public class PackagesInstallerStatusReceiver extends BroadcastReceiver {
	public static final String ACTION_PACKAGE_INSTALLER_STATUS = PackagesInstallerStatusReceiver.class.getName() + ".PACKAGE_INSTALLER_STATUS";
	
	@Override
    public void onReceive(Context context, Intent intent) {
        LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
        if (ACTION_PACKAGE_INSTALLER_STATUS.equals(intent.getAction())) {
        	// A broadcast without a status extra counts as failure.
        	int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        	LogUtilities.show(this, String.format("Package installer status: %d", status));
        	// The installer hands over its confirmation screen, which the user must see to go on.
        	if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) context.startActivity(((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        	else Toast.makeText(context, (status == PackageInstaller.STATUS_SUCCESS)?R.string.action_done:R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
        }
    }
}
