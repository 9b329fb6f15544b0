/*
 * Shows a login code and its QR image, then waits for another device to confirm that code through
 * the server. A background thread asks the server for a session id (POST first, then GET) and
 * falls back to a local random code. The same thread renders the QR bitmap and posts back to the
 * main thread, which displays the code and starts polling. Each poll round runs one status request
 * on a new thread, and the main-thread handler schedules the next round until the status is
 * confirmed or expired or the round limit is hit. On confirmation the user fields are saved and
 * the activity finishes with RESULT_OK.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * 扫码登录激活页面
 */
public class QrLoginActivity extends AppCompatActivity {

    private static final String TAG = "QrLoginActivity";
    private final String SERVER_URL = ApiHelper.server();
    /**
     * The count is raised before this limit is checked, so rounds 1 to 40 each send a request and
     * the 41st call shows the timeout instead. With the 3 s delay plus each request's own time,
     * that is a little over two minutes.
     */
    private static final int MAX_POLL_COUNT = 40; // 最多轮询40次（约2分钟）

    private ImageView ivQrCode;
    private TextView tvSessionId;
    private TextView tvStatus;
    private ProgressBar progressGenerate;
    private Button btnCancel;

    /**
     * Bound to the main looper so worker threads can hand UI updates and the next poll round back
     * to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by generation, polling, copy and cancel; it is null until the first generation
     * finishes, and on regeneration the old id stays until the new one is assigned.
     */
    private String sessionId;
    /**
     * Only touched on the main thread; clearing it ends the loop at the start of the next round.
     */
    private boolean polling = false;
    private int pollCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_login);
        setTitle("扫码登录");

        initViews();
        generateLoginCode();
    }

    private void initViews() {
        btnCancel = findViewById(R.id.btn_cancel);
        ivQrCode = findViewById(R.id.iv_qr_code);
        tvSessionId = findViewById(R.id.tv_session_id);
        tvStatus = findViewById(R.id.tv_status);
        progressGenerate = findViewById(R.id.progress_generate);

        // The cancel request runs on its own thread, so finish() is not held up by the network
        // call.
        btnCancel.setOnClickListener(v -> {
            cancelSession();
            finish();
        });

        // 点击登录码复制到剪贴板
        tvSessionId.setOnClickListener(v -> {
            // Nothing is copied before a code exists; the raw id is copied, not the spaced text
            // shown on screen.
            if (sessionId == null || sessionId.isEmpty()) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("login_code", sessionId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "登录码已复制", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 生成登录码并显示二维码
     * 优先使用服务器生成的sessionId，失败时使用本地生成的登录码
     * 二维码用客户端ZXing本地生成
     */
    private void generateLoginCode() {
        progressGenerate.setVisibility(View.VISIBLE);
        ivQrCode.setVisibility(View.GONE);
        tvStatus.setText("正在生成登录码...");
        tvSessionId.setText("");

        // Network calls run off the main thread; the order is server POST, then server GET, then
        // the local code.
        new Thread(() -> {
            String genUrl = SERVER_URL + "/api/qrcode/generate";
            // Fixed request body for the generate call.
            String postBody = "{\"device_type\":\"tablet\"}";
            boolean serverGenerated = false;

            // 尝试服务器生成登录码（POST）
            String postResponse = httpRequest(genUrl, "POST", postBody);
            if (postResponse != null) {
                String parsedSessionId = extractSessionId(postResponse);
                // An empty id counts as a failure, so the GET fallback is tried.
                if (parsedSessionId != null && !parsedSessionId.isEmpty()) {
                    sessionId = parsedSessionId;
                    serverGenerated = true;
                }
            }

            // 如果POST失败，尝试GET
            if (!serverGenerated) {
                String getResponse = httpRequest(genUrl, "GET", null);
                if (getResponse != null) {
                    String parsedSessionId = extractSessionId(getResponse);
                    if (parsedSessionId != null && !parsedSessionId.isEmpty()) {
                        sessionId = parsedSessionId;
                        serverGenerated = true;
                    }
                }
            }

            // 如果服务器生成失败，使用本地生成（兜底）
            if (!serverGenerated) {
                sessionId = generateLocalCode();
                Log.w(TAG, "Server generate failed, using local code: " + sessionId);
            } else {
                Log.i(TAG, "Server generated sessionId: " + sessionId);
            }

            // 本地生成二维码图片（始终，用客户端ZXing编码sessionId）
            Bitmap qrBitmap = generateQrBitmap(sessionId);

            // 回到主线程更新UI
            String finalSessionId = sessionId;
            handler.post(() -> {
                // If cancel already finished the activity, no UI is touched and polling is never
                // started.
                if (isFinishing()) return; // 生成期间已取消
                progressGenerate.setVisibility(View.GONE);
                // A null bitmap means encoding failed; the image stays hidden but the text code is
                // still shown, so manual entry works.
                if (qrBitmap != null) {
                    ivQrCode.setImageBitmap(qrBitmap);
                    ivQrCode.setVisibility(View.VISIBLE);
                }
                // 显示格式化后的登录码
                String displayCode = formatLoginCode(finalSessionId);
                tvSessionId.setText("登录码: " + displayCode);
                tvSessionId.setTextColor(0xFF00FF00); // 绿色
                tvStatus.setText("请用手机扫描上方二维码\n\n或点击登录码复制后手动输入");

                // 开始轮询登录状态
                startPolling();
            });

        }).start();
    }

    /**
     * 用ZXing库在本地生成二维码Bitmap
     * 编码sessionId，手机扫码后解析出sessionId
     */
    private Bitmap generateQrBitmap(String content) {
        // Encodes into a 512x512 matrix. Width and height are read back from the matrix, and each
        // set module becomes a black pixel and every other pixel white. Only a WriterException is
        // caught, and it yields null.
        try {
            QRCodeWriter writer = new QRCodeWriter();
            int size = 512; // 二维码图片尺寸
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "generateQrBitmap error", e);
            return null;
        }
    }

    /**
     * 从服务器响应中提取session_id
     */
    private String extractSessionId(String response) {
        // Needs code 200 in the body, then tries data.session_id, data.sessionId, top-level
        // session_id and sessionId, returning the first non-empty one. For example,
        // {"code":200,"data":{"sessionId":"abc"}} gives "abc". A body with any other code, or one
        // that fails to parse, gives null.
        try {
            JSONObject json = new JSONObject(response);
            int code = json.optInt("code", -1);
            if (code == 200) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    String sid = data.optString("session_id", null);
                    if (sid != null && !sid.isEmpty()) return sid;
                    sid = data.optString("sessionId", null);
                    if (sid != null && !sid.isEmpty()) return sid;
                }
                // 也试试顶层
                String sid = json.optString("session_id", null);
                if (sid != null && !sid.isEmpty()) return sid;
                sid = json.optString("sessionId", null);
                if (sid != null && !sid.isEmpty()) return sid;
            }
        } catch (Exception e) {
            Log.w(TAG, "extractSessionId parse error", e);
        }
        return null;
    }

    /**
     * 简单HTTP请求
     */
    private String httpRequest(String urlStr, String method, String body) {
        // Both timeouts are 8 s. A non-null body turns the call into a JSON upload. Returns the
        // body text or null on any exception.
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);

            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }

            int responseCode = conn.getResponseCode();
            // On a non-200 status the error stream is read, so an error body is still returned and
            // callers must judge the JSON code field. A missing error stream gives null.
            InputStream is = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which is fine for JSON.
                sb.append(line);
            }
            reader.close();
            conn.disconnect();
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "httpRequest error: " + urlStr, e);
            return null;
        }
    }

    /**
     * 本地生成登录码（备用方案）
     * "QR"加6位随机数字
     */
    private String generateLocalCode() {
        SecureRandom random = new SecureRandom();
        // Example: if nextInt returns 42, the code is "QR100042", eight characters.
        int code = 100000 + random.nextInt(900000); // 100000-999999
        return "QR" + code;
    }

    /**
     * 格式化登录码显示（6位码每3位加空格，其他每4位加空格）
     */
    private String formatLoginCode(String code) {
        // A null or empty code is returned unchanged.
        if (code == null || code.isEmpty()) return code;
        // 6位的登录码：每3位加空格，如"123 456"
        if (code.length() == 6) {
            // Local codes are eight characters long, so they never take this branch.
            return code.substring(0, 3) + " " + code.substring(3);
        }
        // 其他长度：每4位加空格
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            // A space goes before each index that is a multiple of 4 except 0: "QR100042" becomes
            // "QR10 0042".
            if (i > 0 && i % 4 == 0) {
                sb.append(" ");
            }
            sb.append(code.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Resets the round count, so each regeneration gets a full 40-round budget.
     */
    private void startPolling() {
        polling = true;
        pollCount = 0;
        pollStatus();
    }

    /**
     * Only clears the flag; a round already in flight still delivers its result to the main
     * thread.
     */
    private void stopPolling() {
        polling = false;
    }

    private void pollStatus() {
        // Returns quietly when polling was stopped or there is no id yet.
        if (!polling || sessionId == null) return;

        pollCount++;
        if (pollCount > MAX_POLL_COUNT) {
            stopPolling();
            tvStatus.setText("登录超时，请重新生成登录码");
            btnCancel.setText("重新生成");
            // The regenerate button rewires itself: on click it restores the back label and the
            // cancel-and-finish listener, then reruns generation, which starts polling again once
            // the new code is shown.
            btnCancel.setOnClickListener(v -> {
                btnCancel.setText("←");
                btnCancel.setOnClickListener(vv -> { cancelSession(); finish(); });
                generateLoginCode();
            });
            return;
        }

        // The id is read when the round runs, so a regenerated id is polled from the next round
        // on.
        new Thread(() -> {
            String statusUrl = SERVER_URL + "/api/qrcode/status/" + sessionId;
            String response = httpRequest(statusUrl, "GET", null);

            JSONObject userData = null;
            String status = null;

            // A failed request or unparsable body leaves status null, which falls to the retry
            // branch and still uses up one round.
            if (response != null) {
                JSONObject parsed = parseStatusResponse(response);
                if (parsed != null) {
                    status = parsed.optString("status", null);
                    userData = parsed.optJSONObject("data");
                }
            }

            final String finalStatus = status;
            final JSONObject finalUserData = userData;

            handler.post(() -> {
                if ("confirmed".equals(finalStatus)) {
                    stopPolling();
                    tvStatus.setText("扫码成功，正在登录...");
                    // A confirmation without a data object passes an empty object, which
                    // onLoginSuccess rejects as incomplete.
                    if (finalUserData != null) {
                        onLoginSuccess(finalUserData);
                    } else {
                        onLoginSuccess(new JSONObject());
                    }
                } else if ("expired".equals(finalStatus)) {
                    stopPolling();
                    tvStatus.setText("登录码已过期，请重新生成");
                    btnCancel.setText("重新生成");
                    btnCancel.setOnClickListener(v -> {
                        btnCancel.setText("←");
                        btnCancel.setOnClickListener(vv -> { cancelSession(); finish(); });
                        generateLoginCode();
                    });
                } else {
                    // 其他状态 - 继续轮询
                    handler.postDelayed(() -> pollStatus(), 3000);
                }
            });
        }).start();
    }

    /**
     * Turns a status response into {status, data}. Returns null when the body is not valid JSON.
     */
    private JSONObject parseStatusResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            int code = json.optInt("code", -1);
            if (code == 200) {
                JSONObject result = new JSONObject();
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    // A numeric status is excluded here because optString would turn 1 into "1".
                    // Numbers map 1 to confirmed, 0 to pending and -1 to expired, and other
                    // numbers become pending. A missing status reads as -1 through optInt and so
                    // becomes expired.
                    String status = data.opt("status") instanceof Number ? null : data.optString("status", null);
                    if (status == null) {
                        int statusCode = data.optInt("status", -1);
                        if (statusCode == 1) status = "confirmed";
                        else if (statusCode == 0) status = "pending";
                        else if (statusCode == -1) status = "expired";
                    }
                    result.put("status", status != null ? status : "pending");
                    // The data object itself is passed on, and onLoginSuccess reads the user
                    // fields from it.
                    result.put("data", data);
                } else {
                    String status = json.opt("status") instanceof Number ? null : json.optString("status", null);
                    if (status == null) {
                        int statusCode = json.optInt("status", -1);
                        if (statusCode == 1) status = "confirmed";
                        else if (statusCode == 0) status = "pending";
                        else if (statusCode == -1) status = "expired";
                    }
                    result.put("status", status != null ? status : "pending");
                    // With no data object, the whole top-level object carries the user fields.
                    result.put("data", json);
                }
                return result;
            }
            // When the code is not 200 (or is missing), the status is taken only as text and
            // defaults to pending, so polling goes on unless the body says "confirmed" or
            // "expired".
            JSONObject result = new JSONObject();
            result.put("status", json.optString("status", "pending"));
            result.put("data", json);
            return result;
        } catch (Exception e) {
            Log.w(TAG, "parseStatusResponse error", e);
            return null;
        }
    }

    /**
     * 扫码登录成功，保存账号信息
     */
    private void onLoginSuccess(JSONObject userData) {
        try {
            // Each field tries its keys in order and the first one present wins: user_id, userId,
            // then id; phone, then mobile; token, then user_token; is_member, then isMember;
            // memberExpire, then member_expire.
            long userId = userData.optLong("user_id", userData.optLong("userId", userData.optLong("id", -1)));
            String phone = userData.optString("phone", userData.optString("mobile", ""));
            String token = userData.optString("token", userData.optString("user_token", ""));
            boolean isMember = userData.optBoolean("is_member", userData.optBoolean("isMember", false));
            String memberExpire = userData.optString("memberExpire", userData.optString("member_expire", null));

            // 验证数据有效性：至少有一个非空字段
            if (userId <= 0 && phone.isEmpty() && token.isEmpty()) {
                Log.w(TAG, "onLoginSuccess: no user data in response");
                Toast.makeText(this, "登录数据不完整，请重试", Toast.LENGTH_SHORT).show();
                return;
            }

            // 保存账号信息
            SharedPreferences accountPrefs = getSharedPreferences("retrobox_account", MODE_PRIVATE);
            SharedPreferences.Editor editor = accountPrefs.edit();
            // QrScanActivity treats the device as logged in only when this stored user_id is
            // greater than 0.
            editor.putLong("user_id", userId);
            editor.putString("phone", phone);
            editor.putString("token", token);
            editor.putBoolean("is_member", isMember);
            // commit writes at once, so the account is stored before the dialog and the result.
            editor.commit();

            // 更新VerificationManager中的Token和会员状态
            VerificationManager vm = new VerificationManager(this);
            vm.setUserToken(token);
            vm.updateMemberStatus(isMember, memberExpire);

            // 绑定手机号
            BindMachineCodeActivity.bindPhoneOnLogin(this, phone);

            // 显示成功弹窗
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RetroDialog);
            // The dialog can't be dismissed, so only its button sets RESULT_OK and finishes.
            builder.setTitle("登录成功")
                   .setMessage("欢迎回来！\n\n账号: " + phone + "\n会员: " + (isMember ? "是" : "否"))
                   .setPositiveButton("确定", (dialog, which) -> {
                       setResult(RESULT_OK);
                       finish();
                   })
                   .setCancelable(false)
                   .show();
        } catch (Exception e) {
            // Any failure while saving still reports success and finishes with RESULT_OK.
            Log.e(TAG, "onLoginSuccess error", e);
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Stops polling before anything else so no further round is scheduled. It snapshots the id and
     * sends a cancel POST whose response is ignored.
     */
    private void cancelSession() {
        stopPolling();
        String currentSessionId = sessionId;
        if (currentSessionId == null) return;

        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("session_id", currentSessionId);
                httpRequest(SERVER_URL + "/api/qrcode/cancel", "POST", json.toString());
            } catch (Exception e) {
                Log.e(TAG, "cancel session error", e);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending delayed round still runs after this, but it returns at the flag check without
        // sending a request.
        stopPolling();
    }
}
