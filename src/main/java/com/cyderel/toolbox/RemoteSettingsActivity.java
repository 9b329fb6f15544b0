/*
 * Edits remote-control options stored in the "remote_control" preferences: three sign-in method
 * switches, an optional access password, and the node view layout (list or grid, with a column
 * count). onCreate binds the views, loads the stored values into them, and only then attaches
 * listeners, so restoring state does not fire the listeners that write back. The switches save on
 * every toggle. The password and node view settings are saved only by their own buttons, after
 * validation. The screen also opens the account, server, gesture and privacy screens.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

public class RemoteSettingsActivity extends BaseActivity {

    private static final String PREF = "remote_control";

    /**
     * Each of the first three switches maps to one boolean key. swEnablePassword has no key of its
     * own; its state comes from whether a password is stored.
     */
    private SwitchCompat swDynamicCode, swDeviceId, swPhonePlusId, swEnablePassword;
    private LinearLayout llPasswordArea;
    private EditText etPassword;
    private Spinner spNodeMode;
    /**
     * Grid column count input, enabled only while grid mode is selected.
     */
    private EditText etGridColumns;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_remote_settings);

        findViewById(R.id.btn_remote_settings_back).setOnClickListener(v -> finish());

        initViews();
        // Must run before setupListeners; otherwise the setChecked calls here would fire the
        // change listeners and write the loaded values straight back.
        loadSettings();
        setupListeners();
    }

    private void initViews() {
        swDynamicCode = findViewById(R.id.sw_dynamic_code);
        swDeviceId = findViewById(R.id.sw_device_id);
        swPhonePlusId = findViewById(R.id.sw_phone_plus_id);
        swEnablePassword = findViewById(R.id.sw_enable_password);
        llPasswordArea = findViewById(R.id.ll_password_area);
        etPassword = findViewById(R.id.et_password);
        spNodeMode = findViewById(R.id.spinner_node_mode);
        etGridColumns = findViewById(R.id.et_grid_columns);

        // 节点视图模式Spinner选项
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item,
            new String[]{"列表模式", "网格模式"});
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNodeMode.setAdapter(modeAdapter);
    }

    private void loadSettings() {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);

        // Defaults when a key was never saved: dynamic code and device ID are allowed, phone plus
        // ID is not.
        swDynamicCode.setChecked(sp.getBoolean("allow_dynamic_code", true));
        swDeviceId.setChecked(sp.getBoolean("allow_device_id", true));
        swPhonePlusId.setChecked(sp.getBoolean("allow_phone_plus_id", false));

        String pwd = sp.getString("access_password", "");
        // An empty or absent password means protection is off, so both the switch and the
        // visibility of the input area follow the stored string.
        swEnablePassword.setChecked(!pwd.isEmpty());
        llPasswordArea.setVisibility(pwd.isEmpty() ? View.GONE : View.VISIBLE);
        if (!pwd.isEmpty()) {
            etPassword.setText(pwd);
        }

        // 节点视图配置加载
        boolean isGrid = sp.getBoolean("node_grid_mode", false);
        // The default of 3 columns lies within the 2 to 6 range that the save button enforces.
        int columns = sp.getInt("node_grid_columns", 3);
        spNodeMode.setSelection(isGrid ? 1 : 0);
        etGridColumns.setText(String.valueOf(columns));
        etGridColumns.setEnabled(isGrid);
    }

    private void setupListeners() {
        // This one preferences handle is captured by every listener below.
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);

        // 账号管理
        findViewById(R.id.btn_user_manage).setOnClickListener(v -> {
            startActivity(new Intent(this, RemoteUserManageActivity.class));
        });

        // 服务器地址
        findViewById(R.id.btn_server_settings).setOnClickListener(v -> {
            startActivity(new Intent(this, RemoteServerActivity.class));
        });

        // 手势设置
        findViewById(R.id.btn_gesture_settings).setOnClickListener(v -> {
            Intent i = new Intent(this, RemoteGestureActivity.class);
            i.putExtra("is_global", true);
            startActivity(i);
        });

        // 动态码开关
        swDynamicCode.setOnCheckedChangeListener((cb, checked) -> {
            sp.edit().putBoolean("allow_dynamic_code", checked).apply();
        });

        // 设备ID开关
        swDeviceId.setOnCheckedChangeListener((cb, checked) -> {
            sp.edit().putBoolean("allow_device_id", checked).apply();
        });

        // 手机号+ID开关
        swPhonePlusId.setOnCheckedChangeListener((cb, checked) -> {
            sp.edit().putBoolean("allow_phone_plus_id", checked).apply();
        });

        // 启用密码
        swEnablePassword.setOnCheckedChangeListener((cb, checked) -> {
            // Turning the switch on only reveals the input; no password is stored until the save
            // button accepts one. Turning it off removes the stored password at once and clears
            // the field.
            llPasswordArea.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (!checked) {
                sp.edit().remove("access_password").apply();
                etPassword.setText("");
            }
        });

        // 保存密码
        findViewById(R.id.btn_save_password).setOnClickListener(v -> {
            // Checks run in order: switch on, non-empty, 6 to 36 characters after trimming, then
            // the character rules. The first failure shows its toast and nothing is saved.
            String pwd = etPassword.getText().toString().trim();
            if (!swEnablePassword.isChecked()) {
                Toast.makeText(this, "请先启用密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (pwd.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (pwd.length() < 6 || pwd.length() > 36) {
                Toast.makeText(this, "密码长度需在6-36位之间", Toast.LENGTH_SHORT).show();
                return;
            }
            // 验证密码类型：禁止中文；纯数字或纯字母禁止标点符号，混合密码允许
            if (!isValidPassword(pwd)) {
                Toast.makeText(this, "纯数字或纯字母密码不能包含标点符号\n混合密码允许使用标点符号", Toast.LENGTH_LONG).show();
                return;
            }
            sp.edit().putString("access_password", pwd).apply();
            Toast.makeText(this, "密码已保存", Toast.LENGTH_SHORT).show();
        });

        // 隐私应用
        findViewById(R.id.btn_privacy_apps).setOnClickListener(v -> {
            startActivity(new Intent(this, RemotePrivacyActivity.class));
        });

        // 节点视图模式选择监听
        spNodeMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                // 网格模式时启用列数输入
                boolean isGrid = (pos == 1);
                // Only enables or disables the input. The mode itself is saved by the node
                // settings button, so leaving without saving keeps the stored mode.
                etGridColumns.setEnabled(isGrid);
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        // 保存节点视图配置
        findViewById(R.id.btn_save_node_settings).setOnClickListener(v -> {
            // The column text is parsed and range-checked in list mode too, so input such as "7"
            // or "abc" shows a toast and blocks saving even a switch to list mode.
            boolean isGrid = spNodeMode.getSelectedItemPosition() == 1;
            int columns;
            try {
                columns = Integer.parseInt(etGridColumns.getText().toString().trim());
                if (columns < 2 || columns > 6) {
                    Toast.makeText(this, "列数需在2-6之间", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入有效数字", Toast.LENGTH_SHORT).show();
                return;
            }
            // Mode and column count go into one edit, so both are applied together.
            sp.edit()
                .putBoolean("node_grid_mode", isGrid)
                .putInt("node_grid_columns", columns)
                .apply();
            Toast.makeText(this, "节点设置已保存", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 验证密码是否有效
     * 规则：
     * 1. 禁止中文字符
     * 2. 纯数字或纯字母密码禁止标点符号
     * 3. 混合密码（数字+字母）允许标点符号
     */
    private boolean isValidPassword(String pwd) {
        boolean hasDigit = false;
        boolean hasLetter = false;
        boolean hasPunctuation = false;
        boolean hasChinese = false;

        // Each character falls into exactly one class: ASCII digit, ASCII letter, CJK ideograph in
        // U+4E00 to U+9FFF, or else punctuation. The last class also covers spaces and non-ASCII
        // letters.
        for (char c : pwd.toCharArray()) {
            if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                hasLetter = true;
            } else if (c >= 0x4E00 && c <= 0x9FFF) {
                // 中文字符
                hasChinese = true;
            } else {
                // 标点符号或其他特殊字符
                hasPunctuation = true;
            }
        }

        // 禁止中文
        if (hasChinese) return false;

        // 纯数字或纯字母禁止标点符号
        if ((hasDigit && !hasLetter) || (!hasDigit && hasLetter)) {
            // Reached only when exactly one of digits or letters is present. For example, "123456"
            // passes and "123456!" fails. A mix such as "abc123!" skips this branch and returns
            // true below.
            return !hasPunctuation;
        }

        // 混合密码允许标点符号
        return true;
    }
}
