/*
 * Uploads or fetches the account's backup JSON with the user token from VerificationManager, on
 * the shared IO pool. Callbacks arrive on that pool thread, so callers must post any UI updates
 * themselves.
 */
package com.cyderel.toolbox;

import android.content.Context;

import org.json.JSONObject;

/**
 * 云端备份：备份 JSON 存在服务器上当前账号名下（只保留最新一份），恢复时取回。
 * 回调在后台线程。
 */
public class CloudBackupManager {

    public interface UploadCallback {
        void onResult(boolean success, String message);
    }

    public interface DownloadCallback {
        void onResult(boolean success, String backupJson, String message);
    }

    public static void uploadBackup(Context context, String backupJson, UploadCallback callback) {
        // The token is read on the caller's thread before the task is queued.
        String token = new VerificationManager(context).getUserToken();
        GlobalThreadPool.io().execute(() -> {
            try {
                String body = new JSONObject().put("backup", backupJson).toString();
                // A null reply from request makes the JSONObject constructor throw, which ends in
                // the 网络错误 callback.
                JSONObject resp = new JSONObject(ApiHelper.request("POST", "/api/backup/upload", body, token));
                // Success means a code of 200; the server's message is passed on in either case.
                callback.onResult(resp.optInt("code") == 200, resp.optString("message"));
            } catch (Exception e) {
                callback.onResult(false, "网络错误");
            }
        });
    }

    public static void downloadBackup(Context context, DownloadCallback callback) {
        String token = new VerificationManager(context).getUserToken();
        GlobalThreadPool.io().execute(() -> {
            try {
                JSONObject resp = new JSONObject(ApiHelper.request("GET", "/api/backup/download", null, token));
                JSONObject data = resp.optJSONObject("data");
                // backupJson is null when data or its backup field is absent, even when the code
                // is 200.
                callback.onResult(resp.optInt("code") == 200, data == null ? null : data.optString("backup", null),
                        resp.optString("message"));
            } catch (Exception e) {
                callback.onResult(false, null, "网络错误");
            }
        });
    }
}
