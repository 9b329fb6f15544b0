/*
 * Shows membership status, expiry date and points from the profile endpoint, using the token given
 * in the token extra. The request runs on the IO pool, and show parses the reply on the UI thread.
 */
package com.cyderel.toolbox;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 会员中心：按账号资料（/api/user/profile）显示会员状态、到期时间和积分
 */
public class MemberCenterActivity extends BaseActivity {

    private TextView tvStatus, tvExpire, tvIntegral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = page("会员中心");
        tvStatus = addText(root, "加载中...", 20);
        tvExpire = addText(root, "", 16);
        tvIntegral = addText(root, "", 16);

        String token = getIntent().getStringExtra("token");
        // Without a token, no request is made and the expiry and points rows stay empty.
        if (token == null) {
            tvStatus.setText("请先登录");
            return;
        }
        GlobalThreadPool.io().execute(() -> {
            String response = ApiHelper.request("GET", "/api/user/profile", null, token);
            runOnUiThread(() -> show(response));
        });
    }

    private void show(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = json.optJSONObject("data");
            // Any code other than 200, or a missing data object, shows the server message or else
            // 加载失败.
            if (json.optInt("code") != 200 || data == null) {
                tvStatus.setText(json.optString("message", "加载失败"));
                return;
            }
            boolean member = data.optInt("is_member", 0) == 1;
            // A JSON null counts as empty. For example, is_member 1 with member_expire null shows
            // 永久, while is_member 0 shows 未开通 whatever the date.
            String expire = data.isNull("member_expire") ? "" : data.optString("member_expire", "");
            tvStatus.setText(member ? "会员用户" : "普通用户");
            tvStatus.setTextColor(member ? 0xFFFFD700 : 0xFF888888);
            tvExpire.setText("到期时间：" + (!member ? "未开通" : expire.isEmpty() ? "永久" : expire));
            tvIntegral.setText("积分：" + data.optInt("integral", 0));
        } catch (Exception e) {
            tvStatus.setText("加载失败，请检查网络");
        }
    }
}
