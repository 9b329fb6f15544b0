/*
 * Runs the account screen: with no stored user it shows a login area with three tabs, and once
 * signed in it shows the avatar, nickname, member badge and account actions. Login state lives in
 * the private "retrobox_account" preferences, and updateUI reads it to pick which section shows.
 * updateUI runs on create, on resume and whenever the LOGIN_SUCCESS broadcast arrives. Every
 * server call runs on GlobalThreadPool.io() with HttpURLConnection and posts its result to the
 * main-looper handler, and only that handler touches views. Login writes these preferences plus a
 * token in VerificationManager, logout clears both, and the static helpers let other code read the
 * same file.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyderel.toolbox.tv.TvUtils;

import java.util.UUID;

/**
 * AccountActivity
 * 未登录: 登录区 + 三标签(乐享/微软/二维码)
 * 已登录: 头像 + 会员状态 + 功能列表 + 退出
 */
public class AccountActivity extends AppCompatActivity {
    /**
     * File name shared by updateUI, the login and profile writers and the static helpers; logout
     * clears the whole file, so every key below is wiped together.
     */
    private static final String PREF_NAME = "retrobox_account";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_IS_MEMBER = "is_member";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_NICKNAME = "nickname";
    /**
     * Seconds of resend cooldown; startCountdown shows 60 down to 1 at one tick per second, then
     * re-enables the button, so the wait is about 60 s.
     */
    private static final int CODE_COOLDOWN = 60;

    /**
     * Resolved once when the activity is constructed; every endpoint path below is appended to
     * this base.
     */
    private final String SERVER_URL = ApiHelper.server();

    private SharedPreferences prefs;

    // 顶部
    private View btnBack;

    // 登录区
    private LinearLayout sectionLogin;
    // 标签
    private TextView tabLexiang, tabMicrosoft, tabQrcode;
    private LinearLayout panelLexiang, panelMicrosoft, panelQrcode;
    /**
     * Together with isPasswordMode this picks one of four login endpoints in tryLogin, and it also
     * picks whether the get-code button sends an SMS or an email code.
     */
    private boolean isPhoneMode = true;
    private boolean isPasswordMode = true;
    /**
     * 0, 1 and 2 are the three panels in the order switchTab shows them.
     */
    private int currentTab = 0;

    // 乐享面板
    private TextView togglePhone, toggleEmail, togglePassword, toggleCode;
    private EditText etAccount, etPassword, etCode;
    private Button btnGetCode, btnLogin;
    private LinearLayout layoutCode;
    private TextView tvCodeCooldown, btnForgotPassword, btnRegister;
    /**
     * Seconds left in the resend cooldown; only countdownRunnable reads and decrements it, always
     * on the main thread.
     */
    private int countdown = 0;
    /**
     * Kept in a field so onDestroy can remove pending ticks; startCountdown replaces it each time
     * it runs.
     */
    private Runnable countdownRunnable;

    // 微软面板
    private Button btnMicrosoftLogin;

    // 二维码面板
    private ImageView ivQrcode;
    private TextView tvQrcodeHint, tvQrcodeStatus;
    private Button btnQrcodeAction;

    // 已登录区
    private LinearLayout sectionLoggedIn;
    private ImageView ivAvatar;
    private TextView tvNickname, tvMemberBadge;
    private Button btnMemberCenter, btnPersonalInfo, btnResetPassword, btnQrcodeLogin, btnLogout;

