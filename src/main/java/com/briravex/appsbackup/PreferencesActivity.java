/*
 * Hosts the preference fragments in a single container and tracks the visible one by the back
 * stack entry name, which is also its tag. Menu, option and activity result calls are forwarded to
 * that fragment, and root permission outcomes refresh its root preference. Root access is
 * requested on each resume until granted, through RootActivity. The registration flow in
 * onPromoCodeEnterRequired can need a permission request and then an account chooser first. Those
 * detours re-enter it through onRequestPermissionsResult and onActivityResult, and a static flag
 * keeps whether dismissing the dialog should finish the activity.
 */
package com.briravex.appsbackup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends RootActivity {
	public static final int FLAG_APPS_BACKUP_PREFERENCES = 0x00000001;
	public static final int FLAG_DATA_BACKUP_PREFERENCES = 0x00000002;

	public static final String EXTRA_TYPE = "type";
	/**
	 * Request codes: the first for the runtime permission dialog, the second for the account
	 * chooser result.
	 */
	private static final int REQUEST_ACCOUNT_PERMISSION = 101;
	private static final int GET_ACCOUNTS = 102;
	
	/**
	 * Static so that the value passed to onPromoCodeEnterRequired survives the permission and
	 * chooser round trips, which call it again with this stored value.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;
	
	private PreferencesActivityBroadcastReceiver iReceiver;
	private AdLoadedListener iAdLoadedListener;

	public interface RootPreferencesFragment {
		public void setGotRootPermissionsPreferenceAvailability();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
		Fragment fragment = new MainPreferencesFragment();
		// Each fragment is tagged and back-stacked under its class name. getCurrentFragmentName
		// relies on this to find the visible fragment. A recreated activity gets its fragments
		// back from the saved state.
		if (savedInstanceState == null) getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		iReceiver = new PreferencesActivityBroadcastReceiver(this);
		LogUtilities.show(this, "Class created");
		iAdLoadedListener = new AdLoadedListener(this);
		// Stamps when settings were last opened, and the activity result is set to RESULT_OK in
		// advance for whatever finish reports.
		ApplicationPreferences.putLong(this, "last-settings-update-time", System.currentTimeMillis());
		setActivityResult(RESULT_OK);
    }
	
    protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		// Root access is asked for again on every resume until it has been granted.
		if (!areRootPermissionsReceived()) connect();
		// Enabling the receiver also refreshes ad visibility, so a pro state change made while
		// paused takes effect here.
		iReceiver.enable();
	}
       
	@Override
	protected void onPause() {
		iReceiver.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	public void recreateCurrentFragment() {
		try {
			// Makes a new instance of the visible fragment's class through its no-argument
			// constructor, pops the old entry and pushes the new one under the same tag. Failures
			// are only logged.
			Fragment fragment = getFragmentManager().findFragmentByTag(getCurrentFragmentName()).getClass().newInstance();
			getFragmentManager().popBackStack();
			getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
	}
	
	public void onBackPressed() {
		// At one entry the activity finishes instead of popping, so the container is never left
		// empty.
		if (getFragmentManager().getBackStackEntryCount() <= 1) finish();
		else getFragmentManager().popBackStack();
	}
	
	public String getCurrentFragmentName() {
		// Requires at least one back stack entry; the top entry's name is the visible fragment's
		// tag.
		return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button behaves as back; other items go to the visible fragment.
		if (item.getItemId() != android.R.id.home) getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
		else onBackPressed();
		return true;
	}
	
	@Override
	public void onRootPermissionsGranted(final ShellProcess shellProcess) {
		super.onRootPermissionsGranted(shellProcess);
		Fragment fragment = getFragmentManager().findFragmentByTag(getCurrentFragmentName());
		if (fragment instanceof RootPreferencesFragment) ((RootPreferencesFragment) fragment).setGotRootPermissionsPreferenceAvailability();
		// The shell is closed right after the grant is recorded; only the flag kept by
		// RootActivity remains.
		shellProcess.disconnect();
	}
	
	@Override
	public void onRootPermissionsDenied() {
		super.onRootPermissionsDenied();
		Fragment fragment = getFragmentManager().findFragmentByTag(getCurrentFragmentName());
		if (fragment instanceof RootPreferencesFragment) ((RootPreferencesFragment) fragment).setGotRootPermissionsPreferenceAvailability();
	}
	
	private PreferencesActivity getActivity() {
		return this;
	}
	
	private void getAccounts() {
		// On Android O and later, opens the system chooser limited to Google accounts; its result
		// comes back under GET_ACCOUNTS. Older versions go straight to the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null,null, null), GET_ACCOUNTS);
		else onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
	}
	
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only a granted account permission continues the flow; a denial ends it without a
    	// message.
    	if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && (PermissionUtilities.permissionGranted(this, android.Manifest.permission.GET_ACCOUNTS))) getAccounts();
    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_ACCOUNTS) {
    		// A chosen account restarts the flow, which now finds it available. Other results go
    		// to Main first, then to the visible fragment if Main does not handle them.
    		if (resultCode == RESULT_OK) onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
    	}else if (!Main.getInstance().onActivityResult(requestCode, resultCode, data))
    		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
	}
	
	public static void onPromoCodeEnterRequired(final Activity activity, boolean terminateAppIfPromoCodeVerificationDialogDismissed) {
		iTerminateAppIfPromoCodeVerificationDialogDismissed = terminateAppIfPromoCodeVerificationDialogDismissed;
		// Three outcomes: request the permission, open the account chooser when no account is
		// available on O and later, or show the dialog. Only the last sets showDialog to true at
		// the end.
		boolean showDialog = true;
		if (!PermissionUtilities.permissionGranted(activity, android.Manifest.permission.GET_ACCOUNTS)) {
			PermissionUtilities.requestPermission(activity, android.Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
			showDialog = false;
		}else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activity instanceof PreferencesActivity)) {
			Main.getInstance().clearRegistrationData();
			String[] accounts = Main.getInstance().getRegistrationAvailableAccounts();
			if ((accounts == null) || (accounts.length == 0)) {
				((PreferencesActivity) activity).getAccounts();
				showDialog = false;
			}
		}
		if (showDialog) {
			final RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
			// When dismissing must finish the activity, the dialog cannot be cancelled by back or
			// outside touch.
			if (terminateAppIfPromoCodeVerificationDialogDismissed) dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface i, int which) {
					ApplicationPreferences.putString(activity, "pro-account", dialog.getAccount());
					ApplicationPreferences.putString(activity, "pro-key", dialog.getKey());
					// The account and key are saved before the check, so validation reads them
					// from preferences. On an invalid key the dialog stays open, because
					// RegistrationDialog routes the positive click here instead of
					// auto-dismissing.
					boolean valid = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, valid?R.string.registration_key_is_valid:R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
		    		if (valid) {
		    			i.dismiss();
		    			// Recreation reloads the preferences so they reflect the new registration
		    			// state.
		    			if (activity instanceof PreferencesActivity) activity.recreate();
		    		}
		    	}
		    });
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface i, int which) {
		    		// Reads the static flag at click time, so a later call to
		    		// onPromoCodeEnterRequired can change this outcome.
		    		if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
		    	}
		    });
		    dialog.show();
		}
	}

	private class PreferencesActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public PreferencesActivityBroadcastReceiver(Context context) { super(context); }
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-applies ad visibility whenever the pro version state changes.
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
		}
		
		public void enable() {
			super.enable(new String[]{InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED});
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
		}
	}
}
