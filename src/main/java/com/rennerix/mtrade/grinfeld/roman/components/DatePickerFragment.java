/*
 * Shows a DatePickerDialog preset to the given date and reports the picked day through the default
 * EventBus instead of a listener. The button and date live only in fields, not in the arguments,
 * so they are lost when the fragment is recreated.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.rennerix.mtrade.grinfeld.roman.holders.DateChangedEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog opened from a date button. The picked date is posted on the EventBus as a
 * DateChangedEvent carrying that button, so the subscriber knows which date changed. The month is
 * zero-based, as in Calendar.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private View targetView;
    private Date date;

    /**
     * Needed to recreate the fragment; a recreated picker has no button and posts nothing.
     */
    public DatePickerFragment() {
    }

    /**
     * @param targetView the view the date is picked for
     * @param date       the date shown first; null shows today
     */
    public DatePickerFragment(View targetView, Date date) {
        this.targetView = targetView;
        this.date = date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from now in the default time zone; only the day part is used.
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (targetView != null) {
            // The month goes out zero-based: picking 5 March posts year, 2, 5, so a subscriber
            // must add one to show it.
            EventBus.getDefault().post(new DateChangedEvent(targetView, year, month, dayOfMonth));
        }
    }
}
