/*
 * A phone registration form built in code, with phone, SMS code and password fields, a send-code
 * button and a submit button. Both buttons validate input on the UI thread, then post a hand-built
 * JSON body through the IO pool and show a toast based on the server's code and message.
 * Subclasses change title, path and doneText to reuse the form for another endpoint.
 */
package com.cyderel.toolbox;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 注册账号：手机号 + 短信验证码 + 密码（ResetPasswordActivity 用同一页面重设密码）
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Read in onCreate for the header and the submit button text, so a subclass must set these
     * before onCreate runs.
     */
    protected String title = "注册账号";
    /**
     * The endpoint that submit posts to; send-code always uses /api/send-code.
     */
    protected String path = "/api/register";
    protected String doneText = "注册成功，请登录";

    private LinearLayout root;
    private EditText etPhone, etCode, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds its own layout instead of using page(), so the back row reads "← title" and the
        // form has no scroll view.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 32, 48, 32);
        TextView back = new TextView(this);
        back.setText("← " + title);
        back.setTextColor(0xFFFFFFFF);
        back.setTextSize(18);
        back.setPadding(0, 16, 0, 32);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        etPhone = addInput("请输入手机号", InputType.TYPE_CLASS_PHONE);
        etCode = addInput("请输入验证码", InputType.TYPE_CLASS_NUMBER);
        etPassword = addInput("请输入密码（至少6位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton("获取验证码").setOnClickListener(v -> {
            // Only the length is checked: exactly 11 characters after trimming.
            if (phone().length() != 11) {
                toast("请输入正确的11位手机号");
                return;
            }
            // JSONObject.quote escapes the phone into a JSON string; finishOnOk is false, so the
            // screen stays open for entering the code.
            post("/api/send-code", "{\"phone\":" + JSONObject.quote(phone()) + "}", "验证码已发送", false);
        });
        addButton(title).setOnClickListener(v -> submit());
        setContentView(root);
    }

    private void submit() {
        // The password is trimmed too, so leading and trailing spaces are dropped both for the
        // length check and in the request.
        String code = etCode.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // The checks run in order, and the first failure shows a toast and sends nothing; for
        // example, a valid 11-digit phone with code "123" shows 请输入验证码.
        if (phone().length() != 11) {
            toast("请输入正确的11位手机号");
        } else if (code.length() < 4) {
            toast("请输入验证码");
        } else if (password.length() < 6) {
            toast("密码至少6位");
        } else {
            post(path, "{\"phone\":" + JSONObject.quote(phone()) + ",\"code\":" + JSONObject.quote(code)
                    + ",\"password\":" + JSONObject.quote(password) + "}", doneText, true);
        }
    }

    private void post(String apiPath, String body, String okText, boolean finishOnOk) {
        GlobalThreadPool.io().execute(() -> {
            String response = ApiHelper.request("POST", apiPath, body, null);
            runOnUiThread(() -> {
                JSONObject json = null;
                try {
                    // A null or non-JSON reply leaves json null, which shows the network-error
                    // toast.
                    json = new JSONObject(response);
                } catch (Exception ignored) {
                }
                if (json == null) {
                    toast("网络错误，请稍后重试");
                } else if (json.optInt("code") == 200) {
                    toast(okText);
                    // Only the submit request finishes the screen on success.
                    if (finishOnOk) finish();
                } else {
                    toast(json.optString("message", "操作失败"));
                }
            });
        });
    }

    private String phone() {
        return etPhone.getText().toString().trim();
    }

    private EditText addInput(String hint, int type) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(type);
        et.setTextColor(0xFFFFFFFF);
        et.setHintTextColor(0xFF888888);
        root.addView(et);
        return et;
    }

    private Button addButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        root.addView(button);
        return button;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
