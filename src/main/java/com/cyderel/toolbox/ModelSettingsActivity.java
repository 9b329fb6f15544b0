/*
 * Screen for choosing four settings from fixed lists: a subtitle text-recognition model, a vision
 * model, a chat model and a navigation map provider. Each list pairs display labels with stored
 * values by index. onCreate binds the value TextViews, then loadSettings maps each stored
 * preference string back to an index and shows its label. It then wires each row to a
 * single-choice dialog that writes the chosen value and updates the label. A subtitle value
 * prefixed "local:" is saved only once its files exist on external storage; otherwise a background
 * thread downloads them first and saves only if every file succeeds.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 模型设置页面（独立页面）
 * 选项：字幕识别模型、AI 视觉模型、AI 对话模型、导航地图
 */
public class ModelSettingsActivity extends AppCompatActivity {

    /**
     * All four settings live in this one preferences file under the keys below.
     */
    private static final String PREFS_NAME = "retrobox_media";
    private static final String KEY_SUBTITLE_MODEL = "subtitle_ocr_model";
    private static final String SUBTITLE_MODEL_DEFAULT = "nex-agi/Nex-N2-Pro";

    // 视觉模型配置
    private static final String KEY_VISION_MODEL = "vision_model";
    private static final String VISION_MODEL_DEFAULT = "Qwen/Qwen3-VL-8B-Instruct";

    // AI 对话模型配置
    private static final String KEY_CHAT_MODEL = "chat_model";
    private static final String CHAT_MODEL_DEFAULT = "Pro/deepseek-ai/DeepSeek-V3";
    /**
     * Root folder for on-device model files, with one subfolder per model id, e.g.
     * models/ocr_ppocrv4_ch.
     */
    private final String LOCAL_MODELS_ROOT = Environment.getExternalStorageDirectory() + "/乐享工具箱/models";
    /**
     * Each file is requested as this base plus "?model=<id>&file=<name>".
     */
    private final String MODELS_API_BASE = ApiHelper.models() + "/api/models/download";

    // ───── 字幕识别模型列表（远程 API + 本地端侧）─────
    private static final String[] SUBTITLE_MODEL_LABELS = {
        "在线：极速识别（N2-Pro，推荐）",
        "本地：PP-OCRv4 离线识别（最快最稳）",
    };

    /**
     * Must stay parallel to SUBTITLE_MODEL_LABELS, because one dialog index picks both the label
     * shown and the value stored. A "local:" prefix marks an on-device model whose id follows the
     * prefix.
     */
    private static final String[] SUBTITLE_MODEL_VALS = {
        "nex-agi/Nex-N2-Pro",
        "local:ocr_ppocrv4_ch",  // 本地模型标记
    };

    // 本地模型文件列表（按模型ID顺序）
    private static final String[][] LOCAL_MODEL_FILES = {
        {"det.onnx", "rec.onnx", "cls.onnx", "keys.txt"}, // ocr_ppocrv4_ch
        {"det.onnx", "rec.onnx", "cls.onnx", "keys.txt"}, // ocr_ppocrv4_en
    };

    // ───── 视觉识别模型列表 ─────
    private static final String[] VISION_MODEL_LABELS = {
        "Qwen3-VL 30B-A3B（推荐，3B激活极速）",
        "Qwen3-VL 8B（轻量）",
        "Qwen3.6 35B-A3B（3B激活，视觉）",
        "Nex-N2 Pro（免费，视觉）",
        "Qwen3-Omni 30B-A3B（全模态）",
    };

    /**
     * Parallel to VISION_MODEL_LABELS by index; only the value string is persisted, never the
     * label.
     */
    private static final String[] VISION_MODEL_VALS = {
        "Qwen/Qwen3-VL-30B-A3B-Instruct",
        "Qwen/Qwen3-VL-8B-Instruct",
        "Qwen/Qwen3.6-35B-A3B",
        "nex-agi/Nex-N2-Pro",
        "Qwen/Qwen3-Omni-30B-A3B-Instruct",
    };

    // ───── 导航地图供应商列表 ─────
    private static final String KEY_NAV_MAP = "nav_map_provider";
    private static final String NAV_MAP_DEFAULT = "baidu";
    private static final String[] NAV_MAP_LABELS = {
        "百度地图",
        "高德地图",
        "腾讯地图",
    };

    /**
     * Parallel to NAV_MAP_LABELS; the short key is what gets stored.
     */
    private static final String[] NAV_MAP_VALS = {
        "baidu",
        "amap",
        "tencent",
    };

