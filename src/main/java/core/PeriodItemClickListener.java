/*
 * Forwards a tap on a period row to TimeReportPeriodListActivity.onPeriodItemClick, passing the
 * activity together with the list, the row view, the position and the row id unchanged.
 */
package core;

import android.view.View;
import android.widget.AdapterView;

import com.cyderel.toolbox.TimeReportPeriodListActivity;

/** Opens the tapped period in the editor. */
public class PeriodItemClickListener implements AdapterView.OnItemClickListener {

    private final TimeReportPeriodListActivity activity;

    public PeriodItemClickListener(TimeReportPeriodListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TimeReportPeriodListActivity.onPeriodItemClick(activity, parent, view, position, id);
    }
}
