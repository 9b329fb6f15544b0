/*
 * Shows a plugin market fetched through PluginManager, filtered by a category spinner and a search
 * box, with one inflated row per plugin that opens a detail screen or starts a download or
 * install. onCreate makes sure a server URL is stored, then requests the unfiltered list. Each
 * search compares the spinner and text against activeCategory and activeQuery and reloads only on
 * a change or after a failed load. A successful load rebuilds the category spinner and the rows,
 * and the loading, loadFailed and spinnerRestoring flags coordinate these steps on the UI thread.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyderel.toolbox.plugin.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 插件市场Activity
 * 从服务器获取插件列表
 * 点击列表项进入详情页查看完整信息
 */
public class PluginMarketActivity extends AppCompatActivity {

    /**
     * Read once per activity instance and written to PluginManager only when no URL is stored
     * there yet.
     */
    private final String DEFAULT_SERVER_URL = ApiHelper.server();

    private PluginManager pluginManager;
    private Spinner categorySpinner;
    private EditText searchInput;
    private Button searchButton;
    private LinearLayout pluginListLayout;
    private ScrollView pluginScroll;
    private TextView statusText;

    /**
     * Replaced wholesale by each successful load rather than merged.
     */
    private List<PluginManager.MarketPluginItem> currentPlugins = new ArrayList<>();
    /**
     * Index 0 is always "全部" followed by the server categories, so position 0 means no category
     * filter.
     */
    private List<String> categories = new ArrayList<>();
    /**
     * Filters of the most recently requested load; null means no filter, matching the unfiltered
     * first load in onCreate.
     */
    private String activeQuery = null;
    private String activeCategory = null;
    /**
     * Only stops the loading text from being re-shown; it does not block a second request from
     * being sent.
     */
    private boolean loading = false;
    /**
     * Set by a failed load so that repeating the same search still refetches instead of being
     * skipped as unchanged.
     */
    private boolean loadFailed = false;
    /**
     * Raised around the programmatic spinner selection so performSearch ignores events delivered
     * during that call.
     */
    private boolean spinnerRestoring = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_market);

        pluginManager = PluginManager.getInstance(this);
        // Runs before the first fetch so a missing or empty stored URL is replaced by the default
        // first.
        initServerUrl();
        initViews();
        loadPluginsFromServer(null, null);
    }

    private void initServerUrl() {
        String url = pluginManager.getUpdateServerUrl();
        if (url == null || url.isEmpty()) {
            pluginManager.setUpdateServerUrl(DEFAULT_SERVER_URL);
        }
    }

    private void initViews() {
        categorySpinner = findViewById(R.id.category_spinner);
        searchInput = findViewById(R.id.search_input);
        searchButton = findViewById(R.id.search_button);
        pluginListLayout = findViewById(R.id.plugin_list);
        pluginScroll = findViewById(R.id.plugin_scroll);
        statusText = findViewById(R.id.status_text);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // 回车或搜索按钮触发搜索
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed; returning false leaves other IME actions to
            // their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        searchButton.setOnClickListener(v -> performSearch());
    }

    /** 获取当前搜索输入的关键词（去除首尾空格） */
    private String getSearchQuery() {
        // Trimmed, and empty becomes null, so "" and "   " both count as no query and compare
        // equal to a null activeQuery.
        String q = searchInput.getText().toString().trim();
        return q.isEmpty() ? null : q;
    }

    /** 执行搜索（同时读取分类和关键词） */
    private void performSearch() {
        if (spinnerRestoring) return; // 忽略 Spinner 恢复选择产生的事件

        String newQuery = getSearchQuery();
        String newCategory = getSelectedCategory();

        // 如果分类和关键词都没变且上次加载没有失败，不重复加载
        boolean categoryChanged = (activeCategory == null && newCategory != null)
                || (activeCategory != null && !activeCategory.equals(newCategory));
        boolean queryChanged = (activeQuery == null && newQuery != null)
                || (activeQuery != null && !activeQuery.equals(newQuery));

        // With the same category, same query and a successful last load, the list on screen is
        // kept and no request is made.
        if (!categoryChanged && !queryChanged && !loadFailed) return;

        // The active filters are updated before the result arrives, so a failure leaves them set
        // and relies on loadFailed for the retry.
        loadFailed = false;
        activeQuery = newQuery;
        activeCategory = newCategory;
        loadPluginsFromServer(newCategory, newQuery);
    }

    /** 获取当前选中的分类（null表示"全部"） */
    private String getSelectedCategory() {
        // Position 0 ("全部") and an invalid position, such as -1 before any adapter is set, both
        // map to null (no category).
        int pos = categorySpinner.getSelectedItemPosition();
        if (pos > 0 && pos < categories.size()) {
            return categories.get(pos);
        }
        return null;
    }

    // ==================== 从服务器加载插件 ====================

    private void showLoading() {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("加载中...");
    }

    private void hideLoading() {
        statusText.setVisibility(View.GONE);
    }

    private void showError(String message) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(message);
    }

    private void loadPluginsFromServer(String category, String search) {
        // Overlapping calls keep the single loading message; whichever callback finishes first
        // clears the flag.
        if (!loading) {
            showLoading();
            loading = true;
        }

        pluginManager.fetchPluginMarketList(category, search,
                new PluginManager.PluginMarketCallback() {
            @Override
            public void onSuccess(List<PluginManager.MarketPluginItem> plugins,
                                  int total, List<String> categories) {
                // View changes are posted with runOnUiThread because the callbacks are not assumed
                // to run on the main thread.
                runOnUiThread(() -> {
                    hideLoading();
                    loading = false;
                    currentPlugins = plugins;

                    // A null or empty category list leaves the existing spinner and its selection
                    // untouched.
                    if (categories != null && !categories.isEmpty()) {
                        updateCategorySpinner(categories);
                    }

                    displayPlugins(plugins);

                    if (plugins.isEmpty()) {
                        Toast.makeText(PluginMarketActivity.this,
                                "没有找到符合条件的插件", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    hideLoading();
                    loading = false;
                    // Allows performSearch to retry with unchanged filters.
                    loadFailed = true;
                    showError("加载失败\n" + errorMessage);
                    Toast.makeText(PluginMarketActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void updateCategorySpinner(List<String> serverCategories) {
        // Captured before the list is rebuilt, because setting a new adapter resets the spinner
        // selection.
        String previousCategory = activeCategory;
        categories.clear();
        categories.add("全部");
        categories.addAll(serverCategories);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        // Any selection event after this, including one for the reset position, goes through
        // performSearch, whose change check turns an event with the same filter into a no-op.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                performSearch();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // 恢复之前的分类选择（不触发额外搜索）
        if (previousCategory != null) {
            // If the old category is no longer offered, the spinner stays on "全部", and a later
            // selection event reads null, which differs from activeCategory and triggers a reload
            // without a category.
            int idx = categories.indexOf(previousCategory);
            if (idx >= 0) {
                // Even if the selection event arrives after the flag is lowered, the restored
                // category equals activeCategory, so performSearch still skips.
                spinnerRestoring = true;
                categorySpinner.setSelection(idx);
                spinnerRestoring = false;
            }
        }
    }

    private void displayPlugins(List<PluginManager.MarketPluginItem> plugins) {
        // Clears the old rows first so that repeated loads don't stack duplicates.
        pluginListLayout.removeAllViews();
        for (PluginManager.MarketPluginItem item : plugins) {
            addPluginItem(item);
        }
    }

    private void addPluginItem(PluginManager.MarketPluginItem plugin) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the list so its layout params resolve, but attached explicitly by
        // addView at the end.
        View itemView = inflater.inflate(R.layout.item_plugin_market, pluginListLayout, false);

        TextView nameText = itemView.findViewById(R.id.plugin_name);
        TextView versionText = itemView.findViewById(R.id.plugin_version);
        TextView authorText = itemView.findViewById(R.id.plugin_author);
        TextView descText = itemView.findViewById(R.id.plugin_desc);
        TextView typeText = itemView.findViewById(R.id.plugin_type);
        TextView sizeText = itemView.findViewById(R.id.plugin_size);
        Button actionButton = itemView.findViewById(R.id.install_button);

        nameText.setText(plugin.name);
        versionText.setText("v" + plugin.version);
        authorText.setText("作者：" + plugin.author);
        descText.setText(plugin.description);

        // The uppercased type is shown as is; "APK" gets a green badge and every other type gets a
        // blue one.
        String typeStr = plugin.type.toUpperCase();
        typeText.setText(typeStr);

        if ("APK".equals(typeStr)) {
            typeText.setBackgroundColor(0xFF4CAF50);
        } else {
            typeText.setBackgroundColor(0xFF2196F3);
        }

        // A size of zero or less is shown as unknown instead of "0 B".
        if (plugin.fileSize > 0) {
            sizeText.setText(formatFileSize(plugin.fileSize));
        } else {
            sizeText.setText("未知");
        }

        if (plugin.official) {
            // Overwrites the name set above, appending a check mark for official plugins.
            nameText.setText(plugin.name + " ✓");
        }

        // 查找已安装的 APK 信息判断按钮状态
        boolean isApk = "APK".equalsIgnoreCase(plugin.type);
        boolean isInstalled = false;
        String installedVersionName = null;
        // The first local plugin with the same id and a package name decides the state; the
        // installed check goes through PluginManager using that package name.
        if (isApk && plugin.id != null) {
            for (PluginManager.PluginInfo info : pluginManager.getAllPlugins()) {
                if (plugin.id.equals(info.id) && info.apkPackageName != null) {
                    isInstalled = pluginManager.isPluginInstalled(info.apkPackageName);
                    installedVersionName = info.apkVersionName;
                    break;
                }
            }
        }

        actionButton.setEnabled(true);

        // 根据状态设置按钮文字
        if (!isApk) {
            actionButton.setText("下载");
        } else {
            // "更新" appears only when the APK is installed and reported outdated; both the
            // up-to-date and not-installed cases show "安装".
            boolean outdated = isInstalled && pluginManager
                    .isMarketPluginOutdated(plugin, installedVersionName);
            if (outdated) {
                actionButton.setText("更新");
            } else {
                actionButton.setText("安装");
            }
        }

        // 按钮点击安装/下载
        actionButton.setOnClickListener(v -> installPlugin(plugin, actionButton));

        // 点击整个列表项进入详情页
        itemView.setOnClickListener(v -> {
            // Every market field is copied into "plugin_*" extras, so the detail screen needs no
            // second fetch.
            Intent intent = new Intent(this, PluginMarketDetailActivity.class);
            intent.putExtra("plugin_id", plugin.id);
            intent.putExtra("plugin_name", plugin.name);
            intent.putExtra("plugin_version", plugin.version);
            intent.putExtra("plugin_author", plugin.author);
            intent.putExtra("plugin_desc", plugin.description);
            intent.putExtra("plugin_category", plugin.category);
            intent.putExtra("plugin_type", plugin.type);
            intent.putExtra("plugin_download_url", plugin.downloadUrl);
            intent.putExtra("plugin_file_size", plugin.fileSize);
            intent.putExtra("plugin_release_notes", plugin.releaseNotes);
            intent.putExtra("plugin_min_app_version", plugin.minAppVersion);
            intent.putExtra("plugin_official", plugin.official);
            intent.putExtra("plugin_icon_url", plugin.iconUrl);
            intent.putExtra("plugin_download_count", plugin.downloadCount);
            intent.putExtra("plugin_updated_at", plugin.updatedAtTs);
            startActivity(intent);
        });

        pluginListLayout.addView(itemView);
    }

    private void installPlugin(PluginManager.MarketPluginItem plugin, Button actionButton) {
        // Returns before the button is disabled, so a plugin without a URL keeps a usable button.
        if (plugin.downloadUrl == null || plugin.downloadUrl.isEmpty()) {
            Toast.makeText(this, "该插件暂无下载链接", Toast.LENGTH_SHORT).show();
            return;
        }

        final boolean isApk = "APK".equalsIgnoreCase(plugin.type);

        // Disabled to prevent a second start; both onComplete and onError enable it again.
        actionButton.setEnabled(false);
        actionButton.setText(isApk ? "安装中..." : "下载中...");

        Toast.makeText(this, "开始下载 " + plugin.name + "...", Toast.LENGTH_SHORT).show();
        pluginManager.downloadAndInstallMarketPlugin(
                plugin.downloadUrl,
                plugin.type,
                new PluginManager.DownloadProgressCallback() {
            @Override
            public void onProgress(int downloadedBytes, int percentage) {
                // Each progress report replaces the button text, for example "42%".
                runOnUiThread(() -> actionButton.setText(percentage + "%"));
            }

            @Override
            public void onComplete(int progress, File file) {
                runOnUiThread(() -> {
                    actionButton.setEnabled(true);

                    // 记录插件安装时间
                    try {
                        pluginManager.recordPluginInstalledTime(plugin.id, plugin.updatedAtTs);
                    } catch (Exception ignored) {}

                    // An APK goes back to "安装" because the installer was only launched; other
                    // types show a grey "已下载" that stays clickable.
                    if (isApk) {
                        actionButton.setText("安装");
                        actionButton.setBackgroundColor(0xFF4CAF50);
                    } else {
                        actionButton.setText("已下载");
                        actionButton.setBackgroundColor(0xFF888888);
                    }

                    String msg = isApk ? "已拉起安装器，请完成安装" : plugin.name + " 下载成功！";
                    Toast.makeText(PluginMarketActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                runOnUiThread(() -> {
                    actionButton.setEnabled(true);
                    // Restores the label that matches the type so the user can try again.
                    actionButton.setText(isApk ? "安装" : "下载");
                    Toast.makeText(PluginMarketActivity.this,
                            "失败：" + errorMessage, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Uses binary units with one decimal, so 1536 becomes "1.5 KB" and 5242880 becomes "5.0 MB";
     * the int products stay below the int overflow limit, and formatting follows the default
     * locale.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
