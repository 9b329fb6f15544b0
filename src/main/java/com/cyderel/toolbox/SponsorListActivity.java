/*
 * Shows a ranked list of sponsors fetched as JSON from the server's "/api/sponsors/top" endpoint.
 * onCreate binds the three container views and then calls loadSponsors. loadSponsors shows the
 * loading view, downloads the body on a background thread, and posts back to the main thread to
 * show either the list or the empty view. populateList turns each array element into one inflated
 * row. The three layout fields are shared between these steps, so they must be bound before
 * loadSponsors runs.
 */
package com.cyderel.toolbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 赞助排行榜页面
 */
public class SponsorListActivity extends AppCompatActivity {

    /**
     * Computed once when the activity instance is created, and used as the base that the endpoint
     * path is appended to.
     */
    private final String SERVER_URL = ApiHelper.server();

    private LinearLayout layoutList;
    private View layoutLoading;
    private View layoutEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor_list);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // These lookups must come before loadSponsors, because its first lines and its posted
        // callbacks toggle these views.
        layoutList = findViewById(R.id.layout_list);
        layoutLoading = findViewById(R.id.layout_loading);
        layoutEmpty = findViewById(R.id.layout_empty);

        loadSponsors();
    }

    /**
     * Starts with only the loading view visible, and every outcome hides it again and shows either
     * the list or the empty view.
     */
    private void loadSponsors() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutList.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                // Both the connect and the read wait are capped at ten seconds, and a timeout
                // lands in the outer catch as a network error.
                URL url = new URL(SERVER_URL + "/api/sponsors/top");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                // A non-200 reply still has its body read and parsed, so the JSON "code" field,
                // not the HTTP status, decides what is shown.
                InputStream is = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();
                conn.disconnect();

                String responseStr = response.toString();
                // View changes must run on the UI thread, so the result is posted to a Handler on
                // the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    layoutLoading.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(responseStr);
                        // Expects a body shaped like {"code":200,"data":[...]}, and a missing
                        // "code" reads as 0, which leads to the empty view.
                        if (json.optInt("code") == 200) {
                            JSONArray data = json.optJSONArray("data");
                            // A missing or zero-length "data" array is treated as "no sponsors".
                            if (data != null && data.length() > 0) {
                                layoutList.setVisibility(View.VISIBLE);
                                populateList(data);
                            } else {
                                layoutEmpty.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layoutEmpty.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON shows the empty view silently, with no
                        // toast, unlike a connection failure.
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    layoutLoading.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    Toast.makeText(SponsorListActivity.this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Appends rows after any existing children of layoutList, and the array order from the server
     * is taken as the ranking.
     */
    private void populateList(JSONArray data) {
        // For example, an amount of 1234.5 displays as "¥1,234.50".
        DecimalFormat df = new DecimalFormat("#,###.00");

        for (int i = 0; i < data.length(); i++) {
            // An element that throws is skipped, but ranks still come from i, so skipping index 1
            // would show ranks 1 and 3.
            try {
                JSONObject item = data.getJSONObject(i);
                String nickname = item.optString("nickname", "匿名");
                String channel = item.optString("channel", "");
                // Missing fields fall back to the anonymous nickname, an empty channel, and an
                // amount of 0.
                double amount = item.optDouble("amount", 0);

                // Passing false keeps the parent's layout params without attaching, and the row is
                // added explicitly after it is filled in.
                View itemView = getLayoutInflater().inflate(R.layout.item_sponsor, layoutList, false);

                TextView tvRank = itemView.findViewById(R.id.tv_rank);
                TextView tvUser = itemView.findViewById(R.id.tv_user);
                TextView tvChannel = itemView.findViewById(R.id.tv_channel);
                TextView tvAmount = itemView.findViewById(R.id.tv_amount);

                // 设置排名和颜色
                tvRank.setText(String.valueOf(i + 1));
                // Only indices 0 to 2 get their own colors, and every later rank shares the grey.
                if (i == 0) {
                    tvRank.setTextColor(0xFFFFD700); // 金色
                } else if (i == 1) {
                    tvRank.setTextColor(0xFFC0C0C0); // 银色
                } else if (i == 2) {
                    tvRank.setTextColor(0xFFCD7F32); // 铜色
                } else {
                    tvRank.setTextColor(0xFF888888); // 灰色
                }

                tvUser.setText(nickname);
                tvChannel.setText(channel);
                tvAmount.setText("¥" + df.format(amount));

                layoutList.addView(itemView);
            } catch (Exception e) {
                // 跳过错误项
            }
        }
    }
}
