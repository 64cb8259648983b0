/*
 * Shows the platform date picker, opened at a stored date with a one-based month that defaults to
 * 1 January 2000, and passes the chosen date to an optional listener.
 */
package app.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
    public DatePickerFragment.OnDateChosenListener listener;
    public int year = 2000;
    public int month = 1;
    public int day = 1;

    public interface OnDateChosenListener {
        void onDateChosen(final int year, final int month, final int day);
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.day = day;
        this.month = month;
    }

    public void setOnDateChosenListener(DatePickerFragment.OnDateChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DatePickerDialog expects a zero-based month
        return new DatePickerDialog(getActivity(), this, year, month - 1, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener set, the choice is dropped.
        if (listener != null) {
            // The month is forwarded as the picker's zero-based value, so choosing March passes 2,
            // while setDate takes 3 for March.
            listener.onDateChosen(year, month, day);
        }
    }
}
