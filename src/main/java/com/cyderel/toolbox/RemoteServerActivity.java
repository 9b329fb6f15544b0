/*
 * Lists remote servers: one fixed preset row, then user-added servers kept as a JSON array of
 * {name, address} objects under the "custom_servers" key of the "remote_control" preferences.
 * loadServers rebuilds the whole list from storage. Both the add dialog and each row's delete
 * action write to storage first and then call loadServers, so the screen shows what was saved. The
 * preset row is drawn in code only; no code here stores or removes it.
 */
package com.cyderel.toolbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteServerActivity extends BaseActivity {

    /**
     * Preference file name shared with RemoteSettingsActivity and RemoteUserManageActivity, which
     * read and write other keys in the same file.
     */
    private static final String PREF = "remote_control";
    /**
     * Container that loadServers clears and refills. Each server adds two children: a row and a
     * divider.
     */
    private LinearLayout llServerList;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_remote_server);

        findViewById(R.id.btn_server_back).setOnClickListener(v -> finish());
        llServerList = findViewById(R.id.ll_server_list);

        findViewById(R.id.btn_add_server).setOnClickListener(v -> showAddServerDialog());

        loadServers();
    }

    private void loadServers() {
        // Clearing first keeps repeated calls after an add or delete from stacking duplicate rows.
        llServerList.removeAllViews();
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);

        // 预设服务器
        addServerItem("乐享服务器", "默认", true);

        // 自定义服务器
        String json = sp.getString("custom_servers", "[]");
        // With nothing stored, the default "[]" gives an empty array and only the preset row
        // shows. If the stored text fails to parse, or an element is not an object, rows added
        // before the failure stay and the rest are skipped without notice.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.getJSONObject(i);
                // A missing field shows as empty text; the entry is not skipped.
                addServerItem(s.optString("name", ""), s.optString("address", ""), false);
            }
        } catch (Exception e) {}
    }

    /**
     * Builds one row: a weighted left column with the name over the address, then either a red
     * delete action for stored servers or a green label for the preset. The delete listener
     * captures the name and address passed here, and deleteServer uses them to find the stored
     * entry.
     */
    private void addServerItem(String name, String address, boolean isDefault) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setPadding(dp(12), dp(14), dp(12), dp(14));
        item.setBackgroundColor(0xFF1A1A1A);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the text column take all the space left after the right-hand
        // label.
        left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView tvName = new TextView(this);
        tvName.setText(name);
        tvName.setTextSize(16);
        tvName.setTextColor(0xFFFFFFFF);
        left.addView(tvName);

        TextView tvAddr = new TextView(this);
        tvAddr.setText(address);
        tvAddr.setTextSize(12);
        tvAddr.setTextColor(0xFF888888);
        left.addView(tvAddr);
        item.addView(left);

        if (!isDefault) {
            // 删除按钮
            TextView btnDel = new TextView(this);
            btnDel.setText("删除");
            btnDel.setTextSize(14);
            btnDel.setTextColor(0xFFFF4444);
            btnDel.setPadding(dp(12), dp(8), dp(4), dp(8));
            btnDel.setClickable(true);
            btnDel.setOnClickListener(v -> {
                // Deletion matches name and address and removes one entry only, so another server
                // with the same name stays.
                deleteServer(name, address);
                // Reloading after the write drops the clicked row. apply() has already updated the
                // in-memory preferences, so loadServers reads the new list.
                loadServers();
            });
            item.addView(btnDel);
        } else {
            // 默认标记
            TextView tvDefault = new TextView(this);
            tvDefault.setText("默认");
            tvDefault.setTextSize(12);
            tvDefault.setTextColor(0xFF00CC00);
            tvDefault.setPadding(dp(12), dp(8), dp(4), dp(8));
            item.addView(tvDefault);
        }

        llServerList.addView(item);

        View div = new View(this);
        // A height of 1 is raw pixels, not passed through dp, so the divider stays one pixel thin
        // at any density.
        div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        div.setBackgroundColor(0xFF444444);
        llServerList.addView(div);
    }

    /**
     * Builds a dialog with name and address fields. On confirm, both are trimmed; if either is
     * empty a toast is shown, the dialog closes and nothing is stored.
     */
    private void showAddServerDialog() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(16), dp(20), dp(8));

        EditText etName = new EditText(this);
        etName.setHint("服务器名称（如：我的服务器）");
        etName.setTextColor(0xFFFFFFFF);
        etName.setHintTextColor(0xFF888888);
        etName.setBackgroundColor(0xFF1A1A1A);
        etName.setPadding(dp(12), dp(10), dp(12), dp(10));
        ll.addView(etName);

        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        ll.addView(spacer);

        EditText etAddr = new EditText(this);
        etAddr.setHint("服务器地址（如：192.168.1.100:8891）");
        etAddr.setTextColor(0xFFFFFFFF);
        etAddr.setHintTextColor(0xFF888888);
        etAddr.setBackgroundColor(0xFF1A1A1A);
        etAddr.setPadding(dp(12), dp(10), dp(12), dp(10));
        ll.addView(etAddr);

        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("添加服务器")
            .setView(ll)
            .setPositiveButton("添加", (d, w) -> {
                String name = etName.getText().toString().trim();
                String addr = etAddr.getText().toString().trim();
                if (name.isEmpty() || addr.isEmpty()) {
                    Toast.makeText(this, "名称和地址不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The address is stored as typed, with no format check. Adding the same name and
                // address twice appends a second row.
                addCustomServer(name, addr);
                loadServers();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Reads the whole array, appends one object and writes it back. If the stored text cannot be
     * parsed, nothing is written, so the new server is dropped.
     */
    private void addCustomServer(String name, String address) {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String json = sp.getString("custom_servers", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            JSONObject obj = new JSONObject();
            obj.put("name", name);
            obj.put("address", address);
            arr.put(obj);
            sp.edit().putString("custom_servers", arr.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * This keeps every entry except the first one with this name and address. If parsing fails,
     * the stored list is left unchanged.
     */
    private void deleteServer(String name, String address) {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String json = sp.getString("custom_servers", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            JSONArray newArr = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.getJSONObject(i);
                // Example: with stored entries [A, B, A], clicking A leaves [B, A], because the
                // removed flag sends the later A to the keep branch.
                if (removed || !name.equals(s.optString("name", "")) || !address.equals(s.optString("address", ""))) {
                    newArr.put(s);
                } else {
                    removed = true;
                }
            }
            sp.edit().putString("custom_servers", newArr.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding to the nearest
     * integer. At density 2.75, dp(12) gives 33.
     */
    private int dp(int p) { return Math.round(p * getResources().getDisplayMetrics().density); }
}
