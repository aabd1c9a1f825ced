/*
 * Lets the user pick an amount with a number picker and a unit from a spinner of caller-supplied
 * labels. An optional checkbox, when shown and ticked, disables both controls. Both constructors
 * go through init, which builds the views and then calls onCheckedChanged once so the enabled
 * state matches the starting checkbox value. Callers read the choice back through isChecked,
 * getValue and getType; getType returns the spinner position in types.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.appsbackup.R;

public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
  /**
   * Kept separately so a hidden checkbox counts as unticked, even when it was created checked.
   */
  private boolean iCheckBoxVisible;
  private NumberPicker iNumberPicker;
  private Spinner iSpinner;
  private CheckBox iCheckBox;

  public SelectTimeIntervalDialog(Activity activity, String subtitle, int value, int minValue, int maxValue, String[] types, int type) {
    super(activity);
    init(subtitle, value, minValue, maxValue, types, type, false, null, false);
  }

  public SelectTimeIntervalDialog(Activity activity, String subtitle, int value, int minValue, int maxValue, String[] types, int type, boolean checkBoxVisible, String checkBoxText, boolean checkBoxChecked) {
    super(activity);
    init(subtitle, value, minValue, maxValue, types, type, checkBoxVisible, checkBoxText, checkBoxChecked);
  }

  private void init(String subtitle, int value, int minValue, int maxValue, String[] types, int type, boolean checkBoxVisible, String checkBoxText, boolean checkBoxChecked) {
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.select_time_interval_dialog, null);
    ((TextView)view.findViewById(R.id.subtitle)).setText(subtitle);
    iNumberPicker = view.findViewById(R.id.value);
    iNumberPicker.setMinValue(minValue);
    iNumberPicker.setMaxValue(maxValue);
    // Values below minValue are raised to it; for example, value 0 with minValue 1 starts at 1.
    iNumberPicker.setValue(Math.max(minValue, value));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, types);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    iSpinner = view.findViewById(R.id.type);
    iSpinner.setAdapter(adapter);
    // type is an index into types.
    iSpinner.setSelection(type);
    iCheckBoxVisible = checkBoxVisible;
    iCheckBox = view.findViewById(R.id.checkbox);
    iCheckBox.setText(checkBoxText);
    iCheckBox.setChecked(checkBoxChecked);
    iCheckBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
    iCheckBox.setOnCheckedChangeListener(this);
    setView(view);
    // The setChecked call above ran before the listener was attached and so fired nothing; this
    // applies the initial enabled state by hand.
    onCheckedChanged(iCheckBox, iCheckBox.isChecked());
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // A hidden checkbox never disables the picker or spinner, whatever its checked state.
    if (iCheckBoxVisible == false) isChecked = false;
    iNumberPicker.setEnabled(! isChecked);
    iSpinner.setEnabled(! isChecked);
  }

  public boolean isChecked() { return ((iCheckBoxVisible) && (iCheckBox.isChecked())); }
  public int getValue() { return iNumberPicker.getValue(); }
  public int getType() { return iSpinner.getSelectedItemPosition(); }
}
