/*
 * Plays short sound previews and shows single-choice dialogs for picking a sound. Each choice is
 * stored as a string key: empty for the bundled default, "asset:" plus a file name for a bundled
 * sound, or a system ringtone URI string. At most one preview exists at a time, held in two static
 * fields. Both pickers clear the old preview through stopPreview before building their lists of
 * titles and keys, and play does so before starting any sound; each preview queues a five-second
 * stop on a main-looper handler. The two lists are parallel, so the index picked in a dialog
 * selects the same position in both.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class RingtoneHelper {

    /**
     * Receives the stored key (empty, "asset:" form or system URI string) and the title shown in
     * the dialog for that choice.
     */
    public interface OnRingtoneSelected {
        void onSelected(String uri, String title);
    }

    /** 获取当前选中铃音标题 */
    public static String getRingtoneTitle(Context context, String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) return "默认音效";
        // 内置音效
        if (uriStr.startsWith("asset:")) return "内置音效";
        // Any exception from parsing or lookup, or a null Ringtone, falls through to the
        // unknown-ringtone label below.
        try {
            Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(uriStr));
            if (r != null) return r.getTitle(context);
        } catch (Exception e) {
            // ignore
        }
        return "未知铃声";
    }

    // ===== 统一播放器（避免多实例冲突） =====
    private static Ringtone previewRingtone;
    /**
     * Set only for bundled asset previews, while previewRingtone is set only for system URIs;
     * since play clears both first, at most one of them is non-null after play returns.
     */
    private static MediaPlayer previewMediaPlayer;
    /** Posts the five-second stop of the current preview; stopPreview drops a pending one. */
    private static final Handler previewHandler = new Handler(Looper.getMainLooper());

    /** 播放铃音预览（自动停止之前的预览） */
    public static void play(Context context, String uriStr) {
        // Stopping first keeps two previews from overlapping and clears the old five-second timer,
        // which would otherwise cut the new sound short.
        stopPreview();

        if (uriStr == null || uriStr.isEmpty()) {
            // 默认音效 — 用 MediaPlayer 播放内置 Iz.mp3
            playBuiltInSound(context, "sounds/Iz.mp3");
            return;
        }

        try {
            if (uriStr.startsWith("asset:")) {
                // Drops the six characters of "asset:", e.g. "asset:Iz.mp3" becomes "Iz.mp3" and
                // is opened under sounds/.
                String filename = uriStr.substring(6);
                playBuiltInSound(context, "sounds/" + filename);
            } else {
                previewRingtone = RingtoneManager.getRingtone(context, Uri.parse(uriStr));
                // A null Ringtone means nothing plays and no timer is queued, with no message to
                // the user.
                if (previewRingtone != null) {
                    previewRingtone.play();
                    // 5 秒后自动停止
                    previewHandler.postDelayed(() -> stopPreview(), 5000);
                }
            }
        } catch (Exception e) {
            // Reached when URI parsing or ringtone playback throws; the toast is the only sign of
            // failure.
            Toast.makeText(context, "无法播放此铃声", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Streams a file from the app's assets through a new MediaPlayer kept in previewMediaPlayer,
     * then queues the same five-second stop as system ringtones. Callers run stopPreview first,
     * because this overwrites the field without releasing an earlier player.
     */
    private static void playBuiltInSound(Context context, String assetPath) {
        try {
            previewMediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            previewMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has taken its file descriptor,
            // offset and length.
            afd.close();
            previewMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare blocks until the player is ready, so start can follow at once; a missing
            // asset throws from openFd and lands in the catch with the player created but never
            // started.
            previewMediaPlayer.prepare();
            previewMediaPlayer.start();
            previewHandler.postDelayed(() -> stopPreview(), 5000);
        } catch (Exception e) {
            Toast.makeText(context, "无法播放内置音效", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears all pending callbacks on previewHandler, then stops and drops whichever preview
     * exists. Each call is wrapped so a player in a bad state does not throw, and repeated calls
     * do nothing more because both fields end null.
     */
    public static void stopPreview() {
        previewHandler.removeCallbacksAndMessages(null);
        if (previewRingtone != null) {
            try { previewRingtone.stop(); } catch (Exception ignored) {}
            previewRingtone = null;
        }
        if (previewMediaPlayer != null) {
            try { previewMediaPlayer.stop(); } catch (Exception ignored) {}
            // After release the MediaPlayer cannot be reused, so the field is nulled for the next
            // play to create a fresh one.
            try { previewMediaPlayer.release(); } catch (Exception ignored) {}
            previewMediaPlayer = null;
        }
    }

    /**
     * 显示自定义铃音选择器（AlertDialog）
     * @param selectedView 当前选中铃音的 TextView，选择后实时更新其文字和contentDescription
     * @param listener 选择完成后回调（可选）
     */
    public static void showPicker(Context context, String currentLabel, String currentUri,
                                  TextView selectedView, OnRingtoneSelected listener) {
        // Builds the list as the default option, then system notification sounds, then system
        // ringtones if fewer than six entries exist so far; tapping an item dismisses the dialog
        // at once.
        stopPreview();
        List<String> titles = new ArrayList<>();
        List<String> uris = new ArrayList<>();

        // 第一项：默认音效（内置 Iz.mp3）
        titles.add("默认音效（Iz.mp3）");
        // play treats the empty key as the bundled default sound.
        uris.add("");

        // 再收集通知铃声，不足时补充来电铃声
        RingtoneManager mgr = new RingtoneManager(context);
        mgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = mgr.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String t = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                Uri u = mgr.getRingtoneUri(cursor.getPosition());
                if (t != null && !t.isEmpty()) {
                    // Underscores become spaces and outer whitespace is trimmed, e.g. "Soft_Bell "
                    // is shown as "Soft Bell".
                    t = t.replace("_", " ").trim();
                    titles.add(t);
                    // A null URI is stored as an empty key, which play would treat as the default
                    // sound.
                    uris.add(u != null ? u.toString() : "");
                }
            } while (cursor.moveToNext());
        }

        // Six counts the default entry, so ringtones are added when there are at most four
        // notification sounds, e.g. one default plus three notifications gives four.
        if (titles.size() < 6) {
            mgr = new RingtoneManager(context);
            mgr.setType(RingtoneManager.TYPE_RINGTONE);
            cursor = mgr.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String t = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    Uri u = mgr.getRingtoneUri(cursor.getPosition());
                    String us = u != null ? u.toString() : "";
                    // Ringtones whose key is already listed are skipped, so a sound in both sets
                    // appears once; a null URI becomes "" and matches the default entry, so it is
                    // skipped as well.
                    if (t != null && !t.isEmpty() && !uris.contains(us)) {
                        t = t.replace("_", " ").trim();
                        titles.add(t);
                        uris.add(us);
                    }
                } while (cursor.moveToNext());
            }
        }

        String[] items = titles.toArray(new String[0]);
        // A null current key counts as the default; a key not found in uris leaves the first item
        // checked.
        String safeCurrentUri = currentUri != null ? currentUri : "";

        // 如果当前选中的是内置音效（asset:xxx），不在列表中→默认选中第一项(默认音效)
        int checkedIndex = 0;
        for (int i = 0; i < uris.size(); i++) {
            if (uris.get(i).equals(safeCurrentUri)) {
                checkedIndex = i;
                break;
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(currentLabel)
                .setSingleChoiceItems(items, checkedIndex, (dialog, which) -> {
                    dialog.dismiss();
                    String pickedUri = uris.get(which);
                    String pickedName = items[which];
                    // 实时更新外部 TextView
                    if (selectedView != null) {
                        // Posting runs the text update on the view's thread after the dialog
                        // callback returns.
                        selectedView.post(() -> {
                            selectedView.setText(pickedName);
                            selectedView.setContentDescription("当前铃声：" + pickedName);
                        });
                    }
                    // With a listener the sound plays for 1.5 seconds before stopPreview and the
                    // callback; without one the else branch stops it right after it starts.
                    play(context, pickedUri);
                    if (listener != null) {
                        // 延迟1.5秒关闭预览再回调
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            stopPreview();
                            listener.onSelected(pickedUri, pickedName);
                        }, 1500);
                    } else {
                        stopPreview();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> stopPreview())
                .setOnCancelListener(dialog -> stopPreview())
                .show();
    }

    /**
     * 类型化铃音选择器 — 内置音效优先，再按 type 列出系统铃声
     */
    public static void showPicker(Context context, String currentLabel, String currentUri,
                                  TextView selectedView, OnRingtoneSelected listener, int type) {
        // Lists the four bundled sounds first as "asset:" keys, then system sounds of the given
        // RingtoneManager type. A tap only previews; the OK button confirms.
        stopPreview();
        List<String> titles = new ArrayList<>();
        List<String> uris = new ArrayList<>();

        // 内置音效 - 始终放在最前面
        String[] assetFiles = {"notification_004.ogg", "notification_007.ogg", "oppo_ftm.wav", "Iz.mp3"};
        String[] assetNames = {"清脆通知音", "悠扬提示音", "OPPO经典音", "倒计时结束音"};
        // assetFiles and assetNames are parallel, index i in each naming the same sound, so they
        // must keep the same length.
        for (int i = 0; i < assetFiles.length; i++) {
            titles.add(assetNames[i]);
            uris.add("asset:" + assetFiles[i]);
        }

        RingtoneManager mgr = new RingtoneManager(context);
        mgr.setType(type);
        Cursor cursor = mgr.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String t = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                Uri u = mgr.getRingtoneUri(cursor.getPosition());
                // Rows with a null URI are dropped here, and titles are kept without the
                // underscore cleanup of the other picker.
                if (t != null && !t.isEmpty() && u != null) {
                    titles.add(t);
                    uris.add(u.toString());
                }
            } while (cursor.moveToNext());
        }

        String[] items = titles.toArray(new String[0]);
        int checkedIndex = 0;
        for (int i = 0; i < uris.size(); i++) {
            // currentUri matches either a full key or a bare asset file name, e.g. "Iz.mp3"
            // matches "asset:Iz.mp3"; a null currentUri matches nothing and index 0 stays checked.
            if ((uris.get(i) != null && uris.get(i).equals(currentUri))
                || (uris.get(i) != null && uris.get(i).equals("asset:" + currentUri))) {
                checkedIndex = i;
                break;
            }
        }

        // A one-element array lets the item lambda record the tapped index for the OK button,
        // since lambdas may capture only effectively final locals.
        final int[] selectedIndex = {checkedIndex};
        new AlertDialog.Builder(context)
                .setTitle(currentLabel)
                .setSingleChoiceItems(items, checkedIndex, (dialog, which) -> {
                    // The dialog stays open; each tap replaces the preview through play and
                    // updates the index OK will use.
                    selectedIndex[0] = which;
                    String pickedUri = uris.get(which);
                    if (pickedUri != null) {
                        play(context, pickedUri);
                    }
                })
                .setPositiveButton("确定", (dialog, which) -> {
                    // If nothing was tapped, the initially checked index is confirmed.
                    int idx = selectedIndex[0];
                    String pickedUri = uris.get(idx);
                    String pickedTitle = items[idx];
                    if (selectedView != null) {
                        selectedView.post(() -> {
                            selectedView.setText(pickedTitle);
                            selectedView.setContentDescription("当前音效：" + pickedTitle);
                        });
                    }
                    // Confirming plays the choice again; with a listener it sounds for 1.5 seconds
                    // before the stop and callback, otherwise it is stopped immediately.
                    play(context, pickedUri);
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            stopPreview();
                            listener.onSelected(pickedUri, pickedTitle);
                        }, 1500);
                    } else {
                        stopPreview();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> stopPreview())
                .setOnCancelListener(dialog -> stopPreview())
                .show();
    }
}
