package de.velnerex.crm.module.entity.field;

import android.view.View;

import java.util.Calendar;

/**
 * Request to open the time picker for a date field. The detail view keeps the field's tag to find the
 * field again when the dialog returns, and starts the dialog at the given calendar.
 */
public class DateTimeSelectionEvent {

    private final View mField;
    private final Calendar mCalendar;
    private final String mFragmentTag;

    public DateTimeSelectionEvent(View field, Calendar calendar, String fragmentTag) {
        mField = field;
        mCalendar = calendar;
        mFragmentTag = fragmentTag;
    }

    public View getField() {
        return mField;
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
