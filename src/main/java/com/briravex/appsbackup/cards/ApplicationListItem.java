/*
 * Builds one list card for a package. The constructor resolves the label, version and install
 * flags once through PackageManagerUtilities and turns them into an HTML status string.
 * initializeView then binds these cached values into the row each time the row is drawn. Clicks
 * and long-clicks either launch the app or pass to the subclass's onShowContextMenuRequired. The
 * remaining methods act on the package: uninstalling (system apps through root shell commands on
 * the activity's executor, others through the package manager), reinstalling or sharing backup
 * files, and launching it.
 */
package com.briravex.appsbackup.cards;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.InstallerSelectionDialog;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.RootActivity;
import com.briravex.appsbackup.apps.MainService;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract because each subclass supplies its own context menu; a subclass may also override
 * loadIcon, whose result getIcon then caches.
 */
public abstract class ApplicationListItem extends EnhancedListItem implements View.OnClickListener, View.OnLongClickListener {
	
	private final RootActivity iActivity;
	private final String iLabel;
	private final String iPackageName;
	private final boolean iShowPackageName;
	private final String iVersion;
	/**
	 * False when no ApplicationInfo is given; below API 17 any package with ApplicationInfo counts
	 * as installed, because FLAG_INSTALLED is only read from API 17 on.
	 */
	private final boolean iInstalledApp;
	private final boolean iUpdatedSystemApp;
	private final boolean iSystemApp;
	/**
	 * Cached at construction and only true for installed packages; isExecutable adds the check on
	 * the app's own package.
	 */
	private final boolean iExecutable;
	/**
	 * Status lines joined with <br>, or null when none apply, which hides the flags view.
	 */
	private final String iFlags;
	/**
	 * Null until the first getIcon call; protected so subclasses can preset or reset it.
	 */
	protected Drawable iIcon;
	
