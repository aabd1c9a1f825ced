/*
 * Shows an alert for choosing a registration account and typing a key. The accounts come from Main
 * when the dialog is built. The positive button is enabled only while an account is selected and
 * the key is non-empty, and each spinner or text change re-checks this. show() replaces the
 * button's default click handling, so the caller's positive listener runs without the dialog
 * closing itself; that listener must dismiss when it is done.
 */
package com.briravex.appsbackup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private Spinner iSpinner;
	private EditText iEditText;
	private String[] iAccounts;
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	
    public RegistrationDialog(Context context) {
    	super(context);
    	init();
    	LogUtilities.show(this, "Class created");
    }
    
	public void init() {
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		// The spinner shows these same accounts, so a selected position indexes this array.
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(view);
    }
	
	public String getAccount() {
		// Returns null when there are no accounts, otherwise the account at the spinner's selected
		// position.
		return iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null;
	}
	
	public String getKey() {
		return iEditText.getText().toString();
	}
	
	public void show() {
		super.show();
		// Buttons exist only after super.show(), so this must follow it. Replacing the click
		// listener stops AlertDialog from closing the dialog on every positive press.
		getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the initial enabled state of the positive button before any input.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	public void dismiss() {
		// Hides the soft keyboard opened in show(). The finally block closes the dialog even if
		// hiding it throws.
		try {
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}finally {
			super.dismiss();
		}
	}
	
	public void setButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
		// The positive listener is kept so onClick can call it directly.
		if (whichButton == BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(whichButton, text, listener);
	}
	
    public void onClick(View v) {
    	// Without a stored listener the button only closes the dialog.
    	if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
    	else dismiss();
	}
    
	private void onIntroducedDataChanged() {
		// Enabled only with at least one account, a valid selection and a non-empty key; for
		// example, zero accounts always leaves the button disabled.
		boolean enabled = (iAccounts.length != 0) && (iSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION);
		if (enabled && (iEditText.getText().toString().length() == 0)) enabled = false;
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { onIntroducedDataChanged(); }
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onIntroducedDataChanged(); }
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
