/*
 * Sends a click on one of the period list's buttons to TimeReportPeriodListActivity's static back
 * or add handler, together with the activity and the clicked view.
 */
package core;

import android.view.View;

import com.cyderel.toolbox.TimeReportPeriodListActivity;

/** The period list's buttons: 0 back, 1 add. */
public class ListButtonClickListener implements View.OnClickListener {

    private final TimeReportPeriodListActivity activity;
    private final int which;

    public ListButtonClickListener(TimeReportPeriodListActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        // Only 0 goes back; every other index adds.
        if (which == 0) TimeReportPeriodListActivity.onBackClick(activity, v);
        else TimeReportPeriodListActivity.onAddClick(activity, v);
    }
}
