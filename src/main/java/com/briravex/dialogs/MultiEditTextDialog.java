/*
 * Builds an AlertDialog holding one to three text fields, each with an optional label and a flag
 * that says whether it may be left empty. Every constructor leads to init, which inflates a layout
 * with three fixed field slots, fills the slots in use and hides the rest. Fields that must not be
 * empty get this dialog as their text watcher, so each edit rechecks all fields and enables or
 * disables the positive button. show runs the same check once the buttons exist and opens the soft
 * keyboard, and dismiss hides the keyboard again.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.appsbackup.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher{
  /**
   * Holds one entry per field in use, in the order of the constructor arguments; its length (1 to
   * 3) is the field count the other methods rely on.
   */
  private EditText[] iTextEditViews;
  /**
   * Parallel to iTextEditViews: true means the field may stay empty without blocking the positive
   * button.
   */
  private Boolean[] iAcceptEmptyValues;

  public MultiEditTextDialog(Context context, String text, boolean acceptEmptyValue, String labelText){
    super(context);
    init(new String[] { text }, new Boolean[] { acceptEmptyValue }, new String[] { labelText });
    LogUtilities.show(this, "Class created");
  }

  public MultiEditTextDialog(Context context, String text, boolean acceptEmptyValue, int labelTextId){
    // A resource id of 0 means no label, so it becomes null and init hides the label view.
    this(context, text, acceptEmptyValue, labelTextId == 0 ? null : context.getString(labelTextId));
  }

  public MultiEditTextDialog(Context context, String text, boolean acceptEmptyValue){
    this(context, text, acceptEmptyValue, null);
  }

  public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmptyValue1, boolean acceptEmptyValue2, String labelText1,
      String labelText2){
    super(context);
    init(new String[] { text1, text2 }, new Boolean[] { acceptEmptyValue1, acceptEmptyValue2 }, new String[] { labelText1, labelText2 });
    LogUtilities.show(this, "Class created");
  }

  public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmptyValue1, boolean acceptEmptyValue2, int labelTextId1, int labelTextId2){
    this(context, text1, text2, acceptEmptyValue1, acceptEmptyValue2, labelTextId1 == 0 ? null : context.getString(labelTextId1), labelTextId2 == 0 ? null : context.getString(labelTextId2));
  }

  public MultiEditTextDialog(Context context, String text1, String text2, String text3, boolean acceptEmptyValue1, boolean acceptEmptyValue2, boolean acceptEmptyValue3, String labelText1, String labelText2, String labelText3){
    super(context);
    init(new String[] { text1, text2, text3 }, new Boolean[] { acceptEmptyValue1, acceptEmptyValue2, acceptEmptyValue3 }, new String[] { labelText1, labelText2, labelText3 });
    LogUtilities.show(this, "Class created");
  }

  public MultiEditTextDialog(Context context, String text1, String text2, String text3, boolean acceptEmptyValue1, boolean acceptEmptyValue2, boolean acceptEmptyValue3, int labelTextId1, int labelTextId2, int labelTextId3){
    this(context, text1, text2, text3, acceptEmptyValue1, acceptEmptyValue2, acceptEmptyValue3, labelTextId1 == 0 ? null : context.getString(labelTextId1), labelTextId2 == 0 ? null : context.getString(labelTextId2), labelTextId3 == 0 ? null : context.getString(labelTextId3));
  }

  public void init(String[] texts, Boolean[] acceptEmptyValues, String[] labelTexts){
    // The layout holds exactly three slots, so texts may have at most three entries; index i of
    // each input array maps to slot i of these arrays.
    int[] idEditViews = new int[] { R.id.name_1, R.id.name_2, R.id.name_3 };
    int[] idLabelViews = new int[] { R.id.label_1, R.id.label_2, R.id.label_3 };
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.multi_edit_text_dialog, null);
    iTextEditViews = new EditText[texts.length];
    iAcceptEmptyValues = new Boolean[texts.length];
    for (int i = 0; i < texts.length; i++) {
      ((TextView)view.findViewById(idLabelViews[i])).setText(labelTexts[i]);
      // Both null and empty labels hide the label view; for example, labelTexts {"Name", ""} shows
      // only the first label.
      view.findViewById(idLabelViews[i]).setVisibility(labelTexts[i] == null || labelTexts[i].length() == 0 ? View.GONE : View.VISIBLE);
      iTextEditViews[i] = (EditText)view.findViewById(idEditViews[i]);
      iTextEditViews[i].setText(texts[i]);
      // Only fields that reject empty values are watched, because a field that accepts them can
      // never disable the button. The text is set before the listener is added, so filling it in
      // does not trigger a check.
      if (acceptEmptyValues[i] == false) iTextEditViews[i].addTextChangedListener(this);
      iAcceptEmptyValues[i] = acceptEmptyValues[i];
    }
    // Hides the unused slots; with two texts, only slot index 2 is hidden.
    for (int i = texts.length; i < 3; i++) {
      view.findViewById(idEditViews[i]).setVisibility(View.GONE);
      view.findViewById(idLabelViews[i]).setVisibility(View.GONE);
    }
    setView(view);
  }

  public String getText(int index) { return (index < iTextEditViews.length ? iTextEditViews[index].getText().toString() : null); }
  public void setInputType(int index, int inputType) {iTextEditViews[index].setInputType(inputType);}
  public void setInputType(int inputType) {setInputType(0, inputType);}
  public String getText() {return getText(0);}

  /**
   * Disables the positive button as soon as any field that rejects empty values has zero length,
   * and otherwise enables it. Needs the dialog's buttons to exist, which is why show calls it only
   * after super.show().
   */
  private void setAcceptButtonState(){
    for (int i = 0; i < iTextEditViews.length; i++){
      if ((!iAcceptEmptyValues[i]) && (iTextEditViews[i].length() == 0)){
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        return;
      }
    }
    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
  }

  @Override public void afterTextChanged(Editable s){}
  @Override public void beforeTextChanged(CharSequence str, int start, int before, int count){}
  /**
   * Runs on every change in a watched field, so the button state follows the current contents.
   */
  @Override public void onTextChanged(CharSequence str, int start, int before, int count){setAcceptButtonState();}

  @Override
  public void show(){
    super.show();
    // Must follow super.show(), because the positive button is created while the dialog is being
    // shown.
    setAcceptButtonState();
    // Focus always goes to the first field, and then the keyboard is forced open.
    iTextEditViews[0].requestFocus();
    ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  @Override
  public void dismiss(){
    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard through the focused view's window token before the dialog window goes
    // away.
    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    super.dismiss();
  }
}
