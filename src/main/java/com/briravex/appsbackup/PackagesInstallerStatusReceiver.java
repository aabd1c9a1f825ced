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
        	int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        	LogUtilities.show(this, String.format("Package installer status: %d", status));
        	if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) Toast.makeText(context, (status == PackageInstaller.STATUS_SUCCESS)?R.string.action_done:R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
        }
    }
}
