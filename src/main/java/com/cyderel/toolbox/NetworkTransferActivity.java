/*
 * Runs one of three modes chosen by the mode extra. send lets the user pick a document, copies it
 * into the cache directory on the IO pool, then hands its path, name and size to
 * DeviceListActivity and closes this screen. recv answers device discovery under this device's
 * name and keeps a FileReceiver waiting, asks the user to accept each incoming file, and logs
 * received files with TransferHistoryManager. Any other mode lists the transfer history and lets
 * the user clear it. onDestroy stops whatever discovery or receiver is running.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 局域网互传：extra mode = send（选文件后到 DeviceListActivity 选设备发送）、recv（应答设备发现并接收文件）、
 * history（传输记录）；extra title 为页面标题
 */
public class NetworkTransferActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to recognise the file picker's result.
     */
    private static final int REQUEST_PICK_FILE = 1;

    /**
     * Only created in history mode; showHistory relies on it being set.
     */
    private LinearLayout rows;
    private TextView txtStatus;
    /**
     * discovery and receiver are set only in recv mode and stay null otherwise, which onDestroy
     * checks.
     */
    private DeviceDiscovery discovery;
    private FileReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = page(getIntent().getStringExtra("title"));
        txtStatus = addText(list, "", 16);

        String mode = getIntent().getStringExtra("mode");
        if ("send".equals(mode)) {
            txtStatus.setText("请选择要发送的文件");
            // Any file type may be picked; the openable category limits the picker to items that
            // can be opened as a stream.
            addText(list, "选择文件", 18).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK_FILE));
        } else if ("recv".equals(mode)) {
            String name = DeviceListActivity.getDeviceName();
            txtStatus.setText("本机「" + name + "」等待接收…\n保存到 " + TransferSettingsActivity.getTransferPath(this));
            discovery = new DeviceDiscovery(this, new DeviceDiscovery.DeviceListener() {
                // The receiving side only answers discovery, so found devices are ignored here.
                @Override
                public void onDeviceFound(String ip, String deviceName) {
                }

                @Override
                public void onError(String error) {
                    txtStatus.setText(error);
                }
            });
            // Advertises the same name that the status line shows.
            discovery.startRespond(name);
            receive();
        } else {
            addText(list, "清空记录", 18).setOnClickListener(v -> {
                TransferHistoryManager.clearHistory(this);
                showHistory();
            });
            rows = new LinearLayout(this);
            rows.setOrientation(LinearLayout.VERTICAL);
            list.addView(rows);
            showHistory();
        }
    }

    private void showHistory() {
        // Rows are cleared first, so calling this again after clearing the history does not
        // duplicate entries.
        rows.removeAllViews();
        List<TransferHistoryManager.TransferRecord> history = TransferHistoryManager.getHistory(this);
        txtStatus.setText(history.isEmpty() ? "暂无传输记录" : "共 " + history.size() + " 条记录");
        // Each row shows the direction, the file name, the size, the time in local year-month-day
        // hour:minute form, and the path.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        for (TransferHistoryManager.TransferRecord r : history) {
            addText(rows, (r.isReceive ? "接收  " : "发送  ") + r.fileName + "\n"
                    + TransferHistoryManager.formatFileSize(r.fileSize) + "  " + format.format(new Date(r.timestamp))
                    + "\n" + r.filePath, 14);
        }
    }

    /** 等待一个发送方；接收完或拒绝后继续等待下一个 */
    private void receive() {
        // Each call makes a new FileReceiver and stores it in receiver, so confirm and stop reach
        // the latest one. A new receive follows each success or rejection, but not an error.
        receiver = new FileReceiver(new FileReceiver.ReceiveListener() {
            @Override
            public void onConnected(String filename, long size) {
                // Not cancelable, so the dialog closes only through a button, and both buttons
                // call confirm.
                new AlertDialog.Builder(NetworkTransferActivity.this, R.style.RetroDialog)
                        .setTitle("接收文件")
                        .setMessage(filename + "（" + TransferHistoryManager.formatFileSize(size) + "）")
                        .setPositiveButton("接收", (d, w) -> receiver.confirm(true))
                        .setNegativeButton("拒绝", (d, w) -> {
                            receiver.confirm(false);
                            // After a rejection, a fresh receiver starts waiting for the next
                            // sender.
                            receive();
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onProgress(int percent) {
                txtStatus.setText("接收中: " + percent + "%");
            }

            @Override
            public void onSuccess(String savedPath) {
                File file = new File(savedPath);
                TransferHistoryManager.addRecord(NetworkTransferActivity.this, new TransferHistoryManager.TransferRecord(
                        file.getName(), savedPath, file.length(), System.currentTimeMillis(), true));
                txtStatus.setText("已接收: " + savedPath + "\n等待接收下一个文件…");
                receive();
            }

            @Override
            public void onError(String error) {
                // After an error, no new receive is started, so the screen stops waiting until it
                // is reopened.
                txtStatus.setText(error);
            }
        });
        receiver.startReceive(TransferSettingsActivity.getTransferPath(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker, and results without a URI.
        if (requestCode != REQUEST_PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Fallback name, used when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // DISPLAY_NAME, when present, replaces the fallback name.
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        // DeviceListActivity 读取文件路径，所以先复制到缓存目录
        File file = new File(getCacheDir(), new File(name).getName());
        // The cache file uses only the last path element of the name, so a name containing slashes
        // still maps to a file directly in the cache directory.
        txtStatus.setText("正在读取 " + file.getName() + "…");
        // The copy runs on the IO pool; a cache file with the same name is overwritten.
        GlobalThreadPool.io().execute(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                // On failure, the status shows the error message and DeviceListActivity is not
                // opened.
                runOnUiThread(() -> txtStatus.setText("无法读取文件: " + e.getMessage()));
                return;
            }
            runOnUiThread(() -> {
                // The streams are already closed at this point, so file.length() matches the bytes
                // that were copied.
                startActivity(new Intent(this, DeviceListActivity.class)
                        .putExtra(DeviceListActivity.EXTRA_FILE_PATH, file.getAbsolutePath())
                        .putExtra(DeviceListActivity.EXTRA_FILE_NAME, file.getName())
                        .putExtra(DeviceListActivity.EXTRA_FILE_SIZE, file.length()));
                // This screen is finished, so going back from the device list does not return to
                // it.
                finish();
            });
        });
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the send and history modes, where discovery and receiver were
        // never created.
        super.onDestroy();
        if (discovery != null) discovery.stop();
        if (receiver != null) receiver.stop();
    }
}