    /**
     * Bound to the main looper because background results must be applied to views on the UI
     * thread.
     */
    private Handler handler;
    /**
     * At most one dialog is tracked: showLoading dismisses any showing one before it replaces the
     * reference.
     */
    private ProgressDialog loadingDialog;
    /**
     * Refreshes the screen when the LOGIN_SUCCESS action arrives; this class sends that action
     * itself after both login and logout.
     */
    private BroadcastReceiver loginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Must follow setContentView so there is a view tree to walk for TV focus.
        applyTvFocusSupport();
        handler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Any matching broadcast simply re-reads preferences through updateUI, so the same action
        // serves both login and logout.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI();
            }
        };
        IntentFilter filter = new IntentFilter("com.cyderel.toolbox.LOGIN_SUCCESS");
        // From Android 13 an export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, filter);
        }

        // initViews must run before updateUI, because updateUI dereferences the view fields it
        // assigns.
        initViews();
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads preferences so that anything written while another screen was on top shows on
        // return.
        updateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginReceiver != null) {
            // Any exception from unregistering, such as a receiver that is not registered, is
            // swallowed so teardown continues.
            try { unregisterReceiver(loginReceiver); } catch (Exception e) {}
        }
        // Drops pending cooldown ticks so they do not keep updating views after the activity is
        // destroyed.
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * Finds every view and wires its listener; the lambdas read the mode flags at click time, so
     * later toggle choices take effect.
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);

        sectionLogin = findViewById(R.id.section_login);
        sectionLoggedIn = findViewById(R.id.section_logged_in);

        // 标签
        tabLexiang = findViewById(R.id.tab_lexiang);
        tabMicrosoft = findViewById(R.id.tab_microsoft);
        tabQrcode = findViewById(R.id.tab_qrcode);
        panelLexiang = findViewById(R.id.panel_lexiang);
        panelMicrosoft = findViewById(R.id.panel_microsoft);
        panelQrcode = findViewById(R.id.panel_qrcode);

        // 乐享面板
        togglePhone = findViewById(R.id.toggle_phone);
        toggleEmail = findViewById(R.id.toggle_email);
        togglePassword = findViewById(R.id.toggle_password);
        toggleCode = findViewById(R.id.toggle_code);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        etCode = findViewById(R.id.et_code);
        layoutCode = findViewById(R.id.layout_code);
        btnGetCode = findViewById(R.id.btn_get_code);
        btnLogin = findViewById(R.id.btn_login);
        tvCodeCooldown = findViewById(R.id.tv_code_cooldown);
        btnForgotPassword = findViewById(R.id.btn_forgot_password);
        btnRegister = findViewById(R.id.btn_register);

        // 微软面板
        btnMicrosoftLogin = findViewById(R.id.btn_microsoft_login);

        // 二维码面板
        ivQrcode = findViewById(R.id.iv_qrcode);
        tvQrcodeHint = findViewById(R.id.tv_qrcode_hint);
        tvQrcodeStatus = findViewById(R.id.tv_qrcode_status);
        btnQrcodeAction = findViewById(R.id.btn_qrcode_action);

        // 已登录
        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvMemberBadge = findViewById(R.id.tv_member_badge);
        btnMemberCenter = findViewById(R.id.btn_member_center);
        btnPersonalInfo = findViewById(R.id.btn_personal_info);
        btnResetPassword = findViewById(R.id.btn_reset_password);
        btnQrcodeLogin = findViewById(R.id.btn_qrcode_login);
        btnLogout = findViewById(R.id.btn_logout);

        // 返回
        btnBack.setOnClickListener(v -> finish());

        // 标签切换
        tabLexiang.setOnClickListener(v -> switchTab(0));
        tabMicrosoft.setOnClickListener(v -> switchTab(1));
        tabQrcode.setOnClickListener(v -> switchTab(2));

        // 乐享切换
        togglePhone.setOnClickListener(v -> { isPhoneMode = true; updateToggle(); });
        toggleEmail.setOnClickListener(v -> { isPhoneMode = false; updateToggle(); });
        togglePassword.setOnClickListener(v -> { isPasswordMode = true; updateToggle(); });
        toggleCode.setOnClickListener(v -> { isPasswordMode = false; updateToggle(); });

        // 获取验证码
        btnGetCode.setOnClickListener(v -> {
            // Validation is minimal: a phone must be exactly 11 characters after trim, and an
            // email only needs an '@', so "a@b" passes.
            String account = etAccount.getText().toString().trim();
            if (isPhoneMode) {
                if (account.length() != 11) {
                    Toast.makeText(this, "请输入正确的11位手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendSmsCode(account);
            } else {
                if (!account.contains("@")) {
                    Toast.makeText(this, "请输入有效的邮箱地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendEmailCode(account);
            }
        });

        // 登录
        btnLogin.setOnClickListener(v -> tryLogin());

        // 验证码输入框回车登录
        etCode.setOnEditorActionListener((v, actionId, event) -> {
            // The Done key on the code field submits just like the login button; other IME actions
            // return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryLogin();
                return true;
            }
            return false;
        });

        // 忘记密码 → 独立页面
        btnForgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        });

        // 注册 → 独立页面
        btnRegister.setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity.class));
        });

        // 微软登录，跳转浏览器
        btnMicrosoftLogin.setOnClickListener(v -> {
            // 跳转浏览器到微软OAuth页面
            try {
                // startActivity throws when no app can handle the view intent, and the catch turns
                // that into a toast asking for a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://login.live.com/oauth20_authorize.srf?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=lexiangbox://auth/microsoft&scope=openid%20profile%20email"));
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(this, "请先安装浏览器", Toast.LENGTH_SHORT).show();
            }
        });

        // 二维码登录
        btnQrcodeAction.setOnClickListener(v -> {
            // This tab's button and the logged-in QR entry both open the same QrScanActivity.
            Intent intent = new Intent(this, QrScanActivity.class);
            startActivity(intent);
        });

        // 会员中心
        btnMemberCenter.setOnClickListener(v -> openMemberCenter());

        // 个人信息
        btnPersonalInfo.setOnClickListener(v -> {
            startActivity(new Intent(this, PersonalInfoActivity.class));
        });

        // 修改密码
        btnResetPassword.setOnClickListener(v -> {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        });

        // 二维码登录（已登录区的入口）
        btnQrcodeLogin.setOnClickListener(v -> {
            Intent intent = new Intent(this, QrScanActivity.class);
            startActivity(intent);
        });

        // 退出登录
        btnLogout.setOnClickListener(v -> showLogoutConfirm());
    }

    /**
     * Highlights the chosen tab's text and shows only the matching panel; an index outside 0..2
     * dims every tab and hides every panel.
     */
    private void switchTab(int index) {
        currentTab = index;
        // 更新标签颜色
        tabLexiang.setTextColor(index == 0 ? 0xFFFFD700 : 0xFF888888);
        tabMicrosoft.setTextColor(index == 1 ? 0xFFFFD700 : 0xFF888888);
        tabQrcode.setTextColor(index == 2 ? 0xFFFFD700 : 0xFF888888);
        // 更新面板显隐
        panelLexiang.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        panelMicrosoft.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        panelQrcode.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        // 二维码标签默认显示
        if (index == 2) {
            tvQrcodeHint.setText("扫描大屏端的二维码登录");
            btnQrcodeAction.setText("打开扫码器");
            btnQrcodeAction.setVisibility(View.VISIBLE);
            ivQrcode.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds all toggle colors, the account hint and keyboard type, and which credential input
     * shows, from the two flags alone; it runs after every flag change and from updateUI.
     */
    private void updateToggle() {
        togglePhone.setTextColor(isPhoneMode ? 0xFFFFD700 : 0xFF888888);
        toggleEmail.setTextColor(isPhoneMode ? 0xFF888888 : 0xFFFFD700);
        togglePassword.setTextColor(isPasswordMode ? 0xFFFFD700 : 0xFF888888);
        toggleCode.setTextColor(isPasswordMode ? 0xFF888888 : 0xFFFFD700);
        etAccount.setHint(isPhoneMode ? "请输入手机号" : "请输入邮箱");
        // Phone mode gives a phone keypad; email mode gives a text keyboard with the email
        // variation.
        etAccount.setInputType(isPhoneMode ? android.text.InputType.TYPE_CLASS_PHONE : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Password mode shows only the password box, and code mode shows only the code row with
        // its get-code button.
        if (isPasswordMode) {
            etPassword.setVisibility(View.VISIBLE);
            layoutCode.setVisibility(View.GONE);
        } else {
            etPassword.setVisibility(View.GONE);
            layoutCode.setVisibility(View.VISIBLE);
        }
    }

    // ========== UI 更新 ==========

    private void updateUI() {
        // The user counts as logged in only when the stored id is positive and the phone is
        // non-empty; an id of 5 with an empty phone still shows the login form.
        long userId = prefs.getLong(KEY_USER_ID, -1);
        String phone = prefs.getString(KEY_PHONE, null);
        boolean isMember = prefs.getBoolean(KEY_IS_MEMBER, false);

        if (userId > 0 && !TextUtils.isEmpty(phone)) {
            sectionLogin.setVisibility(View.GONE);
            sectionLoggedIn.setVisibility(View.VISIBLE);

            String nickname = prefs.getString(KEY_NICKNAME, "");
            // With no cached nickname, one is made from the prefix plus the first 8 UUID
            // characters uppercased ("3f2a9c1e-..." gives "3F2A9C1E"). It is saved so the name
            // stays stable across visits.
            if (TextUtils.isEmpty(nickname)) {
                nickname = "乐享用户" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                prefs.edit().putString(KEY_NICKNAME, nickname).apply();
            }
            tvNickname.setText(nickname);

            tvMemberBadge.setText(isMember ? "会员用户" : "普通用户");
            tvMemberBadge.setTextColor(isMember ? 0xFFFFD700 : 0xFF888888);

            String avatar = prefs.getString(KEY_AVATAR, null);
            // The avatar is stored as Base64 image bytes; a Base64 error falls back to the default
            // drawable.
            if (!TextUtils.isEmpty(avatar)) {
                try {
                    byte[] imageBytes = Base64.decode(avatar, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    ivAvatar.setImageBitmap(bitmap);
                } catch (Exception e) {
                    ivAvatar.setImageResource(R.drawable.ic_default_avatar);
                }
            } else {
                ivAvatar.setImageResource(R.drawable.ic_default_avatar);
            }

            // Cached values show first and loadProfile refreshes them in the background; since
            // updateUI runs on create, resume and each broadcast, each of those sends a profile
            // request.
            loadProfile();
        } else {
            sectionLogin.setVisibility(View.VISIBLE);
            sectionLoggedIn.setVisibility(View.GONE);
            // 平板下才显示二维码登录Tab
            tabQrcode.setVisibility(DeviceUtils.isTablet(this) ? View.VISIBLE : View.GONE);
            switchTab(0);
            // Reapplies the toggle state so the form matches the current flags after returning to
            // the login section.
            updateToggle();
        }
    }

    /** TV 端为可点击视图补 focus，并设置选中背景。 */
    private void applyTvFocusSupport() {
        // On non-TV devices views keep their layout focus and backgrounds untouched.
        if (!TvUtils.isTv(this)) return;
        applyFocusRecursive(getWindow().getDecorView());
    }

    /**
     * Depth-first, children before the view itself. Each clickable view other than an EditText
     * becomes D-pad focusable but not focusable in touch mode, and its background is replaced by
     * the selector. EditTexts are skipped so they keep their own focus handling and background.
     */
    private void applyFocusRecursive(View child) {
        if (child == null) return;
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFocusRecursive(vg.getChildAt(i));
            }
        }
        if (child.isClickable() && !(child instanceof EditText)) {
            child.setFocusable(true);
            child.setFocusableInTouchMode(false);
            child.setBackgroundResource(R.drawable.tv_list_item_selector);
        }
    }

    // ========== 从服务器加载用户信息 ==========

    private void loadProfile() {
        // Without a token no request is made, and the cached preference values stay on screen.
        String token = new VerificationManager(this).getUserToken();
        if (token == null) return;

        // Runs off the main thread with 10 s connect and read timeouts.
        GlobalThreadPool.io().execute(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(SERVER_URL + "/api/user/profile").openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int code = conn.getResponseCode();
                // Both the HTTP status and the JSON "code" must be 200; any other result leaves
                // the screen unchanged with no message.
                if (code == 200) {
                    String response = readStream(conn.getInputStream());
                    org.json.JSONObject resp = new org.json.JSONObject(response);
                    if (resp.optInt("code") == 200) {
                        org.json.JSONObject data = resp.optJSONObject("data");
                        if (data != null) {
                            String nickname = data.optString("nickname", "");
                            String avatar = data.optString("avatar", "");
                            // Here membership arrives as a number where 1 means member, while the
                            // login response carries a boolean "isMember".
                            boolean isMember = data.optInt("is_member", 0) == 1;
                            String memberExpire = data.optString("member_expire", "");

                            // View updates and preference writes are hopped back to the main
                            // thread.
                            handler.post(() -> {
                                // A non-empty server nickname wins and overwrites the cache;
                                // otherwise the cached one is used, or one is generated and saved
                                // as in updateUI.
                                if (!TextUtils.isEmpty(nickname)) {
                                    tvNickname.setText(nickname);
                                    prefs.edit().putString(KEY_NICKNAME, nickname).apply();
                                } else {
                                    // 服务器无昵称时用缓存，没有缓存则生成
                                    String cached = prefs.getString(KEY_NICKNAME, "");
                                    if (TextUtils.isEmpty(cached)) {
                                        cached = "乐享用户" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                                        prefs.edit().putString(KEY_NICKNAME, cached).apply();
                                    }
                                    tvNickname.setText(cached);
                                }

                                tvMemberBadge.setText(isMember ? "会员用户" : "普通用户");
                                tvMemberBadge.setTextColor(isMember ? 0xFFFFD700 : 0xFF888888);
                                // The server's member flag overwrites the cached one, so the badge
                                // and isMember(Context) agree after this runs.
                                prefs.edit().putBoolean(KEY_IS_MEMBER, isMember).apply();

                                // An empty server avatar leaves the cached avatar and the current
                                // image as they are; a non-empty one is saved before decoding.
                                if (!TextUtils.isEmpty(avatar)) {
                                    prefs.edit().putString(KEY_AVATAR, avatar).apply();
                                    try {
                                        byte[] imageBytes = Base64.decode(avatar, Base64.DEFAULT);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                        ivAvatar.setImageBitmap(bitmap);
                                    } catch (Exception ignored) {}
                                }
                            });
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // 网络错误不影响使用
            }
        });
    }

    // ========== 乐享登录 ==========

    private void tryLogin() {
        // Reads the inputs, validates them for the current mode, builds the endpoint and body,
        // posts on the io pool, and applies the reply on the main thread.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String code = etCode.getText().toString().trim();

        // The account must be non-empty, then the password needs at least 6 characters or the code
        // at least 4, depending on mode; a code of "123" is rejected.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, isPhoneMode ? "请输入手机号" : "请输入邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPasswordMode) {
            if (password.length() < 6) {
                Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (code.length() < 4) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The button stays disabled and a non-cancelable dialog stays up until a response or
        // network error is posted back to the main thread.
        btnLogin.setEnabled(false);
        showLoading("正在登录...");

        org.json.JSONObject body = new org.json.JSONObject();
        String url;
        try {
            // Phone plus password goes to /api/login-password, phone plus code to /api/login, and
            // the email variants to their own paths. The body key is "phone" or "email" to match.
            if (isPhoneMode && isPasswordMode) {
                url = "/api/login-password";
                body.put("phone", account);
                body.put("password", password);
            } else if (isPhoneMode && !isPasswordMode) {
                url = "/api/login";
                body.put("phone", account);
                body.put("code", code);
            } else if (!isPhoneMode && isPasswordMode) {
                url = "/api/login-email-password";
                body.put("email", account);
                body.put("password", password);
            } else {
                url = "/api/login-email-code";
                body.put("email", account);
                body.put("code", code);
            }
        } catch (Exception e) {
            return;
        }

        // A final copy is needed because the lambda cannot capture url, which is assigned in
        // several branches.
        final String apiUrl = url;
        GlobalThreadPool.io().execute(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(SERVER_URL + apiUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                // Non-200 replies read the error stream so the server's message can be shown; a
                // null stream gives "", which fails JSON parsing and shows the response-error
                // toast.
                int responseCode = conn.getResponseCode();
                String response;
                if (responseCode == 200) {
                    response = readStream(conn.getInputStream());
                } else {
                    response = readStream(conn.getErrorStream());
                }
                conn.disconnect();

                handler.post(() -> {
                    btnLogin.setEnabled(true);
                    hideLoading();
                    try {
                        org.json.JSONObject resp = new org.json.JSONObject(response);
                        int respCode = resp.optInt("code", -1);
                        // Success is judged by the JSON "code", not the HTTP status.
                        if (respCode == 200) {
                            org.json.JSONObject data = resp.optJSONObject("data");
                            if (data != null) {
                                String token = data.optString("token", "");
                                org.json.JSONObject user = data.optJSONObject("user");
                                // Without a "user" object nothing is stored, but the inputs are
                                // still cleared, success is toasted and the broadcast sent, and
                                // updateUI then keeps the login form because no id was saved.
                                if (user != null) {
                                    long userId = user.optLong("id", -1);
                                    String phone = user.optString("phone", "");
                                    boolean isMember = user.optBoolean("isMember", false);
                                    String memberExpire = user.optString("memberExpire", null);

                                    // apply updates the in-memory preferences at once, so the
                                    // updateUI call below already sees the new id and phone.
                                    prefs.edit()
                                        .putLong(KEY_USER_ID, userId)
                                        .putString(KEY_PHONE, phone)
                                        .putBoolean(KEY_IS_MEMBER, isMember)
                                        .apply();

                                    // The token and member status are kept by VerificationManager
                                    // apart from this preferences file; memberExpire is null when
                                    // the field is absent.
                                    VerificationManager vm = new VerificationManager(this);
                                    vm.setUserToken(token);
                                    vm.updateMemberStatus(isMember, memberExpire);

                                    // 登录后绑定手机号
                                    BindMachineCodeActivity.bindPhoneOnLogin(this, phone);
                                }
                            }
                            // 清空输入框
                            etAccount.setText("");
                            etPassword.setText("");
                            etCode.setText("");
                            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                            // updateUI switches to the logged-in section and calls loadProfile
                            // with the new token. The broadcast also reaches this activity's own
                            // receiver, which runs updateUI a second time.
                            updateUI();
                            sendBroadcast(new Intent("com.cyderel.toolbox.LOGIN_SUCCESS"));
                        } else {
                            // The server's "message" is shown when present; otherwise the generic
                            // failure text.
                            Toast.makeText(this, resp.optString("message", "登录失败"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    btnLogin.setEnabled(true);
                    hideLoading();
                    Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // ========== 验证码 ==========

    private void sendSmsCode(String phone) {
        // On success the button stays disabled until the countdown re-enables it, and every
        // failure path re-enables it at once.
        btnGetCode.setEnabled(false);
        showLoading("正在发送验证码...");
        GlobalThreadPool.io().execute(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(SERVER_URL + "/api/send-code").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("phone", phone);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int code = conn.getResponseCode();
                // Picks the error stream for non-200 replies so the server's message can still be
                // parsed and shown.
                String response = code == 200 ? readStream(conn.getInputStream()) : readStream(conn.getErrorStream());
                conn.disconnect();

                handler.post(() -> {
                    hideLoading();
                    try {
                        org.json.JSONObject resp = new org.json.JSONObject(response);
                        // Only a JSON code of 200 starts the cooldown, and any other code shows
                        // the server's message.
                        if (resp.optInt("code") == 200) {
                            Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
                            startCountdown();
                        } else {
                            Toast.makeText(this, resp.optString("message", "发送失败"), Toast.LENGTH_LONG).show();
                            btnGetCode.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
                        btnGetCode.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    hideLoading();
                    Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnGetCode.setEnabled(true);
                });
            }
        });
    }

    /**
     * Same flow as sendSmsCode, but with the email endpoint, an "email" body key and its own
     * messages.
     */
    private void sendEmailCode(String email) {
        btnGetCode.setEnabled(false);
        showLoading("正在发送邮件验证码...");
        GlobalThreadPool.io().execute(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(SERVER_URL + "/api/send-email-code").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("email", email);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int code = conn.getResponseCode();
                String response = code == 200 ? readStream(conn.getInputStream()) : readStream(conn.getErrorStream());
                conn.disconnect();

                handler.post(() -> {
                    hideLoading();
                    try {
                        org.json.JSONObject resp = new org.json.JSONObject(response);
                        if (resp.optInt("code") == 200) {
                            Toast.makeText(this, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show();
                            startCountdown();
                        } else {
                            Toast.makeText(this, resp.optString("message", "发送失败"), Toast.LENGTH_LONG).show();
                            btnGetCode.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
                        btnGetCode.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    hideLoading();
                    Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnGetCode.setEnabled(true);
                });
            }
        });
    }

    private void startCountdown() {
        // The get-code button stays disabled from the send until the last tick, so the UI cannot
        // start a second countdown while one runs.
        countdown = CODE_COOLDOWN;
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // The first tick runs at once and shows 60, and each tick decrements and reposts
                // after 1000 ms. After the tick that shows 1, the next sees 0 and restores the
                // label and enables the button.
                if (countdown > 0) {
                    tvCodeCooldown.setVisibility(View.VISIBLE);
                    tvCodeCooldown.setText(countdown + "秒后可重新获取");
                    btnGetCode.setText(countdown + "s");
                    countdown--;
                    handler.postDelayed(this, 1000);
                } else {
                    tvCodeCooldown.setVisibility(View.GONE);
                    btnGetCode.setText("获取验证码");
                    btnGetCode.setEnabled(true);
                }
            }
        };
        handler.post(countdownRunnable);
    }

    // ========== 加载弹窗 ==========

    private void showLoading(String message) {
        // Any dialog still showing is dismissed so the tracked reference never loses a visible
        // dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(message);
        // Not cancelable, so only hideLoading from a posted result removes it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void hideLoading() {
        // Safe to call when nothing is showing, because both checks guard the dismiss.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    // ========== 退出登录 ==========

    private void showLogoutConfirm() {
        // On confirm it clears the token and member status, then empties the whole preferences
        // file, nickname and avatar included. It then sends the same LOGIN_SUCCESS action so every
        // receiver re-reads the logged-out state.
        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    VerificationManager vm = new VerificationManager(this);
                    vm.clearUserToken();
                    vm.updateMemberStatus(false, null);
                    prefs.edit().clear().apply();
                    Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
                    updateUI();
                    sendBroadcast(new Intent("com.cyderel.toolbox.LOGIN_SUCCESS"));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ========== 会员中心 ==========

    private void openMemberCenter() {
        // Passes the stored token as the "token" extra; it can be null when no token is stored.
        VerificationManager vm = new VerificationManager(this);
        String token = vm.getUserToken();
        Intent intent = new Intent(this, MemberCenterActivity.class);
        intent.putExtra("token", token);
        startActivity(intent);
    }

    // ========== 工具方法 ==========

    private String readStream(java.io.InputStream is) throws Exception {
        // Reads to the end in 1 KB chunks and decodes as UTF-8; a null stream yields "" instead of
        // throwing.
        if (is == null) return "";
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) baos.write(buf, 0, len);
        return baos.toString("UTF-8");
    }

    /**
     * Checks only for a positive user id, whereas updateUI also requires a non-empty phone before
     * it shows the logged-in section.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs.getLong(KEY_USER_ID, -1) > 0;
    }

    /**
     * Returns null when no phone is stored, for example after logout clears the file.
     */
    public static String getPhone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs.getString(KEY_PHONE, null);
    }

    /**
     * Reflects the last cached flag from login or loadProfile and defaults to false when unset.
     */
    public static boolean isMember(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_MEMBER, false);
    }
}
