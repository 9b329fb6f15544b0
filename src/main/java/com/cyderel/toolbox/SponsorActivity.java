/*
 * Ranked sponsor list screen. onCreate starts loadSponsors, which calls ApiHelper.get for
 * "/sponsors/top" on a single background thread and parses the JSON there into a new list. The
 * main-thread handler then hands that list to updateSponsorList, which copies it into sponsorList
 * and attaches a fresh adapter. A null response, a code other than 200 or any exception falls
 * through to a posted block that shows the empty view and a failure toast. SponsorAdapter reads
 * sponsorList directly, so that list is changed only on the main thread.
 */
package com.cyderel.toolbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 捐赠列表页面
 */
public class SponsorActivity extends BaseActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private View emptyView;

    /**
     * Backing list for SponsorAdapter; it is replaced only inside updateSponsorList on the main
     * thread.
     */
    private List<SponsorItem> sponsorList = new ArrayList<>();
    private SponsorAdapter adapter;
    /**
     * One worker thread, so loads run one at a time; onDestroy calls shutdown, which stops new
     * tasks but lets a running one finish.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts parsing results back to the UI thread, since views may only be touched there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);

        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);

        // 返回按钮
        ImageButton btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        loadSponsors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * 加载捐赠列表
     */
    private void loadSponsors() {
        progressBar.setVisibility(View.VISIBLE);

        // Network request and JSON parsing run off the main thread; only the posted lambdas touch
        // views.
        executor.execute(() -> {
            try {
                String response = ApiHelper.get(this, "/sponsors/top");
                if (response != null) {
                    JSONObject json = new JSONObject(response);
                    // A missing "code" field reads as -1 and is treated like any other non-200
                    // code: as a failure.
                    if (json.optInt("code", -1) == 200) {
                        JSONArray data = json.optJSONArray("data");
                        List<SponsorItem> newList = new ArrayList<>();

                        // A 200 response without a "data" array still succeeds with an empty list,
                        // which shows the empty view without the failure toast.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                SponsorItem sponsor = new SponsorItem();
                                // Rank comes from the position in the response array, so the
                                // server's order decides the ranking: index 0 is rank 1.
                                sponsor.rank = i + 1;
                                sponsor.phone = item.optString("phone", "");
                                sponsor.nickname = item.optString("nickname", "");
                                sponsor.channel = item.optString("channel", "");
                                // Missing fields become an empty string or 0, so a partial entry
                                // still shows up instead of failing the whole load.
                                sponsor.amount = item.optDouble("amount", 0);
                                newList.add(sponsor);
                            }
                        }

                        // The return skips the shared failure block below.
                        handler.post(() -> updateSponsorList(newList));
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shared failure path for a null response, a non-200 code or any thrown exception.
            handler.post(() -> {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * 更新捐赠列表
     */
    private void updateSponsorList(List<SponsorItem> newList) {
        progressBar.setVisibility(View.GONE);

        // Cleared and refilled instead of replaced, so the adapter keeps reading the same list
        // object.
        sponsorList.clear();
        sponsorList.addAll(newList);

        if (sponsorList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // A new adapter is attached on each successful load with items.
            adapter = new SponsorAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * 手机号脱敏
     */
    private String maskPhone(String phone) {
        // Keeps the first 3 and last 4 characters: "12345678901" becomes "123****8901". At exactly
        // 7 characters, "1234567" becomes "123****4567", so every character stays visible; null or
        // shorter input is returned unchanged.
        if (phone == null || phone.length() < 7) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * 昵称显示：有昵称用昵称，无昵称用手机号（脱敏）
     */
    private String formatDisplayName(SponsorItem item) {
        // A non-empty nickname wins; only otherwise is the masked phone shown, which can be empty
        // or null if the server sent no phone.
        if (item.nickname != null && !item.nickname.isEmpty()) {
            return item.nickname;
        }
        return maskPhone(item.phone);
    }

    /**
     * 捐赠项数据类
     */
    private static class SponsorItem {
        /**
         * 1-based position in the server response, set during parsing.
         */
        int rank;
        String phone;
        String nickname;
        String channel;
        double amount;
    }

    /**
     * 列表适配器
     */
    private class SponsorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sponsorList.size();
        }

        @Override
        public Object getItem(int position) {
            return sponsorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given; the child views are looked up again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(SponsorActivity.this)
                        .inflate(R.layout.item_sponsor, parent, false);
            }

            SponsorItem item = sponsorList.get(position);

            TextView tvRank = convertView.findViewById(R.id.tv_rank);
            TextView tvUser = convertView.findViewById(R.id.tv_user);
            TextView tvChannel = convertView.findViewById(R.id.tv_channel);
            TextView tvAmount = convertView.findViewById(R.id.tv_amount);

            tvRank.setText(String.valueOf(item.rank));
            tvUser.setText(formatDisplayName(item));
            tvChannel.setText(item.channel);
            // String.format uses the default locale, so the decimal separator follows the device
            // settings; 12.5 shows as "¥12.50" where the separator is a dot.
            tvAmount.setText(String.format("¥%.2f", item.amount));

            // 前三名特殊颜色
            if (item.rank <= 3) {
                tvRank.setTextColor(0xFFFFD700); // 金色
                tvUser.setTextColor(0xFFFFD700);
                tvAmount.setTextColor(0xFFFFD700);
            } else {
                // Both branches set all colors, because a recycled view from a top-three row would
                // otherwise keep its gold rank and name.
                tvRank.setTextColor(0xFFFFFFFF);
                tvUser.setTextColor(0xFFFFFFFF);
                tvAmount.setTextColor(0xFFFFD700); // 金色金额
            }

            return convertView;
        }
    }
}
