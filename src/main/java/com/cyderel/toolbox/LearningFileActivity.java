/*
 * Browses and downloads files from the server's learning-garden tree. Each loadData call fetches
 * the whole folder-and-file tree on a background thread. It then posts back to the main thread to
 * choose between the loading, empty and content layouts. populateContent narrows that flat tree to
 * the level named by currentFolderId, the only navigation state: tapping a folder changes it and
 * reloads, the back button resets it to the root, and tapping a file hands its URL to the system
 * DownloadManager.
 */
package com.cyderel.toolbox;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearningFileActivity extends AppCompatActivity {

    private final String SERVER_URL = ApiHelper.server();

    private LinearLayout layoutContent;
    private LinearLayout layoutLoading;
    private LinearLayout layoutEmpty;
    private TextView tvBreadcrumb;
    /**
     * Missing parent_id and folder_id values also default to 0, so entries lacking those fields
     * appear at the root level.
     */
    private int currentFolderId = 0; // 0 = 根目录
    private Map<Integer, String> folderNames = new HashMap<>(); // 文件夹ID -> 名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_file);

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            // Back leaves any folder by jumping straight to the root rather than one level up,
            // because only the current id is kept; at the root it closes the screen.
            if (currentFolderId > 0) {
                // 返回根目录
                currentFolderId = 0;
                tvBreadcrumb.setText("首页");
                loadData();
            } else {
                finish();
            }
        });

        layoutContent = findViewById(R.id.layout_content);
        layoutLoading = findViewById(R.id.layout_loading);
        layoutEmpty = findViewById(R.id.layout_empty);
        tvBreadcrumb = findViewById(R.id.tv_breadcrumb);

        // The lookups above must come first, because loadData immediately toggles all three
        // layouts.
        loadData();
    }

    private void loadData() {
        // Showing only the loading layout means a reload from a folder tap replaces the old list
        // with the spinner until the response arrives.
        layoutLoading.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);

        // The request runs off the main thread; views are touched only inside the runnables posted
        // back through the main-looper Handler.
        new Thread(() -> {
            try {
                URL url = new URL(SERVER_URL + "/api/learning-garden/tree");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int code = conn.getResponseCode();
                // For a non-200 status the error body is read instead, so it still reaches the
                // JSON parse below and ends in the empty layout unless its code field is 200.
                InputStream is = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) result.append(line);
                br.close();
                conn.disconnect();

                String responseBody = result.toString();

                new Handler(Looper.getMainLooper()).post(() -> {
                    layoutLoading.setVisibility(View.GONE);
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        // The body's own code field is checked separately from the HTTP status;
                        // any other value, a missing data object or unparsable JSON all show the
                        // empty layout.
                        if (resp.optInt("code") == 200) {
                            JSONObject data = resp.optJSONObject("data");
                            JSONArray folders = data != null ? data.optJSONArray("folders") : null;
                            JSONArray files = data != null ? data.optJSONArray("files") : null;

                            // Emptiness is judged on the whole tree, not the current level, so a
                            // folder with no children shows a visible but empty content list
                            // rather than the empty layout.
                            if ((folders != null && folders.length() > 0) || (files != null && files.length() > 0)) {
                                layoutContent.setVisibility(View.VISIBLE);
                                populateContent(folders, files);
                            } else {
                                layoutEmpty.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layoutEmpty.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    layoutLoading.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    // Any failure while connecting or reading lands here, including a timeout
                    // after the 10-second connect or read limit.
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Clears old rows, then walks both flat arrays and inflates a row only for entries whose
     * parent equals currentFolderId, folders before files; a malformed entry is skipped without
     * stopping the loop.
     */
    private void populateContent(JSONArray folders, JSONArray files) {
        layoutContent.removeAllViews();

        // 只显示当前层级的文件夹
        if (folders != null) {
            for (int i = 0; i < folders.length(); i++) {
                try {
                    JSONObject f = folders.getJSONObject(i);
                    int parentId = f.optInt("parent_id", 0);
                    if (parentId == currentFolderId) {
                        View itemView = getLayoutInflater().inflate(R.layout.item_learning_file, layoutContent, false);
                        TextView tvName = itemView.findViewById(R.id.tv_name);
                        TextView tvInfo = itemView.findViewById(R.id.tv_info);
                        String folderName = f.optString("name", "文件夹");
                        int folderId = f.optInt("id", 0);
                        folderNames.put(folderId, folderName);

                        tvName.setText("📁 " + folderName);
                        tvInfo.setText("文件夹");

                        // 点击进入文件夹
                        itemView.setOnClickListener(v -> {
                            // The tap sets the new level and refetches the whole tree; the
                            // breadcrumb shows only this folder's name, not a full path.
                            currentFolderId = folderId;
                            tvBreadcrumb.setText("首页 / " + folderName);
                            loadData();
                        });

                        layoutContent.addView(itemView);
                    }
                } catch (Exception e) { /* skip */ }
            }
        }

        // 显示当前文件夹下的文件
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                try {
                    JSONObject f = files.getJSONObject(i);
                    int folderId = f.optInt("folder_id", 0);
                    if (folderId == currentFolderId) {
                        View itemView = getLayoutInflater().inflate(R.layout.item_learning_file, layoutContent, false);
                        TextView tvName = itemView.findViewById(R.id.tv_name);
                        TextView tvInfo = itemView.findViewById(R.id.tv_info);
                        String fileName = f.optString("original_name", "文件");
                        long fileSize = f.optLong("file_size", 0);
                        int fileId = f.optInt("id", 0);

                        tvName.setText("📄 " + fileName);
                        tvInfo.setText(formatSize(fileSize));

                        // 点击下载
                        itemView.setOnClickListener(v -> downloadFile(fileId, fileName));

                        layoutContent.addView(itemView);
                    }
                } catch (Exception e) { /* skip */ }
            }
        }
    }

    /**
     * Queues the file with the system DownloadManager, which runs the transfer outside this
     * activity and keeps a notification after completion. The saved name comes from localFileName.
     * Any exception while building or enqueuing becomes a toast with its message, and if the
     * service is null nothing is shown.
     */
    private void downloadFile(int fileId, String fileName) {
        String downloadUrl = SERVER_URL + "/api/learning-garden/download/" + fileId;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle(fileName);
            request.setDescription("正在下载...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localFileName(fileId, fileName));

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(request);
                Toast.makeText(this, "开始下载: " + fileName, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps only the last path segment so the name placed under Downloads has no directory parts:
     * backslashes become slashes, everything up to the last slash is dropped, and the rest is
     * trimmed. For example "docs\notes/ a.pdf " gives "a.pdf"; null, blank, "." or ".." fall back
     * to the id, e.g. "7".
     */
    private String localFileName(int fileId, String fileName) {
        String name = fileName == null ? "" : fileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = String.valueOf(fileId);
        }
        return name;
    }

    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576
     * gives "1.0 MB"; anything larger stays in MB.
     */
    private String formatSize(long size) {
        if (size < 1024) return size + " B";
        else if (size < 1024 * 1024) return String.format("%.1f KB", (double) size / 1024);
        else return String.format("%.1f MB", (double) size / (1024 * 1024));
    }
}
