/*
 * Screen that finds receivers on the local network and sends the file named in its launch intent
 * to the one the user taps. It first checks the permission the running platform level needs, then
 * starts a DeviceDiscovery whose callbacks fill two parallel lists: devices, read by position on
 * tap, and deviceNames, shown by the adapter. Tapping a row cancels any earlier FileSender, starts
 * a new one with a stream over filePath, and turns its callbacks into status text, re-enabling the
 * controls on rejection or error and closing the screen on success. All list and view updates run
 * on the main thread through handler, whose queue is cleared on each new search and in onDestroy.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {

    /**
     * Intent extras read in onCreate: the path that is opened for sending, the display name whose
     * text after the last dot is passed as the type, and the size in bytes.
     */
    public static final String EXTRA_FILE_PATH = "file_path";

    public static final String EXTRA_FILE_NAME = "file_name";

    public static final String EXTRA_FILE_SIZE = "file_size";

    /**
     * Request code shared by both permission requests; onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 100;

    private TextView txtStatus;

    private ListView listView;

    private Button btnRetry;

    private Button btnCancel;

    private DeviceDiscovery discovery;

    private FileSender fileSender;

    /**
     * Parallel to deviceNames: index i of both lists describes the same peer, which the click
     * handler relies on when it maps a row position back to an IP.
     */
    private List<DeviceInfo> devices = new ArrayList<>();

    private List<String> deviceNames = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    private String filePath, fileName;

    private long fileSize;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once a permission check passes; until then startDiscovery goes back to
     * checkLocationPermission.
     */
    private boolean permissionGranted = false;

    // 设备信息
    private static class DeviceInfo {
        /**
         * The IP is the key used to drop repeated reports of the same peer.
         */
        String ip;
        String name;

        DeviceInfo(String ip, String name) {
            this.ip = ip;
            this.name = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        // A missing size extra reads as 0.
        fileSize = getIntent().getLongExtra(EXTRA_FILE_SIZE, 0);

        txtStatus = findViewById(R.id.txt_status);
        listView = findViewById(R.id.list_devices);
        btnRetry = findViewById(R.id.btn_retry);
        btnCancel = findViewById(R.id.btn_cancel);

        adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_list_item_1, deviceNames);
        listView.setAdapter(adapter);

        // The bounds check skips a position that has no matching entry in devices.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < devices.size()) {
                onDeviceSelected(devices.get(position));
            }
        });

        // Clears the list even on the path where startDiscovery only re-checks permission and
        // returns before its own clearing.
        btnRetry.setOnClickListener(v -> {
            devices.clear();
            deviceNames.clear();
            adapter.notifyDataSetChanged();
            startDiscovery();
        });

        btnCancel.setOnClickListener(v -> finish());

        // 检查权限
        checkLocationPermission();
    }

    /**
     * 检查位置权限（Android 6+ WiFi扫描需要）
     */
    private void checkLocationPermission() {
        // The permission follows the platform level: NEARBY_WIFI_DEVICES from API 33, fine plus
        // coarse location from API 23 to 32, and none below 23. If it is already granted,
        // discovery starts at once; otherwise a dialog that cannot be dismissed by back or an
        // outside tap either requests it, with the answer arriving in onRequestPermissionsResult,
        // or shows a status and the retry button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用NEARBY_WIFI_DEVICES权限
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.NEARBY_WIFI_DEVICES) !=
                    PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("\u9700\u8981\u9644\u8fd1\u8bbe\u5907\u6743\u9650")
                    .setMessage("\u8bbe\u5907\u53d1\u73b0\u9700\u8981Nearby WiFi Devices\u6743\u9650\u6765\u53d1\u73b0\u540c\u4e00WiFi\u4e0b\u7684\u5176\u4ed6\u8bbe\u5907\u3002")
                    .setPositiveButton("\u53bb\u6388\u6743", (dialog, which) -> {
                        ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.NEARBY_WIFI_DEVICES
                        }, PERMISSION_REQUEST_LOCATION);
                    })
                    .setNegativeButton("\u53d6\u6d88", (dialog, which) -> {
                        txtStatus.setText("\u7f3a\u5c11\u6743\u9650\uff0c\u65e0\u6cd5\u53d1\u73b0\u8bbe\u5907");
                        btnRetry.setVisibility(android.view.View.VISIBLE);
                    })
                    .setCancelable(false)
                    .show();
            } else {
                permissionGranted = true;
                startDiscovery();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-12 使用ACCESS_FINE_LOCATION权限
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this, R.style.RetroDialog)
                    .setTitle("\u9700\u8981\u4f4d\u7f6e\u6743\u9650")
                    .setMessage("\u8bbe\u5907\u53d1\u73b0\u9700\u8981\u4f4d\u7f6e\u6743\u9650\u6765\u83b7\u53d6WiFi\u4fe1\u606f\u3002\n\n\u5e94\u7528\u4e0d\u4f1a\u83b7\u53d6\u60a8\u7684\u4f4d\u7f6e\u4fe1\u606f\uff0c\u8fd9\u662fAndroid\u7cfb\u7edf\u7684\u9650\u5236\u3002")
                    .setPositiveButton("\u53bb\u6388\u6743", (dialog, which) -> {
                        ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }, PERMISSION_REQUEST_LOCATION);
                    })
                    .setNegativeButton("\u53d6\u6d88", (dialog, which) -> {
                        txtStatus.setText("\u7f3a\u5c11\u4f4d\u7f6e\u6743\u9650\uff0c\u65e0\u6cd5\u53d1\u73b0\u8bbe\u5907");
                        btnRetry.setVisibility(android.view.View.VISIBLE);
                    })
                    .setCancelable(false)
                    .show();
            } else {
                permissionGranted = true;
                startDiscovery();
            }
        } else {
            // Android 6以下无需权限
            permissionGranted = true;
            startDiscovery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Only the first result is checked; for the location request that is fine location,
            // the first name in the array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                startDiscovery();
            } else {
                txtStatus.setText("\u7f3a\u5c11\u6743\u9650\uff0c\u65e0\u6cd5\u53d1\u73b0\u8bbe\u5907\u3002\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u5f00\u542f\u6743\u9650\u540e\u91cd\u8bd5\u3002");
                btnRetry.setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    /**
     * While permission is missing, this only re-enters the permission check; otherwise it resets
     * the list and status and replaces any earlier discovery.
     */
    private void startDiscovery() {
        if (!permissionGranted) {
            checkLocationPermission();
            return;
        }

        // Both lists are cleared together so their indexes stay aligned.
        devices.clear();
        deviceNames.clear();
        adapter.notifyDataSetChanged();
        txtStatus.setText("\u6b63\u5728\u67e5\u627e\u8bbe\u5907...");
        btnRetry.setVisibility(android.view.View.GONE);

        // Any earlier run is stopped so that two discovery sockets never broadcast at once, and
        // its pending posts, including its 10 s status check, are dropped.
        if (discovery != null) {
            discovery.stop();
        }
        handler.removeCallbacksAndMessages(null);

        discovery = new DeviceDiscovery(this, new DeviceDiscovery.DeviceListener() {
            @Override
            public void onDeviceFound(String ip, String name) {
                handler.post(() -> {
                    // Repeats are dropped by IP because discovery reports a peer again on every
                    // broadcast pass; the first name seen for an IP is kept.
                    boolean exists = false;
                    for (DeviceInfo info : devices) {
                        if (info.ip.equals(ip)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        devices.add(new DeviceInfo(ip, name));
                        deviceNames.add(name + "\n" + ip);
                        adapter.notifyDataSetChanged();
                        // The count is the number of distinct IPs found so far.
                        txtStatus.setText("\u5df2\u53d1\u73b0 " + devices.size() + " \u53f0\u8bbe\u5907");
                    }
                });
            }

            @Override
            public void onError(String error) {
                // A reported error ends the discovery run, so the retry button is shown.
                handler.post(() -> {
                    txtStatus.setText("\u641c\u7d22\u5931\u8d25: " + error);
                    btnRetry.setVisibility(android.view.View.VISIBLE);
                });
            }
        });

        discovery.startDiscover();

        // 10秒后仍未发现设备则提示
        handler.postDelayed(() -> {
            // The check looks only at whether the list is empty, so once any device has been found
            // the status is left alone.
            if (devices.isEmpty()) {
                txtStatus.setText("\u672a\u627e\u5230\u8bbe\u5907\uff0c\u8bf7\u786e\u4fdd\uff1a\n1. \u63a5\u6536\u65b9\u5df2\u6253\u5f00\u63a5\u6536\u9875\u9762\n2. \u4e24\u53f0\u624b\u673a\u5728\u540c\u4e00WiFi\u4e0b");
                btnRetry.setVisibility(android.view.View.VISIBLE);
            }
        }, 10000);
    }

    /**
     * The list and retry button stay disabled while a send is in flight; onRejected, onError and a
     * failure to open the file re-enable them, and success closes the screen.
     */
    private void onDeviceSelected(DeviceInfo device) {
        txtStatus.setText("\u6b63\u5728\u8fde\u63a5 " + device.name + "...");
        listView.setEnabled(false);
        btnRetry.setEnabled(false);

        // An earlier sender is cancelled before a new one replaces it.
        if (fileSender != null) {
            fileSender.cancel();
        }

        fileSender = new FileSender(new FileSender.SendListener() {
            @Override
            public void onConnecting() {
                handler.post(() -> txtStatus.setText("\u6b63\u5728\u8fde\u63a5..."));
            }

            @Override
            public void onWaitingConfirm() {
                handler.post(() -> txtStatus.setText("\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4..."));
            }

            @Override
            public void onConfirmed() {
                handler.post(() -> txtStatus.setText("\u6b63\u5728\u53d1\u9001 " + fileName + "..."));
            }

            @Override
            public void onProgress(int progress) {
                handler.post(() -> txtStatus.setText("\u53d1\u9001\u4e2d: " + progress + "%"));
            }

            @Override
            public void onSuccess() {
                handler.post(() -> {
                    // The send is recorded in the transfer history before the toast is shown and
                    // the screen closes.
                    TransferHistoryManager.addRecord(DeviceListActivity.this, new TransferHistoryManager.TransferRecord(
                            fileName, filePath, fileSize, System.currentTimeMillis(), false));
                    Toast.makeText(DeviceListActivity.this, "\u53d1\u9001\u6210\u529f", Toast.LENGTH_LONG).show();
                    finish();
                });
            }

            @Override
            public void onRejected() {
                handler.post(() -> {
                    txtStatus.setText("\u5bf9\u65b9\u62d2\u7edd\u4e86\u6587\u4ef6");
                    listView.setEnabled(true);
                    btnRetry.setEnabled(true);
                });
            }

            @Override
            public void onError(String error) {
                handler.post(() -> {
                    txtStatus.setText("\u53d1\u9001\u5931\u8d25: " + error);
                    listView.setEnabled(true);
                    btnRetry.setEnabled(true);
                });
            }
        });

        try {
            FileInputStream is = new FileInputStream(filePath);
            // The type argument is the text after the last dot: "game.zip" gives "zip", and a name
            // without a dot gives the whole name, since lastIndexOf returns -1 and the substring
            // then starts at 0.
            fileSender.sendFile(device.ip, fileName, is, fileName.substring(fileName.lastIndexOf('.') + 1), fileSize);
        } catch (Exception e) {
            // Reached when opening the file or calling sendFile throws; the controls are restored
            // here on the calling thread.
            txtStatus.setText("\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6: " + e.getMessage());
            listView.setEnabled(true);
            btnRetry.setEnabled(true);
        }
    }

    /**
     * 获取设备名称（优先使用蓝牙名称）
     */
    static String getDeviceName() {
        // Tries the Bluetooth adapter name when the adapter exists and is enabled, then
        // Build.DEVICE, then Build.MODEL, then a fixed fallback label; any exception from the
        // adapter is swallowed and the next source is used.
        String name = null;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                name = bluetoothAdapter.getName();
            }
        } catch (Exception ignored) {}

        if (name == null || name.isEmpty()) {
            name = Build.DEVICE;
        }
        // A value containing "unknown" in any letter case is also replaced, so a Bluetooth name
        // such as "Unknown Phone" gives way to Build.MODEL.
        if (name == null || name.isEmpty() || name.toLowerCase().contains("unknown")) {
            name = Build.MODEL;
        }
        // Only null reaches the fallback here; an empty model string is returned as it is.
        if (name == null) {
            name = "\u672a\u77e5\u8bbe\u5907";
        }
        return name;
    }

    @Override
    protected void onDestroy() {
        // Stops the search, cancels any send and drops UI updates still queued on handler.
        super.onDestroy();
        if (discovery != null) {
            discovery.stop();
        }
        if (fileSender != null) {
            fileSender.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }
}
