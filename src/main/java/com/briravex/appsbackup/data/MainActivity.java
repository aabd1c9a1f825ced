/*
 * Shows the installed apps in a list where the user ticks which apps get automatic data backup,
 * and switches the data backup service on or off. A background ItemsLoaderTask builds the list
 * from the package manager and the backup database's rows, then swaps it into iListAdapter on the
 * UI thread. A broadcast receiver, enabled on each resume and disabled on destroy, reloads the
 * list when the service ends or a package changes. The activity fields iServiceEnabled,
 * iBackupFolderSet and iBackupTimeSet are re-read from preferences at several points and drive the
 * switch colours, the setup card and the menu. iAppsCount and iUserSelectedItems drive the options
 * menu and the footer. Ticking an app calls MainService at once, and the row can move to keep its
 * sort order.
 */
package com.briravex.appsbackup.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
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
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.HistoryActivity;
import com.briravex.appsbackup.InAppPurchaseObserver;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.PreferencesActivity;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.RootActivity;
import com.briravex.appsbackup.SideBarListItem;
import com.briravex.appsbackup.cards.ApplicationListItem;
import com.briravex.appsbackup.cards.ApplicationNotConfigured;
import com.briravex.appsbackup.cards.RootPermissionsNeeded;
import com.briravex.appsbackup.cards.Static;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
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

public class MainActivity extends RootActivity implements CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener {
	/**
	 * Built from this class's name, so the action string is specific to this activity;
	 * onPackageUpdated sends it and the receiver answers it with a quiet reload.
	 */
	private static final String ACTION_ON_PACKAGE_UPDATED = MainActivity.class.getName() + ".ON_PACKAGE_UPDATED";
	
	/**
	 * Request codes that let onActivityResult tell a return from preferences apart from a return
	 * from history.
	 */
	private static final int PREFERENCES_ACTIVITY = 101;
	private static final String HIDE_BACKUP_WILL_TAKE_A_FEW_MINUTES_CONFIRMATION_MESSAGE_KEY = "hide-backup-will-take-a-few-minutes-confirmation-message";
	private static final int HISTORY_ACTIVITY = 102;
	/**
	 * Preference key read by loadPackages; when false, system apps are shown only if they already
	 * have a row in the backup database.
	 */
	private static final String DISPLAY_SYSTEM_APPS_KEY = "display-system-apps-for-data-backup";
	private static final boolean DISPLAY_SYSTEM_APPS_DEFAULT = true;
	/**
	 * When true, the loader sorts ticked apps first and each tick moves its row to match.
	 */
	private static final String DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_KEY = "display-apps-with-active-data-backup-first";
	private static final boolean DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_DEFAULT = true;
	private static final String EXTRA_SYSTEM_ACTION = "system-action";
	
