/*
 * Feeds the period list view from the list that TimeReportPeriodListActivity.getPeriodList
 * returns. That list is fetched again on every call, so counts, items and rows follow whatever
 * list the activity holds at the time. Toggling a row's box writes the flag into that period and
 * saves the whole list through the activity's helper.
 */
package core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyderel.toolbox.R;
import com.cyderel.toolbox.TimeReportPeriodListActivity;

import java.util.List;

/** Rows of the period list: the range and a box that turns the period on or off and saves it. */
public class PeriodAdapter extends BaseAdapter {

    private final TimeReportPeriodListActivity activity;

    public PeriodAdapter(TimeReportPeriodListActivity activity) {
        this.activity = activity;
    }

    private List<TimeReportPeriod> periods() {
        return TimeReportPeriodListActivity.getPeriodList(activity);
    }

    @Override
    public int getCount() {
        return periods().size();
    }

    @Override
    public Object getItem(int position) {
        return periods().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each period's own id serves as its row id.
        return periods().get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new row is inflated only when none is handed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_time_report_period, parent, false);
        }
        TimeReportPeriod p = periods().get(position);
        ((TextView) convertView.findViewById(R.id.tv_range)).setText(p.getRangeText());
        CheckBox cb = convertView.findViewById(R.id.cb_enabled);
        // The old listener is removed first, so setChecked on a recycled row cannot fire the
        // listener left by its previous period and save a change that was never made.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(p.enabled);
        cb.setOnCheckedChangeListener((b, checked) -> {
            p.enabled = checked;
            TimeReportPeriodListActivity.getHelper(activity).savePeriods(activity, periods());
        });
        return convertView;
    }
}
