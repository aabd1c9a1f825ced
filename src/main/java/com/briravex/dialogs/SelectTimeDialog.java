/*
 * Shows a time picker seeded from an hour:minute string and reads the choice back as a zero-padded
 * "HH:MM" string. Static helpers work on the same colon-separated format. getTimeParts splits such
 * a string into hour and minute, getTimeFromString turns it into epoch milliseconds for today, and
 * inRange tests whether a time falls in a range that may cross midnight. Picker calls branch on
 * API level because the hour and minute accessors changed at Android M.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.briravex.appsbackup.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SelectTimeDialog extends AlertDialog{
  private TimePicker iTimePicker;

  @SuppressWarnings("unused")
  SelectTimeDialog(Activity activity) { this(activity, null); }

  public SelectTimeDialog(Activity activity, String initialValue){
    super(activity);
    initialize(initialValue);
    LogUtilities.show(this, "Class created");
  }

  private void initialize(String initialValue){
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.select_time_dialog, null, false);
    // A null or malformed initial value yields null, and the picker then starts at 00:00.
    int[] values = getTimeParts(initialValue);
    iTimePicker = view.findViewById(R.id.time);
    // Follows the device's 12- or 24-hour setting.
    iTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      iTimePicker.setCurrentHour(values == null ? 0 : values[0]);
      iTimePicker.setCurrentMinute(values == null ? 0 : values[1]);
    } else {
      iTimePicker.setHour(values == null ? 0 : values[0]);
      iTimePicker.setMinute(values == null ? 0 : values[1]);
    }
    setView(view);
  }

  public String getTime(){
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return String.format("%02d:%02d", iTimePicker.getCurrentHour(), iTimePicker.getCurrentMinute());
    else return String.format("%02d:%02d", iTimePicker.getHour(), iTimePicker.getMinute());
  }

  public static String getTimeFromNow(){
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(System.currentTimeMillis());
    // The hour is not padded here, so 9:05 comes out as "9:05" while getTime would give "09:05";
    // getTimeParts reads both forms.
    return String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
  }

  public static long getTimeFromString(String value, boolean keepInTheFuture){
    int[] values = getTimeParts(value);
    long now = System.currentTimeMillis();
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(now);
    // Keeps today's date and replaces only the time of day, with seconds and milliseconds set to
    // zero.
    calendar.set(Calendar.HOUR_OF_DAY, values[0]); calendar.set(Calendar.MINUTE, values[1]); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
    long result = calendar.getTimeInMillis();
    // With keepInTheFuture, a time that has already passed today moves ahead by 86,400,000 ms. At
    // 14:00, "09:30" gives 09:30 the next day.
    if ((result < now) && (keepInTheFuture)) result += (24 * 60 * 60 * 1000);
    return result;
  }

  private static int[] getTimeParts(String value){
    if (value == null) return null;
    String tokens[] = value.split(":");
    // Anything that does not split into exactly two parts, such as "9" or "9:30:00", is rejected
    // with null.
    if (tokens.length != 2) return null;
    return new int[] { NumberUtilities.parseInt(tokens[0]), NumberUtilities.parseInt(tokens[1]) };
  }

  /**
   * Orders two [hour, minute] pairs by hour and then by minute, returning -1, 0 or 1.
   */
  private static int compare(int[] time1, int[] time2){
    if (time1[0] < time2[0]) return -1;
    else if (time1[0] > time2[0]) return 1;
    else if (time1[1] < time2[1]) return -1;
    else if (time1[1] > time2[1]) return 1;
    return 0;
  }

  public static boolean inRange(String time1, String time2, String timeToCheck){
    int[] times1 = getTimeParts(time1);
    int[] times2 = getTimeParts(time2);
    int[] timesToCheck = getTimeParts(timeToCheck);
    if ((times1 == null) || (times2 == null) || (timesToCheck == null)) return false;
    // Both ends are inclusive. When start is after end, the range wraps past midnight, so the time
    // only needs to be at or after start, or at or before end: for 22:00-06:00, 23:00 and 05:00
    // are in and 12:00 is not. Equal start and end match only that exact minute.
    int comparision = compare(times1, times2);
    // Start before end is a same-day range; for 08:00-17:00, 12:00 passes both checks and 18:00
    // fails the second.
    if (comparision == -1) return ((compare(times1, timesToCheck) <= 0) && (compare(timesToCheck, times2) <= 0));
    else if (comparision == 1) return ((compare(times1, timesToCheck) <= 0) || (compare(timesToCheck, times2) <= 0));
    else return (compare(times1, timesToCheck) == 0);
  }
  
  /**
   * times must hold at least two entries: start, then end.
   */
  public static boolean inRange(String[] times, String timeToCheck) { return inRange(times[0], times[1], timeToCheck); }
}
