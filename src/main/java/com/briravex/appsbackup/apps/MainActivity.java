/*
 * Shows the apps tracked for APK backup, each with its latest backup state, alongside a switch
 * that turns the automatic backup service on or off, a sidebar, and option and context menus. Each
 * resume calls initialize(), which enables the broadcast receiver. The receiver, together with
 * menu actions and service broadcasts, calls reloadItems(), whose ItemsLoaderTask reads the app
 * table newest-first on a worker thread, builds cards, headers and a footer, and swaps them into
 * the list adapter on the UI thread. The cached flags iServiceEnabled and iBackupFolderSet are
 * shared with the cards, which read them to decide their visibility. iUserSelectedItem must be set
 * before the context menu opens, because the menu callbacks read it.
 */
package com.briravex.appsbackup.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.appsbackup.AdLoadedListener;
import com.briravex.appsbackup.AdsUtilities;
import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.BypassedAppsFragment;
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.HistoryActivity;
import com.briravex.appsbackup.InAppPurchaseObserver;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.PreferencesActivity;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.RemoveAppFromListDialog;
import com.briravex.appsbackup.RootActivity;
import com.briravex.appsbackup.SideBarListItem;
import com.briravex.appsbackup.cards.ApplicationListItem;
import com.briravex.appsbackup.cards.ApplicationNotConfigured;
import com.briravex.appsbackup.cards.RootPermissionsNeeded;
import com.briravex.appsbackup.cards.Static;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own switch through onCheckedChanged and to its list's scroll state through
 * onScrollStateChanged; both listeners are registered in onCreate.
 */
public class MainActivity extends RootActivity implements CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener {
	/**
	 * Request codes for startActivityForResult; only PREFERENCES_ACTIVITY gets handling of its own
	 * in onActivityResult.
	 */
	private static final int PREFERENCES_ACTIVITY = 101;
	private static final int HISTORY_ACTIVITY = 102;
	private static final int INSTALL_APP_ACTIVITY = 103;
	
	/**
	 * Preference that, once true, skips the warning dialog shown before opening an app's history.
	 */
	private static final String HIDE_HISTORY_POSSIBLY_INCOMPLETE_MESSAGE_KEY = "hide-history-possibly-incomplete-message-for-apps-backup";
	
	/**
	 * Preference flipped by the "display recent backups first" menu item; it decides both the sort
	 * order and which headers the loader adds.
	 */
	private static final String SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_KEY = "show-recently-updated-apps-before-other-apps";
	private static final boolean SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_DEFAULT = true;
	
	/**
	 * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
	 */
	private static final long RECENT_BACKUP_DELTA = 259200000L; // 3 days
	/**
	 * Lower and upper bounds, in days, offered by the purge-older-backups dialog.
	 */
	private static final int PURGE_DAYS_MIN = 5;
	private static final int PURGE_DAYS_MAX = 60;
	
