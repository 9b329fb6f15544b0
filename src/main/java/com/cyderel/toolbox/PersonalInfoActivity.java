/*
 * Shows and edits the signed-in user's profile: avatar, nickname, phone number, email, a linked
 * external account, and account deletion. Cached values from the "retrobox_account" preferences
 * fill the screen first, then a GET of the profile endpoint overwrites them. Each change goes
 * through apiPost, which runs a bearer-token POST on the shared IO pool and passes the parsed
 * result back on the main thread through handler; the success branch of each caller then updates
 * views and preferences. Verification-code sends start a 60-second countdown made of
 * self-reposting runnables on the same handler. Account deletion chains two consent dialogs, a
 * server asset check and a final SMS-code dialog.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PersonalInfoActivity extends AppCompatActivity {

    /**
     * Base address for every request in this activity; each endpoint path is appended directly to
     * it.
     */
    private final String SERVER_URL = ApiHelper.server();
    private static final int REQUEST_AVATAR = 1001;
    /**
     * Thirty days in milliseconds, 2,592,000,000. That exceeds the int maximum of 2,147,483,647,
     * so the 30L literal forces the product to be computed as a long.
     */
    private static final long NICKNAME_COOLDOWN_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Counted in seconds: each countdown tick lowers it by one and reposts itself 1000 ms later.
     */
    private static final int CODE_COOLDOWN = 60;

    private SharedPreferences prefs;
    /**
     * Bound to the main looper, so work posted from IO-pool threads runs where views may be
     * touched; it also drives both countdowns.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one loading dialog is tracked; showLoading dismisses the previous one before
     * creating a new one.
     */
    private ProgressDialog loadingDialog;

    private ImageView ivAvatar;
    private TextView tvNicknameDisplay, tvNicknameEditHint;
    private EditText etNicknameEdit;
    private Button btnSaveNickname;
    private LinearLayout layoutNicknameEdit;
    private TextView tvPhone, tvEmail, tvMicrosoft;
    private View layoutChangePhone, layoutChangeEmail;
    private EditText etNewPhone, etPhoneCode, etNewEmail, etEmailCode;
    private Button btnGetPhoneCode, btnConfirmPhone, btnGetEmailCode, btnConfirmEmail;
    private TextView tvPhoneCooldown, tvEmailCooldown, btnChangePhone, btnChangeEmail;
    private Button btnBindMicrosoft, btnUnbindMicrosoft;
    private Button btnDeleteAccount;

    /**
     * Seconds left in each countdown, kept outside the runnables so every tick reads and lowers
     * the same value.
     */
    private int phoneCountdown = 0;
    private int emailCountdown = 0;
    /**
     * Held in fields so onDestroy can remove any pending tick.
     */
    private Runnable phoneCountdownRunnable, emailCountdownRunnable;

    /**
     * Base64 JPEG of the avatar shown, filled either from the cache in loadProfile or from a newly
     * picked image; saveAvatar uploads this value.
     */
    private String currentAvatarBase64 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        prefs = getSharedPreferences("retrobox_account", MODE_PRIVATE);
        // Views must be bound before loadProfile, which writes cached and server values into them.
        initViews();
        loadProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued ticks so a running countdown stops reposting itself once the activity is
        // destroyed.
        handler.removeCallbacks(phoneCountdownRunnable);
        handler.removeCallbacks(emailCountdownRunnable);
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        ivAvatar = findViewById(R.id.iv_avatar);
        tvNicknameDisplay = findViewById(R.id.tv_nickname_display);
        tvNicknameEditHint = findViewById(R.id.tv_nickname_edit_hint);
        etNicknameEdit = findViewById(R.id.et_nickname_edit);
        btnSaveNickname = findViewById(R.id.btn_save_nickname);
        layoutNicknameEdit = findViewById(R.id.layout_nickname_edit);
        tvPhone = findViewById(R.id.tv_phone);
        tvEmail = findViewById(R.id.tv_email);
        tvMicrosoft = findViewById(R.id.tv_microsoft);
        layoutChangePhone = findViewById(R.id.layout_change_phone);
        layoutChangeEmail = findViewById(R.id.layout_change_email);
        etNewPhone = findViewById(R.id.et_new_phone);
        etPhoneCode = findViewById(R.id.et_phone_code);
        btnGetPhoneCode = findViewById(R.id.btn_get_phone_code);
        btnConfirmPhone = findViewById(R.id.btn_confirm_phone);
        tvPhoneCooldown = findViewById(R.id.tv_phone_cooldown);
        btnChangePhone = findViewById(R.id.btn_change_phone);
        etNewEmail = findViewById(R.id.et_new_email);
        etEmailCode = findViewById(R.id.et_email_code);
        btnGetEmailCode = findViewById(R.id.btn_get_email_code);
        btnConfirmEmail = findViewById(R.id.btn_confirm_email);
        tvEmailCooldown = findViewById(R.id.tv_email_cooldown);
        btnChangeEmail = findViewById(R.id.btn_change_email);
        btnBindMicrosoft = findViewById(R.id.btn_bind_microsoft);
        btnUnbindMicrosoft = findViewById(R.id.btn_unbind_microsoft);
        btnDeleteAccount = findViewById(R.id.btn_delete_account);

        // Tapping the avatar opens a gallery chooser; the picked image returns through
        // onActivityResult under REQUEST_AVATAR.
        ivAvatar.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择头像"), REQUEST_AVATAR);
        });

        tvNicknameDisplay.setOnClickListener(v -> enterNicknameEditMode());
        tvNicknameEditHint.setOnClickListener(v -> enterNicknameEditMode());

        btnSaveNickname.setOnClickListener(v -> {
            String newNick = etNicknameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newNick)) {
                Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // The cooldown is enforced locally from a timestamp saved only after a successful
            // save; the default 0 means the nickname was never changed here, so no wait applies.
            long lastModify = prefs.getLong("nickname_last_modify", 0);
            long now = System.currentTimeMillis();
            if (lastModify > 0 && now - lastModify < NICKNAME_COOLDOWN_MS) {
                long remaining = NICKNAME_COOLDOWN_MS - (now - lastModify);
                // Remaining days round up because integer division truncates and one is added:
                // with 2.5 days left, 2 + 1 gives 3. An exact whole number also gains one, so
                // exactly 10 days left shows 11.
                int days = (int)(remaining / (24 * 60 * 60 * 1000)) + 1;
                Toast.makeText(this, "昵称每30天只能修改一次，还需等待" + days + "天", Toast.LENGTH_LONG).show();
                return;
            }
            saveNickname(newNick);
        });

        btnChangePhone.setOnClickListener(v -> {
            // Acts as a toggle: the form opens if it is hidden and closes otherwise, and the
            // button label follows.
            boolean show = layoutChangePhone.getVisibility() != View.VISIBLE;
            layoutChangePhone.setVisibility(show ? View.VISIBLE : View.GONE);
            btnChangePhone.setText(show ? "取消修改" : "修改手机号");
        });

        btnGetPhoneCode.setOnClickListener(v -> {
            String newPhone = etNewPhone.getText().toString().trim();
            // Only the length is checked, so any 11 characters pass to the server.
            if (newPhone.length() != 11) {
                Toast.makeText(this, "请输入正确的11位手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSmsCode(newPhone, true);
        });

        btnConfirmPhone.setOnClickListener(v -> {
            String newPhone = etNewPhone.getText().toString().trim();
            String code = etPhoneCode.getText().toString().trim();
            if (newPhone.length() != 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Any code of four or more characters is accepted here; the server decides whether it
            // is valid.
            if (code.length() < 4) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            changePhone(newPhone, code);
        });

        btnChangeEmail.setOnClickListener(v -> {
            boolean show = layoutChangeEmail.getVisibility() != View.VISIBLE;
            layoutChangeEmail.setVisibility(show ? View.VISIBLE : View.GONE);
            btnChangeEmail.setText(show ? "取消修改" : "绑定/修改邮箱");
        });

        btnGetEmailCode.setOnClickListener(v -> {
            String newEmail = etNewEmail.getText().toString().trim();
            // The only local email check is the presence of an "@".
            if (!newEmail.contains("@")) {
                Toast.makeText(this, "请输入有效邮箱", Toast.LENGTH_SHORT).show();
                return;
            }
            sendEmailCode(newEmail, true);
        });

        btnConfirmEmail.setOnClickListener(v -> {
            String newEmail = etNewEmail.getText().toString().trim();
            String code = etEmailCode.getText().toString().trim();
            if (!newEmail.contains("@")) {
                Toast.makeText(this, "请输入有效邮箱", Toast.LENGTH_SHORT).show();
                return;
            }
            if (code.length() < 4) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            bindEmail(newEmail, code);
        });

        btnBindMicrosoft.setOnClickListener(v -> {
            // Builds an OAuth authorization-code request with the scope list URL-encoded by %20
            // separators; the result is delivered to the custom-scheme redirect URI, not to this
            // activity as an activity result.
            String authUrl = "https://login.live.com/oauth20_authorize.srf?"
                    + "client_id=YOUR_MICROSOFT_CLIENT_ID"
                    + "&response_type=code"
                    + "&redirect_uri=lexiangbox://auth/microsoft"
                    + "&scope=openid%20profile%20email";
            try {
                // If no app can handle ACTION_VIEW for the URL, startActivity throws, and the
                // catch shows a toast instead of crashing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
            } catch (Exception e) {
                Toast.makeText(this, "请先安装浏览器", Toast.LENGTH_SHORT).show();
            }
        });

        btnUnbindMicrosoft.setOnClickListener(v -> unbindMicrosoft());

        btnDeleteAccount.setOnClickListener(v -> showDeleteAccountStep1());
    }

    /**
     * Hides the label and hint and shows the edit row prefilled with the current nickname; a
     * successful saveNickname switches the visibility back.
     */
    private void enterNicknameEditMode() {
        tvNicknameDisplay.setVisibility(View.GONE);
        tvNicknameEditHint.setVisibility(View.GONE);
        layoutNicknameEdit.setVisibility(View.VISIBLE);
        etNicknameEdit.setText(tvNicknameDisplay.getText().toString());
        etNicknameEdit.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results are ignored.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null) {
            try {
                android.net.Uri uri = data.getData();
                // BitmapFactory.decodeStream returns null for a null or undecodable stream, and
                // the null check below then skips processing.
                InputStream inputStream = getContentResolver().openInputStream(uri);
                Bitmap original = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) inputStream.close();

                if (original != null) {
                    int w = original.getWidth();
                    int h = original.getHeight();
                    int maxSize = 200;
                    Bitmap scaled = original;
                    // Shrinks only images larger than 200 px on either side, keeping the aspect
                    // ratio so the longer side becomes 200: 800x600 gives scale min(0.25, 0.333) =
                    // 0.25, producing 200x150. A 150x120 image is kept as is.
                    if (w > maxSize || h > maxSize) {
                        float scale = Math.min((float) maxSize / w, (float) maxSize / h);
                        int nw = (int)(w * scale);
                        int nh = (int)(h * scale);
                        scaled = Bitmap.createScaledBitmap(original, nw, nh, true);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 80 keeps the upload small; NO_WRAP leaves line breaks out of
                    // the Base64 text placed into the JSON body.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    currentAvatarBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                    baos.close();
                    // The preview changes before the upload finishes; the cached avatar in
                    // preferences changes only once saveAvatar succeeds.
                    ivAvatar.setImageBitmap(scaled);
                    // Must follow the assignment above, because saveAvatar reads
                    // currentAvatarBase64.
                    saveAvatar();
                }
            } catch (Exception e) {
                Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadProfile() {
        VerificationManager vm = new VerificationManager(this);
        // Without a token nothing is loaded and the views keep their layout defaults.
        String token = vm.getUserToken();
        if (token == null) return;

        String nickname = prefs.getString("nickname", "");
        String avatar = prefs.getString("avatar", "");
        String phone = prefs.getString("phone", "");

        if (!TextUtils.isEmpty(nickname)) tvNicknameDisplay.setText(nickname);
        // Masks the middle of the number, so 13812345678 shows as 138****5678. The stored value
        // must be at least four characters long, which holds for numbers saved by changePhone
        // after the 11-character check.
        if (!TextUtils.isEmpty(phone)) tvPhone.setText(phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        if (!TextUtils.isEmpty(avatar)) {
            try {
                // DEFAULT decoding also accepts the NO_WRAP text written in onActivityResult.
                // Bytes that do not form an image make decodeByteArray return null, which leaves
                // the view with no bitmap rather than reaching the catch.
                byte[] bytes = Base64.decode(avatar, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                ivAvatar.setImageBitmap(bmp);
                currentAvatarBase64 = avatar;
            } catch (Exception e) {
                ivAvatar.setImageResource(R.drawable.ic_default_avatar);
            }
        } else {
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        }

        // Cached values are already on screen, so the server refresh only overwrites fields it
        // returns non-empty.
        showLoading("加载中...");
        GlobalThreadPool.io().execute(() -> {
            try {
                URL url = new URL(SERVER_URL + "/api/user/profile");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                // For a non-200 status the error stream is read so the server's JSON body can
                // still be parsed; readStream turns a null stream into an empty string.
                InputStream inputStream = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = readStream(inputStream);
                conn.disconnect();

                handler.post(() -> {
                    hideLoading();
                    try {
                        // Success is judged by the "code" field in the body, not the HTTP status;
                        // a parse failure or any other code leaves the cached values showing.
                        JSONObject result = new JSONObject(response);
                        if (result.optInt("code") == 200) {
                            JSONObject data = result.optJSONObject("data");
                            if (data != null) {
                                String nick = data.optString("nickname", "");
                                String emailStr = data.optString("email", "");
                                String microsoftId = data.optString("microsoft_id", "");
                                String msEmail = data.optString("microsoft_email", "");

                                if (!TextUtils.isEmpty(nick)) {
                                    tvNicknameDisplay.setText(nick);
                                    // Only the nickname is written back to the cache; email and
                                    // the linked-account details are displayed but not stored.
                                    prefs.edit().putString("nickname", nick).apply();
                                }
                                if (!TextUtils.isEmpty(emailStr)) {
                                    tvEmail.setText(emailStr);
                                    tvEmail.setTextColor(0xFFFFFFFF);
                                }
                                // The account counts as linked when microsoft_id is non-empty, but
                                // the label shows microsoft_email instead.
                                if (!TextUtils.isEmpty(microsoftId)) {
                                    tvMicrosoft.setText(msEmail);
                                    tvMicrosoft.setTextColor(0xFFFFFFFF);
                                    btnBindMicrosoft.setVisibility(View.GONE);
                                    btnUnbindMicrosoft.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {}
                });
            } catch (Exception e) {
                // A network failure only closes the loading dialog; the cached values stay.
                handler.post(() -> hideLoading());
            }
        });
    }

    /**
     * Wraps the nickname in JSON and posts it to the profile endpoint; on success it caches the
     * name, starts the 30-day cooldown and leaves edit mode.
     */
    private void saveNickname(String nickname) {
        showLoading("保存中...");
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("nickname", nickname);
            body = json.toString();
        } catch (Exception e) {
            hideLoading();
            Toast.makeText(this, "昵称格式错误", Toast.LENGTH_SHORT).show();
            return;
        }

        apiPost("/api/user/profile", body, (success, message) -> {
            hideLoading();
            if (success) {
                prefs.edit().putString("nickname", nickname).apply();
                // The timestamp is written only here, after the server accepts, so rejected or
                // failed attempts do not start the cooldown.
                prefs.edit().putLong("nickname_last_modify", System.currentTimeMillis()).apply();
                tvNicknameDisplay.setText(nickname);
                Toast.makeText(this, "昵称已更新", Toast.LENGTH_SHORT).show();
                layoutNicknameEdit.setVisibility(View.GONE);
                tvNicknameDisplay.setVisibility(View.VISIBLE);
                tvNicknameEditHint.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveAvatar() {
        // Nothing is uploaded until an image has been picked or a cached avatar loaded.
        if (currentAvatarBase64 == null) return;
        showLoading("上传头像...");
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("avatar", currentAvatarBase64);
            body = json.toString();
        } catch (Exception e) {
            hideLoading();
            Toast.makeText(this, "头像数据异常", Toast.LENGTH_SHORT).show();
            return;
        }

        apiPost("/api/user/profile", body, (success, message) -> {
            hideLoading();
            if (success) {
                // The cache takes the new avatar only after the server accepts it.
                prefs.edit().putString("avatar", currentAvatarBase64).apply();
                Toast.makeText(this, "头像已更新", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the new number with its verification code; on success it caches the number, shows it
     * masked, and closes and clears the change form.
     */
    private void changePhone(String newPhone, String code) {
        showLoading("修改中...");
        try {
            JSONObject json = new JSONObject();
            json.put("newPhone", newPhone);
            json.put("code", code);
            apiPost("/api/user/change-phone", json.toString(), (success, message) -> {
                hideLoading();
                if (success) {
                    // Caching the number lets loadProfile show it masked on the next visit, and
                    // step 3 of account deletion sends its SMS to it.
                    prefs.edit().putString("phone", newPhone).apply();
                    tvPhone.setText(newPhone.substring(0, 3) + "****" + newPhone.substring(newPhone.length() - 4));
                    layoutChangePhone.setVisibility(View.GONE);
                    btnChangePhone.setText("修改手机号");
                    etNewPhone.setText("");
                    etPhoneCode.setText("");
                    Toast.makeText(this, "手机号修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Posts the email with its code; on success the address is shown and the form is reset. The
     * email is not cached, so later visits rely on the profile request to show it.
     */
    private void bindEmail(String email, String code) {
        showLoading("绑定中...");
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("code", code);
            apiPost("/api/user/bind-email", json.toString(), (success, message) -> {
                hideLoading();
                if (success) {
                    tvEmail.setText(email);
                    tvEmail.setTextColor(0xFFFFFFFF);
                    layoutChangeEmail.setVisibility(View.GONE);
                    btnChangeEmail.setText("绑定/修改邮箱");
                    etNewEmail.setText("");
                    etEmailCode.setText("");
                    Toast.makeText(this, "邮箱绑定成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Asks for confirmation first, then posts an empty JSON object; on success the labels and
     * buttons return to the unlinked state.
     */
    private void unbindMicrosoft() {
        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("解绑微软账号")
                .setMessage("确定要解绑微软账号吗？")
                .setPositiveButton("确定", (d, w) -> {
                    showLoading("解绑中...");
                    apiPost("/api/user/unbind-microsoft", "{}", (success, message) -> {
                        hideLoading();
                        if (success) {
                            tvMicrosoft.setText("未绑定");
                            tvMicrosoft.setTextColor(0xFF666666);
                            btnBindMicrosoft.setVisibility(View.VISIBLE);
                            btnUnbindMicrosoft.setVisibility(View.GONE);
                            Toast.makeText(this, "已解绑", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Step 1 of deletion: a risk notice whose "next" button works only after the checkbox is
     * ticked, leading to step 2.
     */
    private void showDeleteAccountStep1() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_delete_account, null);
        CheckBox cbAgree = dialogView.findViewById(R.id.cb_agree);
        TextView tvContent = dialogView.findViewById(R.id.tv_delete_content);
        tvContent.setText(
                "注销账号后，以下内容将永久丢失且无法恢复：\n\n" +
                "1. 您的会员权益将全部失效\n" +
                "2. 账户积分将被清零\n" +
                "3. 所有个人数据将被删除\n" +
                "4. 账号将无法登录\n" +
                "5. 充值记录将被清除\n\n" +
                "注销后30天内，该手机号无法注册新账号。\n\n" +
                "请仔细阅读以上风险，确认后勾选同意。"
        );

        // The positive listener is null here and replaced in the show listener, because getButton
        // returns the button only after the dialog is shown. A listener set directly on the button
        // also stops the automatic dismiss, so dismiss is called explicitly.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("注销账号 - 风险提示")
                .setView(dialogView)
                .setPositiveButton("下一步", null)
                .setNegativeButton("取消", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button starts disabled and follows the checkbox state; the isChecked test in the
            // click handler guards the same rule a second time.
            btnOk.setEnabled(false);
            btnOk.setOnClickListener(v -> {
                if (!cbAgree.isChecked()) {
                    Toast.makeText(this, "请先勾选「我已知晓上述风险」", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                showDeleteAccountStep2();
            });
            cbAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
                btnOk.setEnabled(isChecked);
            });
        });
        dialog.show();
    }

    /**
     * Step 2 reuses the step 1 layout with different text and a new checkbox instance; confirming
     * moves on to the server asset check.
     */
    private void showDeleteAccountStep2() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_delete_account, null);
        CheckBox cbAgree = dialogView.findViewById(R.id.cb_agree);
        TextView tvContent = dialogView.findViewById(R.id.tv_delete_content);
        tvContent.setText(
                "以下情况无法注销账号：\n\n" +
                "1. 存在未到期的会员（需等待会员到期或联系管理员处理）\n" +
                "2. 账户积分未清零（需先消耗或联系管理员清零积分）\n\n" +
                "注销后30天内，该手机号无法注册新账号。\n\n" +
                "请确认您已清楚了解以上限制，并同意继续。"
        );

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("注销账号 - 注销条件")
                .setView(dialogView)
                .setPositiveButton("下一步，检测资产", null)
                .setNegativeButton("取消", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOk.setEnabled(false);
            btnOk.setOnClickListener(v -> {
                if (!cbAgree.isChecked()) {
                    Toast.makeText(this, "请先勾选「我已清楚我的资产」", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                checkAccountAssets();
            });
            cbAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
                btnOk.setEnabled(isChecked);
            });
        });
        dialog.show();
    }

    /**
     * Fetches the profile and blocks deletion while the account has an active membership or a
     * positive point balance; otherwise it opens step 3.
     */
    private void checkAccountAssets() {
        showLoading("正在检测账户资产...");
        VerificationManager vm = new VerificationManager(this);
        String token = vm.getUserToken();
        if (token == null) {
            hideLoading();
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // Network and JSON parsing both run on the IO thread; any failure, including an empty body
        // that cannot be parsed, ends in the network-error toast.
        GlobalThreadPool.io().execute(() -> {
            try {
                URL url = new URL(SERVER_URL + "/api/user/profile");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                InputStream inputStream = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = readStream(inputStream);
                conn.disconnect();

                // Unlike loadProfile, the response "code" field is not consulted here: a body
                // without a "data" object is read as no membership and zero points, which leads on
                // to step 3.
                JSONObject result = new JSONObject(response);
                JSONObject data = result.optJSONObject("data");
                // Membership counts only when is_member equals 1; a missing field defaults to 0.
                boolean isMember = data != null && data.optInt("is_member", 0) == 1;
                int integral = data != null ? data.optInt("integral", 0) : 0;
                String memberExpire = data != null ? data.optString("member_expire", "") : "";

                handler.post(() -> {
                    hideLoading();

                    boolean hasMember = isMember;
                    boolean hasIntegral = integral > 0;

                    if (hasMember || hasIntegral) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("您的账户不满足注销条件：\n\n");
                        if (hasMember) {
                            sb.append("• 会员未到期（到期时间：").append(memberExpire).append("）\n");
                            sb.append("  请等待会员到期后再注销，或前往会员中心查看详情。\n\n");
                        }
                        if (hasIntegral) {
                            sb.append("• 账户积分未清零（当前积分：").append(integral).append("）\n");
                            sb.append("  请先消耗或联系管理员清零积分。\n\n");
                        }
                        sb.append("处理完毕后，请重新尝试注销。");

                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RetroDialog)
                                .setTitle("无法注销")
                                .setMessage(sb.toString())
                                .setNegativeButton("关闭", null);
                        // Only the membership case offers a link to the member center; a
                        // points-only block just gets an acknowledgement button.
                        if (hasMember) {
                            builder.setPositiveButton("前往会员中心", (d, w) -> {
                                VerificationManager vm2 = new VerificationManager(this);
                                String token2 = vm2.getUserToken();
                                Intent memberIntent = new Intent(this, MemberCenterActivity.class);
                                // The current token is read again at click time and passed to the
                                // member center as an extra.
                                memberIntent.putExtra("token", token2);
                                startActivity(memberIntent);
                            });
                        } else {
                            builder.setPositiveButton("我知道了", null);
                        }
                        builder.show();
                    } else {
                        // Reached only when there is neither a membership nor any points.
                        showDeleteAccountStep3();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    hideLoading();
                    Toast.makeText(this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Step 3: sends an SMS code to the cached phone number and asks for that code before the final
     * delete request.
     */
    private void showDeleteAccountStep3() {
        // Uses the cached number, or an empty string if none is stored. The call also disables the
        // change-phone code button and, on success, starts the shared phone countdown.
        sendSmsCode(prefs.getString("phone", ""), false);
        EditText etCode = new EditText(this);
        etCode.setHint("请输入短信验证码");
        etCode.setTextColor(0xFFFFFFFF);
        etCode.setHintTextColor(0xFF666666);
        etCode.setBackgroundColor(0xFF1A1A1A);
        etCode.setPadding(24, 24, 24, 24);
        // Numeric input type brings up a number keypad for the SMS code.
        etCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("注销账号 - 最后确认")
                .setMessage("请输入短信验证码以最终确认注销操作。此操作不可撤销！")
                .setView(etCode)
                .setPositiveButton("确认注销", (d, w) -> {
                    String code = etCode.getText().toString().trim();
                    if (code.length() < 4) {
                        Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    deleteAccount(code);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Posts the SMS code to the delete endpoint; on success it clears all local account state and
     * closes the activity.
     */
    private void deleteAccount(String code) {
        showLoading("注销中...");
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            apiPost("/api/user/delete-account", json.toString(), (success, message) -> {
                hideLoading();
                if (success) {
                    VerificationManager vm = new VerificationManager(this);
                    // The token and member status are cleared, then every key in this preferences
                    // file, including the nickname cooldown timestamp and the cached phone.
                    vm.clearUserToken();
                    vm.updateMemberStatus(false, null);
                    prefs.edit().clear().apply();
                    Toast.makeText(this, "账号已注销。30天内该手机号无法注册新账号。", Toast.LENGTH_LONG).show();
                    // Sent after local state is cleared, using the same action string as a
                    // successful login.
                    sendBroadcast(new Intent("com.cyderel.toolbox.LOGIN_SUCCESS"));
                    finish();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Posts the phone number to the code endpoint without an Authorization header and, on a body
     * code of 200, starts the phone countdown.
     */
    private void sendSmsCode(String phone, boolean isForChange) {
        // Disabled at once to stop repeat taps; it is re-enabled on failure paths here, or by the
        // countdown when it reaches zero.
        btnGetPhoneCode.setEnabled(false);
        showLoading("发送中...");
        GlobalThreadPool.io().execute(() -> {
            try {
                URL url = new URL(SERVER_URL + "/api/send-code");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                JSONObject json = new JSONObject();
                json.put("phone", phone);

                OutputStream os = conn.getOutputStream();
                // The body is encoded explicitly as UTF-8 to match the declared JSON content type.
                os.write(json.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = conn.getResponseCode();
                InputStream inputStream = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = readStream(inputStream);
                conn.disconnect();

                handler.post(() -> {
                    hideLoading();
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.optInt("code") == 200) {
                            Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
                            // The countdown keeps the button disabled for the next 60 seconds.
                            startPhoneCountdown();
                        } else {
                            Toast.makeText(this, result.optString("message", "发送失败"), Toast.LENGTH_SHORT).show();
                            btnGetPhoneCode.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
                        btnGetPhoneCode.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    hideLoading();
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                    btnGetPhoneCode.setEnabled(true);
                });
            }
        });
    }

    /**
     * Same flow as sendSmsCode, for the email endpoint, the email button and the email countdown.
     */
    private void sendEmailCode(String email, boolean isForBind) {
        btnGetEmailCode.setEnabled(false);
        showLoading("发送中...");
        GlobalThreadPool.io().execute(() -> {
            try {
                URL url = new URL(SERVER_URL + "/api/send-email-code");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                JSONObject json = new JSONObject();
                json.put("email", email);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = conn.getResponseCode();
                InputStream inputStream = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = readStream(inputStream);
                conn.disconnect();

                handler.post(() -> {
                    hideLoading();
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.optInt("code") == 200) {
                            Toast.makeText(this, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show();
                            // The email countdown keeps the email button disabled and shows the
                            // seconds left.
                            startEmailCountdown();
                        } else {
                            Toast.makeText(this, result.optString("message", "发送失败"), Toast.LENGTH_SHORT).show();
                            btnGetEmailCode.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
                        btnGetEmailCode.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    hideLoading();
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                    btnGetEmailCode.setEnabled(true);
                });
            }
        });
    }

    /**
     * Each tick shows the remaining seconds on the label and button, lowers the count and reposts
     * itself a second later. Starting from 60, the ticks show 60 down to 1, and a 61st tick about
     * 60 seconds in hides the label and re-enables the button.
     */
    private void startPhoneCountdown() {
        phoneCountdown = CODE_COOLDOWN;
        phoneCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (phoneCountdown > 0) {
                    tvPhoneCooldown.setVisibility(View.VISIBLE);
                    tvPhoneCooldown.setText(phoneCountdown + "秒后可重新获取");
                    btnGetPhoneCode.setText(phoneCountdown + "s");
                    phoneCountdown--;
                    handler.postDelayed(this, 1000);
                } else {
                    tvPhoneCooldown.setVisibility(View.GONE);
                    btnGetPhoneCode.setText("获取验证码");
                    btnGetPhoneCode.setEnabled(true);
                }
            }
        };
        // Posted without delay so the first value appears immediately.
        handler.post(phoneCountdownRunnable);
    }

    private void startEmailCountdown() {
        emailCountdown = CODE_COOLDOWN;
        // Same tick logic as the phone countdown, driving the email label and button.
        emailCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (emailCountdown > 0) {
                    tvEmailCooldown.setVisibility(View.VISIBLE);
                    tvEmailCooldown.setText(emailCountdown + "秒后可重新获取");
                    btnGetEmailCode.setText(emailCountdown + "s");
                    emailCountdown--;
                    handler.postDelayed(this, 1000);
                } else {
                    tvEmailCooldown.setVisibility(View.GONE);
                    btnGetEmailCode.setText("获取验证码");
                    btnGetEmailCode.setEnabled(true);
                }
            }
        };
        handler.post(emailCountdownRunnable);
    }

    /**
     * Every call happens on the main thread, because apiPost delivers each result through handler.
     */
    private interface ApiCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Shared POST for the authenticated endpoints: reads the token, sends the body on the IO pool
     * with a Bearer header, and reports success when the JSON body's "code" field is 200.
     */
    private void apiPost(String path, String body, ApiCallback callback) {
        VerificationManager vm = new VerificationManager(this);
        String token = vm.getUserToken();
        if (token == null) {
            // Posted rather than called directly, so even a missing token reaches the callback
            // asynchronously on the main thread, like the network outcomes.
            handler.post(() -> callback.onResult(false, "请先登录"));
            return;
        }

        GlobalThreadPool.io().execute(() -> {
            try {
                URL url = new URL(SERVER_URL + path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();

                int responseCode = conn.getResponseCode();
                // Reads the error stream for non-200 statuses so a server message in the error
                // body can still reach the callback.
                InputStream inputStream = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = readStream(inputStream);
                conn.disconnect();

                handler.post(() -> {
                    try {
                        JSONObject result = new JSONObject(response);
                        // The HTTP status only selects the stream; success comes from the body's
                        // "code" field, with a generic fallback message when "message" is absent.
                        boolean success = result.optInt("code") == 200;
                        String msg = result.optString("message", "操作失败");
                        callback.onResult(success, msg);
                    } catch (Exception e) {
                        callback.onResult(false, "服务器响应异常");
                    }
                });
            } catch (Exception e) {
                // Connection, write or read exceptions are reported with the exception text
                // appended to the message.
                handler.post(() -> callback.onResult(false, "网络错误: " + e.getMessage()));
            }
        });
    }

    /**
     * Replaces any visible loading dialog; setCancelable(false) keeps the user from closing it
     * while a request is in progress.
     */
    private void showLoading(String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Does nothing when no dialog is showing, so each callback can call it unconditionally.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /**
     * Reads the entire stream in 1 KB chunks and decodes the bytes as UTF-8. A null stream gives
     * an empty string, which the JSON parsers in the callers reject, sending them into their error
     * branches.
     */
    private String readStream(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        return baos.toString("UTF-8");
    }
}
