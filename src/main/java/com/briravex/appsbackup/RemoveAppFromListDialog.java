/*
 * Warns before removing an app from the list and offers two options: removing its backups and
 * adding it to the bypassed apps list. The message depends on whether the package is still
 * installed. The bypass option can be ticked only when Main reports a paid version. The two
 * getters report an option as chosen only when its checkbox is both enabled and checked.
 */
package com.briravex.appsbackup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;

public class RemoveAppFromListDialog extends AlertDialog {
	private CheckBox iRemoveBackups;
	private CheckBox iAddAppToBypassedAppsList;
	
    public RemoveAppFromListDialog(Context context, String packageName) {
    	super(context);
    	init(context, packageName);
    	LogUtilities.show(this, "Class created");
    }
    
	public void init(Context context, String packageName) {
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.remove_app_from_list_dialog, null, false);
		((TextView) view.findViewById(R.id.description)).setText(
									PackageManagerUtilities.isPackageInstalled(context, packageName) ?
											R.string.remove_from_list_confirmation_message_if_app_installed :
											R.string.remove_from_list_confirmation_message_if_app_not_installed);
		iRemoveBackups = (CheckBox) view.findViewById(R.id.remove_backups);
		iAddAppToBypassedAppsList  = (CheckBox) view.findViewById(R.id.add_app_to_bypassed_apps_list);
		// Unpaid users see the bypass option but cannot tick it.
		iAddAppToBypassedAppsList.setEnabled(Main.getInstance().hasPayedFor());
		setView(view);
    }
    
    public void show() {
		setTitle(R.string.warning);
		super.show();
	}
	
	public boolean removeBackups() {
		// A checkbox that is checked but disabled still counts as not chosen.
		return iRemoveBackups.isEnabled() && iRemoveBackups.isChecked();
	}
	
	public boolean addToBypassedAppsList() {
		return iAddAppToBypassedAppsList.isEnabled() && iAddAppToBypassedAppsList.isChecked();
	}
}