    // ───── AI 对话模型列表 ─────
    private static final String[] CHAT_MODEL_LABELS = {
        "DeepSeek-V3（推荐，Pro加速）",
        "DeepSeek-V3-0324（最新）",
        "DeepSeek-R1（深度思考，Pro加速）",
        "DeepSeek-R1（深度思考，标准）",
        "通义千问3-235B（旗舰，Pro加速）",
        "通义千问3-30B-A3B（轻量）",
        "通义千问3-8B（极速）",
        "通义千问2.5-72B",
        "通义千问2.5-32B",
        "通义千问2.5-14B",
        "通义千问2.5-7B",
        "GLM-4-9B（Pro加速）",
        "GLM-4-9B（标准）",
        "书生浦语2.5-7B（Pro加速）",
        "书生浦语2.5-7B（标准）",
        "通义千问VL-7B（多模态）",
    };

    /**
     * Parallel to CHAT_MODEL_LABELS; if length or order drifts, a choice would store one model
     * while showing another's label.
     */
    private static final String[] CHAT_MODEL_VALS = {
        "Pro/deepseek-ai/DeepSeek-V3",
        "deepseek-ai/DeepSeek-V3-0324",
        "Pro/deepseek-ai/DeepSeek-R1",
        "deepseek-ai/DeepSeek-R1",
        "Pro/Qwen/Qwen3-235B-A22B",
        "Qwen/Qwen3-30B-A3B",
        "Qwen/Qwen3-8B",
        "Qwen/Qwen2.5-72B-Instruct",
        "Qwen/Qwen2.5-32B-Instruct",
        "Qwen/Qwen2.5-14B-Instruct",
        "Qwen/Qwen2.5-7B-Instruct",
        "Pro/THUDM/glm-4-9b-chat",
        "THUDM/glm-4-9b-chat",
        "Pro/internlm/internlm2_5-7b-chat",
        "internlm/internlm2_5-7b-chat",
        "Qwen/Qwen2.5-VL-7B-Instruct",
    };

    // ───── 控件 ─────
    private TextView tvSubtitleModel;
    private TextView tvVisionModel;
    private TextView tvChatModel;
    private TextView tvNavMap;

