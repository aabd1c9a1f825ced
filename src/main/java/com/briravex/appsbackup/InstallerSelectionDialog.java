/*
 * Reinstalls an app from one or more package files. reinstallApp passes the case of exactly one
 * file to the system installer through a view intent, and does the same for any list before
 * Lollipop. Otherwise it shows a dialog that lets the user choose between the platform
 * PackageInstaller session API and root shell "pm install-*" commands. The chosen method runs on
 * its own thread in InstallApp. Failures and the shell path's success are reported as broadcasts
 * to PackagesInstallerStatusReceiver, and the session path's commit result reaches the same
 * receiver through a pending intent.
 */
package com.briravex.appsbackup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.Session;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ShellProcess.RootMode;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerSelectionDialog extends AlertDialog implements View.OnClickListener {
	private String iPackageName;
	private List<String> iPathNames;
	
	public InstallerSelectionDialog(Activity activity, String packageName, List<String> pathNames) {
		super(activity);
		init(packageName, pathNames);
		LogUtilities.show(this, "Class created");
	}
	
	/**
	 * Inflates the dialog body, wires both installer buttons to onClick and keeps the package name
	 * and file list for the install thread.
	 */
	public void init(String packageName, List<String> pathNames) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.installer_selection_dialog, null, false);
		
		layout.findViewById(R.id.use_pi_installer).setOnClickListener(this);
		layout.findViewById(R.id.use_pm_installer).setOnClickListener(this);
		
		iPackageName = packageName;
		iPathNames = pathNames;
		setView(layout);
	}
	
	@Override
	public void onClick(View v) {
		Toast.makeText(getContext(), R.string.please_wait, Toast.LENGTH_LONG).show();
		dismiss();
		// Installing does file and shell I/O, so it runs off the UI thread. Any view other than
		// the session-installer button selects the pm path.
		new Thread(new InstallApp(getContext(), (v.getId() == R.id.use_pi_installer) ? InstallApp.USE_PI_INSTALLER : InstallApp.USE_PM_INSTALLER, iPackageName, iPathNames)).start();
	}
	
	public static void reinstallApp(Activity activity, String packageName, List<String> pathNames, int requestCode) {
		// Multi-file (split) sets need session installs, available from Lollipop on. A single file
		// goes straight to the system installer.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (pathNames.size() != 1)){
    		InstallerSelectionDialog dialog = new InstallerSelectionDialog(activity, packageName, pathNames);
    		dialog.setTitle(R.string.select_an_option);
    		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    		dialog.show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Main.getUriFromFile(activity, new File(pathNames.get(0))), "application/vnd.android.package-archive");
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The request code lets the calling activity see the installer's result in its own
			// onActivityResult.
			activity.startActivityForResult(intent, requestCode);
		}
	}
	
	// Wraps a value in single quotes so the shell takes it literally
	private static String quoteForShell(String value) {
		// For example, /sdcard/it's.apk becomes '/sdcard/it'\''s.apk': the quote is closed, an
		// escaped quote is added and quoting reopens.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Performs the install on a worker thread using the mode chosen in the dialog, with the
	 * context, package name and file list captured at click time.
	 */
	private class InstallApp implements Runnable {
		private static final int USE_PI_INSTALLER = 1;
		private static final int USE_PM_INSTALLER = 2;
		
		final private Context iContext;
		final private int iMode;
		final private String iPackageName;
		final private List<String> iPathNames;
		
		InstallApp(Context context, int mode, String packageName, List<String> pathNames) {
			iContext = context;
			iMode = mode;
			iPackageName = packageName;
			iPathNames = pathNames;
		}
		
		private Context getContext() { return iContext; }
		
		/**
		 * Sends the same action and status extra that the session installer delivers, so one
		 * receiver shows the toast for both install paths.
		 */
		private void showMessage(boolean successful) {
			getContext().sendBroadcast(new Intent(getContext(), PackagesInstallerStatusReceiver.class)
					.setAction(PackagesInstallerStatusReceiver.ACTION_PACKAGE_INSTALLER_STATUS)
					.putExtra(PackageInstaller.EXTRA_STATUS, successful?PackageInstaller.STATUS_SUCCESS:PackageInstaller.STATUS_FAILURE));
		}
		
		/**
		 * Needs root. It creates a pm session, streams each file into it, then commits. Any error
		 * output, missing output or exception aborts the install, abandons an open session and
		 * reports failure.
		 */
		private void reinstallAppUsingPackageManager() {
			try {
				ShellProcess shell = new ShellProcess(getContext(), RootMode.ROOT_REQUIRED);
	        	if (shell.connect()) {
	        		try {
	        			ShellProcessExecutor executor = shell.getShellProcessExecutor();
	        			String sessionId = null;
	        			executor.execute("pm install-create -r");
	        			String error = executor.getErrorOutput();
	        			// Any text on standard error is treated as failure, even if the command
	        			// might have succeeded.
	        			if (error != null) throw new Exception(error);
	        			String output = executor.getStandardOutput();
	        			if (output == null) throw new Exception("no output received");
	        			// The whole output must end in bracketed digits. For example, "Success:
	        			// created install session [1234]" gives session id "1234".
	        			Matcher sessionIdMatcher = Pattern.compile("^.*\\[(\\d+)\\]$").matcher(output);
	        			if (! sessionIdMatcher.matches()) throw new Exception(String.format("'%s' doesn't follows required pattern", output));
	        			sessionId = sessionIdMatcher.group(1);
	        			try {
		        			for (String pathName : iPathNames) {
		            			// Example: cat '/x/base.apk' | pm install-write -S 52000 1234
		            			// 'base.apk' -. The -S size is the file length, so pm knows how
		            			// many bytes to read from stdin.
		            			executor.execute(String.format("cat %s | pm install-write -S %d %s %s -", quoteForShell(pathName), new File(pathName).length(), sessionId, quoteForShell(FileUtilities.getFileName(pathName))));
		            			error = executor.getErrorOutput();
		            			if (error != null) throw new Exception(error);
		        			}
	        				executor.execute(String.format("pm install-commit %s", sessionId));
	            			error = executor.getErrorOutput();
	            			if (error != null) throw new Exception(error);
	            			// Clearing the id marks the commit as done, so the finally block does
	            			// not abandon a committed session.
	            			sessionId = null;
		        			showMessage(true);
	        			} finally {
	        				if (sessionId != null) executor.execute(String.format("pm install-abandon %s", sessionId));
	        			}
	        		} finally {
	        			// The root shell is closed whatever happened inside, including after an
	        			// abandon.
	        			shell.disconnect();
	        		}
        		} else throw new Exception("can't execute startup shell command");
			} catch (Exception e) {
				LogUtilities.show(InstallerSelectionDialog.class, e);
				showMessage(false);
			}
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private boolean writeAppToSession(Session session, String pathName) throws Exception {
			InputStream in = new FileInputStream(new File(pathName));
            try {
                OutputStream out = session.openWrite(FileUtilities.getFileName(pathName), 0, new File(pathName).length());
                if (out == null) return false;
                try {
                    byte[] buffer = new byte[65536];
                    int c;
                    while ((c = in.read(buffer)) > 0) out.write(buffer, 0, c);
                    session.fsync(out);
                } finally {
                	out.close();
                }
            } finally {
                in.close();
            }
            return true;
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private void reinstallAppUsingPackageInstaller() {
			try {
				PackageInstaller packageInstaller = getContext().getPackageManager().getPackageInstaller();
	            final SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
	            params.setAppPackageName(iPackageName);
	            
	            int sessionId = packageInstaller.createSession(params);
	            // A non-positive id is treated as a failed creation and falls through to the
	            // failure message.
	            if (sessionId > 0) {
	            	boolean committed = false;
		            try {
			            Session session = packageInstaller.openSession(sessionId);
			            try {
			            	boolean error = false;
				            for (String pathName : iPathNames) {
				            	if (! writeAppToSession(session, pathName)) {
				            		error = true;
				            		break;
				            	}
				            }
			                if (! error) {
			                	// The system reports commit progress and the final status to the
			                	// receiver through this pending broadcast. FLAG_UPDATE_CURRENT
			                	// reuses request code 101 across installs.
			                	session.commit(PendingIntent.getBroadcast(getContext(), 101, new Intent(getContext(), PackagesInstallerStatusReceiver.class).setAction(PackagesInstallerStatusReceiver.ACTION_PACKAGE_INSTALLER_STATUS), PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
			                	committed = true;
			                }
		                } finally {
		                	session.close();
		                }
		            } finally {
	            		// Runs on a write failure or an exception, so no uncommitted session is
	            		// left behind.
	            		if (! committed) packageInstaller.abandonSession(sessionId);
		            }
		            // A committed install returns without a message, because the receiver will
		            // report the real result.
		            if (committed) return;
	            }
			} catch (Exception e) {
				LogUtilities.show(InstallerSelectionDialog.class, e);
			}
			showMessage(false);
		}
		
		@Override
		public void run() {
			if (iMode == USE_PI_INSTALLER) reinstallAppUsingPackageInstaller();
			else reinstallAppUsingPackageManager();
		}
	}
}
