/*
 * Shows a date picker that starts on today and allows no later day, then passes the chosen day at
 * local midnight to the Callback given through setCallback.
 */
package org.altano.app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Held only in a field, so a fragment recreated by the system has it null until setCallback
     * runs again, and onDateSet then reports nothing.
     */
    private Callback callback;

    public DatePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                this,
                year,
                month,
                day
        );

        // The limit is the current instant, so today is the last day the picker allows.
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        return datePickerDialog;

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Zeroing first clears milliseconds, which the six-argument set leaves alone, so the Date
        // is exactly local midnight; month stays zero-based, as both DatePicker and Calendar use
        // it.
        calendar.setTimeInMillis(0);
        calendar.set(year, month, day, 0, 0, 0);
        Date date = calendar.getTime();
        if (callback != null) {
            callback.datePicked(date);
        }
    }

    public interface Callback {

        void datePicked(Date date);

    }

}
