/*
 * Shows devices from the JSON array under "paired_devices" in the "remote_control" preferences and
 * marks those whose code also appears in "trusted_devices". loadDevices rebuilds the list on
 * create and on every resume. Each row's trust and delete actions rewrite one of the two arrays
 * and then call loadDevices. Only entries with an 8-character code are shown, and a hint replaces
 * the list when none qualify or parsing fails. Trust is matched by code, while deletion compares
 * whole device JSON text.
 */
package com.cyderel.toolbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteUserManageActivity extends BaseActivity {

    private static final String PREF = "remote_control";
    private LinearLayout llDeviceList;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_remote_user_manage);

        findViewById(R.id.btn_user_manage_back).setOnClickListener(v -> finish());
        llDeviceList = findViewById(R.id.ll_device_list);

        loadDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the first launch builds the list twice; removeAllViews
        // stops rows from doubling. Returning to this screen picks up any changes made to the
        // stored arrays in the meantime.
        loadDevices();
    }

    private void loadDevices() {
        llDeviceList.removeAllViews();

        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String pairedJson = sp.getString("paired_devices", "");
        String trustedJson = sp.getString("trusted_devices", "[]");

        try {
            // The trusted list is parsed before the paired list is checked, so malformed trusted
            // data jumps to the catch and shows only the hint, even when paired devices exist.
            JSONArray trusted = new JSONArray(trustedJson);

            if (pairedJson.isEmpty()) {
                addEmptyHint();
                return;
            }

            JSONArray devices = new JSONArray(pairedJson);
            boolean hasValid = false;

            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                String code = d.optString("code", "");
                // Entries whose code is not exactly 8 characters, including a missing code that
                // reads as "", are skipped and do not set hasValid.
                if (code.length() != 8) continue;
                hasValid = true;

                // 检查是否已信任
                boolean isTrusted = false;
                // Linear scan for each device, so the work grows with paired entries times trusted
                // entries.
                for (int j = 0; j < trusted.length(); j++) {
                    if (code.equals(trusted.getJSONObject(j).optString("code", ""))) {
                        isTrusted = true;
                        break;
                    }
                }

                addDeviceItem(d, isTrusted);
            }

            if (!hasValid) {
                addEmptyHint();
            }
        } catch (Exception e) {
            // If an element is not an object, rows already added stay and the hint is appended
            // after them.
            addEmptyHint();
        }
    }

    private void addEmptyHint() {
        TextView tv = new TextView(this);
        tv.setText("暂无远控设备");
        tv.setTextSize(14);
        tv.setTextColor(0xFF888888);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setPadding(0, dp(40), 0, dp(40));
        llDeviceList.addView(tv);
    }

    /**
     * Builds one row for device d. The trust and delete listeners capture d and this build's
     * isTrusted value. The captured value stays current because each action reloads the list and
     * rebuilds every row.
     */
    private void addDeviceItem(JSONObject d, boolean isTrusted) throws Exception {
        String name = d.optString("name", "未知设备");
        String model = d.optString("model", "");
        String code = d.optString("code", "");
        String phone = d.optString("phone", "");
        // 优先使用设备上报的名称，否则按型号转换
        String displayName = (name != null && !name.isEmpty() && !name.equals("未知设备")) ? name : getDisplayName(model);

        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setPadding(dp(12), dp(14), dp(12), dp(14));
        item.setBackgroundColor(0xFF1A1A1A);

        // 左侧：设备信息
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView tvName = new TextView(this);
        tvName.setText(displayName + (isTrusted ? " ★信任" : ""));
        tvName.setTextSize(16);
        tvName.setTextColor(isTrusted ? 0xFF00CC00 : 0xFFFFFFFF);
        left.addView(tvName);

        // 显示手机号，无手机号则显示设备编号
        String displayPhone = (phone != null && !phone.isEmpty()) ? phone : "ID:" + code;
        TextView tvInfo = new TextView(this);
        tvInfo.setText(displayPhone);
        tvInfo.setTextSize(12);
        tvInfo.setTextColor(0xFF888888);
        left.addView(tvInfo);

        item.addView(left);

        // 右侧：操作按钮
        // 信任/取消信任按钮
        TextView btnTrust = new TextView(this);
        btnTrust.setText(isTrusted ? "取消信任" : "信任");
        btnTrust.setTextSize(13);
        btnTrust.setTextColor(isTrusted ? 0xFFFFCC00 : 0xFF00CC00);
        btnTrust.setPadding(dp(8), dp(8), dp(8), dp(8));
        btnTrust.setClickable(true);
        btnTrust.setOnClickListener(v -> {
            toggleTrust(d, isTrusted);
            loadDevices();
        });
        item.addView(btnTrust);

        // 删除按钮
        TextView btnDel = new TextView(this);
        btnDel.setText("删除");
        btnDel.setTextSize(13);
        btnDel.setTextColor(0xFFFF4444);
        btnDel.setPadding(dp(8), dp(8), dp(4), dp(8));
        btnDel.setClickable(true);
        btnDel.setOnClickListener(v -> {
            deleteDevice(d);
            loadDevices();
        });
        item.addView(btnDel);

        llDeviceList.addView(item);

        // 分隔线
        View div = new View(this);
        div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        div.setBackgroundColor(0xFF444444);
        llDeviceList.addView(div);
    }

    /**
     * Removing trust drops every trusted entry with this code, so duplicates are cleared too.
     * Granting trust appends the whole paired-device object, so trusted_devices holds full copies,
     * not just codes. If the stored text cannot be parsed, nothing is written.
     */
    private void toggleTrust(JSONObject device, boolean currentlyTrusted) {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String code = device.optString("code", "");
        String trustedJson = sp.getString("trusted_devices", "[]");
        try {
            JSONArray trusted = new JSONArray(trustedJson);
            if (currentlyTrusted) {
                JSONArray newArr = new JSONArray();
                for (int i = 0; i < trusted.length(); i++) {
                    if (!code.equals(trusted.getJSONObject(i).optString("code", ""))) {
                        newArr.put(trusted.getJSONObject(i));
                    }
                }
                sp.edit().putString("trusted_devices", newArr.toString()).apply();
            } else {
                trusted.put(device);
                sp.edit().putString("trusted_devices", trusted.toString()).apply();
            }
        } catch (Exception e) {}
    }

    /**
     * Compares each entry's serialized JSON with the clicked device's, which was parsed from this
     * same stored array. Equal text therefore marks the same entry, and identical duplicates are
     * all removed. trusted_devices is not touched here.
     */
    private void deleteDevice(JSONObject device) {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String pairedJson = sp.getString("paired_devices", "");
        try {
            JSONArray devices = new JSONArray(pairedJson);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                if (!devices.getJSONObject(i).toString().equals(device.toString())) {
                    newArr.put(devices.getJSONObject(i));
                }
            }
            sp.edit().putString("paired_devices", newArr.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * Maps a model by case-insensitive substring: "alm" is checked before "aln", and each gets a
     * fixed display name. Any other non-empty model is shown as is, and null or empty gives
     * "未知设备".
     */
    private String getDisplayName(String model) {
        if (model == null || model.isEmpty()) return "未知设备";
        if (model.toLowerCase().contains("alm")) return "华为P70 Pro";
        if (model.toLowerCase().contains("aln")) return "华为Mate 60 Pro";
        return model;
    }

    /**
     * Same density conversion as RemoteServerActivity: p times density, rounded to the nearest
     * pixel.
     */
    private int dp(int p) { return Math.round(p * getResources().getDisplayMetrics().density); }
}
