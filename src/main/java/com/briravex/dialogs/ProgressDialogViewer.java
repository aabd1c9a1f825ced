/*
 * Keeps at most one indeterminate progress dialog for the whole app in static state, along with
 * the activity that last asked for it. Every show overload ends in the three-argument show, which
 * creates the dialog or updates its message. hide closes the dialog only for that same activity,
 * or when no owner is recorded. All methods are synchronized on the class, and exceptions are
 * logged rather than thrown.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.appsbackup.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
  private static ProgressDialog iDialog = null;
  private static Activity iOwner = null;

  public synchronized static void show (Activity activity, String text, boolean cancelable) {
    try {
      if ((activity != null) && (activity.isFinishing() == false)) {
        // A second show while the dialog is up only replaces the message; the cancelable flag and
        // original activity window from the first call are kept.
        try { if ((iDialog == null) || (! iDialog.isShowing())) { iDialog = new ProgressDialog(activity); iDialog.setIndeterminate(true); iDialog.setMessage(text); iDialog.setCancelable(cancelable); iDialog.show(); } else { iDialog.setMessage(text); } }
        catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
        finally { iOwner = activity; }
      }
    } catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
  }
  public synchronized static void show (Activity activity, String text) { show(activity, text, false); }
  public synchronized static void show (Activity activity, int textId, boolean cancelable) { show(activity, activity.getString(textId), cancelable); }
  public synchronized static void show (Activity activity, int textId) { show(activity, textId, false); }
  /**
   * Without text, the message falls back to the R.string.loading resource.
   */
  public synchronized static void show (Activity activity, boolean cancelable) { show(activity, R.string.loading, cancelable); }
  public synchronized static void show (Activity activity) { show(activity, false); }

  public synchronized static void hide (Activity activity) {
    try {
      // A hide from an activity other than the last caller of show is ignored. Once the dialog is
      // closed, both fields are cleared even if dismiss failed.
      if ((iDialog != null) && (iDialog.isShowing()) && ((iOwner == activity) || (iOwner == null))) {
        try { iDialog.dismiss(); }
        catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
        finally { iDialog = null; iOwner = null; }
      }
    } catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
  }
}