	public ApplicationListItem(RootActivity activity, EnhancedArrayAdapter adapter, String packageName, ApplicationInfo applicationInfo) {
		super(adapter);
		this.iIcon = null;
		this.iActivity = activity;
		// The package name doubles as the fallback label, and the label is upper-cased.
		this.iLabel = PackageManagerUtilities.getApplicationLabel(activity, packageName, packageName).toUpperCase();
		this.iPackageName = packageName;
		// The package name line is hidden when the label is the package name, whatever its case.
		this.iShowPackageName = ! this.iLabel.equalsIgnoreCase(this.iPackageName);
		String versionName = PackageManagerUtilities.getApplicationVersionName(activity, packageName);
		int versionNumber = PackageManagerUtilities.getApplicationVersionNumber(activity, packageName);
		// Formatted only when both parts are known; a null name or a negative number leaves
		// iVersion null, and initializeView then hides the version view.
		this.iVersion = ((versionName != null) && (versionNumber >= 0)) ? activity.getString(R.string.version_name_format, versionName, versionNumber) : null;
		if (applicationInfo != null) {
			this.iInstalledApp = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) || ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == ApplicationInfo.FLAG_INSTALLED);
			this.iUpdatedSystemApp = ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
			this.iSystemApp = ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
			this.iExecutable = this.iInstalledApp && PackageManagerUtilities.isExecutable(activity, iPackageName);
		} else {
			// Without ApplicationInfo every flag is false, so the card shows as not installed and
			// can't be launched.
			this.iInstalledApp = this.iExecutable = this.iSystemApp = this.iUpdatedSystemApp = false;
		}
		// Starts as true so that a package that isn't installed never gets the not-from-Play-Store
		// line.
		boolean installedFromPlayStore = true;
		if (this.iInstalledApp) installedFromPlayStore = PackageManagerUtilities.isInstalledFromPlayStore(activity, this.iPackageName, true);
		List<String> texts = new ArrayList<String>();
		// At most one system line is added: an updated system app gets only the updated label. For
		// example, an updated system app not installed from the Play Store ends with two lines,
		// the updated label and the not-from-Play-Store label.
		if (this.iUpdatedSystemApp) texts.add(String.format("<font color='%s'>%s</font>", ColorUtilities.getHtmlColor(activity, R.color.updated_system_app_text_color), getActivity().getString(R.string.system_app_updated).toUpperCase()));
		else if (this.iSystemApp) texts.add(String.format("<font color='%s'>%s</font>", ColorUtilities.getHtmlColor(activity, R.color.system_app_text_color), getActivity().getString(R.string.system_app).toUpperCase()));
		// Not installed and not manually runnable exclude each other, because the runnable check
		// only runs for installed packages.
		if (! this.iInstalledApp) texts.add(String.format("<font color='%s'>%s</font>", ColorUtilities.getHtmlColor(activity, R.color.uninstalled_app_text_color), getActivity().getString(R.string.not_installed_app).toUpperCase()));
		else if (! PackageManagerUtilities.isExecutable(activity, this.iPackageName)) texts.add(String.format("<font color='%s'>%s</font>", ColorUtilities.getHtmlColor(activity, R.color.not_manually_runnable), getActivity().getString(R.string.not_manually_runnable).toUpperCase()));
		if (this.iInstalledApp && (! installedFromPlayStore)) {
			texts.add(String.format("<font color='%s'>%s</font>", ColorUtilities.getHtmlColor(activity, R.color.not_installed_from_play_store), getActivity().getString(R.string.not_installed_from_play_store).toUpperCase()));
		}
		// Two entries A and B become A<br>B, each inside its own colored font tag.
		this.iFlags = texts.isEmpty() ? null : StringUtilities.join(texts, "<br>");
	}
	
	protected Activity getActivity() {
		return this.iActivity;
	}
	
	protected Context getBaseContext() {
		return getContext();
	}
	
	/**
	 * The default asks the package manager for the package's icon; a null result falls back to the
	 * stock icon in initializeView.
	 */
	protected Drawable loadIcon() {
		return PackageManagerUtilities.getApplicationIcon(getBaseContext(), this.iPackageName);
	}
	
	/**
	 * A null from loadIcon is not stored, so loading is tried again on the next bind.
	 */
	private Drawable getIcon() {
		if (this.iIcon == null)
			this.iIcon = loadIcon();
		return this.iIcon;
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		Drawable icon = getIcon();
		if (icon != null) ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);
		else ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.sym_def_app_icon);
		// Setting saturation to 0 makes the icon gray; this only applies to packages that aren't
		// installed and only while the preference is on.
		if ((! this.iInstalledApp) && ApplicationPreferences.getBoolean(getBaseContext(), "grayscale-not-installed-apps-icons", ApplicationPreferences.GRAYSCALE_NOT_INSTALLED_APPS_ICONS_DEFAULT)) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			((ImageView) view.findViewById(R.id.icon)).setColorFilter(filter);
		} else {
			((ImageView) view.findViewById(R.id.icon)).setColorFilter(null);
		}
		// A long press on the icon may launch the app; see onLongClick.
		view.findViewById(R.id.icon).setOnLongClickListener(this);
		((TextView) view.findViewById(R.id.title)).setText(this.iLabel);
		((TextView) view.findViewById(R.id.package_name)).setText(this.iPackageName);
		view.findViewById(R.id.package_name).setVisibility(this.iShowPackageName ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.package_version)).setText(this.iVersion);
		view.findViewById(R.id.package_version).setVisibility((this.iVersion == null) ? View.GONE : View.VISIBLE);
		// Text is only set when flags exist, but visibility is set on every bind, so old text in a
		// reused row stays hidden. On API 24 and later the separator flags put each <br> block on
		// its own line in compact mode; older releases use the one-argument fromHtml.
		if (this.iFlags != null)
			((TextView) view.findViewById(R.id.flags)).setText((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) ? Html.fromHtml(this.iFlags, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(this.iFlags));
		view.findViewById(R.id.flags).setVisibility((this.iFlags == null) ? View.GONE : View.VISIBLE);
		// The options button opens the menu with a plain click, and the whole layout may do the
		// same with a long press.
		view.findViewById(R.id.show_options).setOnClickListener(this);
		view.findViewById(R.id.main_layout).setOnLongClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.show_options) onShowContextMenuRequired(view);
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Returning true uses up the long press; false lets default handling go on when a
		// preference is off or the app can't be launched.
		switch (view.getId()) {
			case R.id.icon:
				// Needs both the preference and a launchable package; otherwise control falls to
				// break and returns false.
				if (ApplicationPreferences.getBoolean(getBaseContext(), "long-click-in-app-icon-opens-apps", ApplicationPreferences.LONG_CLICK_IN_APP_ICON_OPENS_APP_DEFAULT) && isExecutable()) {
					execute();
					return true;
				}
				break;
			case R.id.main_layout:
				if (ApplicationPreferences.getBoolean(getBaseContext(), "long-click-in-app-layout-opens-context-menu", ApplicationPreferences.LONG_CLICK_IN_APP_LAYOUT_OPENS_CONTEXT_MENU_DEFAULT)) {
					onShowContextMenuRequired(view);
					return true;
				}
				break;
		}
		return false;
	}
	
	protected abstract void onShowContextMenuRequired(final View view);
	
	/**
	 * Runs four root shell commands in order: the system-partition mount command with true,
	 * removal of the install location, removal of the data location (passing true), then the mount
	 * command with false. It returns true only when all of them pass; a missing location, no root
	 * connection or any failure shows a toast and returns false.
	 */
	protected boolean uninstallSystemAppConfirmed() {
		String fileOrFolder = PackageManagerUtilities.getPackageInstalledLocation(getBaseContext(), this.iPackageName);
		String dataLocation = PackageManagerUtilities.getPackageDataLocation(getBaseContext(), this.iPackageName);
		if ((fileOrFolder != null) && (dataLocation != null) && this.iActivity.isConnected()) {
			try {
				List<String> commands = new ArrayList<String>();
				commands.add(Main.getInstance().getShellCommands().getSystemPartitionMountCommand(true));
				commands.add(Main.getInstance().getShellCommands().getRemoveFileCommand(fileOrFolder, false));
				commands.add(Main.getInstance().getShellCommands().getRemoveFileCommand(dataLocation, true));
				commands.add(Main.getInstance().getShellCommands().getSystemPartitionMountCommand(false));
				final ShellProcess.ShellProcessExecutor shellProcessExecutor = this.iActivity.getShellProcessExecutor();
				int numCommands = commands.size();
				for (int i=0;i<numCommands;i++) {
					String command = commands.get(i);
					// A command fails when execute returns false, or when it leaves error output
					// and is not the last one. With four commands, error output after i = 3 is
					// allowed because i + 1 equals numCommands.
					if ((! shellProcessExecutor.execute(command)) ||
						((shellProcessExecutor.getErrorOutput() != null) && ((i + 1) != numCommands))) {
						// Uses the shell's error text when there is any, otherwise a generic
						// message; the catch below logs it and the failure toast follows.
						throw new Exception((shellProcessExecutor.getErrorOutput() == null) ? String.format("Can't execute command: %s", command) :
																							  shellProcessExecutor.getErrorOutput());
					}
				}
				// The service is told the package is gone before the reboot prompt appears.
				MainService.onPackageRemoved(getBaseContext(), this.iPackageName);
				ShowMessageDialog.show(getActivity(), getBaseContext().getString(R.string.information),
										getBaseContext().getString(R.string.system_app_has_been_removed_confirmation),
		      							getBaseContext().getString(R.string.reboot_now_button),
		      							new DialogInterface.OnClickListener() {
									    	   @Override
											   public void onClick(DialogInterface dialog, int which) {
												   // Reboots through the same executor, which is
												   // captured as final so this listener can use it
												   // later.
												   shellProcessExecutor.execute(Main.getInstance().getShellCommands().getRebootCommand());
									    	   }
		      							});
				// Returns early so the failure toast isn't shown.
				return true;
			} catch (Exception e) { LogUtilities.show(this, e); }
		}
		Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
		return false;
	}
	
	private void uninstallSystemApp() {
		// Root removal runs only from the accept button; cancel has no listener and just closes
		// the dialog.
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getBaseContext().getString(R.string.system_app_uninstall_confirmation_message));
		dialog.setTitle(R.string.warning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getBaseContext().getString(R.string.accept_button),
					     new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 uninstallSystemAppConfirmed();
							 }
					     });
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getBaseContext().getString(R.string.cancel_button),
						(DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private void uninstallUserApp() {
		try {
			PackageManagerUtilities.uninstallPackage(getActivity(), this.iPackageName);
		} catch (Exception e) {
			LogUtilities.show(this, e);
			Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Any package with FLAG_SYSTEM, updated or not, goes through root removal; all others use the
	 * package-manager uninstall.
	 */
	public void uninstallApp() {
		if (this.iSystemApp) uninstallSystemApp();
		else uninstallUserApp();
	}
	
	/**
	 * Same package-manager uninstall call as uninstallUserApp; a failure is logged and shown as a
	 * toast.
	 */
	public void uninstallUpdates() {
		try {
			PackageManagerUtilities.uninstallPackage(getActivity(), this.iPackageName);
		} catch (Exception e) {
			LogUtilities.show(this, e);
			Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The single pathname is wrapped in a list for getBackupedPackageBundlesFromPathname, and the
	 * resulting bundles go to the installer dialog with codeToForceReinstall.
	 */
	public void reinstallApp(String pathname, int codeToForceReinstall) {
		List<String> packages = new ArrayList<String>();
		packages.add(pathname);
		InstallerSelectionDialog.reinstallApp(getActivity(), this.iPackageName, MainService.getBackupedPackageBundlesFromPathname(getActivity(), pathname, packages), codeToForceReinstall);
	}
	
	/**
	 * Shares every backup file found for pathname: one file is sent with ACTION_SEND and a single
	 * stream, several with ACTION_SEND_MULTIPLE and a list. The cast below holds because uris is
	 * built as an ArrayList.
	 */
	public void shareIt(String pathname) {
		try {
			List<Uri> uris = new ArrayList<Uri>();
			for (File file : MainService.getBackupedPackagesFromPathname(getBaseContext(), pathname)) {
				uris.add(Main.getUriFromFile(getBaseContext(), file));
			}
			Intent sendIntent = new Intent((uris.size() == 1) ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("application/zip");
			if (uris.size() == 1) sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			else sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
			// Grants read access so the receiving app can open the content URIs.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			getActivity().startActivity(Intent.createChooser(sendIntent, getBaseContext().getString(R.string.share_with)));
		} catch (Exception e) {
			// Any failure, including building a URI, ends here with a toast and a log entry.
			Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
			LogUtilities.show(this, e);
		}
	}
	
	protected void showPlayStoreCard(Activity activity) {
		PackageManagerUtilities.showPlayStoreCard(activity, this.iPackageName); 
	}
	
	public String getPackageName() {
		return this.iPackageName;
	}
	
	public String getLabel() {
		return this.iLabel;
	}
	
	public boolean isInstalled() {
		return this.iInstalledApp;
	}
	
	public boolean isUpdatedSystemApp() {
		return this.iUpdatedSystemApp;
	}
	
	public boolean isSystemApp() {
		return this.iSystemApp;
	}
	
	/**
	 * Never true for this app's own package; for any other package it returns the value cached at
	 * construction.
	 */
	public boolean isExecutable() {
		return (! getBaseContext().getPackageName().equals(this.iPackageName)) && this.iExecutable;
	}
	
	public void execute() {
		// A failed launch shows the not-runnable message.
		if (! PackageManagerUtilities.execute(getActivity(), this.iPackageName)) {
			Toast.makeText(getBaseContext(), R.string.not_manually_runnable, Toast.LENGTH_LONG).show();
		}
	}
}
