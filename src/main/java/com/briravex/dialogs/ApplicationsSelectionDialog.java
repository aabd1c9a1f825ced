/*
 * Shows a dialog listing the installed applications that have at least one activity, each with its
 * icon, label and package name, for picking one entry (radio buttons) or several (checkboxes),
 * with an optional extra checkbox. Calling show() starts a background loader. The loader fills a
 * static, label-sorted list of ApplicationInfo that all instances share, and it only scans the
 * package manager while that list is empty. It then builds one row item per application, checked
 * when its package is in the initial selection, and hands the items to the adapter on the UI
 * thread. Labels are cached in a static map keyed by package name, and clear() empties both caches
 * so the next show rescans. Each click on a row or button changes the item state and re-evaluates
 * whether the positive button is enabled.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.appsbackup.R;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ApplicationsSelectionDialog extends AlertDialog {

	/**
	 * Shared by every dialog instance and reused while non-empty, so only the first show (or the
	 * first after clear()) pays for the package scan; the loader keeps it sorted by label.
	 */
	private static List<ApplicationInfo> iApplicationsInfo = new ArrayList<ApplicationInfo>();

	/**
	 * Label cache keyed by package name, filled lazily by getApplicationLabel; a package whose
	 * label lookup threw maps to its own package name.
	 */
	private static HashMap<String, String> iApplicationsLabels = new HashMap<String, String>();

	/**
	 * Package names to pre-check, copied from the constructor arguments; the loader reads them off
	 * the UI thread when building items.
	 */
	private List<String> iSelection = new ArrayList<String>();
	private boolean iHideYourSelf;
	private PackageManager iPackageManager;
	private ListViewAdapter iAdapter;
	private ListView iListView;
	/**
	 * Non-null only while a load is in flight; show() starts a loader only when it is null, and
	 * onPostExecute or onCancelled reset it.
	 */
	private ApplicationsLoader iApplicationsLoader = null;
	private CheckBox iCheckBox;
	
	/**
	 * Single-select variant; a null default package leaves every row unchecked.
	 */
	public ApplicationsSelectionDialog(Context context, String defaultSelectedPackage, boolean hideYourSelf, String checkBoxText, boolean checkBoxChecked) {
		super(context);
		List<String> checkedItems = null;
		if (defaultSelectedPackage != null) {
			checkedItems = new ArrayList<String>();
			checkedItems.add(defaultSelectedPackage);
		}
		init(false, checkedItems, hideYourSelf, checkBoxText, checkBoxChecked);
		LogUtilities.show(this, "Class created");
	}

	/**
	 * Multi-select variant; the list is copied into iSelection, so later changes by the caller
	 * have no effect.
	 */
	public ApplicationsSelectionDialog(Context context, List<String> defaultSelectedPackages, boolean hideYourSelf, String checkBoxText, boolean checkBoxChecked) {
		super(context);
		init(true, defaultSelectedPackages, hideYourSelf, checkBoxText, checkBoxChecked);
		LogUtilities.show(this, "Class created");
	}

	public ApplicationsSelectionDialog(Context context, List<String> defaultSelectedPackages, boolean hideYourSelf) {
		this(context, defaultSelectedPackages, hideYourSelf, null, false);
	}

	public ApplicationsSelectionDialog(Context context, String selectedPackage, boolean hideYourSelf) {
		this(context, selectedPackage, hideYourSelf, null, false);
	}

	/**
	 * Starting the loader before super.show() lets the loading toast appear with the dialog, and
	 * the null check keeps repeated show() calls during a load from starting a second task.
	 */
	public void show() {
		if (iApplicationsLoader == null) {
			iApplicationsLoader = new ApplicationsLoader();
			iApplicationsLoader.execute();
		}
		super.show();
	}

	@Override
	public void dismiss() {
		// cancel(true) may interrupt the background work, and the loader then skips onPostExecute,
		// so a dismissed dialog never receives items.
		if (iApplicationsLoader != null) iApplicationsLoader.cancel(true);
		super.dismiss();
	}
	
	/**
	 * Reached when loading produced no rows; cancel() closes the dialog through its cancel path
	 * rather than as a plain dismiss.
	 */
	private void onCantRetrieveInstalledApps() {
		Toast.makeText(getContext(), R.string.cant_retrieve_installed_apps_list, Toast.LENGTH_LONG).show();
		cancel();
	}

	private void init(boolean multiSelect, List<String> defaultSelectedPackages, boolean hideYourSelf, String checkBoxText, boolean checkBoxChecked) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.application_selection_dialog, null);
		if (defaultSelectedPackages != null) for(String packageName : defaultSelectedPackages) iSelection.add(packageName);
		iPackageManager = getContext().getPackageManager();
		iAdapter = new ListViewAdapter(getContext(), multiSelect);
		iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
		iCheckBox.setText(checkBoxText);
		iCheckBox.setChecked(checkBoxChecked);
		// With no text the checkbox is hidden, and isChecked() then reports false even if
		// checkBoxChecked was true.
		iCheckBox.setVisibility((checkBoxText == null) ? View.GONE : View.VISIBLE);
		iListView = (ListView) view.findViewById(android.R.id.list);
		iListView.setAdapter(iAdapter);
		iHideYourSelf = hideYourSelf;
		iApplicationsLoader = null;
		setView(view);
	}

	private void onSelectionChange() {
		// The positive button is enabled only while at least one row is checked.
		getButton(BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
	}

	public boolean isChecked() {
		return (iCheckBox.getVisibility() != View.GONE) && iCheckBox.isChecked();
	}
	
	public List<String> getSelection() {
		return iAdapter.getSelection();
	}

	/**
	 * Returns null before any rows are loaded. When rows exist but none is checked it falls back
	 * to the first row, which is the alphabetically first label: for rows "Alpha", "Beta" with
	 * nothing checked it returns Alpha's package.
	 */
	public String getSelected() {
		if (iAdapter.isEmpty()) return null;
		List<String> selection = getSelection();
		return selection.isEmpty() ? iAdapter.getItem(0).getPackage() : selection.get(0);
	}

	/**
	 * Empties both static caches, so the next loader rescans installed packages and reloads
	 * labels.
	 */
	public static void clear() {
		iApplicationsInfo.clear();
		iApplicationsLabels.clear();
	}

	/**
	 * The first call per package loads the label and falls back to applicationInfo.name when
	 * loadLabel returns null; later calls read the cache. Any exception caches the package name
	 * itself, so the failing lookup is not retried.
	 */
	public static String getApplicationLabel(PackageManager packageManager, ApplicationInfo applicationInfo) {
		try {
			if (iApplicationsLabels.containsKey(applicationInfo.packageName) == false) {
				CharSequence appLabel = applicationInfo.loadLabel(packageManager);
				iApplicationsLabels.put(applicationInfo.packageName, (appLabel == null) ? applicationInfo.name : appLabel.toString());
			}
			return iApplicationsLabels.get(applicationInfo.packageName);
		}
		catch (Exception e) {
			LogUtilities.show(ApplicationsSelectionDialog.class, e);
			iApplicationsLabels.put(applicationInfo.packageName, applicationInfo.packageName);
			return iApplicationsLabels.get(applicationInfo.packageName);
		}
	}
	
	/**
	 * Resolves a package name to its label through the shared cache, returning the package name
	 * itself when the package is not installed or the label is null.
	 */
	public static String getApplicationLabel(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String label = getApplicationLabel(packageManager, packageManager.getApplicationInfo(packageName, 0));
			if (label != null) return label;
		}
		catch (Exception e) { LogUtilities.show(ApplicationsSelectionDialog.class, e); }
		return packageName;
	}
	
	/**
	 * One row's model; the label and icon are loaded on the first getView for the row and kept on
	 * the item, so scrolling does not reload them.
	 */
	private class ListViewItem {

		private final ApplicationInfo iApplicationInfo;
		private String iName;
		private Drawable iIcon;
		private boolean iChecked;

		ListViewItem(ApplicationInfo applicationInfo, boolean checked) {
			iApplicationInfo = applicationInfo;
			iName = null;
			iIcon = null;
			iChecked = checked;
		}

		public String getPackage() {
			return iApplicationInfo.packageName;
		}

		public String getName() {
			if (iName == null) iName = getApplicationLabel(iPackageManager, iApplicationInfo);
			return iName;
		}

		public Drawable getIcon() {
			if (iIcon == null) iIcon = iApplicationInfo.loadIcon(iPackageManager);
			return iIcon;
		}

		public boolean isChecked() {
			return iChecked;
		}

		public void swapChecked() {
			iChecked = !iChecked;
		}
	}

	/**
	 * Both row clicks and user presses on the radio button or checkbox end in onClick, which finds
	 * the row through the position stored in the view tag.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private final boolean iMultiSelect;

		ListViewAdapter(Context context, boolean multiSelect) {
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multiSelect;
		}

		public void setItems(List<ListViewItem> items) {
			clear();
			addAll(items);
		}

		private void initializeMultiSelectView(ListViewItem item, int position, View view, ViewGroup parent) {
			view.findViewById(R.id.radio).setVisibility(View.GONE);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
			checkBox.setVisibility(View.VISIBLE);
			// The listener is removed while the state from the item is applied, so rebinding a
			// recycled view is not handled as a user change.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(item.isChecked());
			checkBox.setOnCheckedChangeListener(this);
			checkBox.setTag(position);
		}

		private void initializeSingleSelectView(ListViewItem item, int position, View view, ViewGroup parent) {
			view.findViewById(R.id.check).setVisibility(View.GONE);
			RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
			radioButton.setVisibility(View.VISIBLE);
			radioButton.setOnCheckedChangeListener(null);
			radioButton.setChecked(item.isChecked());
			radioButton.setOnCheckedChangeListener(this);
			radioButton.setTag(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewItem item = getItem(position);
			// A recycled row view is reused when the list supplies one; only the first rows are
			// inflated.
			if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.application_selection_dialog_item, null);
			((TextView) view.findViewById(R.id.app_name)).setText(item.getName());
			((TextView) view.findViewById(R.id.package_name)).setText(item.getPackage());
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
			view.setOnClickListener(this);
			view.setTag(position);
			if (iMultiSelect) initializeMultiSelectView(item, position, view, parent);
			else initializeSingleSelectView(item, position, view, parent);
			return view;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only presses by the user are forwarded; state set in code while binding is ignored
            // here.
            if (buttonView.isPressed()) onClick(buttonView);
			
		}

		@Override
		public void onClick(View view) {
			ListViewItem item = getItem((Integer) view.getTag());
			// Single-select: the first checked row is unchecked, then the clicked row is checked.
			// With A checked, clicking B leaves only B checked; clicking A unchecks it in the loop
			// and checks it again, so one row always stays selected.
			if (!iMultiSelect) {
				for(int i=0;i<getCount();i++) {
					ListViewItem item2 = getItem(i);
					if (item2.isChecked()) {
						item2.swapChecked();
						break;
					}
				}
				if (!item.isChecked()) item.swapChecked();
				onSelectionChange();
				// Redraws the rows so the radio buttons or checkboxes match the changed item
				// states.
				notifyDataSetChanged();
			} else {
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}

		/**
		 * Collects the checked packages in row order, which is label order, not the order of the
		 * initial selection.
		 */
		public List<String> getSelection() {
			List<String> selection = new ArrayList<String>();
			for(int i=0;i<getCount();i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getPackage());
			}
			return selection;
		}

		public boolean checkExists() {
			for(int i=0;i<getCount();i++) {
				if (getItem(i).isChecked()) return true;
			}
			return false;
		}

	}

	/**
	 * Runs the scan and item building off the UI thread and publishes the result to the adapter in
	 * onPostExecute.
	 */
	private class ApplicationsLoader extends AsyncTask<Void, Void, Void> {

		private final List<ListViewItem> iItems = new ArrayList<ListViewItem>();

		private void getInstalledApplications() {
			try {
				// GET_ACTIVITIES fills pkgInfo.activities, which the filter below uses to drop
				// packages with no activities.
				List<PackageInfo> installedApps = iPackageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
				if (installedApps != null) {
					for (PackageInfo pkgInfo : installedApps) {
						// On cancel the partially filled shared list is emptied, so the next load
						// rescans instead of reusing an incomplete list.
						if (isCancelled()) {
							iApplicationsInfo.clear();
							break;
						}
						if (pkgInfo.applicationInfo != null && pkgInfo.applicationInfo.packageName != null && pkgInfo.activities != null) {
							iApplicationsInfo.add(pkgInfo.applicationInfo);
						}
					}
					// Sorting calls getApplicationLabel for each comparison, so the label cache is
					// filled here in the background as a side effect.
					Collections.sort(iApplicationsInfo, new ApplicationsComparator());
				}
			} catch (Exception e) {
				// Errors are only logged; whatever was collected is used, and an empty result ends
				// in onCantRetrieveInstalledApps.
				LogUtilities.show(this, e);
			}
		}

		@Override
		protected void onPreExecute() {
			// The loading toast appears only when a scan will actually run, not when the shared
			// list is already cached.
			if (iApplicationsInfo.isEmpty()) Toast.makeText(getContext(), R.string.loading_apps, Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (iApplicationsInfo.isEmpty()) {
				getInstalledApplications();
			}
			if (!isCancelled()) {
				String ownPackageName = getContext().getPackageName();
				for(ApplicationInfo applicationInfo : iApplicationsInfo) {
					if (isCancelled()) break;
					// Skips this app's own package when iHideYourSelf is set; a row starts checked
					// when its package is in iSelection.
					if (iHideYourSelf == false || !ownPackageName.equals(applicationInfo.packageName)) iItems.add(new ListViewItem(applicationInfo, iSelection.indexOf(applicationInfo.packageName) != -1));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				// Runs on the UI thread; setItems replaces any earlier rows with the newly built
				// ones.
				iAdapter.setItems(iItems);
				iApplicationsLoader = null;
				if (iAdapter.isEmpty()) {
					onCantRetrieveInstalledApps();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the field lets a later show() start a fresh loader.
			iApplicationsLoader = null;
		}
		
		/**
		 * Orders applications by label, ignoring case.
		 */
		private class ApplicationsComparator implements Comparator<ApplicationInfo> {
			@Override
			public int compare(ApplicationInfo firstItem, ApplicationInfo secondItem) {
				return getApplicationLabel(iPackageManager, firstItem).compareToIgnoreCase(getApplicationLabel(iPackageManager, secondItem));
			}
		}
	}
}
