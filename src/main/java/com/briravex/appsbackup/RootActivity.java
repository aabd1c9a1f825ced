/*
 * Base activity that owns a lazily created root shell and tracks whether root permission was
 * granted. connect() starts the connector task when no shell is connected or connecting, and the
 * task reports back through onRootPermissionsGranted or onRootPermissionsDenied. The granted flag
 * is read from the launching intent and returned in the result intent on finish, so it passes
 * between activities of this kind. The shell is disconnected in onDestroy.
 */
package com.briravex.appsbackup;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.ShellProcess;

public class RootActivity extends AppCompatActivity implements ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	public static final String EXTRA_ROOT_PERMISSIONS_RECEIVED = "root-permissions-received";
	
    private ShellProcess iShellProcess;
    private boolean iRootPermissionsReceived;
    private int iResultCode;
    private Intent iResultIntent;

    public RootActivity() {
    	iResultCode = RESULT_OK;
    	iShellProcess = null;
    	iResultIntent = null;
    	iRootPermissionsReceived = false;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The flag is taken from the intent only when the extra is present, otherwise it stays
    	// false.
    	if ((getIntent() != null) && (getIntent().hasExtra(EXTRA_ROOT_PERMISSIONS_RECEIVED))) iRootPermissionsReceived = getIntent().getBooleanExtra(EXTRA_ROOT_PERMISSIONS_RECEIVED, false);
    }
    
    protected void onDestroy() {
    	disconnect();
    	super.onDestroy();
	}
    
    public void finish() {
    	// A result intent is created when none was set, so the root flag is always returned with
    	// the result code.
    	if (iResultIntent == null) iResultIntent = new Intent();
    	iResultIntent.putExtra(EXTRA_ROOT_PERMISSIONS_RECEIVED, iRootPermissionsReceived);
    	setResult(iResultCode, iResultIntent);
    	super.finish();
    }
    
    public void setActivityResult(int resultCode, Intent data) { 
    	iResultCode = resultCode;
    	iResultIntent = data;
    }
    
    /**
     * Clears any earlier result intent; finish then builds a fresh one.
     */
    public void setActivityResult(int resultCode) { setActivityResult(resultCode, null); }
    
    public synchronized ShellProcess getShellProcess() {
    	// The shell is created on first use, in root-required mode, and kept for the activity's
    	// lifetime.
    	if (iShellProcess == null) iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
    	return iShellProcess;
    }
    
    /**
     * Returns null until the shell is connected.
     */
    public ShellProcess.ShellProcessExecutor getShellProcessExecutor() { return (isConnected()?getShellProcess().getShellProcessExecutor():null); }
	
	public void onRootPermissionsGranted(ShellProcess shellProcess) { 
		iRootPermissionsReceived = true;
		// The options menu is rebuilt so items that depend on root access update.
		invalidateOptionsMenu();
	}
	
	public void onRootPermissionsDenied() { 
		iRootPermissionsReceived = false;
		invalidateOptionsMenu();
	}

	public boolean areRootPermissionsReceived() { return iRootPermissionsReceived; }
	public void setRootPermissionsReceived(boolean received) { iRootPermissionsReceived = received; }
	
	public synchronized boolean isConnected() { return ((iShellProcess != null) && (iShellProcess.isConnected())); }
	public synchronized boolean isConnecting() { return ((iShellProcess != null) && (iShellProcess.isConnecting())); } 
	
	public synchronized boolean isConnectedOrConnecting() { return (isConnecting() || (isConnected())); }
	
	public void connect() {
		// Does nothing while a connection already exists or is in progress, so repeated calls from
		// onResume start at most one task.
		if (!isConnectedOrConnecting()) ShellProcess.RootShellProcessConnectorTask.start(getShellProcess(), this);
	}
	
    public synchronized void disconnect() { if (iShellProcess != null) iShellProcess.disconnect(); }
}