    // ───── 当前选中 ─────
    private int subtitleModelIdx = 0;
    /**
     * These indexes mirror the stored values. They preselect the dialog item and change only when
     * a choice is saved.
     */
    private int visionModelIdx = 0;
    private int chatModelIdx = 0;
    private int navMapIdx = 0;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_settings);
        // prefs must be assigned before loadSettings, which both reads it and may write to it.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // bindViews must run before loadSettings, because loadSettings sets text on the TextViews
        // bound here.
        bindViews();
        loadSettings();
        setupListeners();
    }

    private void bindViews() {
        tvSubtitleModel = findViewById(R.id.tv_subtitle_model_value);
        tvVisionModel = findViewById(R.id.tv_vision_model_value);
        tvChatModel = findViewById(R.id.tv_chat_model_value);
        tvNavMap = findViewById(R.id.tv_nav_map_value);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    /**
     * Each block finds the stored value in its VALS array and shows the matching label, leaving
     * the index at 0 when nothing matches. With no stored value the default is looked up like any
     * other, so the vision row starts at index 1, where VISION_MODEL_DEFAULT sits.
     */
    private void loadSettings() {
        // 字幕识别模型
        String savedModel = prefs.getString(KEY_SUBTITLE_MODEL, SUBTITLE_MODEL_DEFAULT);
        subtitleModelIdx = 0;
        for (int i = 0; i < SUBTITLE_MODEL_VALS.length; i++) {
            if (SUBTITLE_MODEL_VALS[i].equals(savedModel)) { subtitleModelIdx = i; break; }
        }
        // Only the subtitle setting is rewritten in storage when unrecognized. Index 0 holds the
        // same string as SUBTITLE_MODEL_DEFAULT, so the label shown and the value written agree.
        if (savedModel == null || !Arrays.asList(SUBTITLE_MODEL_VALS).contains(savedModel)) {
            subtitleModelIdx = 0;
            prefs.edit().putString(KEY_SUBTITLE_MODEL, SUBTITLE_MODEL_DEFAULT).apply();
        }
        tvSubtitleModel.setText(SUBTITLE_MODEL_LABELS[subtitleModelIdx]);

        // 视觉模型
        String savedVision = prefs.getString(KEY_VISION_MODEL, VISION_MODEL_DEFAULT);
        visionModelIdx = 0;
        for (int i = 0; i < VISION_MODEL_VALS.length; i++) {
            if (VISION_MODEL_VALS[i].equals(savedVision)) { visionModelIdx = i; break; }
        }
        tvVisionModel.setText(VISION_MODEL_LABELS[visionModelIdx]);

        // AI 对话模型
        String savedChat = prefs.getString(KEY_CHAT_MODEL, CHAT_MODEL_DEFAULT);
        chatModelIdx = 0;
        for (int i = 0; i < CHAT_MODEL_VALS.length; i++) {
            if (CHAT_MODEL_VALS[i].equals(savedChat)) { chatModelIdx = i; break; }
        }
        tvChatModel.setText(CHAT_MODEL_LABELS[chatModelIdx]);

        // 导航地图供应商
        String savedMap = prefs.getString(KEY_NAV_MAP, NAV_MAP_DEFAULT);
        navMapIdx = 0;
        for (int i = 0; i < NAV_MAP_VALS.length; i++) {
            if (NAV_MAP_VALS[i].equals(savedMap)) { navMapIdx = i; break; }
        }
        tvNavMap.setText(NAV_MAP_LABELS[navMapIdx]);
    }

    /**
     * Each row is null-checked, so a layout lacking a row just leaves that setting without a
     * dialog.
     */
    private void setupListeners() {
        View rowSubtitleModel = findViewById(R.id.row_subtitle_model);
        if (rowSubtitleModel != null) rowSubtitleModel.setOnClickListener(v -> showSubtitleModelDialog());

        View rowVisionModel = findViewById(R.id.row_vision_model);
        if (rowVisionModel != null) rowVisionModel.setOnClickListener(v -> showVisionModelDialog());

        View rowChatModel = findViewById(R.id.row_chat_model);
        if (rowChatModel != null) rowChatModel.setOnClickListener(v -> showChatModelDialog());

        View rowNavMap = findViewById(R.id.row_nav_map);
        if (rowNavMap != null) rowNavMap.setOnClickListener(v -> showNavMapDialog());
    }

    /** 字幕识别模型选择（本地/远程），本地模型未就绪时提示下载 */
    private void showSubtitleModelDialog() {
        // Tapping an item acts at once. The cancel button closes the dialog without touching the
        // stored value.
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("字幕识别模型")
            .setSingleChoiceItems(SUBTITLE_MODEL_LABELS, subtitleModelIdx, (d, which) -> {
                String val = SUBTITLE_MODEL_VALS[which];

                if (val.startsWith("local:")) {
                    // Drops the six-character "local:" prefix, so "local:ocr_ppocrv4_ch" yields
                    // "ocr_ppocrv4_ch".
                    String modelId = val.substring(6);
                    // 检查本地模型是否就绪
                    if (!localModelReady(modelId)) {
                        // The list closes before the download prompt opens. Nothing is saved at
                        // this point, so cancelling the prompt keeps the previous model.
                        d.dismiss();
                        new AlertDialog.Builder(this, R.style.RetroDialog)
                            .setTitle("下载本地模型")
                            .setMessage("本地模型约 16MB，下载后完全离线识别、不用等服务器。现在下载？")
                            .setPositiveButton("下载", (dd, ww) -> downloadLocalModel(modelId, val))
                            .setNegativeButton("取消", null)
                            .show();
                        return;
                    }
                    saveSubtitleModel(val);
                    Toast.makeText(this, "已切换本地字幕识别模型", Toast.LENGTH_SHORT).show();
                } else {
                    saveSubtitleModel(val);
                    Toast.makeText(this, "已切换字幕识别模型", Toast.LENGTH_SHORT).show();
                }
                d.dismiss();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void saveSubtitleModel(String val) {
        prefs.edit().putString(KEY_SUBTITLE_MODEL, val).apply();
        // 选中项与显示只随保存变化，取消或下载失败时保持原模型
        subtitleModelIdx = Arrays.asList(SUBTITLE_MODEL_VALS).indexOf(val);
        tvSubtitleModel.setText(SUBTITLE_MODEL_LABELS[subtitleModelIdx]);
    }

    private boolean isLocalModel(String modelId) {
        for (String val : SUBTITLE_MODEL_VALS) {
            if (("local:" + modelId).equals(val)) return true;
        }
        return false;
    }

    /** 检查本地模型文件是否就绪 */
    private boolean localModelReady(String modelId) {
        // Maps a model id to its row in LOCAL_MODEL_FILES; an id with no row counts as not ready.
        int idx = -1;
        if ("ocr_ppocrv4_ch".equals(modelId)) idx = 0;
        else if ("ocr_ppocrv4_en".equals(modelId)) idx = 1;
        if (idx < 0) return false;
        File dir = new File(LOCAL_MODELS_ROOT, modelId);
        for (String f : LOCAL_MODEL_FILES[idx]) {
            File file = new File(dir, f);
            // A file under 1024 bytes counts as missing, so an empty or cut-short leftover
            // triggers a new download.
            if (!file.exists() || file.length() < 1024) return false;
        }
        return true;
    }

    /** 从服务器下载本地模型所有文件 */
    private void downloadLocalModel(String modelId, String savedVal) {
        // Chooses the file list by id, using row 1 for any id other than "ocr_ppocrv4_ch".
        int idx = "ocr_ppocrv4_ch".equals(modelId) ? 0 : 1;
        String[] files = LOCAL_MODEL_FILES[idx];

        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("下载本地模型");
        pd.setMessage("准备下载...");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress counts whole files, not bytes. With four files, each finished file moves the
        // bar one step of four.
        pd.setMax(files.length);
        // Not cancelable, so the dialog stays up until the thread dismisses it on success or
        // failure.
        pd.setCancelable(false);
        pd.show();

        // Network and file work run on this thread. Dialog updates, toasts and the preference
        // write are posted back through runOnUiThread.
        new Thread(() -> {
            try {
                File dir = new File(LOCAL_MODELS_ROOT, modelId);
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new Exception("无法创建模型目录");
                }
                int done = 0;
                for (String f : files) {
                    // f is fixed for each loop pass, so each posted message names the file
                    // currently being fetched.
                    runOnUiThread(() -> pd.setMessage("正在下载 " + f + " ..."));
                    HttpURLConnection c = (HttpURLConnection)
                        new URL(MODELS_API_BASE + "?model=" + modelId + "&file=" + f).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(120000);
                    c.connect();
                    int responseCode = c.getResponseCode();
                    // Any status other than 200 stops the whole loop. Files already written stay
                    // on disk and are checked again by size in localModelReady.
                    if (responseCode != 200) {
                        throw new Exception(f + " 下载失败(" + responseCode + ")");
                    }
                    InputStream is = c.getInputStream();
                    FileOutputStream fos = new FileOutputStream(new File(dir, f));
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = is.read(buf)) != -1) fos.write(buf, 0, n);
                    fos.close();
                    is.close();
                    c.disconnect();
                    done++;
                    // A fresh final copy is needed because the lambda cannot capture the changing
                    // counter done.
                    int p = done;
                    runOnUiThread(() -> pd.setProgress(p));
                }
                // Reached only after every file has been written, so the model switches only when
                // the full set has downloaded.
                runOnUiThread(() -> {
                    pd.dismiss();
                    saveSubtitleModel(savedVal);
                    Toast.makeText(this, "本地模型下载完成，已切换", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    pd.dismiss();
                    // The exception message becomes the toast text, e.g. a 404 on rec.onnx shows
                    // "rec.onnx 下载失败(404)".
                    Toast.makeText(this, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** 视觉模型选择 */
    private void showVisionModelDialog() {
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("识别与避障模型")
            .setSingleChoiceItems(VISION_MODEL_LABELS, visionModelIdx, (d, which) -> {
                // Unlike the subtitle dialog, there is no availability check here. Index, label
                // and stored value update together before the dialog closes.
                visionModelIdx = which;
                tvVisionModel.setText(VISION_MODEL_LABELS[which]);
                prefs.edit().putString(KEY_VISION_MODEL, VISION_MODEL_VALS[which]).apply();
                Toast.makeText(this, "已切换识别与避障模型", Toast.LENGTH_SHORT).show();
                d.dismiss();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** AI 对话模型选择 */
    private void showChatModelDialog() {
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("AI 对话模型")
            .setSingleChoiceItems(CHAT_MODEL_LABELS, chatModelIdx, (d, which) -> {
                // Same pattern as the vision dialog. The stored string comes from CHAT_MODEL_VALS
                // at the tapped index.
                chatModelIdx = which;
                tvChatModel.setText(CHAT_MODEL_LABELS[which]);
                prefs.edit().putString(KEY_CHAT_MODEL, CHAT_MODEL_VALS[which]).apply();
                Toast.makeText(this, "已切换 AI 对话模型", Toast.LENGTH_SHORT).show();
                d.dismiss();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 导航地图供应商选择 */
    private void showNavMapDialog() {
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("导航地图")
            .setSingleChoiceItems(NAV_MAP_LABELS, navMapIdx, (d, which) -> {
                // Stores the provider key such as "amap", not the label shown in the list.
                navMapIdx = which;
                tvNavMap.setText(NAV_MAP_LABELS[which]);
                prefs.edit().putString(KEY_NAV_MAP, NAV_MAP_VALS[which]).apply();
                Toast.makeText(this, "已切换导航地图", Toast.LENGTH_SHORT).show();
                d.dismiss();
            })
            .setNegativeButton("取消", null)
            .show();
    }
}