	private Switch iSwitch;
	/**
	 * Cached value of the service-enabled preference; onCheckedChanged compares the switch state
	 * against it to decide whether anything changed.
	 */
	private boolean iServiceEnabled;
	private EnhancedArrayAdapter iListAdapter = null;
	private EnhancedArrayAdapter iSideViewAdapter;
	private SideBarEventsCapturer iSideBarEventsCapturer;
	/**
	 * Both must be true before the service may be started or the switch turned on; the
	 * not-configured card shows while either is false.
	 */
	private boolean iBackupFolderSet, iBackupTimeSet;
	private MainActivityBroadcastReceiver iReceiver;
	private AdLoadedListener iAdLoadedListener;
	private InterstitialAd iInterstitialAd;
	/**
	 * Preference timestamps seen last; initialize compares them with the stored values to detect
	 * changes made by other screens or by a restore.
	 */
	private long iLastSettingsUpdateTime, iLastAppDataRestoreTime;
	/**
	 * The loader that is currently running, or null; it is guarded by the synchronized reloadItems
	 * and onItemsLoadedTaskEnded.
	 */
	private ItemsLoaderTask iItemsLoaderTask = null;
	/**
	 * The row whose context menu is open; the context menu callbacks read it.
	 */
	private DeviceApplicationListItem iUserSelectedItem;
	/**
	 * iAppsCount is the number of app rows after the last load, and iUserSelectedItems is the
	 * number of ticked rows; setSelected keeps the second one up to date.
	 */
	private int iAppsCount, iUserSelectedItems;
	/**
	 * Position seen at the last scroll-state change; Integer.MAX_VALUE forces the top-of-list
	 * check after a load.
	 */
	private int iLastFirtVisibleItem = -1;
	/**
	 * Time of the last completed load in milliseconds, compared with the last restore time so that
	 * a restore made after it triggers a reload.
	 */
	private long iLastItemsReloadTime = 0l;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.list_with_sidebar);
    	setTitle(R.string.data_backup_activity_name);
    	// Registered again in onResume and removed in onDestroy.
    	Main.getInstance().setCurrentActivity(this);

		DrawerLayout layout = (DrawerLayout) findViewById(R.id.main_layout);
		layout.addDrawerListener(iSideBarEventsCapturer = new SideBarEventsCapturer(this, layout, R.string.app_name, R.string.app_name));

		// The layouts are the view types this adapter can inflate: the root card, the
		// not-configured card, the header, the app row and the footer, which matches the item
		// kinds the loader adds.
		iListAdapter = new EnhancedArrayAdapter(this, new int[] {
				R.layout.root_permissions_needed,
				R.layout.application_configuration_not_executed_message_list_item,
				R.layout.device_installed_application_list_header,
				R.layout.device_installed_application,
				R.layout.device_installed_application_list_footer });
		setListAdapter(iListAdapter);
		getListView().setOnScrollListener(this);

		iSideViewAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.sidebar_list_item });
		iSideViewAdapter.add(new SideBarListItem(iSideViewAdapter, iSideBarEventsCapturer,
				getString(R.string.apps_backup_activity_name),
				getString(R.string.apps_backup_activity_description),
				com.briravex.appsbackup.apps.MainActivity.class));
		iSideViewAdapter.add(new SideBarListItem(iSideViewAdapter, iSideBarEventsCapturer,
				getString(R.string.data_backup_activity_name),
				getString(R.string.data_backup_activity_description),
				com.briravex.appsbackup.data.MainActivity.class));
		iSideViewAdapter.add(new SideBarListItem(iSideViewAdapter, iSideBarEventsCapturer,
				getString(R.string.global_preferences_activity_name),
				getString(R.string.global_preferences_activity_description),
				PreferencesActivity.class));
		((ListView) findViewById(R.id.side_view)).setAdapter(iSideViewAdapter);

		// The switch listener is set before setChecked, but setChecked fires onCheckedChanged
		// without a press, and since the value equals iServiceEnabled nothing happens there.
		iSwitch = (Switch) findViewById(R.id.checkbox);
		iSwitch.setOnCheckedChangeListener(this);
		iServiceEnabled = ApplicationPreferences.getBoolean(this, "data-backup-service-enabled", ApplicationPreferences.DATA_BACKUP_SERVICE_ENABLED_DEFAULT);
		iSwitch.setChecked(iServiceEnabled);
		iBackupFolderSet = ApplicationPreferences.getAppsDataBackupFolder(this) != null;
		iBackupTimeSet = ApplicationPreferences.getString(this, "automatic-data-backup-time", ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT) != null;

		iReceiver = new MainActivityBroadcastReceiver(this);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		
		// Stores this screen as the last entry point visited.
		ApplicationPreferences.putString(this, "last-visited-entry-point", ApplicationPreferences.ENTRY_POINT_DATA_BACKUP);
		// Read here so that the first onResume sees no settings change; the first load then comes
		// from iReceiver.enable, because the adapter is still empty.
		iLastSettingsUpdateTime = ApplicationPreferences.getLong(this, "last-settings-update-time", 0l);
		iLastAppDataRestoreTime = ApplicationPreferences.getLong(this, "last-app-data-restore-time", 0l);
		
		MainService.onShowingActivity(this);
		iAdLoadedListener = new AdLoadedListener(this);
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
		LogUtilities.show(this, "Class created");
		// Passing the opposite of the switch state forces pNewCheckedValue to differ from
		// iServiceEnabled with no press, so onCheckedChanged only restores the switch and paints
		// the green or red text, action bar and status bar for the current state.
		onCheckedChanged(iSwitch, !iSwitch.isChecked());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		iSideBarEventsCapturer.syncState();
	}

	@Override
	protected void onDestroy() {
		// Disabling first also cancels a running loader, so that its results are not applied to a
		// destroyed activity.
		iReceiver.disable();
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
		AdsUtilities.resumeAds(this);
		Main.getInstance().setCurrentActivity(this);
		// initialize runs on every resume, including the first one after onCreate.
		initialize();
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	private void initialize() {
		// Does nothing until Main reports that the app may run; onRequestPermissionsResult calls
		// initialize again once permissions are granted.
		if (Main.getInstance().checkRunnable(this)) {
			// Asks for a reload when a data restore has happened after the last completed load, as
			// long as the service is not running.
			iReceiver.enable(ApplicationPreferences.getLong(getBaseContext(), "last-app-data-restore-time", 0l) > iLastItemsReloadTime);
			// Everything below runs only when another screen has saved settings since the last
			// check.
			if (iLastSettingsUpdateTime != (ApplicationPreferences.getLong(this, "last-settings-update-time", 0l))) {
				iLastSettingsUpdateTime = (ApplicationPreferences.getLong(this, "last-settings-update-time", 0l));
				iServiceEnabled = ApplicationPreferences.getBoolean(this, "data-backup-service-enabled", ApplicationPreferences.DATA_BACKUP_SERVICE_ENABLED_DEFAULT);
				// With no press, a switch that disagrees with the freshly read iServiceEnabled is
				// set back to it and repainted.
				onCheckedChanged(iSwitch, iSwitch.isChecked());
				iBackupFolderSet = ApplicationPreferences.getAppsDataBackupFolder(MainActivity.this) != null;
				iBackupTimeSet = ApplicationPreferences.getString(MainActivity.this, "automatic-data-backup-time", ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT) != null;
				iListAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();

				boolean launchedService = false;
				if (iBackupFolderSet && iBackupTimeSet && iServiceEnabled) {
					MainService.startService(this);
					launchedService = true;
				}
				// Java groups this as (service not started and folder set) or (restore time
				// changed), so a newer restore time forces a reload even when the service was just
				// started.
				if ((launchedService == false) && iBackupFolderSet ||
						iLastAppDataRestoreTime != (ApplicationPreferences.getLong(this, "last-app-data-restore-time", 0l))) {
					reloadItems(true);
					iLastAppDataRestoreTime = ApplicationPreferences.getLong(this, "last-app-data-restore-time", 0l);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (iSideBarEventsCapturer.isOpened()) {
			iSideBarEventsCapturer.hide();
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Cancels any running load before starting a new one, so only the newest task remains current;
	 * the progress dialog flag is passed on to the task.
	 */
	private synchronized void reloadItems(boolean pShowProgressDialog) {
		if (iItemsLoaderTask != null) iItemsLoaderTask.cancel(true);
		AsyncTaskUtilities.execute(iItemsLoaderTask = new ItemsLoaderTask(pShowProgressDialog));
	}
	
	/**
	 * Only the current task clears the field, so a cancelled older task that ends late cannot
	 * clear the reference to a newer one. Setting the last position to MAX_VALUE makes the scroll
	 * check below look at item 0 whatever the list position is.
	 */
	private synchronized void onItemsLoadedTaskEnded(ItemsLoaderTask pItemsLoaderTask) {
		if (iItemsLoaderTask == pItemsLoaderTask) {
			iItemsLoaderTask = null;
			iLastFirtVisibleItem = Integer.MAX_VALUE;
			onScrollStateChanged(getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * The list is found by id on each call instead of being cached.
	 */
	public ListView getListView() {
		return (ListView) findViewById(R.id.list);
	}

	public void setListAdapter(ListAdapter pAdapter) {
		getListView().setAdapter(pAdapter);
	}

	@Override
	public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
		if (Main.getInstance().onRequestPermissionsResult(this, pRequestCode, pPermissions, pGrantResults)) initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		getMenuInflater().inflate(R.menu.data_main_activity, pMenu);
		// The buy entry shows only when Main reports that nothing is paid yet and that purchase is
		// possible.
		pMenu.findItem(R.id.buy_it).setVisible(!Main.getInstance().hasPayedFor() && Main.getInstance().canBuyProVersion());
		// Manual backup needs the service idle, folder and time set, and at least one ticked app;
		// for example, with 0 ticked apps the item stays disabled.
		pMenu.findItem(R.id.start_backup_now).setEnabled(!MainService.isRunning(this) && iBackupFolderSet && iBackupTimeSet && (iUserSelectedItems != 0));
		pMenu.findItem(R.id.display_system_apps).setChecked(ApplicationPreferences.getBoolean(this, DISPLAY_SYSTEM_APPS_KEY, DISPLAY_SYSTEM_APPS_DEFAULT));
		pMenu.findItem(R.id.display_active_backups_first).setChecked(ApplicationPreferences.getBoolean(this, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_KEY, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_DEFAULT));
		// Select all hides once every row is ticked, and select none hides when none is ticked.
		// When both are hidden, for example with 0 apps, the selection submenu has no visible
		// items and hides as well.
		pMenu.findItem(R.id.select_all).setVisible(iUserSelectedItems < iAppsCount);
		pMenu.findItem(R.id.select_none).setVisible(iUserSelectedItems != 0);
		pMenu.findItem(R.id.selection).setVisible(pMenu.findItem(R.id.selection).getSubMenu().hasVisibleItems());
		// Refresh is disabled while a load runs or the service runs.
		pMenu.findItem(R.id.refresh_list).setEnabled((iItemsLoaderTask == null) && !MainService.isRunning(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		// The drawer toggle gets the item first; the switch below handles only the items it leaves
		// alone.
		if (! iSideBarEventsCapturer.onOptionsItemSelected(pItem)) {
			switch (pItem.getItemId()) {
			case R.id.refresh_list:
				reloadItems(true);
				break;
			case R.id.start_backup_now:
				startBackupNow();
				break;
			case R.id.display_system_apps:
				toggleDisplaySystemApps();
				break;
			case R.id.display_active_backups_first:
				toggleDisplayActiveBackupsFirst();
				break;
			case R.id.select_all:
				selectAll();
				break;
			case R.id.select_none:
				selectNone();
				break;
			case R.id.preferences:
				showPreferences();
				break;
			case R.id.buy_it:
				buyProVersion();
				break;
			case R.id.share_it:
				Main.getInstance().shareIt(this);
				break;
			}
		}
		return true;
	}

	@Override
	public void onScroll(AbsListView pView, int pFirstVisibleItem, int pVisibleItemCount, int pTotalItemCount) {
	}
	
	/**
	 * Over-scroll stays on, except when the list is at the top or has scrolled up and the
	 * adapter's first item is not the header (for example a message card), in which case it is
	 * turned off.
	 */
	@Override
	public void onScrollStateChanged(AbsListView pView, int pScrollState) {
		int firstVisibleItem = pView.getFirstVisiblePosition();
		boolean overScrollAllowed = true;
		if (firstVisibleItem == 0 || firstVisibleItem < iLastFirtVisibleItem) {
			EnhancedListItem item = iListAdapter.getItem(0);
			if (item != null) overScrollAllowed = (item.getLayout() == R.layout.device_installed_application_list_header);
		}
		getListView().setOverScrollMode(overScrollAllowed ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
		iLastFirtVisibleItem = firstVisibleItem;
	}

	@Override
	public void onRootPermissionsGranted(ShellProcess pShellProcess) {
		super.onRootPermissionsGranted(pShellProcess);
		iListAdapter.notifyDataSetChanged();
		// A zero next-alarm value is taken to mean that no run is scheduled, so the service is
		// started once root is granted.
		if (getNextAlarm() == 0) MainService.startService(getBaseContext());
	}

	@Override
	public void onRootPermissionsDenied() {
		super.onRootPermissionsDenied();
		// Refreshes the rows so that the root-permission card and the row options follow the new
		// state.
		iListAdapter.notifyDataSetChanged();
	}
	
	private void buyProVersion () {
		Main.getInstance().buyProVersion(this);
	}
	
	/**
	 * Preferences open only from the ad's onAdClosed callback, with the current root state passed
	 * along; the ad is then reloaded for next time.
	 */
	private void showPreferences() {
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class).putExtra(PreferencesActivity.EXTRA_TYPE, PreferencesActivity.FLAG_DATA_BACKUP_PREFERENCES).putExtra("root-permissions-received", areRootPermissionsReceived()), PREFERENCES_ACTIVITY);
				AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
			}
		});
	}

	private void startBackupNow() {
			// With the reminder turned off, the force-backup flag is set and the service is
			// started directly. Otherwise the same steps run from the dialog's accept button,
			// which can also store the flag that hides the reminder.
			if (ApplicationPreferences.getBoolean(this, HIDE_BACKUP_WILL_TAKE_A_FEW_MINUTES_CONFIRMATION_MESSAGE_KEY, false))  {
				ApplicationPreferences.putBoolean(this, MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
				ProgressDialogViewer.show(this, R.string.working);
				MainService.startService(this);
			} else {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.data_backup_operation_will_take_a_few_minutes_confirmation_message), false);
				dialog.setTitle(R.string.information);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface pDialog, int pWhich) {
							if (((ShowMessageDialog)pDialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getBaseContext(), HIDE_BACKUP_WILL_TAKE_A_FEW_MINUTES_CONFIRMATION_MESSAGE_KEY, true);
							ApplicationPreferences.putBoolean(getBaseContext(), MainService.FORCE_BACKUP_IN_NEXT_EXECUTION_KEY, true);
							ProgressDialogViewer.show(getActivity(), R.string.working);
							MainService.startService(getBaseContext());
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
					dialog.show();
			}
	}
	
	private void toggleDisplaySystemApps() {
		ApplicationPreferences.putBoolean(this, DISPLAY_SYSTEM_APPS_KEY, !ApplicationPreferences.getBoolean(this, DISPLAY_SYSTEM_APPS_KEY, DISPLAY_SYSTEM_APPS_DEFAULT));
		reloadItems(true);
	}

	private void toggleDisplayActiveBackupsFirst () {
		ApplicationPreferences.putBoolean(this, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_KEY, !ApplicationPreferences.getBoolean(this, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_KEY, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_DEFAULT));
		reloadItems(true);
	}

	/**
	 * Walks the adapter from its end toward index 0 and ticks each app row. setSelected enables
	 * backup in MainService and raises iUserSelectedItems for each row that changes; the menu and
	 * rows are refreshed afterwards.
	 */
	private void selectAll() {
		EnhancedListItem item;
		int i = iListAdapter.getCount();
		while (i >= 0) {
			if ((item = iListAdapter.getItem(i --)) instanceof ApplicationListItem) {
				((MainActivity.DeviceApplicationListItem) item).setSelected(true);
			}
		}
		invalidateOptionsMenu();
		iListAdapter.notifyDataSetChanged();
	}

	/**
	 * Mirror of selectAll: it unticks each app row, which disables its backup and lowers the
	 * count.
	 */
	private void selectNone() {
		EnhancedListItem item;
		int i = iListAdapter.getCount();
		while (i >= 0) {
			if ((item = iListAdapter.getItem(i --)) instanceof ApplicationListItem) {
				((MainActivity.DeviceApplicationListItem) item).setSelected(false);
			}
		}
		invalidateOptionsMenu();
		iListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Acts only when the requested value differs from iServiceEnabled. A user press that turns the
	 * service off is always accepted. Turning it on needs folder, time and root, or the switch is
	 * set back to off, and that second call is then a no-op because the value matches. A change
	 * made by code without a press is set back to iServiceEnabled. Either way the text and colours
	 * are repainted from iServiceEnabled.
	 */
	@Override
	public void onCheckedChanged(CompoundButton pButton, boolean pNewCheckedValue) {
		if (pNewCheckedValue != iServiceEnabled) {
			if (pButton.isPressed()) {
				boolean enabledConfigured = iBackupFolderSet && iBackupTimeSet && areRootPermissionsReceived();
				if ((pNewCheckedValue != true) || (enabledConfigured == true)) {
					iServiceEnabled = pNewCheckedValue;
					ApplicationPreferences.putBoolean(this, "data-backup-service-enabled", pNewCheckedValue);
					iListAdapter.notifyDataSetChanged();
					// Saving the new value starts the service immediately only when folder and
					// time are set.
					if (iBackupFolderSet && iBackupTimeSet && iServiceEnabled == true) MainService.startService(this);
				}else if (pNewCheckedValue == true) pButton.setChecked(false);
			}else pButton.setChecked(iServiceEnabled);
			pButton.setText(iServiceEnabled ? R.string.auto_backup_data_enabled : R.string.auto_backup_data_disabled);
			int color = ColorUtilities.getColorFromResource(this, iServiceEnabled ? R.color.green : R.color.red);
			pButton.setBackgroundColor(color);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
			StatusBarUtilities.setColor(this, color);
		}
	}

	/**
	 * The anchor is registered only for the time it takes to open the menu, so it does not keep a
	 * long-press context menu of its own. The chosen row is stored for the two context menu
	 * callbacks.
	 */
	private void showContextMenu(DeviceApplicationListItem pUserSelectedItem, View pAnchor) {
		iUserSelectedItem = pUserSelectedItem;
		registerForContextMenu(pAnchor);
		openContextMenu(pAnchor);
		unregisterForContextMenu(pAnchor);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu pMenu, View pView, ContextMenu.ContextMenuInfo pMenuInfo) {
		getMenuInflater().inflate(R.menu.device_application, pMenu);
		pMenu.setHeaderTitle(R.string.options);
		pMenu.findItem(R.id.execute_app).setVisible(iUserSelectedItem.isExecutable());
		pMenu.findItem(R.id.uninstall_updates).setVisible(iUserSelectedItem.isUpdatedSystemApp());
		// Non-system apps can always be uninstalled; a system app can be uninstalled only with
		// root and only if it has no updates, since updated ones offer uninstall updates instead.
		pMenu.findItem(R.id.uninstall_app).setVisible(!iUserSelectedItem.isSystemApp() || (areRootPermissionsReceived() == true && iUserSelectedItem.isUpdatedSystemApp() == false));
		pMenu.findItem(R.id.share_it).setVisible(iUserSelectedItem.isInstalled() && areRootPermissionsReceived());
		// Restore needs a readable backup file at the stored path and root.
		pMenu.findItem(R.id.restore_data).setVisible(iUserSelectedItem.existsBackup() && areRootPermissionsReceived());
		super.onCreateContextMenu(pMenu, pView, pMenuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem pItem) {
		switch (pItem.getItemId()) {
		case R.id.execute_app:
			iUserSelectedItem.execute();
			break;
		case R.id.uninstall_app:
			iUserSelectedItem.uninstallApp();
			break;
		case R.id.uninstall_updates:
			iUserSelectedItem.uninstallUpdates();
			break;
		case R.id.share_it:
			iUserSelectedItem.shareIt();
			break;
		case R.id.restore_data:
			restoreData(iUserSelectedItem.getPackageName(), iUserSelectedItem.getPathname());
			break;
		}
		return true;
	}

	/**
	 * The dialog's check box is passed to MainService.restoreData as its last argument; a progress
	 * dialog stays up until something hides it.
	 */
	private void restoreData(final String pPackageName, final String pPathname) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.restore_data_confirmation_message), getString(R.string.skip_force_stop_app), false);
		dialog.setTitle(R.string.warning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog, int pWhich) {
				ProgressDialogViewer.show(getActivity(), R.string.working);
				MainService.restoreData(getBaseContext(), pPackageName, pPathname, ((ShowMessageDialog)pDialog).isCheckChecked());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
		dialog.show();
	}

	/**
	 * Opens the app's data backup history after the interstitial closes, passing the package name
	 * and the type "data".
	 */
	private void showHistory(final String pPackageName) {
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				startActivityForResult(new Intent(getBaseContext(), HistoryActivity.class).putExtra("type", "data").putExtra("package-name", pPackageName), HISTORY_ACTIVITY);
				AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
			}
		});
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestCode, pResultCode, pData);
		if (Main.getInstance().onActivityResult(pRequestCode, pResultCode, pData)) {
			/* Nothing to do in this call */
		}else{
			if (pRequestCode == PREFERENCES_ACTIVITY) {
				setRootPermissionsReceived(pData.getBooleanExtra("root-permissions-received", areRootPermissionsReceived()));
			}
		}
	}

	private long getNextAlarm () {
		return MainService.getNextAlarm(this);
	}
	
	/**
	 * Sends the broadcast that makes an enabled receiver reload the list without a progress
	 * dialog; only the system action goes into the intent.
	 */
	public static void onPackageUpdated (Context pContext, String pPackageName, String pSystemAction) {
		pContext.sendBroadcast(new Intent(ACTION_ON_PACKAGE_UPDATED).putExtra(EXTRA_SYSTEM_ACTION, pSystemAction));
	}
	
	/**
	 * Only the backup folder counts here; the backup time is not checked.
	 */
	public static boolean isConfigured(Context pContext) {
		return ApplicationPreferences.getAppsDataBackupFolder(pContext) != null;
	}
	
	/**
	 * Gives anonymous listeners and inner classes a typed reference to this activity.
	 */
	private MainActivity getActivity() {
		return this;
	}
	
	/**
	 * Turns service, billing and package events into menu refreshes, ad visibility changes and
	 * list reloads. It is enabled on each resume and disabled on destroy.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context pContext) {
			super(pContext);
		}
		
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			LogUtilities.show(this, "Received event " + action);
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			}else if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action)) {
				invalidateOptionsMenu();
			}else if (MainService.ACTION_SERVICE_STARTED.equals(action)) {
				invalidateOptionsMenu();
			}else if (MainService.ACTION_SERVICE_ENDED.equals(action)) {
				// Builds the toast from the finished operation and its counts of correctly and
				// wrongly copied files; defaults are 0 when the extras are missing.
				boolean isBackingUpData = MainService.BACKUP_OPERATION.equals(pIntent.getStringExtra(MainService.EXTRA_OPERATION));
				int correctlyCopiedFiles = pIntent.getIntExtra(MainService.EXTRA_CORRECTLY_COPIED_FILES, 0), buggyCopiedFiles = pIntent.getIntExtra(MainService.EXTRA_BUGGY_COPIED_FILES, 0);
				Toast.makeText(getBaseContext(), MainService.State.toString(getBaseContext(), isBackingUpData, correctlyCopiedFiles, buggyCopiedFiles), Toast.LENGTH_LONG).show();
				reloadItems(true);
			}else if (ACTION_ON_PACKAGE_UPDATED.equals(action)) {
				reloadItems(false);
			}
		}

		/**
		 * Registers for the five actions handled above. The list loads only when it is empty or a
		 * reload is asked for, and never while the service runs, since the service's end broadcast
		 * reloads it anyway.
		 */
		public void enable(boolean pReloadItems) {
			super.enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, MainService.ACTION_SERVICE_STARTED, MainService.ACTION_SERVICE_ENDED, ACTION_ON_PACKAGE_UPDATED });
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			if ((iListAdapter.isEmpty() || pReloadItems) && !MainService.isRunning(getBaseContext())) reloadItems(true);
			invalidateOptionsMenu();
		}

		@Override
		public void disable() {
			// Cancelling before unregistering keeps a pending load from finishing after the
			// activity stops listening.
			if (iItemsLoaderTask != null) iItemsLoaderTask.cancel(true);
			super.disable();
		}
	}
	
	/**
	 * Builds the whole item list off the UI thread, then applies it to the adapter in
	 * onPostExecute. Both completion and cancellation go through onEnded, which hides the progress
	 * dialog.
	 */
	private class ItemsLoaderTask extends AsyncTask<Void, Void, Void> {
		private final boolean iShowProgressDialog;
		/**
		 * Filled only on the background thread and handed to the adapter only after the task
		 * completes.
		 */
		private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
		/**
		 * Recorded in the background so that the missing-commands message can be shown later on
		 * the UI thread.
		 */
		private boolean iAllShellCommandsExists;
		
		ItemsLoaderTask(boolean pShowProgressDialog) {
			iShowProgressDialog = pShowProgressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			if (iShowProgressDialog) ProgressDialogViewer.show(getActivity());
		}

		/**
		 * This builds a map from package name to its stored backup info. Rows are read
		 * in ascending "time" order, so a later row for the same package overwrites an earlier
		 * one. It returns null if the database cannot be opened or read, and callers treat null as
		 * "no enabled packages".
		 */
		public HashMap <String,PreservedDataInfo> getEnabledPackages() {
			try {
				Database database = new Database(getBaseContext(), false);
				if (database.open()) {
					// Nested try blocks close the cursor before the database, and any error falls
					// through to the null return.
					try {
						Cursor cursor = database.Data.get(null, String.format("%s ASC", Database.DataTable.WHEN));
						if (cursor != null) {
							try {
								HashMap <String,PreservedDataInfo> packages = new HashMap <String,PreservedDataInfo>();
								for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) packages.put(cursor.getString(Database.DataTable.PACKAGE_NAME_ORDER), new PreservedDataInfo(cursor));
								return packages;
							}catch (Exception e) {
								LogUtilities.show(this, e);
							}finally{
								cursor.close();
							}
						}
					}catch (Exception e) {
						LogUtilities.show(this, e);
					}finally{
						database.close();
					}
				}
			}catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return null;
		}

		/**
		 * Keeps a package when it is not a system app, when system apps are shown, or when the
		 * database has a row for it. For example, a system app with a stored row stays listed even
		 * with system apps hidden. A null map from getEnabledPackages counts as no rows, and such
		 * rows get null info. Cancelling stops the scan early and returns the partial list; any
		 * exception returns null.
		 */
		private List<DeviceApplicationListItem> loadPackages() {
			try {
				List<PackageInfo> applications = getBaseContext().getPackageManager().getInstalledPackages(0);
				if (applications != null) {
					List<DeviceApplicationListItem> result = new ArrayList<DeviceApplicationListItem>();
					boolean displaySystemApps = ApplicationPreferences.getBoolean(getBaseContext(), DISPLAY_SYSTEM_APPS_KEY, DISPLAY_SYSTEM_APPS_DEFAULT);
					HashMap <String,PreservedDataInfo> enabledPackages = getEnabledPackages();
					for (PackageInfo application : applications) {
						// Checked on each package so that a reload requested meanwhile stops this
						// scan quickly.
						if (isCancelled()) break;
						if ((application.applicationInfo != null) &&
								(application.applicationInfo.packageName != null) &&
								(((application.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) == false || displaySystemApps == true || (enabledPackages != null && enabledPackages.containsKey(application.applicationInfo.packageName) == true))) {
							result.add(new DeviceApplicationListItem(getActivity(), iListAdapter, application.applicationInfo,
									enabledPackages != null && enabledPackages.containsKey(application.applicationInfo.packageName) ? enabledPackages.get(application.applicationInfo.packageName) : null));
						}
					}
					return result;
				}
			}catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Resets both activity counters before counting again; they are written from this
			// background thread and read later by the menu and footer.
			int systemApps = iAppsCount = iUserSelectedItems = 0;
			// Connects for root only when the needed shell commands exist and root is not yet
			// held.
			if ((iAllShellCommandsExists = Main.getInstance().checkShellCommandsAvailability()) && areRootPermissionsReceived() == false) connect();
			// Both message cards are always added first and decide their own visibility; if
			// packages could not be loaded, the list holds only these two.
			iItems.add(new ApplicationNotConfiguredListItem(iListAdapter));
			iItems.add(new RootPermissionsNeededListItem(iListAdapter));
			List<DeviceApplicationListItem> applications = loadPackages();
			if (applications != null) {
				iAppsCount = applications.size();
				// Counts system apps for the header, for example 40 apps with 12 system gives 12
				// system and 28 user.
				for (ApplicationListItem application : applications) if (application.isSystemApp()) systemApps ++;
				iItems.add(new DeviceApplicationListHeaderListItem(iListAdapter, systemApps, applications.size() - systemApps));
				// Sorting happens after the header is built and before the rows are added, so the
				// header counts do not depend on order.
				Collections.sort(applications, ApplicationPreferences.getBoolean(getBaseContext(), DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_KEY, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_DEFAULT)?new DeviceApplicationListItemsComparatorByNameButActiveBackupsFirst() : new DeviceApplicationListItemsComparatorByName());
				for (ApplicationListItem application : applications) {
					iItems.add(application);
					if (application.isSelected()) iUserSelectedItems ++;
				}
				iItems.add(new DeviceApplicationListFooterListItem(iListAdapter));
			}
			return null;
		}

		private void onEnded() {
			ProgressDialogViewer.hide(getActivity());
			onItemsLoadedTaskEnded(this);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, where the dialog can be shown.
			if (iAllShellCommandsExists == false) Main.getInstance().showShellCommandsAvailabilityErrorMessage(getActivity());
			// Preferences are read again so that the cards and the switch logic see values saved
			// while loading.
			iServiceEnabled = ApplicationPreferences.getBoolean(getBaseContext(), "data-backup-service-enabled", ApplicationPreferences.DATA_BACKUP_SERVICE_ENABLED_DEFAULT);
			iBackupFolderSet = ApplicationPreferences.getAppsDataBackupFolder(getBaseContext()) != null;
			iBackupTimeSet = ApplicationPreferences.getString(getBaseContext(), "automatic-data-backup-time", ApplicationPreferences.AUTOMATIC_DATA_BACKUP_TIME_DEFAULT) != null;
			iListAdapter.reload(iItems);
			// Stamped after the adapter swap; initialize and enable compare it with the last
			// restore time.
			iLastItemsReloadTime = System.currentTimeMillis();
			onEnded();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onEnded();
		}
	}
	
	private class DeviceApplicationListItemsComparatorByName implements Comparator<DeviceApplicationListItem> {
		@Override
		public int compare(DeviceApplicationListItem pItem1, DeviceApplicationListItem pItem2) {
			return pItem1.getLabel().compareToIgnoreCase(pItem2.getLabel());
		}
	}
	
	/**
	 * Ticked apps come before unticked ones, and each group is ordered by label ignoring case. For
	 * example, ticked "beta", unticked "Alpha" and ticked "alpha2" sort as alpha2, beta, Alpha.
	 */
	private class DeviceApplicationListItemsComparatorByNameButActiveBackupsFirst implements Comparator<DeviceApplicationListItem> {
		@Override
		public int compare(DeviceApplicationListItem pItem1, DeviceApplicationListItem pItem2) {
			if (pItem1.isSelected()) return pItem2.isSelected() ? pItem1.getLabel().compareToIgnoreCase(pItem2.getLabel()) : -1;
			else if (pItem2.isSelected()) return 1;
			else return pItem1.getLabel().compareToIgnoreCase(pItem2.getLabel());
		}
	}
	
	private class ApplicationNotConfiguredListItem extends ApplicationNotConfigured {
		protected ApplicationNotConfiguredListItem(EnhancedArrayAdapter pAdapter) {
			super(MainActivity.this.getActivity(), pAdapter);
		}

		/**
		 * Shown while either the backup folder or the backup time is unset.
		 */
		@Override
		public boolean isVisible() {
			return ((iBackupFolderSet == false) || (iBackupTimeSet == false));
		}

		@Override
		protected void onShowPreferencesRequired() {
			showPreferences();
		}
	}
	
	private class RootPermissionsNeededListItem extends RootPermissionsNeeded {
		RootPermissionsNeededListItem(EnhancedArrayAdapter pAdapter) {
			// Gets the service-enabled preference key, its default value and the data backup
			// message.
			super(MainActivity.this.getActivity(), pAdapter, "data-backup-service-enabled", ApplicationPreferences.DATA_BACKUP_SERVICE_ENABLED_DEFAULT, R.string.service_is_enabled_but_needs_root_permissions_message_for_data_backup);
		}
	}
	
    /**
     * Shows the total number of packages with separate system and user counts, each using its
     * singular or plural string.
     */
    private class DeviceApplicationListHeaderListItem extends Static {
    	private final int iSystemPackages, iUserPackages;
    	
		DeviceApplicationListHeaderListItem(EnhancedArrayAdapter pAdapter, int pSystemPackages, int pUserPackages) {
			super(pAdapter, R.layout.device_installed_application_list_header);
			iSystemPackages = pSystemPackages;
			iUserPackages = pUserPackages;
		}

		@Override
		public void initializeView(Context pContext, View pLayout, int pPosition) {
			((TextView) pLayout.findViewById(R.id.title)).setText(getString((iSystemPackages + iUserPackages) == 1 ? R.string.available_packages_title_one : R.string.available_packages_title_multiple, iSystemPackages + iUserPackages));
			((TextView) pLayout.findViewById(R.id.system_packages_count)).setText(getString(iSystemPackages == 1 ? R.string.system_packages_count_one : R.string.system_packages_count_multiple, iSystemPackages));
			// A zero count hides its line; for example, 1 system and 0 user shows the singular
			// total and hides the user line.
			pLayout.findViewById(R.id.system_packages_count).setVisibility(iSystemPackages == 0 ? View.GONE : View.VISIBLE);
			((TextView) pLayout.findViewById(R.id.user_packages_count)).setText(getString(iUserPackages == 1 ? R.string.user_packages_count_one : R.string.user_packages_count_multiple, iUserPackages));
			pLayout.findViewById(R.id.user_packages_count).setVisibility(iUserPackages == 0 ? View.GONE : View.VISIBLE);
		}
    }
    
    private class DeviceApplicationListFooterListItem  extends Static {
		DeviceApplicationListFooterListItem(EnhancedArrayAdapter pAdapter) {
			super(pAdapter, R.layout.device_installed_application_list_footer);
		}

		@Override
		public void initializeView(Context pContext, View pLayout, int pPosition) {
			((TextView) pLayout.findViewById(R.id.selected_packages_count)).setText(getString(iUserSelectedItems == 1 ? R.string.selected_packages_count_one : R.string.selected_packages_count_multiple, iUserSelectedItems));
		}
    }
    
    /**
     * One app row whose tick state mirrors the database state from PreservedDataInfo. A user tick
     * writes it straight to MainService, and when ticked apps are sorted first the row moves to
     * keep that order.
     */
    private class DeviceApplicationListItem extends ApplicationListItem implements CompoundButton.OnCheckedChangeListener {
		private final PreservedDataInfo iInfo;
		private boolean iChecked;

		protected DeviceApplicationListItem(RootActivity pActivity, EnhancedArrayAdapter pAdapter, ApplicationInfo pInfo, PreservedDataInfo pPackageEnabledInfo) {
			super(pActivity, pAdapter, pInfo.packageName, pInfo);
			iInfo = pPackageEnabledInfo;
			// A package with no row, or a row whose state is not enabled, starts unticked.
			iChecked = pPackageEnabledInfo != null && pPackageEnabledInfo.checked;
		}
		
		@Override
		public void initializeView(Context pContext, View pLayout, int pPosition) {
			super.initializeView(pContext, pLayout, pPosition);
			((CheckBox) pLayout.findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
			pLayout.findViewById(R.id.checkbox).setPressed(false);
			((CheckBox) pLayout.findViewById(R.id.checkbox)).setChecked(iChecked);
			pLayout.findViewById(R.id.main_layout).setOnClickListener(this);
		}

		@Override
		protected boolean uninstallSystemAppConfirmed() {
			if (super.uninstallSystemAppConfirmed()) {
				// The row leaves the list only after super confirms the uninstall.
				iAdapter.remove(this);
				return true;
			}
			return false;
		}

		/**
		 * Puts this row back where the ticked-first comparator would place it, without sorting the
		 * whole list. When ticked, it scans forward to the first app row that is unticked or whose
		 * label sorts after this one, or to the footer, and inserts there. When unticked, it scans
		 * back from the end to the last ticked row, the last row whose label sorts before this
		 * one, or the header, and inserts after it. For example, unticking "m" among unticked "a",
		 * "z" lands it between them.
		 */
		private void updatePositionToReflectSortOrder(boolean pIsChecked) {
			iAdapter.remove(this);
			List<EnhancedListItem> list = iAdapter.getAllItems();
			int i = 0, j;
			EnhancedListItem item;
			if (pIsChecked == true) {
				for (j = list.size(); i < j; i ++) {
					item = list.get(i);
					if (item instanceof DeviceApplicationListItem) {
						if (item.isSelected() == false || ((DeviceApplicationListItem)item).getLabel().compareToIgnoreCase(getLabel()) > 0) break;
					}else if (item instanceof DeviceApplicationListFooterListItem) break;
				}
			}else {
				for (i = list.size() - 1; i >= 0; i --) {
					item = list.get(i);
					if (item instanceof DeviceApplicationListItem) {
						if (item.isSelected() || ((DeviceApplicationListItem)item).getLabel().compareToIgnoreCase(getLabel()) < 0) break;
					}else if (!(item instanceof DeviceApplicationListFooterListItem)) break;
				}
				// The backward scan stops on the item to insert after, so the index moves one
				// place on; at -1 it becomes 0.
				i ++;
			}
			list.add(i, this);
			iAdapter.reload(list);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton pButton, boolean pNewCheckedValue) {
			// Only a real press changes the stored state. A change made by code that disagrees
			// with iChecked, such as a recycled view, is set back to iChecked.
			if (pButton.isPressed()) {
				setSelected(pNewCheckedValue);
				invalidateOptionsMenu();
				iListAdapter.notifyDataSetChanged();
				// The row is moved only when the ticked-first order is in use.
				if (ApplicationPreferences.getBoolean(getContext(), DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_KEY, DISPLAY_APPS_WITH_ACTIVE_DATA_BACKUP_FIRST_DEFAULT)) updatePositionToReflectSortOrder(pNewCheckedValue);
			}else if (iChecked != pNewCheckedValue) {
				pButton.setPressed(false);
				pButton.setChecked(iChecked);
			}
		}
		
		@Override
		public void onClick(View pView) {
			// A tap on the row body opens the history; other clicks go to ApplicationListItem.
			if (pView.getId() == R.id.main_layout) showHistory(getPackageName());
			else super.onClick(pView);
		}
	
		@Override
		protected void onShowContextMenuRequired(View pView) {
			showContextMenu(this, pView);
		}

		/**
		 * True only when a path is stored and the file at it exists and can be read.
		 */
		public boolean existsBackup () {
			boolean result = false;
			if (iInfo != null && iInfo.pathname != null) {
				File file = new File(iInfo.pathname);
				result = file.exists() && file.canRead();
			}
			return result;
		}
		
		@Override
		public boolean isSelected() {
			return iChecked;
		}

		public void setSelected(boolean pNewValue) {
			// The early return keeps iUserSelectedItems from being counted twice and skips a
			// service call that would change nothing.
			if (iChecked == pNewValue) return;
			if (pNewValue == true) {
				MainService.setBackupEnabled(getBaseContext(), getPackageName());
				iChecked = true;
				iUserSelectedItems ++;
			}else{
				MainService.setBackupDisabled(getBaseContext(), getPackageName());
				iChecked = false;
				iUserSelectedItems --;
			}
		}
		
		public String getPathname() {
			return iInfo != null ? iInfo.pathname : null;
		}

		/**
		 * With data, a tar of the code and data paths, rooted at their common path, goes to the
		 * temp folder as "<package>.tar". Without data, the installed code file is copied there as
		 * "<package>.apk". The file is shared only if commands were built, the executor reports
		 * success and the file exists; otherwise a failure toast is shown.
		 */
		public void shareIt(boolean pShareAlsoDataDirectory) {
			boolean shared = false;
			String codePathname = PackageManagerUtilities.getPackageInstalledLocation(getBaseContext(), getPackageName());
			if (codePathname != null) {
				try {
					ShellProcess.ShellProcessExecutor executor = getShellProcessExecutor();
					List<String> commands = new ArrayList<String>();
					File tempFile = null;

					if (pShareAlsoDataDirectory == true) {
						String dataPathname = PackageManagerUtilities.getPackageDataLocation(getBaseContext(), getPackageName());
						if (dataPathname != null)  {
							tempFile = new File(Main.getInstance().getTempFilesFolder(), String.format("%s.tar", getPackageName()));
							String [] pathsToArchive = new String [] { codePathname, dataPathname };
							for (String command : Main.getInstance().getShellCommands().getCreateTarCommand(tempFile.getPath(), FileUtilities.getCommonPathname(pathsToArchive), pathsToArchive)) commands.add(command);
						}
					}else{
						tempFile = new File(Main.getInstance().getTempFilesFolder(), String.format("%s.apk", getPackageName()));
						commands.add(Main.getInstance().getShellCommands().getCopyFileCommand(codePathname, tempFile.getPath()));
					}

					if ((tempFile != null) && (commands.isEmpty() == false) && executor.execute(commands) && tempFile.exists()) {
						shareIt(tempFile.getPath());
						shared = true;
					}
				}catch (Exception e) {
					LogUtilities.show(this, e);
				}
			}
			if (shared == false) Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Asks about data only when tar is available: yes shares with data, no shares the code
		 * file alone, and the neutral button cancels. Without tar it goes straight to the
		 * code-only share.
		 */
		public void shareIt() {
			if (Main.getInstance().getShellCommands().isTarCommandAvailable()) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.share_also_app_data_confirmation_message));
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface pDialog, int pWhich) { shareIt(true); }
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface pDialog, int pWhich) { shareIt(false); }
				});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.show();
			}else shareIt(false);
		}
		
		@Override
		public int getLayout() {
			return R.layout.device_installed_application;
		}
    }
    
    /**
     * Snapshot of one database row for a package: its state, whether that state means backup is
     * enabled, and the backup path.
     */
    private class PreservedDataInfo {
		private final int state;
		private final boolean checked;
		private final String pathname;
		
		/**
		 * The state decides whether backup is enabled. The backup path may be null when no backup
		 * exists.
		 */
		PreservedDataInfo(Cursor pCursor) {
			state = pCursor.getInt(Database.DataTable.STATE_ORDER);
			checked = MainService.State.isBackupEnabled(state);
			pathname = pCursor.getString(Database.DataTable.PATHNAME_ORDER);
		}
    }
}
