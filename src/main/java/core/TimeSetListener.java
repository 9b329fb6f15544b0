/*
 * Forwards the time chosen in the period editor's picker to TimeReportPeriodEditActivity's start
 * or end handler, chosen by the index fixed at construction.
 */
package core;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cyderel.toolbox.TimeReportPeriodEditActivity;

/** The period editor's time pickers: 0 start, 1 end. */
public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    private final TimeReportPeriodEditActivity activity;
    private final int which;

    public TimeSetListener(TimeReportPeriodEditActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Only 0 sets the start; any other index sets the end.
        if (which == 0) TimeReportPeriodEditActivity.onStartTimeSet(activity, view, hour, minute);
        else TimeReportPeriodEditActivity.onEndTimeSet(activity, view, hour, minute);
    }
}
