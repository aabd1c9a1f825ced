/*
 * Shows a restore dialog with four check boxes: restore or clear app settings, and restore or
 * clear the app backups history. Any check change runs one method that disables each clear box
 * while its matching restore box is checked. The same method enables the positive button only when
 * at least one choice would take effect. Callers read the choices through the getters, where a
 * clear box counts only while it is enabled.
 */
package com.briravex.appsbackup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briravex.utilities.LogUtilities;

public class SelectAppDataToRestoreDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private CheckBox iRestoreAppSettings, iClearAppSettings, iRestoreAppBackupsHistory, iClearAppBackupsHistory;

	public SelectAppDataToRestoreDialog(Context context) {
		super(context);
		init();
		LogUtilities.show(this, "Class created");
	}

	public void init() {
		View dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_app_data_to_restore_dialog, null, false);
		iRestoreAppSettings = (CheckBox) dialogView.findViewById(R.id.restore_app_settings);
		iRestoreAppSettings.setOnCheckedChangeListener(this);
		iClearAppSettings = (CheckBox) dialogView.findViewById(R.id.clear_app_settings);
		iClearAppSettings.setOnCheckedChangeListener(this);
		iRestoreAppBackupsHistory = (CheckBox) dialogView.findViewById(R.id.restore_app_backups_history);
		iRestoreAppBackupsHistory.setOnCheckedChangeListener(this);
		iClearAppBackupsHistory = (CheckBox) dialogView.findViewById(R.id.clear_app_backups_history);
		iClearAppBackupsHistory.setOnCheckedChangeListener(this);
		setView(dialogView);
	}
	
	/**
	 * Example: restore settings and clear settings both checked, history boxes unchecked. Clear
	 * settings becomes disabled and no longer counts, but restore settings alone still enables the
	 * positive button. With nothing checked, the button is disabled.
	 */
	private void setDependenciesAvailability() {
		iClearAppSettings.setEnabled(!iRestoreAppSettings.isChecked());
		iClearAppBackupsHistory.setEnabled(!iRestoreAppBackupsHistory.isChecked());
		boolean enabled = iRestoreAppSettings.isChecked();
		if (iClearAppSettings.isEnabled() && iClearAppSettings.isChecked()) enabled = true;
		if (iRestoreAppBackupsHistory.isChecked()) enabled = true;
		if ((iClearAppBackupsHistory.isEnabled()) && (iClearAppBackupsHistory.isChecked())) enabled = true;
		getButton(BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setDependenciesAvailability();
	}
	
	@Override
	public void show() {
		setTitle(R.string.restore_app_data);
		// The positive button exists only once the dialog has been created, so the initial enable
		// state is computed after super.show().
		super.show();
		setDependenciesAvailability();
	}
	
    public boolean isRestoreAppSettingsChecked() {
    	return iRestoreAppSettings.isChecked();
    }

    /**
     * A check left on a box that was later disabled is ignored, which matches how the positive
     * button was enabled.
     */
    public boolean isClearAppSettingsChecked() {
    	return (iClearAppSettings.isEnabled() && iClearAppSettings.isChecked());
    }

    public boolean isRestoreAppBackupsHistoryChecked() {
    	return iRestoreAppBackupsHistory.isChecked();
    }

    public boolean isClearAppBackupsHistoryChecked() {
    	return (iClearAppBackupsHistory.isEnabled() && iClearAppBackupsHistory.isChecked());
    }
}
