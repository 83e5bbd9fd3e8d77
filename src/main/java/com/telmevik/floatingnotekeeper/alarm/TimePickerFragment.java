/*
 * Dialog fragment that opens a time picker preset to the current hour and minute, using 24-hour
 * format when the device setting asks for it.
 */
package com.telmevik.floatingnotekeeper.alarm;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The host activity receives the chosen time, so it must implement OnTimeSetListener, or
        // this cast fails.
        TimePickerDialog picker =
                new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getActivity(), hour, minute, DateFormat.is24HourFormat(getActivity()));

        return picker;
    }
}
