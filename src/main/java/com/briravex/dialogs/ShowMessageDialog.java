/*
 * Shows a message with an optional icon and an optional "do not show anymore" checkbox, in a
 * custom layout inside an AlertDialog. Every constructor leads to init. The four-argument form
 * with an icon and a checked flag shows the checkbox, the two-argument form hides it, and the rest
 * pass icon 0. The static show helpers build a titled dialog with one positive button and display
 * it at once.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.appsbackup.R;
import com.briravex.utilities.LogUtilities;

public class ShowMessageDialog extends AlertDialog{
  private CheckBox iCheckBox;

  public ShowMessageDialog(Context context, String text, int iconId, boolean notShowAnymoreChecked){
    super(context);
    init(text, iconId, true, notShowAnymoreChecked);
    LogUtilities.show(this, "Class created");
  }

  public ShowMessageDialog(Context context, String text, int iconId){
    super(context);
    init(text, iconId, false, false);
    LogUtilities.show(this, "Class created");
  }

  public ShowMessageDialog(Context context, String text) { this(context, text, 0); }
  public ShowMessageDialog(Context context, String text, boolean notShowAnymoreChecked) { this(context, text, 0, notShowAnymoreChecked); }

  /**
   * Shows the checkbox with caller-supplied text; the text can only be set after init has created
   * iCheckBox.
   */
  public ShowMessageDialog(Context context, String text, String notShowAnymoreCheckText, boolean notShowAnymoreChecked){
    this(context, text, 0, notShowAnymoreChecked);
    setCheckText(notShowAnymoreCheckText);
  }

  @SuppressLint("InflateParams")
  public void init(String text, int iconId, boolean notShowAnymoreCheckVisible, boolean checked){
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.show_message_dialog, null, false);
    ((TextView)view.findViewById(R.id.description)).setText(text);
    iCheckBox = view.findViewById(R.id.checkbox);
    iCheckBox.setVisibility(notShowAnymoreCheckVisible ? View.VISIBLE : View.GONE);
    iCheckBox.setChecked(checked);
    // Icon id 0 means no icon: the image is left unset and the view is hidden.
    if (iconId != 0) ((ImageView)view.findViewById(R.id.icon)).setImageResource(iconId);
    view.findViewById(R.id.icon).setVisibility(iconId == 0 ? View.GONE : View.VISIBLE);
    setView(view);
  }

  /**
   * A hidden checkbox always reports false, whatever its checked state.
   */
  public boolean isCheckChecked(){return ((iCheckBox.getVisibility() == View.VISIBLE) && (iCheckBox.isChecked()));}
  public boolean isNotShowAnymoreChecked(){return isCheckChecked();}
  public void setCheckText(String text){iCheckBox.setText(text);}
  public void setCheckText(int resId){iCheckBox.setText(resId);}

  public static void show(Activity activity, String title, String text, String buttonText, DialogInterface.OnClickListener listener){
    ShowMessageDialog dialog = new ShowMessageDialog(activity, text, 0);
    dialog.setTitle(title);
    // When the two-button-text overload passes a null listener, the button still closes the dialog
    // but runs no callback.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
    dialog.show();
  }

  public static void show(Activity activity, String title, String text, String buttonText){
    show(activity, title, text, buttonText, null);
  }
}
