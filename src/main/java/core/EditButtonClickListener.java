/*
 * Routes each click in the period editor to one of TimeReportPeriodEditActivity's static handlers,
 * picked by the index fixed at construction, and passes along the activity and the clicked view.
 */
package core;

import android.view.View;

import com.cyderel.toolbox.TimeReportPeriodEditActivity;

/** The period editor's buttons: 0 back, 1 save, 2 start time, 3 end time, 4 delete. */
public class EditButtonClickListener implements View.OnClickListener {

    private final TimeReportPeriodEditActivity activity;
    private final int which;

    public EditButtonClickListener(TimeReportPeriodEditActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        switch (which) {
            case 0: TimeReportPeriodEditActivity.onCancelClick(activity, v); break;
            case 1: TimeReportPeriodEditActivity.onSaveClick(activity, v); break;
            case 2: TimeReportPeriodEditActivity.onStartTimeClick(activity, v); break;
            case 3: TimeReportPeriodEditActivity.onEndTimeClick(activity, v); break;
            // Any index outside 0 to 3, negative ones included, reaches the delete handler.
            default: TimeReportPeriodEditActivity.onDeleteClick(activity, v);
        }
    }
}
