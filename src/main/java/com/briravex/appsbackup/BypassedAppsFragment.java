/*
 * Shows a preference screen for editing the list of bypassed-app entries stored under
 * "bypassed-apps". Each entry is a PreferenceWithDeleteImage whose key is the prefix plus its text
 * and whose title is the text. Tapping an entry opens an edit dialog, the menu opens the same
 * dialog for a new entry, and the delete image removes an entry after an optional confirmation.
 * After each change onBypassedAppsChanged rewrites the stored set from the category's titles, so
 * what the screen shows is what gets saved. addToBypassedAppsList adds to the same stored set
 * without the screen.
 */
package com.briravex.appsbackup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.PreferenceWithDeleteImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BypassedAppsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, PreferenceWithDeleteImage.OnPreferenceDeleteClickListener {
	private static final String BYPASSED_APPS_CATEGORY = "bypassed-apps";
	private static final String BYPASSED_APP_KEY_PREFIX = "bypassed-app-";
	private static final String BYPASS_DELETE_BYPASSED_APP_CONFIRMATION_DIALOG = "bypass-delete-bypassed-app-confirmation-dialog";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.bypassed_apps);
    	initializePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks the activity to rebuild its options menu, which lets onCreateOptionsMenu add this
		// fragment's items again.
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * An empty category removes the key instead of storing an empty set, which
	 * initializePreferences reads back as null.
	 */
	private void onBypassedAppsChanged() {
		List<String> list = new ArrayList<String>();
		PreferenceCategory category = (PreferenceCategory)findPreference(BYPASSED_APPS_CATEGORY);
		int i, count = category.getPreferenceCount();
		for(i=0;i<count;i++) {
			Preference preference = category.getPreference(i);
			list.add(preference.getTitle().toString());
		}
		if (list.isEmpty()) ApplicationPreferences.removeKey(getActivity(), "bypassed-apps");
		else ApplicationPreferences.putStrings(getActivity(), "bypassed-apps", list);
	}
	
	/**
	 * Returns true only when the category changed. New text with no edited entry appends a fresh
	 * entry, and new text while editing renames that entry's key and title in place. If the text
	 * already belongs to another entry, the edited one is removed as a duplicate: editing "a" to
	 * "b" while "b" exists leaves only "b". Re-entering an existing text when adding, or keeping
	 * an entry's own text, changes nothing.
	 */
	private boolean onBypassedAppAdded(String text, Preference editedApp) {
		boolean result = false;
		String preferenceKey = String.format("%s%s", BYPASSED_APP_KEY_PREFIX, text);
		Preference preference = findPreference(preferenceKey);
		if (preference == null) {
			if (editedApp == null) {
				editedApp = new PreferenceWithDeleteImage(getActivity());
				editedApp.setOnPreferenceClickListener(this);
				((PreferenceWithDeleteImage)editedApp).setOnPreferenceDeleteClickListener(this);
				((PreferenceCategory)findPreference(BYPASSED_APPS_CATEGORY)).addPreference(editedApp);
			}
			editedApp.setKey(preferenceKey);
			editedApp.setTitle(text);
			result = true;
		} else if (editedApp != null && preference != editedApp) {
			((PreferenceCategory)findPreference(BYPASSED_APPS_CATEGORY)).removePreference(editedApp);
			result = true;
		}
		return result;
	}
	
	private void initializePreferences() {
		Set<String> set = ApplicationPreferences.getStrings(getActivity(), "bypassed-apps", null);
		// Passing null builds a new entry for each stored text; duplicates cannot arise because
		// key lookup skips existing ones.
		if (set != null) for(String text : set) onBypassedAppAdded(text, null);
		CheckBoxPreference preference = (CheckBoxPreference)findPreference("do-not-add-automatic-events-from-bypassed-apps");
		// 50 both selects the plural form and fills the count in the summary text.
		preference.setSummaryOn(getResources().getQuantityString(R.plurals.do_not_add_automatic_events_from_bypassed_apps_on, 50, 50));
		preference.setSummaryOff(getResources().getQuantityString(R.plurals.do_not_add_automatic_events_from_bypassed_apps_off, 50, 50));
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// A null preference means adding, so the dialog starts empty; the same preference goes
		// back to onBypassedAppAdded, so accepting edits that entry in place.
		MultiEditTextDialog messageBox = new MultiEditTextDialog(getActivity(), preference == null ? "" : preference.getTitle().toString(), false, R.string.bypassed_app_package_name_regexp_description);
		messageBox.setTitle(R.string.bypassed_app_package_name_regexp_title);
		messageBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onBypassedAppAdded(((MultiEditTextDialog)dialog).getText(), preference)) onBypassedAppsChanged();
			}
		});
		messageBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
		messageBox.show();
		return true;
	}

	@Override
	public void onPreferenceDeleteClick(final Preference preference) {
		// Confirms unless the do-not-show flag is stored; the flag is stored only when the box is
		// checked and the user accepts, so cancelling never sets it.
		if (! ApplicationPreferences.getBoolean(getActivity(), BYPASS_DELETE_BYPASSED_APP_CONFIRMATION_DIALOG, false)) {
			ShowMessageDialog messageBox = new ShowMessageDialog(getActivity(), getString(R.string.action_cannot_be_undone_confirmation), false);
			messageBox.setTitle(R.string.warning);
			messageBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (((ShowMessageDialog)dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getActivity(), BYPASS_DELETE_BYPASSED_APP_CONFIRMATION_DIALOG, true);
					((PreferenceCategory)findPreference(BYPASSED_APPS_CATEGORY)).removePreference(preference);
					onBypassedAppsChanged();
				}
			});
			messageBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
			messageBox.show();
		} else {
			((PreferenceCategory)findPreference(BYPASSED_APPS_CATEGORY)).removePreference(preference);
			onBypassedAppsChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bypassed_apps, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.add_bypassed_app:
			// Adding reuses the edit dialog with no preference.
			onPreferenceClick(null);
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the stored set, adds the package name if absent, and writes only when it actually
	 * grew, so repeated calls with the same name store nothing.
	 */
	public static void addToBypassedAppsList(Context context, String packageName) {
		Set<String> list = ApplicationPreferences.getStrings(context, "bypassed-apps", null);
		if (list == null) list = new HashSet<String>();
		if (! list.contains(packageName)) {
			list.add(packageName);
			ApplicationPreferences.putStrings(context, "bypassed-apps", list);
		}
	}
}
