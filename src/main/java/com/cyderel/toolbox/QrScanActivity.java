/*
 * Scans a QR code on a device that is already logged in and confirms that login session with the
 * server using this device's stored token. Startup exits unless the account preferences hold a
 * positive user_id, then asks for camera permission before starting continuous decoding. The first
 * non-empty decode pauses the camera, stores the text as the session id and enables the confirm
 * button; tapping the scanned text or choosing rescan clears it and resumes. Confirming posts the
 * id and token on a background thread, and the server's answer is shown in a dialog on the main
 * thread.
 */
package com.cyderel.toolbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 扫码登录确认页面（手机端扫描平板二维码时的确认界面）
 * 流程：手机扫描 → 获取sessionId → 确认当前账号登录 → 平板自动登录
 */
public class QrScanActivity extends AppCompatActivity {

    private final String SERVER_URL = ApiHelper.server();

    private BarcodeView barcodeView;
    private Button btnConfirm;
    private ProgressBar progressConfirm;
    private TextView tvScannedCode;

    /**
     * Posts network results back to the main thread for UI updates.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String scannedSessionId = null;
    /**
     * True while decoded results are accepted; false from the first result until resumeScanning,
     * which also stops onResume from reopening the camera while a result awaits confirmation.
     */
    private boolean isScanning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        // 检查是否已登录
        if (!isLoggedIn()) {
            Toast.makeText(this, "请先在账号页面登录", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initViews();
        // 运行时申请相机权限（Android 6.0+ 必须在运行时请求，仅声明在Manifest是不够的）
        checkCameraAndStart();
    }

    /**
     * Matched in onRequestPermissionsResult to tell this request apart.
     */
    private static final int REQUEST_CAMERA = 2001;

    private void checkCameraAndStart() {
        // Below API 23 the permission is granted at install, so the scanner starts at once.
        // Otherwise the method returns and the scanner starts from the permission callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                return;
            }
        }
        startScanner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array (an interrupted request) counts as a denial and closes the
            // page.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner();
            } else {
                Toast.makeText(this, "需要相机权限才能扫码，请在设置中授予权限", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        barcodeView = findViewById(R.id.barcode_view);
        btnConfirm = findViewById(R.id.btn_confirm);
        progressConfirm = findViewById(R.id.progress_confirm);
        tvScannedCode = findViewById(R.id.tv_scanned_code);

        // 配置barcodeView只扫描QR码
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(
                Arrays.asList(BarcodeFormat.QR_CODE)));

        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Continuous decoding keeps firing until pause takes effect, so later callbacks
                // are dropped by this flag.
                if (!isScanning) return;
                if (result.getText() == null || result.getText().isEmpty()) return;

                // 扫描到内容，暂停扫描
                isScanning = false;
                // The trimmed text is exactly what confirmLogin sends as the session id.
                scannedSessionId = result.getText().trim();

                // 显示扫描结果（截断显示）
                String display = scannedSessionId;
                // Example: a 20-character id shows its first 8 characters, "..." and its last 4;
                // an eight-character local code such as "QR100042" is shown whole.
                if (display.length() > 12) {
                    display = display.substring(0, 8) + "..." + display.substring(display.length() - 4);
                }
                tvScannedCode.setText("已扫描: " + display);
                tvScannedCode.setVisibility(View.VISIBLE);
                btnConfirm.setText("确认登录");
                btnConfirm.setEnabled(true);

                barcodeView.pause(); // 暂停扫描
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {}
        });

        // With no scanned id, the confirm button acts as a rescan.
        btnConfirm.setOnClickListener(v -> {
            if (scannedSessionId == null || scannedSessionId.isEmpty()) {
                resumeScanning();
                return;
            }
            confirmLogin(scannedSessionId);
        });

        // 点击已扫描区域可以重新扫描
        tvScannedCode.setOnClickListener(v -> resumeScanning());
    }

    /**
     * Confirm stays disabled until the next successful decode.
     */
    private void resumeScanning() {
        scannedSessionId = null;
        isScanning = true;
        tvScannedCode.setVisibility(View.GONE);
        btnConfirm.setText("确认登录");
        btnConfirm.setEnabled(false);
        barcodeView.resume();
    }

    private void startScanner() {
        try {
            // Opening the camera can throw; in that case the page closes.
            barcodeView.resume(); // 开始扫描相机
        } catch (Exception e) {
            Toast.makeText(this, "无法启动相机，请检查摄像头权限", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resumes while scanning, so a scanned result is not replaced after returning from
        // the background.
        if (barcodeView != null && isScanning) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the page leaves the foreground.
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("retrobox_account", MODE_PRIVATE);
        // Missing user_id defaults to -1, which counts as logged out.
        return prefs.getLong("user_id", -1) > 0;
    }

    private String getMyToken() {
        VerificationManager vm = new VerificationManager(this);
        // Reads the token that QrLoginActivity stores through VerificationManager after a login.
        return vm.getUserToken();
    }

    /**
     * 确认登录
     * POST /api/qrcode/confirm
     * Body: { "session_id": "xxx", "token": "用户token" }
     */
    private void confirmLogin(String sessionId) {
        // Disabled to block duplicate submits; every outcome posted back enables it again.
        btnConfirm.setEnabled(false);
        progressConfirm.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                String myToken = getMyToken();
                // Only a null token counts as missing; it is sent otherwise.
                if (myToken == null) {
                    handler.post(() -> {
                        btnConfirm.setEnabled(true);
                        progressConfirm.setVisibility(View.GONE);
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                URL url = new URL(SERVER_URL + "/api/qrcode/confirm");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // 15 s timeouts, longer than the 8 s used on the code-showing side.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("session_id", sessionId);
                body.put("token", myToken);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = conn.getResponseCode();
                // The error stream is read for non-200 replies so the server's message can be
                // shown. If that stream is null, building the reader throws and the outer catch
                // reports a network error.
                InputStream is = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                conn.disconnect();

                String responseBody = sb.toString();

                // Success depends on the code field in the body, not on the HTTP status.
                handler.post(() -> {
                    btnConfirm.setEnabled(true);
                    progressConfirm.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        int code = json.optInt("code", -1);
                        String msg = json.optString("message", "未知错误");

                        if (code == 200) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RetroDialog);
                            // On success, OK closes this page; the other device learns of it
                            // through its own status polling.
                            builder.setTitle("确认成功")
                                    .setMessage("平板/电脑即将自动登录！\n\n此窗口可以关闭了。")
                                    .setPositiveButton("确定", (d, w) -> finish())
                                    .show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RetroDialog);
                            // Failure offers a rescan through resumeScanning, while Cancel leaves
                            // the scanned id in place for another confirm.
                            builder.setTitle("确认失败")
                                    .setMessage(msg)
                                    .setPositiveButton("重新扫描", (d, w) -> resumeScanning())
                                    .setNegativeButton("取消", null)
                                    .show();
                        }
                    } catch (Exception e) {
                        // The button was already re-enabled above, so the user can try again.
                        Toast.makeText(this, "解析响应失败", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a bad URL, an I/O failure or a null stream, restores the
                // button and shows the exception message.
                handler.post(() -> {
                    btnConfirm.setEnabled(true);
                    progressConfirm.setVisibility(View.GONE);
                    Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