	private SideBarEventsCapturer iSideBarEventsCapturer;
	private EnhancedArrayAdapter iSideViewAdapter, iListAdapter;
	private ItemsLoaderTask iItemsLoaderTask = null;
	private Switch iSwitch;
	private AdLoadedListener iAdLoadedListener;
	private InterstitialAd iInterstitialAd;
	/**
	 * Stored timestamps cached when this activity was created; initialize() compares them with the
	 * current stored values to detect settings changes or data restores made elsewhere.
	 */
	private long iLastSettingsUpdateTime, iLastAppDataRestoreTime;
	/**
	 * Cached copies of preference state, read by card visibility, menu building and the switch
	 * handler; they are refreshed in initialize() and again in ItemsLoaderTask.onPostExecute.
	 */
	private boolean iBackupFolderSet, iServiceEnabled;
	private MainActivityBroadcastReceiver iReceiver;
	/**
	 * Item the context menu acts on; showContextMenu sets it before the menu opens, and
	 * onCreateContextMenu and onContextItemSelected read it.
	 */
	private MonitorizedApplicationListItem iUserSelectedItem;
	/**
	 * First visible position seen on the previous scroll-state change. It starts at -1, and after
	 * a reload it is set to Integer.MAX_VALUE so that the next check takes the "at top or scrolled
	 * up" branch.
	 */
	private int iLastFirtVisibleItem = -1;
	/**
	 * Last seen "last-app-table-update-time". Because it starts at 0, the first initialize() with
	 * a non-zero stored value reports a change and forces a reload.
	 */
	private long iLastAppTableUpdateTime = 0;
	/**
	 * Static, so that isVisible() can be asked without an instance; true only between onResume and
	 * onPause.
	 */
	private static boolean iVisible = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_with_sidebar);
		setTitle(R.string.apps_backup_activity_name);
		// Registers this instance as the current activity; onDestroy unregisters it, and onResume
		// registers it again.
		Main.getInstance().setCurrentActivity(this);
        
		DrawerLayout layout = (DrawerLayout) findViewById(R.id.main_layout);
		// Keeps the capturer so that onPostCreate, onBackPressed and onOptionsItemSelected can
		// reach the drawer toggle.
		layout.addDrawerListener(iSideBarEventsCapturer = new SideBarEventsCapturer(this, layout, R.string.app_name, R.string.app_name));
		
		iSideViewAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.sidebar_list_item });
		// Three sidebar entries: this screen, the data backup screen and the global preferences.
		iSideViewAdapter.add(new SideBarListItem(iSideViewAdapter, iSideBarEventsCapturer, getString(R.string.apps_backup_activity_name), getString(R.string.apps_backup_activity_description), com.briravex.appsbackup.apps.MainActivity.class));
    	iSideViewAdapter.add(new SideBarListItem(iSideViewAdapter, iSideBarEventsCapturer, getString(R.string.data_backup_activity_name), getString(R.string.data_backup_activity_description), com.briravex.appsbackup.data.MainActivity.class));
    	iSideViewAdapter.add(new SideBarListItem(iSideViewAdapter, iSideBarEventsCapturer, getString(R.string.global_preferences_activity_name), getString(R.string.global_preferences_activity_description), com.briravex.appsbackup.PreferencesActivity.class));
		((ListView) findViewById(R.id.side_view)).setAdapter(iSideViewAdapter);
		
		// The adapter is given every layout its items can use: the fixed cards, the list header,
		// the app rows and the footer.
		setListAdapter(iListAdapter = new EnhancedArrayAdapter(this, new int[] {
        		R.layout.root_permissions_needed,
				R.layout.application_configuration_not_executed_message_list_item,
				R.layout.no_monitorized_applications_found_message,
				R.layout.monitorized_applications_list_header,
				R.layout.monitorized_application,
				R.layout.monitorized_applications_list_footer
        }));
		// Over-scroll mode is recomputed on each scroll-state change; onScroll itself does
		// nothing.
		getListView().setOnScrollListener(this);
		
		(iSwitch = (Switch) findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
		// iServiceEnabled is assigned before setChecked, so if setChecked fires the listener,
		// onCheckedChanged sees equal values and does no work.
		iServiceEnabled = ApplicationPreferences.getBoolean(this, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT);
		iSwitch.setChecked(iServiceEnabled);

		// The folder counts as configured whenever the preference lookup returns a non-null value.
		iBackupFolderSet = (ApplicationPreferences.getAppsBackupFolder(this) != null);
		
		iReceiver = new MainActivityBroadcastReceiver(this);
	    
	    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	    StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));

       	ApplicationPreferences.putString(this, "last-visited-entry-point", ApplicationPreferences.ENTRY_POINT_APPS_BACKUP);
		
		// A bulk backup that is already running keeps the progress dialog up;
		// ItemsLoaderTask.onEnded will not hide it while that service runs.
		if (BackupAllInstalledAppsService.isRunning(this)) ProgressDialogViewer.show(this, R.string.working);
		
		// Paired with MainService.onActivityShowed in onDestroy.
		MainService.onShowingActivity(this);
		
		iLastSettingsUpdateTime = ApplicationPreferences.getLong(this, "last-settings-update-time", 0);
		iLastAppDataRestoreTime = ApplicationPreferences.getLong(this, "last-app-data-restore-time", 0);
		
		iAdLoadedListener = new AdLoadedListener(this);
		// The interstitial is loaded once here and refreshed after each use in showPreferences and
		// showHistory.
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);

		LogUtilities.show(this, "Class created");
		
		// Call with the opposite state to force the switch text and colors to be initialized
		onCheckedChanged(iSwitch, ! iSwitch.isChecked());
    }
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer toggle icon with the drawer state once the activity has been restored.
		iSideBarEventsCapturer.syncState();
	}
	
    @Override
	protected void onDestroy() {
		// Disabling the receiver also cancels any running ItemsLoaderTask.
		iReceiver.disable();
		disconnect();
		Main.getInstance().unsetCurrentActivity(this);
		MainService.onActivityShowed(this);
		ProgressDialogViewer.hide(this);
		AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initialize() runs on every resume, so changes made in other screens are picked up when
		// the user returns.
		iVisible = true;
		AdsUtilities.resumeAds(this);
		Main.getInstance().setCurrentActivity(this);
		initialize();
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		iVisible = false;
		super.onPause();
	}
	
	/**
	 * Does nothing unless Main.checkRunnable allows it. It then enables the receiver and, if the
	 * stored settings time moved, resyncs the switch, folder flag, menu and list, and may start
	 * the service or reload.
	 */
	private void initialize() {
		if (Main.getInstance().checkRunnable(this)) {
			// Java evaluates the left operand first, so the old cached value is compared with the
			// freshly read one while the cache is updated. For example, cached 0 and stored 500
			// give true, and the cache becomes 500.
			iReceiver.enable(iLastAppTableUpdateTime != (iLastAppTableUpdateTime = ApplicationPreferences.getLong(this, "last-app-table-update-time", 0)));
			if (iLastSettingsUpdateTime != ApplicationPreferences.getLong(this, "last-settings-update-time", 0)) {
				boolean start = false;
				iLastSettingsUpdateTime = ApplicationPreferences.getLong(this, "last-settings-update-time", 0);
				iServiceEnabled = ApplicationPreferences.getBoolean(this, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT);
				// Passing the switch's own state makes the handler compare it with the newly read
				// iServiceEnabled; on a mismatch it resets the switch and repaints the colours.
				onCheckedChanged(iSwitch, iSwitch.isChecked());
				iBackupFolderSet = (ApplicationPreferences.getAppsBackupFolder(this) != null);
				iListAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();
				// Starts the service only when a folder is set, the service is enabled and
				// getNextAlarm() reports no future alarm.
				if (iBackupFolderSet && iServiceEnabled && getNextAlarm() == 0L) {
					MainService.startService(this);
					start = true;
				}
				// When this call started the service, the reload is left to the
				// ACTION_SERVICE_ENDED broadcast; a changed data-restore time still forces an
				// immediate reload.
				if ((! start && iBackupFolderSet) || iLastAppDataRestoreTime != ApplicationPreferences.getLong(this, "last-app-data-restore-time", 0)) {
					reloadItems(true);
					iLastAppDataRestoreTime = ApplicationPreferences.getLong(this, "last-app-data-restore-time", 0);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer before leaving the activity.
		if (iSideBarEventsCapturer.isOpened()) iSideBarEventsCapturer.hide();
		else super.onBackPressed();
	}
	
	/**
	 * Cancels any earlier load so that only the newest task's results count; a cancelled task's
	 * onEnded is ignored by the identity check in onReloadItemsEnded.
	 */
	private void reloadItems(boolean pShowProgressDialog) {
		if (iItemsLoaderTask != null) iItemsLoaderTask.cancel(true);
    	AsyncTaskUtilities.execute(iItemsLoaderTask = new ItemsLoaderTask(pShowProgressDialog));
	}
	
	/**
	 * Ignores tasks other than the current one. Setting the position to MAX_VALUE makes the forced
	 * idle scroll check treat the list as being at its top, and refreshing the menu re-enables the
	 * refresh item.
	 */
	private void onReloadItemsEnded(ItemsLoaderTask pItemsLoaderTask) {
		if (iItemsLoaderTask == pItemsLoaderTask) {
			iItemsLoaderTask = null;
			iLastFirtVisibleItem = Integer.MAX_VALUE;
			onScrollStateChanged(getListView(), SCROLL_STATE_IDLE);
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Looked up by id on every call rather than cached.
	 */
	public ListView getListView() {
		return ((ListView) findViewById(R.id.list));
	}
	
	public void setListAdapter(ListAdapter pAdapter) {
		getListView().setAdapter(pAdapter);
	}
	
	@Override
	public void onRequestPermissionsResult (int pRequestCode, String[] pPermissions, int[] pGrantResults) {
		// Re-runs initialize() only when Main reports that it handled the permission result.
		if (Main.getInstance().onRequestPermissionsResult(this, pRequestCode, pPermissions, pGrantResults)) initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		getMenuInflater().inflate(R.menu.apps_main_activity, pMenu);
		// Buy is shown only to users who have not paid and only when a purchase is possible.
		pMenu.findItem(R.id.buy_it).setVisible(! Main.getInstance().hasPayedFor() && Main.getInstance().canBuyProVersion());
		// Bulk backup is offered only when neither backup service is running, root has been
		// granted and a backup folder exists.
		pMenu.findItem(R.id.backup_apps).setVisible(! BackupAllInstalledAppsService.isRunning(this) && ! MainService.isRunning(this) && areRootPermissionsReceived() && iBackupFolderSet);
		// Refresh is disabled while a load or the backup service is running; invalidateOptionsMenu
		// calls re-evaluate this.
		pMenu.findItem(R.id.refresh_list).setEnabled(iItemsLoaderTask == null && ! MainService.isRunning(this));
		pMenu.findItem(R.id.display_recent_backups_first).setChecked(ApplicationPreferences.getBoolean(this, SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_KEY, SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_DEFAULT));
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
    	// The drawer toggle gets the first chance to consume the item; every item is reported as
    	// handled.
    	if (! iSideBarEventsCapturer.onOptionsItemSelected(pItem)) {
	    	switch (pItem.getItemId()) {
	    		case R.id.share_it :
	    			Main.getInstance().shareIt(this);
	    			break;
	    		case R.id.select_apps_to_backup :
	    			doSelectAppsToBeBackuped();
	    			break;
	    		case R.id.backup_all_installed_applications :
	    			doBackupAllInstalledApps();
	    			break;
	    		case R.id.refresh_list :
   					reloadItems(true);
	    			break;
	    		case R.id.display_recent_backups_first :
	    			toggleDisplayRecentBackupsFirst();
	    			break;
	    		case R.id.purge_older_backups_now :
	    			purgeOlderBackupsNow();
	    			break;
	    		case R.id.buy_it :
	    			buyProVersion();
	    			break;
	    		case R.id.preferences :
	    			showPreferences();
	    			break;
	    	}
    	}
    	return true;
    }

	@Override
	public void onScrollStateChanged(AbsListView pView, int pScrollState) {
		// Over-scroll stays enabled unless the list is at its top, or was scrolled upward, while
		// adapter item 0 is something other than the "no apps" message or the list header; in that
		// case over-scroll is turned off.
		int firstVisibleItem = pView.getFirstVisiblePosition(), modifiedOverScrollMode = View.OVER_SCROLL_ALWAYS;
		if ((firstVisibleItem == 0) || (firstVisibleItem < iLastFirtVisibleItem)) {
			EnhancedListItem item = iListAdapter.getItem(0);
			if (item != null) {
				int layout = item.getLayout();
				if ((layout != R.layout.no_monitorized_applications_found_message) &&
					(layout != R.layout.monitorized_applications_list_header)) modifiedOverScrollMode = View.OVER_SCROLL_NEVER;
			}
		}
		getListView().setOverScrollMode(modifiedOverScrollMode);
		iLastFirtVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScroll(AbsListView pView, int pFirstVisibleItem, int pVisibleItemCount, int pTotalItemCount) {}
	
	private void buyProVersion() {
		Main.getInstance().buyProVersion(this);
	}
	
	private void purgeOlderBackupsNow() {
		// Purging is a paid feature; other users get the premium dialog instead.
		if (! Main.getInstance().hasPayedFor()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.is_a_pro_feature), null);
		else {
			// The interval runs from PURGE_DAYS_MIN to PURGE_DAYS_MAX days, and the checkbox
			// chooses to purge everything except the last backup.
			SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.purge_older_backups_description), 0, PURGE_DAYS_MIN, PURGE_DAYS_MAX, new String [] { getString(R.string.days_name) }, 0, true, getString(R.string.purge_all_backups_except_last_one), false);
			dialog.setTitle(R.string.purge_older_backups_now);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface pDialog, int pWhich) {
					SelectTimeIntervalDialog dialog = (SelectTimeIntervalDialog) pDialog;
					// For example, 7 days gives 7 × 86,400,000 = 604,800,000 ms. With the checkbox
					// ticked, the service receives 0 instead.
					long delta = dialog.getValue() * DateUtils.DAY_IN_MILLIS, purgeDelta = (dialog.isChecked() ? 0L : delta);
		    		PurgeOlderBackupsService.startService(getActivity(), purgeDelta);
		    		ProgressDialogViewer.show(getActivity());
				}
			 });
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}	

	private void toggleDisplayRecentBackupsFirst() {
		// Flips the stored preference and reloads, because sort order and headers are decided only
		// inside the loader.
		ApplicationPreferences.putBoolean(this, SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_KEY, ! ApplicationPreferences.getBoolean(this, SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_KEY, SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_DEFAULT));
		reloadItems(true);
	}
	
	private void showPreferences() {
		// The preferences screen opens from onAdClosed, after the interstitial closes; the root
		// flag sent with it is read back in onActivityResult.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class).putExtra(PreferencesActivity.EXTRA_TYPE, PreferencesActivity.FLAG_APPS_BACKUP_PREFERENCES).putExtra("root-permissions-received", areRootPermissionsReceived()), PREFERENCES_ACTIVITY);
				AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
			}
	    });
	}
	
	/**
	 * Reached from a footer tap while an automatic backup is still scheduled.
	 */
	private void retryNow() {
		MainService.startService(this);
	}
	
	private void doBackupAllInstalledApps() {
		// The dialog's checkbox decides whether system apps are included and is passed straight to
		// the bulk service.
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.apps_backup_operation_will_take_a_few_minutes_confirmation_message), getString(R.string.include_system_apps), false);
		dialog.setTitle(R.string.warning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog, int pWhich) {
				BackupAllInstalledAppsService.startService(getBaseContext(), ((ShowMessageDialog) pDialog).isCheckChecked());
			}
		 });
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private void doSelectAppsToBeBackuped() {
		ApplicationsSelectionDialog dialog;
		// The "also back up data" checkbox is offered only when data backup has been configured.
		if (com.briravex.appsbackup.data.MainActivity.isConfigured(this)) dialog = new ApplicationsSelectionDialog(this, (List) null, false, getString(R.string.also_perform_data_backup), false);
		else dialog = new ApplicationsSelectionDialog(this, (List) null, false);
		dialog.setTitle(R.string.select_apps);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog, int pWhich) {
		    	ProgressDialogViewer.show(getActivity(), R.string.working);
				ApplicationsSelectionDialog dialog = (ApplicationsSelectionDialog) pDialog;
				// Requests an APK backup for each selected package. When the checkbox is ticked,
				// it also enables data backup for that package and sets the flag that forces a
				// data backup on the next run.
				for (String packageName : dialog.getSelection()) {
					MainService.onPackageBackupRequiredByUser(getBaseContext(), packageName);
	            	if (dialog.isChecked()) {
	            		com.briravex.appsbackup.data.MainService.setBackupEnabled(getBaseContext(), packageName);
	            		ApplicationPreferences.putBoolean(getBaseContext(), "force-data-backup-in-next-service-execution", true);
	            	}
				}
				// Reloads without showing a second progress dialog; the task's onEnded hides the
				// one shown above unless a bulk backup is running.
				reloadItems(false);
				MainService.startService(getBaseContext());
           		if (dialog.isChecked()) com.briravex.appsbackup.data.MainService.startService(getBaseContext());
			}		
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
		if (pIsChecked != iServiceEnabled) {
			if (pButtonView.isPressed()) {
				boolean enableable = iBackupFolderSet && areRootPermissionsReceived();
				// The service cannot be enabled without a folder and root. setChecked(false)
				// re-enters this method with a state equal to iServiceEnabled, which is false
				// here, so that nested call does nothing.
				if (pIsChecked && ! enableable) pButtonView.setChecked(false);
				else {
					iServiceEnabled = pIsChecked;
					ApplicationPreferences.putBoolean(this, "apps-backup-service-enabled", iServiceEnabled);
					// Cards that depend on the service preference re-evaluate their visibility.
					iListAdapter.notifyDataSetChanged();
					if (enableable && iServiceEnabled && getNextAlarm() == 0L) {
						MainService.startService(this);
					}
				}
			} else pButtonView.setChecked(iServiceEnabled);
			// The switch text, switch background, action bar and status bar all share the green or
			// red state colour.
			pButtonView.setText(iServiceEnabled ? R.string.auto_backup_apps_enabled : R.string.auto_backup_apps_disabled);
			int color = ColorUtilities.getColorFromResource(this, iServiceEnabled ? R.color.green : R.color.red); 
			pButtonView.setBackgroundColor(color);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
			StatusBarUtilities.setColor(this, color);
			
		}
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
		// Main gets the first chance at every result.
		if (! Main.getInstance().onActivityResult(pRequestCode, pResultCode, pIntent)) {
			switch (pRequestCode) {
				case PREFERENCES_ACTIVITY :
					// The preferences screen returns its own view of the root flag; the current
					// value is the fallback when the extra is absent.
					setRootPermissionsReceived(pIntent.getBooleanExtra("root-permissions-received", areRootPermissionsReceived()));
					break;
			}
		}
	}
	
	/**
	 * Registering only for the duration of openContextMenu limits the menu to explicit requests.
	 * The selected item is stored first because onCreateContextMenu reads it.
	 */
	private void showContextMenu(MonitorizedApplicationListItem pItem, View pView) {
		iUserSelectedItem = pItem;
		registerForContextMenu(pView);
		openContextMenu(pView);
		unregisterForContextMenu(pView);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu pMenu, View pView, ContextMenu.ContextMenuInfo pMenuInfo) {
		getMenuInflater().inflate(R.menu.monitorized_application, pMenu);
		pMenu.setHeaderTitle(R.string.options);
		// Each entry is shown only when it applies to the selected app.
		pMenu.findItem(R.id.execute_app).setVisible(iUserSelectedItem.isExecutable());
		pMenu.findItem(R.id.uninstall_updates).setVisible(iUserSelectedItem.isInstalled() && iUserSelectedItem.isUpdatedSystemApp());
		// Uninstall is offered for installed non-system apps, and for installed system apps that
		// have no updates when root has been granted.
		pMenu.findItem(R.id.uninstall_app).setVisible(iUserSelectedItem.isInstalled() && (! iUserSelectedItem.isSystemApp() || (areRootPermissionsReceived() && ! iUserSelectedItem.isUpdatedSystemApp())));
		pMenu.findItem(R.id.reinstall_app).setVisible(iUserSelectedItem.hasBackups());
		pMenu.findItem(R.id.share_it).setVisible(iUserSelectedItem.hasBackups());
        pMenu.findItem(R.id.show_play_store_card).setVisible(PackageManagerUtilities.isInstalledFromPlayStore(this, iUserSelectedItem.getPackageName(), true));
		super.onCreateContextMenu(pMenu, pView, pMenuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem pItem) {
		switch (pItem.getItemId()) {
			case R.id.reinstall_app :
				reinstallApp(iUserSelectedItem);
				break;
			case R.id.share_it :
				shareIt(iUserSelectedItem);
				break;
			case R.id.remove_from_list :
				removeFromList(iUserSelectedItem);
				break;
			case R.id.execute_app :
				iUserSelectedItem.execute();
				break;
			case R.id.uninstall_updates :
				iUserSelectedItem.uninstallUpdates();
				break;
			case R.id.uninstall_app :
				iUserSelectedItem.uninstallApp();
				break;
			case R.id.show_play_store_card :
				showPlayStoreCard(iUserSelectedItem);
				break;
		}
		return true;
	}
	
	@Override
	public void onRootPermissionsGranted(ShellProcess pShellProcess) {
		super.onRootPermissionsGranted(pShellProcess);
		iListAdapter.notifyDataSetChanged();
		// Once root is granted, the service is started if no future alarm is scheduled.
		if (getNextAlarm() == 0L) MainService.startService(getBaseContext());
	}
	
	@Override
	public void onRootPermissionsDenied() {
		super.onRootPermissionsDenied();
		iListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * No backups gives a toast and one backup installs directly. Several backups are listed by
	 * label in descending case-insensitive order, with a second list of values kept in the same
	 * order; for example, labels a, B, c show as c, B, a.
	 */
	private void reinstallApp(MonitorizedApplicationListItem pItem) {
		final MonitorizedApplicationListItem item = pItem;
		Map<String, String> availableBackups = pItem.getAvailableBackups();
		if ((availableBackups == null) || (availableBackups.isEmpty())) {
			Toast.makeText(this, R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
		} else if (availableBackups.size() == 1) {
			item.reinstallApp(availableBackups.values().iterator().next(), INSTALL_APP_ACTIVITY);
		} else {
			List<String> texts = new ArrayList<String>(availableBackups.keySet()), backups = new ArrayList<String>();
			Collections.sort(texts, new CompareStringsReverseOrder());
            for (String text : texts) backups.add(availableBackups.get(text));
			ListSelectionDialog dialog = new ListSelectionDialog(this, getString(R.string.select_the_backup_to_reinstall), texts, backups, null);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface pDialog, int pWhich) {
					item.reinstallApp(((ListSelectionDialog) pDialog).getSelected(), INSTALL_APP_ACTIVITY);
				}			
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}
	
	private void removeFromList(MonitorizedApplicationListItem pItem) {
		final MonitorizedApplicationListItem item = pItem;
		RemoveAppFromListDialog dialog = new RemoveAppFromListDialog(this, item.getPackageName());
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog, int pWhich) {
				iListAdapter.remove(item);
				MainService.onRemoveFromListRequested(getBaseContext(), item.getPackageName(), ((RemoveAppFromListDialog) pDialog).removeBackups());
				if (((RemoveAppFromListDialog) pDialog).addToBypassedAppsList()) BypassedAppsFragment.addToBypassedAppsList(getBaseContext(), item.getPackageName());
			}			
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * Allows several backups to be chosen. A single selection is shared as it is; several are
	 * packed into "<package>.tar" in the temp folder, relative to their common parent path. Any
	 * failure ends in a toast and a log entry.
	 */
	private void shareIt(MonitorizedApplicationListItem pItem) {
		final MonitorizedApplicationListItem item = pItem;
		Map<String, String> availableBackups = pItem.getAvailableBackups();
		if ((availableBackups == null) || (availableBackups.isEmpty())) {
			Toast.makeText(this, R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
		} else if (availableBackups.size() == 1) {
			item.shareIt(availableBackups.values().iterator().next());
		} else {
			List<String> texts = new ArrayList<String>(availableBackups.keySet()), backups = new ArrayList<String>();
			Collections.sort(texts, new CompareStringsReverseOrder());
            for (String text : texts) backups.add(availableBackups.get(text));
			ListSelectionDialog dialog = new ListSelectionDialog(this, getString(R.string.select_the_backup_to_share), texts, backups, null, false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface pDialog, int pWhich) {
					try {
						List<String> selectedBackups = ((ListSelectionDialog) pDialog).getSelection();
						if (selectedBackups.size() == 1) item.shareIt(selectedBackups.get(0));
						else {
							File tempFilePathname = new File(Main.getInstance().getTempFilesFolder(), String.format("%s.tar", item.getPackageName()));
							String commonParent = FileUtilities.getCommonPathname(selectedBackups);
							String [] commands = Main.getInstance().getShellCommands().getCreateTarCommand(tempFilePathname.getPath(), commonParent, selectedBackups.toArray(new String[selectedBackups.size()]));
							ShellProcess shellProcess = new ShellProcess(getBaseContext(), ShellProcess.RootMode.ROOT_NOT_NEEDED);
							if (! shellProcess.connect()) throw new Exception("Can't create shell process");
							ShellProcess.ShellProcessExecutor executor = shellProcess.getShellProcessExecutor();
							try {
								// Fails when execution reports false or when any error output was
								// produced; the shell is disconnected either way.
								if ((! executor.execute(commands)) || (executor.getErrorOutput() != null)) throw new Exception("Can't execute shell commands");
							} finally {
								shellProcess.disconnect();
							}
							item.shareIt(tempFilePathname.getPath());
						}
					} catch (Exception e) {
	    				Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
	    				LogUtilities.show(this, e);
					}
				}			
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}
	
	/**
	 * Returns 0 when both service alarms lie in the past, the earlier time when both lie in the
	 * future, and otherwise the one future time. For example, with now = 1000, alarms of 500 and
	 * 1500 give 1500, alarms of 1200 and 1500 give 1200, and alarms of 400 and 900 give 0.
	 */
	private long getNextAlarm() {
		long current = System.currentTimeMillis(), appsBackupTime = MainService.getNextAlarm(getBaseContext());
		long packagesMonitorServiceTime = PackagesMonitorService.getNextAlarm(getBaseContext());
		return ((appsBackupTime < current) && (packagesMonitorServiceTime < current)) ? 0L :
					((appsBackupTime > current) && (packagesMonitorServiceTime > current)) ? Math.min(appsBackupTime, packagesMonitorServiceTime) :
							((appsBackupTime > current) ? appsBackupTime : packagesMonitorServiceTime);
	}
	
	private void showPlayStoreCard(MonitorizedApplicationListItem pItem) {
		pItem.showPlayStoreCard();
	}
	
    public static boolean isVisible() {
		return iVisible;
	}
    
    /**
     * Lets anonymous listeners and inner classes reach this activity without MainActivity.this.
     */
    private MainActivity getActivity() {
    	return this;
    }
    
    /**
     * Sorts strings in descending order, ignoring case.
     */
    class CompareStringsReverseOrder implements Comparator<String> {
        public int compare(String pString1, String pString2) { return (pString2.compareToIgnoreCase(pString1)); }
    }
    
	/**
	 * Builds a complete new item list off the UI thread; the adapter is only replaced in
	 * onPostExecute, so the visible list never holds a partial list.
	 */
	private class ItemsLoaderTask extends AsyncTask<Void, Void, Void> {
		private final boolean iShowProgressDialog;
		private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
		/**
		 * Set in doInBackground; when false, onPostExecute shows the missing-shell-commands error.
		 */
		private boolean iAllShellCommandsExists;
		
		ItemsLoaderTask(boolean pShowProgressDialog) {
			// Cursor rows arrive newest first ("time DESC"). A removed-from-list or remove-from-list
			// state seen before any live row for a package marks it as dropped, and all of its
			// older rows are ignored. If a live row came first, the package stays listed.
			iShowProgressDialog = pShowProgressDialog;
		}
		
    	@Override
		protected void onPreExecute() {
    		// Runs on the UI thread before the background work starts.
    		if (iShowProgressDialog) ProgressDialogViewer.show(getActivity());
		}
    	
    	/**
    	 * Returns null when the database cannot be opened, the query returns no cursor, or an
    	 * exception occurs, and an empty list when there are no rows. For example, package A with
    	 * rows "removed, backup" is dropped, while package B with rows "backup, removed, older
    	 * backup" stays listed and receives both non-removal rows.
    	 */
    	private List<MonitorizedApplicationListItem> loadPackages() {
    		try {
    			Database db = new Database(getBaseContext(), false);
    			if (db.open()) {
    	    		Cursor cursor = null;
    	    		try {
    	    			if ((cursor = db.App.get(null, String.format("%s DESC", Database.AppTable.WHEN))) != null) {
    	    	    			Map<String, MonitorizedApplicationListItem> items = new HashMap<String, MonitorizedApplicationListItem>();
    	    					Map<String, Boolean> backuped = new HashMap<String, Boolean>();
    	    					cursor.moveToFirst();
    	    	    			// Stops reading as soon as the task is cancelled; a cancelled task
    	    	    			// never reaches onPostExecute.
    	    	    			while ((! cursor.isAfterLast()) && (! isCancelled())) {
    	    	    				String packageName = cursor.getString(Database.AppTable.PACKAGE_NAME_ORDER);
    	    	    				int state = cursor.getInt(Database.AppTable.STATE_ORDER);
    	    	    				if ((state == MainService.State.STATE_PACKAGE_REMOVED_FROM_LIST) || (MainService.State.isRemoveFromListRequested(state))) {
    	    	    					if (! items.containsKey(packageName)) backuped.put(packageName, true);
    	    	    				} else if (! backuped.containsKey(packageName)) {
    	    	    					// Older rows for an already listed package go to
    	    	    					// addInformationRow, which can fill in a backup path.
    	    	    					if (items.containsKey(packageName)) items.get(packageName).addInformationRow(cursor);
    	    	    					else items.put(packageName, new MonitorizedApplicationListItem(getActivity(), iListAdapter, cursor));
    	    	    				}
    	    					cursor.moveToNext();
    	    	    			}
    	    	    			return (new ArrayList<MonitorizedApplicationListItem>(items.values()));
    	    	    		}
    	    		} catch (Exception e) {
    	    			LogUtilities.show(this, e);
    	    		} finally {
    	    			// The cursor and database are closed on every path once opened, including
    	    			// after an exception.
    	    			if (cursor != null) cursor.close();
    	    			db.close();
    	    		}
    			}
    		} catch (Exception e) {
    			LogUtilities.show(this, e);
    		}
    		return (null);
    	}
    	
		@Override
		protected Void doInBackground(Void... pParameters) {
			// The assignment records whether shell commands exist; connect() is tried only when
			// they do and root has not been received yet.
			if (iAllShellCommandsExists = Main.getInstance().checkShellCommandsAvailability()) if (! areRootPermissionsReceived()) connect();
			// The three fixed cards are always added first; each one decides its own visibility at
			// display time.
			iItems.add(new ApplicationNotConfiguredListItem(iListAdapter));
			iItems.add(new RootPermissionsNeededListItem(iListAdapter));
			iItems.add(new NoMonitorizedApplications(iListAdapter));
            List<MonitorizedApplicationListItem> monitorized = loadPackages();
            // Without a readable database only the fixed cards are shown.
            if (monitorized == null) return (null);
            // Order packages
            boolean showRecentlyUpdatesFirst = ApplicationPreferences.getBoolean(getBaseContext(), SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_KEY, SHOW_RECENTLY_UPDATED_APPS_BEFORE_OTHER_APPS_DEFAULT);
            Collections.sort(monitorized, showRecentlyUpdatesFirst ? new MonitorizedApplicationsComparatorByNameButRecentlyUpdatedFirst() : new MonitorizedApplicationsComparatorByName());
            // Count recently updated packages
            int count = 0;
            // Only rows already marked recent by addInformationRow are counted.
            for (MonitorizedApplicationListItem item : monitorized) if (item.isUpdatedRecently()) count++;
            // Add fixed items
            if (showRecentlyUpdatesFirst && (count > 0)) iItems.add(new MonitorizedApplicationsListHeaderItem(iListAdapter, R.plurals.recently_backuped_apps, true, false));
            else iItems.add(new MonitorizedApplicationsListHeaderItem(iListAdapter, R.plurals.listed_apps, true, true, R.plurals.recently_backuped_apps));
            if (showRecentlyUpdatesFirst && (count > 0)) {
            	// The recent-first sort puts every recent app at the front, so removing count
            	// items from index 0 takes exactly those. For example, 2 recent and 3 other apps
            	// give a header, 2 apps, a second header, 3 apps and the footer.
            	while (count > 0) { iItems.add(monitorized.remove(0)); count--; }
                if (! monitorized.isEmpty()) iItems.add(new MonitorizedApplicationsListHeaderItem(iListAdapter, R.plurals.not_recently_backuped_apps, false, true));
            }
            iItems.addAll(monitorized);
            iItems.add(new MonitorizedApplicationsListFooterItem(iListAdapter));
			return (null);
		}
		
		/**
		 * Hides the progress dialog unless a bulk backup keeps it needed, then reports completion;
		 * this runs for both finished and cancelled tasks.
		 */
		private void onEnded() {
			if (! BackupAllInstalledAppsService.isRunning(getBaseContext())) ProgressDialogViewer.hide(getActivity());
			onReloadItemsEnded(this);
		}
		
		@Override
		protected void onPostExecute(Void pParameters) {
			if (! iAllShellCommandsExists) Main.getInstance().showShellCommandsAvailabilityErrorMessage(getActivity());
			// Refreshes the cached flags on the UI thread before the reload, so the cards'
			// isVisible checks see current values.
			iServiceEnabled = ApplicationPreferences.getBoolean(getBaseContext(), "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT);
			iBackupFolderSet = (ApplicationPreferences.getAppsBackupFolder(getBaseContext()) != null);
    		iListAdapter.reload(iItems);
			onEnded();
		}
		
		@Override
    	protected void onCancelled() {
    		super.onCancelled();
			onEnded();
		}
	}
	
	private class RootPermissionsNeededListItem extends RootPermissionsNeeded {
		RootPermissionsNeededListItem(EnhancedArrayAdapter pAdapter) {
			// Card tied to the apps-backup-service-enabled preference, with a message specific to
			// app backup.
			super(getActivity(), pAdapter, "apps-backup-service-enabled", ApplicationPreferences.APPS_BACKUP_SERVICE_ENABLED_DEFAULT, R.string.service_is_enabled_but_needs_root_permissions_message_for_apps_backup);
		}
	}

	private class ApplicationNotConfiguredListItem extends ApplicationNotConfigured {
		ApplicationNotConfiguredListItem(EnhancedArrayAdapter pAdapter) {
			super(getActivity(), pAdapter);
		}
		
		@Override
		public boolean isVisible() { return (! iBackupFolderSet); }
		
		@Override
		protected void onShowPreferencesRequired() { showPreferences(); }
	}
	
	private class NoMonitorizedApplications extends Static {
		NoMonitorizedApplications(EnhancedArrayAdapter pAdapter) {
			super(pAdapter, R.layout.no_monitorized_applications_found_message);
		}
		
		@Override
		public boolean isVisible() { return ! iAdapter.exists(MonitorizedApplicationListItem.class, false); }
	}
	
	private class MonitorizedApplicationsListHeaderItem extends Static {
		private final int iTitle;
		/**
		 * Index 0 says whether the title counts recent apps; index 1 says whether it counts the
		 * others.
		 */
		private final boolean[] iTitleCountTypes;
		/**
		 * A plural resource for the secondary recent-count line; 0 hides that line.
		 */
		private final int iRecentlyUpdates;
		
		MonitorizedApplicationsListHeaderItem(EnhancedArrayAdapter pAdapter, int pTitle, boolean pRecentlyBackupedAppsCount, boolean pOthersCount) {
			this(pAdapter, pTitle, pRecentlyBackupedAppsCount, pOthersCount, 0);
		}
		
		MonitorizedApplicationsListHeaderItem(EnhancedArrayAdapter pAdapter, int pTitle, boolean pRecentlyBackupedAppsCount, boolean pOthersCount, int pRecentlyUpdates) {
			super(pAdapter, R.layout.monitorized_applications_list_header);
			iTitle = pTitle;
			iTitleCountTypes = new boolean [] { pRecentlyBackupedAppsCount, pOthersCount };
			iRecentlyUpdates = pRecentlyUpdates;
		}

		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			// Counts are taken from the adapter each time the view is bound, so they follow
			// removals such as removeFromList.
			int recentlyUpdatesCount = 0, othersCount = 0;
			for (EnhancedListItem _item : iAdapter.getItems(MonitorizedApplicationListItem.class, false)) {
				if (((MonitorizedApplicationListItem) _item).isUpdatedRecently()) recentlyUpdatesCount++;
				else othersCount++;
			}
			int count = 0;
			if (iTitleCountTypes[0]) count += recentlyUpdatesCount;
			if (iTitleCountTypes[1]) count += othersCount;
			// The count serves both to pick the plural form and as the format argument.
			if (iTitle != 0) ((TextView) pView.findViewById(R.id.title)).setText(getResources().getQuantityString(iTitle, count, count));
			pView.findViewById(R.id.title).setVisibility(iTitle == 0 ? View.GONE : View.VISIBLE);
			if (iRecentlyUpdates != 0) ((TextView) pView.findViewById(R.id.recently_updates)).setText(getResources().getQuantityString(iRecentlyUpdates, recentlyUpdatesCount, recentlyUpdatesCount));
			pView.findViewById(R.id.recently_updates).setVisibility(iRecentlyUpdates == 0 ? View.GONE : View.VISIBLE);
		}
			
		@Override
		public boolean isVisible() {
			// The header hides itself when every group it counts is empty.
			int count = 0, recentlyUpdatesCount = 0, othersCount = 0;
			for (EnhancedListItem _item : iAdapter.getItems(MonitorizedApplicationListItem.class, false)) {
				if (((MonitorizedApplicationListItem) _item).isUpdatedRecently()) recentlyUpdatesCount++;
				else othersCount++;
			}
			if (iTitleCountTypes[0]) count += recentlyUpdatesCount;
			if (iTitleCountTypes[1]) count += othersCount;
			return (count > 0);
		}
	}
	
	private class MonitorizedApplicationsComparatorByNameButRecentlyUpdatedFirst implements Comparator<MonitorizedApplicationListItem> {
		@Override
		public int compare(MonitorizedApplicationListItem pItem1, MonitorizedApplicationListItem pItem2) {
			// Recent apps sort before the rest; within each group, labels compare without regard
			// to case.
			if (pItem1.isUpdatedRecently()) return (pItem2.isUpdatedRecently() ? pItem1.getLabel().compareToIgnoreCase(pItem2.getLabel()) : -1);
			else if (pItem2.isUpdatedRecently()) return (1);
			return (pItem1.getLabel().compareToIgnoreCase(pItem2.getLabel()));
		}
	}

	private class MonitorizedApplicationsComparatorByName implements Comparator<MonitorizedApplicationListItem> {
		@Override
		public int compare(MonitorizedApplicationListItem pItem1, MonitorizedApplicationListItem pItem2) {
			return (pItem1.getLabel().compareToIgnoreCase(pItem2.getLabel()));
		}
	}
	
	private class MonitorizedApplicationListItem extends ApplicationListItem {
		/**
		 * state, size and when come from the newest row. pathname holds the first readable backup
		 * path found among storing-backup rows, and recently is derived from that same row.
		 */
		private int state;
		private long size;
		private String pathname = null, when;
		private boolean recently = false;
		
		@SuppressWarnings("deprecation")
		protected MonitorizedApplicationListItem(RootActivity pActivity, EnhancedArrayAdapter pAdapter, Cursor pCursor) {
			super(pActivity, pAdapter, pCursor.getString(Database.AppTable.PACKAGE_NAME_ORDER), PackageManagerUtilities.getApplicationInfo(pActivity, pCursor.getString(Database.AppTable.PACKAGE_NAME_ORDER)));
			state = pCursor.getInt(Database.AppTable.STATE_ORDER);
			size = pCursor.getLong(Database.AppTable.SIZE_ORDER);
			// The row's time is formatted once here for display.
			when = DateTimeUtilities.getStringDateTime(getBaseContext(), pCursor.getLong(Database.AppTable.WHEN_ORDER)); 
			addInformationRow(pCursor);
		}
		
		public void addInformationRow(Cursor pCursor) {
			// Only the first qualifying row sets pathname, and that is the newest because rows
			// arrive newest first. If the newest row's file is missing or unreadable, the next
			// older row with a readable file is used.
			if (MainService.State.isStoringBackup(pCursor.getInt(Database.AppTable.STATE_ORDER)) && (pathname == null)) {
				String _pathname = pCursor.getString(Database.AppTable.PATHNAME_ORDER);
				if (_pathname != null) {
					File file = new File(_pathname);
					if (file.exists() && file.canRead()) {
						pathname = _pathname;
						// Counts as recent only when the state is STATE_BACKUP_OK and the backup is
						// less than RECENT_BACKUP_DELTA old (3 days = 259200000 ms).
						recently = ((pCursor.getInt(Database.AppTable.STATE_ORDER) == MainService.State.STATE_BACKUP_OK) && ((System.currentTimeMillis() - pCursor.getLong(Database.AppTable.WHEN_ORDER)) < RECENT_BACKUP_DELTA));
					}
				}
			}
		}
		
		public boolean isUpdatedRecently() {
			return (recently);
		}
		
		public Map<String, String> getAvailableBackups() {
			return (MainService.getAvailableBackups(getBaseContext(), getPackageName()));
		}
		
		public boolean hasBackups() {
			return (pathname != null);
		}
		
		@Override
		protected Drawable loadIcon() {
			Drawable icon = super.loadIcon();
			// An app that is not installed gets an icon taken from its backup file.
			return (icon == null ? PackageManagerUtilities.getNotInstalledApplicationIcon(getBaseContext(), pathname) : icon);
		}

		@SuppressWarnings("deprecation")
		private void setTextAppearance(TextView pView, int pResourceId) {
			// Before API 23 (M), the overload that takes a Context is needed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) pView.setTextAppearance(getBaseContext(), pResourceId);
			else pView.setTextAppearance(pResourceId);
		}
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			// Recent backups are drawn in bold.
			setTextAppearance((TextView) pView.findViewById(R.id.title), recently ? R.style.boldText : R.style.normalText);
			((TextView) pView.findViewById(R.id.state)).setText(getString(R.string.state_and_date, MainService.State.toString(getBaseContext(), state), when));
			// A tap on the row body opens the history; other clicks are passed on to the parent
			// item.
			pView.findViewById(R.id.main_layout).setOnClickListener(this);
		}

		@Override
		public void onClick(View pView) {
			if (pView.getId() != R.id.main_layout) super.onClick(pView);
			else showHistory();
		}

		@Override
		protected void onShowContextMenuRequired(View pView) {
			showContextMenu(this, pView);
		}
		
		@Override
		public int getLayout() {
			return (R.layout.monitorized_application);
		}
		
		public void showPlayStoreCard() {
			showPlayStoreCard(getActivity());
		}
		
		public void showHistory() {
			// Unless the user has hidden it, a warning dialog comes first; both paths open
			// HistoryActivity only after the interstitial closes.
			if (! ApplicationPreferences.getBoolean(getBaseContext(), HIDE_HISTORY_POSSIBLY_INCOMPLETE_MESSAGE_KEY, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getBaseContext(), getString(R.string.history_possibly_incomplete_message), false);
	    		dialog.setTitle(R.string.warning);
	    		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pDialog, int pWhich) {
						if (((ShowMessageDialog) pDialog).isNotShowAnymoreChecked()) {
							ApplicationPreferences.putBoolean(getBaseContext(), HIDE_HISTORY_POSSIBLY_INCOMPLETE_MESSAGE_KEY, true);
							invalidateOptionsMenu();
						}
						AdsUtilities.showInterstitialAd(getActivity(), iInterstitialAd, new AdListener() {
							@Override
							public void onAdClosed() {
								startActivityForResult(new Intent(getBaseContext(), HistoryActivity.class).putExtra("type", "apps").putExtra("package-name", getPackageName()).putExtra("root-permissions-received", areRootPermissionsReceived()), HISTORY_ACTIVITY);
								AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
							}
						});
					}
		    	 });
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				AdsUtilities.showInterstitialAd(getActivity(), iInterstitialAd, new AdListener() {
					@Override
					public void onAdClosed() {
						startActivityForResult(new Intent(getBaseContext(), HistoryActivity.class).putExtra("type", "apps").putExtra("package-name", getPackageName()).putExtra("root-permissions-received", areRootPermissionsReceived()), HISTORY_ACTIVITY);
						AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
					}
				});
			}
		}
	}
	
	private class MonitorizedApplicationsListFooterItem extends Static implements View.OnClickListener {
		MonitorizedApplicationsListFooterItem(EnhancedArrayAdapter pAdapter) {
			super(pAdapter, R.layout.monitorized_applications_list_footer);
		}
		
		@Override
		public boolean isVisible() {
			// The footer is shown only when at least one app row exists.
			return (iAdapter.exists(MonitorizedApplicationListItem.class, false));
		}

		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			// With no future alarm the footer reports that backups are on time and ignores taps;
			// otherwise it shows the next run time and a tap starts the service now.
			long next = getNextAlarm();
			((TextView) pView.findViewById(R.id.when)).setText((next == 0L) ?
					MainActivity.this.getString(R.string.all_backups_are_on_time) :
					MainActivity.this.getString(R.string.next_automatic_backup_time, DateTimeUtilities.getStringDateTime(pContext, next)));
			pView.findViewById(R.id.main_layout).setOnClickListener((next == 0L) ? null : this);
		}
		
		@Override
		public void onClick(View pView) {
			if (pView.getId() == R.id.main_layout) retryNow();
		}
	}
	
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context pContext) {
			super(pContext);
		}

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// Purchase events update the ads or the menu, alarm changes rebind the views, service
			// start refreshes the menu, and a service end or package update reloads without a
			// progress dialog.
			String action = pIntent.getAction();
			LogUtilities.show(this, "Received event " + action);
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			} else if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action)) {
				invalidateOptionsMenu();
			} else if (MainService.ACTION_NEXT_ALARM_CHANGED.equals(action) || PackagesMonitorService.ACTION_NEXT_ALARM_CHANGED.equals(action)) {
				iListAdapter.notifyDataSetChanged();
			} else if (MainService.ACTION_SERVICE_STARTED.equals(action)) {
				invalidateOptionsMenu();
			} else if (MainService.ACTION_SERVICE_ENDED.equals(action)) {
				reloadItems(false);
			} else if (MainService.ACTION_PACKAGE_UPDATED.equals(action)) {
				reloadItems(false);
			} else if (BackupAllInstalledAppsService.ACTION_SERVICE_STARTED.equals(action)) {
				ProgressDialogViewer.show(getActivity(), R.string.working);
			}
		}
		
		public void enable(boolean pReloadApplicationsRequired) {
			super.enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
						 InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED,
						 MainService.ACTION_NEXT_ALARM_CHANGED,
						 MainService.ACTION_SERVICE_STARTED,
						 MainService.ACTION_SERVICE_ENDED,
						 PackagesMonitorService.ACTION_NEXT_ALARM_CHANGED,
						 BackupAllInstalledAppsService.ACTION_SERVICE_STARTED,
						MainService.ACTION_PACKAGE_UPDATED });
			// Reloads with progress when the list is empty or the app table changed, unless the
			// backup service is running; in that case its end broadcast triggers the reload later.
			if ((iListAdapter.isEmpty() || pReloadApplicationsRequired) && ! MainService.isRunning(getBaseContext())) reloadItems(true);
			else iListAdapter.notifyDataSetChanged();
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			invalidateOptionsMenu();
		}
		
		@Override
		public void disable() {
			// Cancels any pending load so that its items are not applied after the receiver stops;
			// onCancelled still runs onEnded.
			if (iItemsLoaderTask != null) iItemsLoaderTask.cancel(true);
			super.disable();
		}
	}
}
