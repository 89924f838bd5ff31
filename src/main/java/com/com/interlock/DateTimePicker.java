/*
 * Shows, as soon as it is constructed, a dialog for choosing a moment today or on one of the next
 * seven days: one picker for the day offset and two for hour and minute, preset to the current
 * time. Pressing OK turns the three values into a Calendar and sends it to the caller's handler in
 * a Message with arg1 set to 1. Each picker's selection divider is swapped for a custom drawable
 * through reflection.
 */
package com.com.interlock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// date time picker class
public class DateTimePicker {
    // context
    private Context mContext;

    // view for dialog inflating
    private View mView;

    // constructor
    DateTimePicker(Context context, final Handler handler) {

        mContext = context;

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        mView = View.inflate(context, R.layout.dialog_date_time, null);

        // date picker
        final NumberPicker pickerDate = mView.findViewById(R.id.dialog_dateTime_numberPicker_date);
        // The value is a day offset from today, from 0 to 7; the labels below show the matching
        // weekday, day and month.
        pickerDate.setMinValue(0);
        pickerDate.setMaxValue(7);
        setDividerColor(pickerDate);

        // get strings for date picker
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM", Locale.US);
        String[] stringsDate = new String[8];
        // The loop moves c forward by whole days only, so afterwards c still holds the current
        // hour and minute used to preset the time pickers.
        for (int n = 0; n < 8; n++) {
            stringsDate[n] = sdf.format(c.getTime());
            c.add(Calendar.DATE, 1);
        }

        // set dates
        pickerDate.setDisplayedValues(stringsDate);

        // hour picker
        final NumberPicker pickerHour = mView.findViewById(R.id.dialog_dateTime_numberPicker_timeHour);
        pickerHour.setMinValue(0);
        pickerHour.setMaxValue(23);

        // get strings for hour picker
        String[] stringsHour = new String[24];
        for (int n = 0; n < 24; n++) {
            stringsHour[n] = String.format(Locale.US, "%02d", n);
        }

        // set hours (current hour is preselected)
        pickerHour.setDisplayedValues(stringsHour);
        pickerHour.setValue(c.get(Calendar.HOUR_OF_DAY));
        setDividerColor(pickerHour);

        // minute picker
        final NumberPicker pickerMinute = mView.findViewById(R.id.dialog_dateTime_numberPicker_timeMinute);
        pickerMinute.setMinValue(0);
        pickerMinute.setMaxValue(59);

        // get strings for minute picker
        String[] stringsMinute = new String[60];
        for (int n = 0; n < 60; n++) {
            stringsMinute[n] = String.format(Locale.US, "%02d", n);
        }
        // set minutes (current minute is preselected)
        pickerMinute.setDisplayedValues(stringsMinute);
        pickerMinute.setValue(c.get(Calendar.MINUTE));
        setDividerColor(pickerMinute);

        // set dialog builder view
        dialog.setView(mView);
        dialog.setTitle(mContext.getResources().getString(R.string.main_activity_dateTimePicker));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Starts from the moment OK is pressed: offset 2 with 14 and 05 gives two days
                // later at 14:05, with seconds and milliseconds kept from the current time.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, pickerDate.getValue());
                c.set(Calendar.HOUR_OF_DAY, pickerHour.getValue());
                c.set(Calendar.MINUTE, pickerMinute.getValue());
                Message msg = new Message();
                msg.arg1 = 1;
                msg.obj = c;
                handler.sendMessage(msg);
            }
        });
        // Cancel closes the dialog without sending anything, so the handler hears only confirmed
        // choices.
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    /**
     * Searches NumberPicker's declared fields for the private mSelectionDivider and sets it to
     * R.drawable.customdivider. If no such field exists, the picker keeps its own divider, and any
     * failure is only printed.
     */
    private void setDividerColor(NumberPicker picker) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            pf.setAccessible(true);
            if (pf.getName().equals("mSelectionDivider")) {
                try {
                    pf.set(picker, mContext.getResources().getDrawable(R.drawable.customdivider));
                } catch (IllegalAccessException | Resources.NotFoundException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }
}
