/*
 * Entry screen whose buttons open NetworkTransferActivity in send, receive or history mode,
 * passing a mode and a title as Intent extras. Each button is looked up by id and skipped if the
 * layout lacks it. Each launch is wrapped so that a failure is logged and shown as a toast. If
 * layout setup itself throws, the screen logs the error, shows a toast and closes.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 文件互传主页面
 */
public class FileTransferActivity extends AppCompatActivity {

    private static final String TAG = "FileTransferActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is inside the try, so an exception from it also ends in finish() instead
        // of propagating.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_file_transfer);
            initViews();
        } catch (Exception e) {
            Log.e(TAG, "onCreate 异常: " + e.getMessage(), e);
            Toast.makeText(this, "页面加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initViews() {
        TextView btnBack = findViewById(R.id.btn_back);
        TextView btnHistory = findViewById(R.id.btn_history);
        LinearLayout btnSend = findViewById(R.id.btn_send);
        LinearLayout btnReceive = findViewById(R.id.btn_receive);

        // Each null check lets a layout without this id load without a NullPointerException; that
        // button simply does nothing.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        if (btnHistory != null) {
            btnHistory.setOnClickListener(v -> {
                try {
                    // Three mode values are used on this screen, send, recv and history, each
                    // paired with a title string.
                    startActivity(new Intent(this, NetworkTransferActivity.class).putExtra("mode", "history").putExtra("title", "传输记录"));
                } catch (Exception e) {
                    Log.e(TAG, "启动历史记录页面失败: " + e.getMessage(), e);
                    Toast.makeText(this, "无法打开历史记录", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (btnSend != null) {
            btnSend.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(this, NetworkTransferActivity.class).putExtra("mode", "send").putExtra("title", "发送文件"));
                } catch (Exception e) {
                    Log.e(TAG, "启动发送页面失败: " + e.getMessage(), e);
                    Toast.makeText(this, "无法打开发送功能", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (btnReceive != null) {
            btnReceive.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(this, NetworkTransferActivity.class).putExtra("mode", "recv").putExtra("title", "接收文件"));
                } catch (Exception e) {
                    Log.e(TAG, "启动接收页面失败: " + e.getMessage(), e);
                    Toast.makeText(this, "无法打开接收功能", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 网络互传按钮
        LinearLayout btnNetSend = findViewById(R.id.btn_net_send);
        LinearLayout btnNetReceive = findViewById(R.id.btn_net_receive);
        LinearLayout btnNetHistory = findViewById(R.id.btn_net_history);

        if (btnNetSend != null) {
            // These network buttons pass the same mode values as the buttons above; only the title
            // string differs.
            btnNetSend.setOnClickListener(v -> openNet("send", "网络发送"));
        }
        if (btnNetReceive != null) {
            btnNetReceive.setOnClickListener(v -> openNet("recv", "网络接收"));
        }
        if (btnNetHistory != null) {
            btnNetHistory.setOnClickListener(v -> openNet("history", "网络互传历史"));
        }
    }

    /**
     * Shared launcher for the three network buttons; it does what the inline listeners do, but
     * with one fallback toast for every mode.
     */
    private void openNet(String mode, String title) {
        try {
            Intent intent = new Intent(this, NetworkTransferActivity.class);
            intent.putExtra("mode", mode);
            intent.putExtra("title", title);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "启动网络互传失败: " + e.getMessage(), e);
            Toast.makeText(this, "无法打开网络互传", Toast.LENGTH_SHORT).show();
        }
    }
}
