/*
 * Keeps a newest-first list of at most 100 transfer records as one JSON array string in a private
 * preference file, and formats byte counts for display. addRecord first checks the history switch
 * owned by TransferSettingsActivity, then reads the stored array, puts the new entry in front and
 * writes the result back. getHistory parses the same string into TransferRecord objects in stored
 * order, and clearHistory empties the file. Both readers fall back to "[]", so an empty store
 * behaves as a list with no records.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferHistoryManager {
    private static final String PREF_NAME = "transfer_history";
    private static final String KEY_HISTORY = "history_list";

    /**
     * Plain holder whose five fields map one-to-one onto the JSON keys that addRecord writes and
     * getHistory reads.
     */
    public static class TransferRecord {
        public String fileName;
        public String filePath;
        public long fileSize;
        public long timestamp;
        public boolean isReceive;

        public TransferRecord(String fileName, String filePath, long fileSize, long timestamp, boolean isReceive) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.fileSize = fileSize;
            this.timestamp = timestamp;
            this.isReceive = isReceive;
        }
    }

    public static void addRecord(Context context, TransferRecord record) {
        // When the user has turned history off, the record is dropped and nothing is stored.
        if (!TransferSettingsActivity.isSaveHistoryEnabled(context)) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String historyStr = prefs.getString(KEY_HISTORY, "[]");
        try {
            JSONArray array = new JSONArray(historyStr);
            JSONObject obj = new JSONObject();
            obj.put("fileName", record.fileName);
            obj.put("filePath", record.filePath);
            obj.put("fileSize", record.fileSize);
            obj.put("timestamp", record.timestamp);
            obj.put("isReceive", record.isReceive);
            // 新记录放最前面
            JSONArray newArray = new JSONArray();
            newArray.put(obj);
            // The new entry plus at most 99 older ones gives the cap of 100. For example, with 100
            // stored, indices 0 to 98 are copied and the oldest, index 99, is dropped.
            for (int i = 0; i < array.length() && i < 99; i++) {
                newArray.put(array.getJSONObject(i));
            }
            prefs.edit().putString(KEY_HISTORY, newArray.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static List<TransferRecord> getHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String historyStr = prefs.getString(KEY_HISTORY, "[]");
        List<TransferRecord> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(historyStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Each getter throws if its key is missing or has the wrong type. The exception
                // ends the loop, so records parsed before it are returned and later ones are
                // skipped.
                list.add(new TransferRecord(
                        obj.getString("fileName"),
                        obj.getString("filePath"),
                        obj.getLong("fileSize"),
                        obj.getLong("timestamp"),
                        obj.getBoolean("isReceive")
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void clearHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in the transfer_history file, and KEY_HISTORY is the only key
        // this class writes there.
        prefs.edit().clear().apply();
    }

    /**
     * Uses binary steps of 1024. For example, 512 gives "512 B", and 1536 gives 1536 / 1024.0 =
     * 1.5, shown as "1.5 KB". String.format uses the default locale, so the decimal separator can
     * differ by device.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024 * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
        return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
    }
}
