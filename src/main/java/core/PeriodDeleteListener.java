/*
 * Hands the delete confirmation dialog's button click, with the dialog and the button index, to
 * TimeReportPeriodEditActivity.onDeleteConfirmed for the activity given at construction.
 */
package core;

import android.content.DialogInterface;

import com.cyderel.toolbox.TimeReportPeriodEditActivity;

/** The period editor's delete confirmation. */
public class PeriodDeleteListener implements DialogInterface.OnClickListener {

    private final TimeReportPeriodEditActivity activity;

    public PeriodDeleteListener(TimeReportPeriodEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TimeReportPeriodEditActivity.onDeleteConfirmed(activity, dialog, which);
    }
}
