/*
 * Asks the app server whether a newer build exists, and separately starts the download of one.
 * check runs on a new thread. It reads the installed version name and code, sends them with
 * PACKAGE_NAME to "/app/check" through ApiHelper.get, and parses the JSON reply into a CheckResult
 * holding the update flag, the version, the download URL, the change list and a notice. It then
 * posts one callback, onResult or onError, to the main looper. downloadApk tries the system
 * DownloadManager first and falls back to opening the URL in another app.
 */
package com.cyderel.toolbox;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

public class UpdateChecker {

    public static final String PACKAGE_NAME = "com.cyderel.toolbox";

    /**
     * Both methods run on the main thread, because check posts them through a main-looper Handler.
     */
    public interface Callback {
        void onResult(CheckResult result);
        void onError(String error);
    }

    /**
     * The defaults (false, empty strings, 0) let a reply with missing keys read as "no update, no
     * notice". downloadUrl stays null unless the reply carries a non-null value.
     */
    public static class CheckResult {
        public boolean hasUpdate;
        public String latestVersion = "";
        public int latestVersionCode = 0;
        public String downloadUrl;
        public String fileSize = "";
        // 公告
        public boolean hasNotice;
        public String noticeTitle = "";
        public String noticeContent = "";
        // 更新日志
        public String changes = "";
    }

    public static void check(Context context, Callback callback) {
        new Thread(() -> {
            CheckResult r = new CheckResult();
            try {
                String currentVer = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                int currentCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
                // The version name is URL-encoded because it is free text. The package name is the
                // fixed constant, not context.getPackageName().
                String params = "package=" + PACKAGE_NAME
                        + "&version=" + Uri.encode(currentVer)
                        + "&version_code=" + currentCode;
                String body = ApiHelper.get(context, "/app/check", params);
                // A null body is reported to the caller as a connection failure, and no result is
                // delivered.
                if (body == null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) callback.onError("网络连接失败，请稍后再试");
                    });
                    return;
                }
                JSONObject json = new JSONObject(body);
                r.hasUpdate = json.optBoolean("has_update", false);
                r.latestVersion = json.optString("latest_version", "");
                r.latestVersionCode = json.optInt("latest_version_code", 0);
                // isNull is true both for a missing key and for a JSON null, so either case leaves
                // downloadUrl null.
                r.downloadUrl = json.isNull("download_url") ? null : json.optString("download_url");

                // 更新日志
                if (json.has("changes")) {
                    StringBuilder sb = new StringBuilder();
                    // If "changes" exists but is not an array, arr is null and changes becomes an
                    // empty string.
                    org.json.JSONArray arr = json.optJSONArray("changes");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            if (sb.length() > 0) sb.append("\n");
                            // Puts "- " before each entry and joins entries with newlines. For
                            // example, ["Fix A","Add B"] becomes "- Fix A\n- Add B".
                            sb.append("- ").append(arr.getString(i));
                        }
                    }
                    r.changes = sb.toString();
                }

                // 公告
                JSONObject notice = json.optJSONObject("notice");
                if (notice != null) {
                    boolean enabled = notice.optBoolean("enabled", false);
                    String title = notice.optString("title", "");
                    String content = notice.optString("content", "");
                    // 只有开启公告且标题不空才显示
                    if (enabled && !title.isEmpty()) {
                        r.hasNotice = true;
                        r.noticeTitle = title;
                        r.noticeContent = content;
                    }
                }

                // Posting to the main looper lets the callback update views, which Android allows
                // only on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onResult(r);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError("检查失败: " + e.getMessage());
                });
            }
        }).start();
    }

    public static void downloadApk(Context context, String url) {
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // If the service is missing, or building or enqueuing the request throws, control
            // falls through to the browser intent below.
            if (dm != null) {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves to the public Downloads folder under a fixed file name. The notification
                // stays visible after the download completes.
                req.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, "乐享工具箱_新版本.apk");
                req.setMimeType("application/vnd.android.package-archive");
                dm.enqueue(req);
                Toast.makeText(context, "已开始下载，请到通知栏查看进度", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception ignored) {}
        // 回退到浏览器
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required when the context is not an Activity, which this method cannot
            // rule out.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, "下载失败，请复制链接到浏览器", Toast.LENGTH_SHORT).show();
        }
    }
}
