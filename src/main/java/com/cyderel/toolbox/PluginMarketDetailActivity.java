/*
 * Shows one market plugin's details, all taken from Intent extras that onCreate copies into
 * fields, and offers a single button to download or install it. initUI fills the text views,
 * putting display defaults in place of missing values, then picks the button label. Non-APK
 * plugins get "下载". An APK plugin found in PluginManager with its package installed gets "更新" only
 * when PluginManager judges the market entry outdated; every other APK case gets "安装". Pressing
 * the button hands the URL and type to PluginManager.downloadAndInstallMarketPlugin, whose
 * progress, completion and error callbacks are moved onto the UI thread to update the button and
 * status text.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyderel.toolbox.plugin.PluginManager;

import java.io.File;

/**
 * 插件详情页
 * 
 * 展示插件信息并提供下载/更新入口。
 */
public class PluginMarketDetailActivity extends AppCompatActivity {

    /**
     * Each field mirrors one Intent extra; missing string extras stay null here and are only
     * replaced by display text in initUI.
     */
    private String pluginId;
    private String pluginName;
    private String pluginVersion;
    private String pluginAuthor;
    private String pluginDesc;
    private String pluginCategory;
    private String pluginType;
    private String pluginDownloadUrl;
    /**
     * A size or count of 0, the default when the extra is absent, is later shown as unknown or no
     * data.
     */
    private long pluginFileSize;
    private String pluginReleaseNotes;
    private String pluginMinAppVersion;
    private boolean pluginOfficial;

    private String pluginIconUrl;
    private int pluginDownloadCount;
    /**
     * Used both for the outdated check and, after a download completes, passed to
     * recordPluginInstalledTime.
     */
    private long pluginUpdatedAtTs;

