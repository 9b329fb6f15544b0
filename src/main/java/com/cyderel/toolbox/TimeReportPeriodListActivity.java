/*
 * Shows the stored report periods in a list and opens the edit screen, either for a tapped period
 * or for a new one. The periods field is a single list that loadPeriods clears and refills from
 * storage on every resume and then reports to the adapter, so changes made in the edit screen
 * appear on return. The static accessors and forwarders let the listener and adapter classes reach
 * the private fields and handlers.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import core.ListButtonClickListener;
import core.PeriodAdapter;
import core.PeriodItemClickListener;
import core.ReportSettingsHelper;
import core.TimeReportPeriod;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TimeReportPeriodListActivity extends BaseActivity {

    private ReportSettingsHelper helper;
    private ListView lvPeriods;
    private TextView tvEmpty;
    private PeriodAdapter adapter;
    /**
     * The same object is kept for the activity's lifetime; loadPeriods changes it in place instead
     * of replacing it, so references handed out by getPeriodList stay current.
     */
    private List<TimeReportPeriod> periods = new ArrayList<>();

    public static void onBackClick(TimeReportPeriodListActivity activity, View view) {
        activity.close(view);
    }

    public static void onAddClick(TimeReportPeriodListActivity activity, View view) {
        activity.addPeriod(view);
    }

    public static void onPeriodItemClick(TimeReportPeriodListActivity activity, AdapterView<?> parent, View view, int position, long id) {
        activity.openPeriod(parent, view, position, id);
    }

    public static PeriodAdapter getAdapter(TimeReportPeriodListActivity activity) {
        return activity.adapter;
    }

    public static ReportSettingsHelper getHelper(TimeReportPeriodListActivity activity) {
        return activity.helper;
    }

    public static ListView getListView(TimeReportPeriodListActivity activity) {
        return activity.lvPeriods;
    }

    public static List<TimeReportPeriod> getPeriodList(TimeReportPeriodListActivity activity) {
        return activity.periods;
    }

    public static TextView getEmptyView(TimeReportPeriodListActivity activity) {
        return activity.tvEmpty;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_report_period_list);

        helper = ReportSettingsHelper.getInstance();
        lvPeriods = findViewById(R.id.lvPeriods);
        tvEmpty = findViewById(R.id.tvEmpty);

        // 返回按钮
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new ListButtonClickListener(this, 0));

        // 添加按钮
        View btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new ListButtonClickListener(this, 1));

        // 设置适配器
        adapter = new PeriodAdapter(this);
        lvPeriods.setAdapter(adapter);

        // 设置点击事件
        lvPeriods.setOnItemClickListener(new PeriodItemClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than only in onCreate picks up saves and deletes made in the edit
        // activity.
        loadPeriods();
    }

    private void loadPeriods() {
        periods.clear();
        periods.addAll(helper.getPeriods(this));
        // The adapter is notified before the visibility switch; with no periods, the empty text
        // replaces the list.
        adapter.notifyDataSetChanged();

        if (periods.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            lvPeriods.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            lvPeriods.setVisibility(View.VISIBLE);
        }
    }

    private void openPeriod(AdapterView<?> parent, View view, int position, long periodId) {
        // The tapped row's position indexes the local list, and that period's own id is passed on
        // rather than the id argument.
        TimeReportPeriod period = periods.get(position);
        Intent intent = new Intent(this, TimeReportPeriodEditActivity.class);
        intent.putExtra(TimeReportPeriodEditActivity.EXTRA_PERIOD_ID, period.id);
        startActivity(intent);
    }

    private void close(View view) {
        finish();
    }

    private void addPeriod(View view) {
        // No period id extra is added, so the edit screen opens in add mode with the default
        // times.
        Intent intent = new Intent(this, TimeReportPeriodEditActivity.class);
        startActivity(intent);
    }

}