    private Button btnInstall;
    private TextView tvInstallStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_detail);

        Intent intent = getIntent();
        pluginId = intent.getStringExtra("plugin_id");
        pluginName = intent.getStringExtra("plugin_name");
        pluginVersion = intent.getStringExtra("plugin_version");
        pluginAuthor = intent.getStringExtra("plugin_author");
        pluginDesc = intent.getStringExtra("plugin_desc");
        pluginCategory = intent.getStringExtra("plugin_category");
        pluginType = intent.getStringExtra("plugin_type");
        pluginDownloadUrl = intent.getStringExtra("plugin_download_url");
        pluginFileSize = intent.getLongExtra("plugin_file_size", 0);
        pluginReleaseNotes = intent.getStringExtra("plugin_release_notes");
        pluginMinAppVersion = intent.getStringExtra("plugin_min_app_version");
        pluginOfficial = intent.getBooleanExtra("plugin_official", false);
        pluginIconUrl = intent.getStringExtra("plugin_icon_url");
        pluginDownloadCount = intent.getIntExtra("plugin_download_count", 0);
        pluginUpdatedAtTs = intent.getLongExtra("plugin_updated_at", 0);

        // initUI reads every field above, so it must run after all extras are copied.
        initUI();
    }

    private void initUI() {
        // 返回
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 基础信息
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvVersion = findViewById(R.id.tv_version);
        TextView tvOfficial = findViewById(R.id.tv_official);
        TextView tvAuthor = findViewById(R.id.tv_author);
        TextView tvCategory = findViewById(R.id.tv_category);
        TextView tvType = findViewById(R.id.tv_type);
        TextView tvDescription = findViewById(R.id.tv_description);
        TextView tvFileSize = findViewById(R.id.tv_file_size);
        TextView tvDownloadCount = findViewById(R.id.tv_download_count);
        TextView tvMinVersion = findViewById(R.id.tv_min_version);
        TextView tvReleaseNotes = findViewById(R.id.tv_release_notes);

        btnInstall = findViewById(R.id.btn_install);
        tvInstallStatus = findViewById(R.id.tv_install_status);

        tvName.setText(pluginName != null ? pluginName : "未知插件");

        if (pluginOfficial) {
            tvOfficial.setVisibility(View.VISIBLE);
            tvOfficial.setText("官方认证");
        } else {
            tvOfficial.setVisibility(View.GONE);
        }

        // The "1.0.0" fallback is only for display; the outdated check below still receives the
        // raw, possibly null, pluginVersion.
        tvVersion.setText("版本 " + (pluginVersion != null ? pluginVersion : "1.0.0"));
        tvAuthor.setText("作者：" + (pluginAuthor != null ? pluginAuthor : "未知"));
        tvCategory.setText("分类：" + (pluginCategory != null ? pluginCategory : "其他"));
        // The type is shown upper-cased, e.g. "apk" becomes "APK"; a null type shows "LXP".
        tvType.setText(pluginType != null ? pluginType.toUpperCase() : "LXP");

        if (pluginDesc != null && !pluginDesc.isEmpty()) {
            tvDescription.setText(pluginDesc);
        } else {
            tvDescription.setText("暂无描述");
        }

        // 文件大小、下载次数、版本要求与更新日志
        if (pluginFileSize > 0) {
            // For example, 5,242,880 bytes is shown as "5.0 MB".
            tvFileSize.setText("文件大小：" + formatFileSize(pluginFileSize));
        } else {
            tvFileSize.setText("文件大小：未知");
        }

        if (pluginDownloadCount > 0) {
            // For example, 23,456 downloads is shown as "2.3万".
            tvDownloadCount.setText("下载次数：" + formatCount(pluginDownloadCount));
        } else {
            tvDownloadCount.setText("下载次数：暂无数据");
        }

        if (pluginMinAppVersion != null && !pluginMinAppVersion.isEmpty()) {
            tvMinVersion.setText("最低乐享工具箱版本：" + pluginMinAppVersion);
        } else {
            tvMinVersion.setText("最低乐享工具箱版本：1.0.0");
        }

        if (pluginReleaseNotes != null && !pluginReleaseNotes.isEmpty()) {
            tvReleaseNotes.setText(pluginReleaseNotes);
        } else {
            tvReleaseNotes.setText("暂无更新日志");
        }

        // 安装按钮
        btnInstall.setOnClickListener(v -> installPlugin());

        // Install state is checked only for APK plugins with an id: the loop takes the first
        // PluginManager entry with the same id and an APK package name, then asks whether that
        // package is installed.
        PluginManager manager = PluginManager.getInstance(this);
        // The literal is the receiver, so a null pluginType gives false instead of throwing.
        boolean isApk = "APK".equalsIgnoreCase(pluginType);
        boolean installed = false;
        String installedVersionName = null;
        if (isApk && pluginId != null) {
            for (PluginManager.PluginInfo plugin : manager.getAllPlugins()) {
                if (plugin.id.equals(pluginId) && plugin.apkPackageName != null) {
                    installed = manager.isPluginInstalled(plugin.apkPackageName);
                    installedVersionName = plugin.apkVersionName;
                    break;
                }
            }
        }
        if (!isApk) {
            btnInstall.setText("下载");
        } else if (installed) {
            // A minimal market item with only id, version and timestamp is enough for
            // isMarketPluginOutdated to compare against the installed version name.
            PluginManager.MarketPluginItem item = new PluginManager.MarketPluginItem();
            item.id = pluginId;
            item.version = pluginVersion;
            item.updatedAtTs = pluginUpdatedAtTs;
            if (manager.isMarketPluginOutdated(item, installedVersionName)) {
                btnInstall.setText("更新");
            } else {
                // An installed APK that is not outdated still shows "安装".
                btnInstall.setText("安装");
            }
        } else {
            btnInstall.setText("安装");
        }
    }

    private void installPlugin() {
        // Without a URL nothing starts and the button stays enabled.
        if (pluginDownloadUrl == null || pluginDownloadUrl.isEmpty()) {
            Toast.makeText(this, "该插件暂无下载链接", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isApk = "APK".equalsIgnoreCase(pluginType);
        // The button stays disabled while the download runs; only onComplete and onError enable it
        // again.
        btnInstall.setEnabled(false);
        btnInstall.setText(isApk ? "安装中..." : "下载中...");
        tvInstallStatus.setText("正在下载，请稍候...");
        tvInstallStatus.setVisibility(View.VISIBLE);

        PluginManager manager = PluginManager.getInstance(this);
        manager.downloadAndInstallMarketPlugin(pluginDownloadUrl, pluginType,
                new PluginManager.DownloadProgressCallback() {
                    @Override
                    public void onProgress(int downloadedBytes, int percentage) {
                        // Callbacks go through runOnUiThread, so views are touched only on the UI
                        // thread, whatever thread calls back.
                        runOnUiThread(() -> {
                            btnInstall.setText(percentage + "%");
                            tvInstallStatus.setText("下载进度：" + percentage + "%");
                        });
                    }

                    @Override
                    public void onComplete(int progress, File file) {
                        runOnUiThread(() -> {
                            btnInstall.setEnabled(true);
                            try {
                                // A failure to record the install time is swallowed so the rest of
                                // the UI update still runs.
                                manager.recordPluginInstalledTime(pluginId, pluginUpdatedAtTs);
                            } catch (Exception ignored) {
                            }
                            if (isApk) {
                                btnInstall.setText("安装");
                                tvInstallStatus.setText("已拉起安装器，请完成安装");
                            } else {
                                btnInstall.setText("已下载");
                                // A finished non-APK download leaves the button disabled with
                                // "已下载", so the same page cannot download it again.
                                btnInstall.setEnabled(false);
                                tvInstallStatus.setText("下载成功！");
                            }
                            Toast.makeText(PluginMarketDetailActivity.this,
                                    isApk ? "已拉起安装器，请完成安装" : pluginName + " 下载成功！", Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        runOnUiThread(() -> {
                            btnInstall.setEnabled(true);
                            // Restores the label the button had before it was pressed, so the user
                            // can retry.
                            btnInstall.setText(isApk ? "安装" : "下载");
                            tvInstallStatus.setText("失败：" + message);
                            Toast.makeText(PluginMarketDetailActivity.this, "失败：" + message, Toast.LENGTH_LONG).show();
                        });
                    }
                });
    }

    /**
     * Thresholds are powers of 1024 and values keep one decimal, e.g. 1,536 gives "1.5 KB";
     * anything at or above 1024³ is shown in GB.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Uses the Chinese units 万 (10,000) and 亿 (100,000,000) with one decimal, e.g. 12,345 gives
     * "1.2万" and 150,000,000 gives "1.5亿".
     */
    private String formatCount(int count) {
        if (count < 10000)
            return String.valueOf(count);
        if (count < 100000000)
            return String.format("%.1f万", count / 10000.0);
        return String.format("%.1f亿", count / 100000000.0);
    }
}
