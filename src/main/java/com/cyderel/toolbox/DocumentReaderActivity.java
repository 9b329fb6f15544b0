/*
 * Shows a document's text in a reader screen with a whole-text tab and a per-paragraph tab, and
 * reads it aloud through either the lexiangTts engine or the system ReaderTtsManager. onCreate
 * reads the voice preferences, builds the system manager as a backup and wires the views. loadData
 * then takes the text from the intent or from ReaderDbHelper chunks, splits it into paragraphs and
 * restores the saved tab. The listen button drives playback: lexiangTts is built lazily on the
 * first press, with an 8-second timeout and a fallback that switches to the system manager and
 * stores a failure flag. The two engines track position differently: lexiangTts uses
 * currentSegmentIndex in this class and chains paragraphs through its callbacks, while the system
 * manager keeps its own segment and is advanced from its onDone callback.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.voice.LexiangTtsEngine;

import java.util.List;

/**
 * 文档阅读页面 — 纯 TTS 朗读器，支持整张/分段双 Tab
 */
public class DocumentReaderActivity extends BaseActivity {

    /**
     * Intent extra keys; loadData reads the doc id, course id, title and content under these
     * names.
     */
    public static final String EXTRA_DOC_ID = "doc_id";
    public static final String EXTRA_COURSE_ID = "course_id";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    // UI
    private LinearLayout topBar;
    private ImageButton btnBack, btnListen;
    private TextView tvTitle;
    private TabHost tabHost;
    private LinearLayout contentArea;
    private ScrollView scrollView;
    private LinearLayout contentContainer;
    private ProgressBar progressBar;
    private LinearLayout bottomSheet;
    private ImageButton btnDirectory, btnPrev, btnPlayPause, btnNext, btnSettings;
    private TextView tvSegmentInfo;

    // State
    private ReaderTtsManager ttsManager;
    private LexiangTtsEngine lexiangTts; // 乐享语音引擎
    /**
     * Mirrors the teldelin_voice_failed preference; when it is true, onCreate starts with
     * useLexiangVoice off even if the user enabled it, and fallbackToSystemTts sets it again.
     */
    private volatile boolean lexiangVoiceFailed = false; // 乐享语音引擎初始化失败标记
    /**
     * True from initLexiangVoiceLazy until its callback or its timeout; toggleListen uses it to
     * refuse a second init and show a wait message.
     */
    private boolean lexiangVoiceIniting = false; // 乐享语音正在后台初始化
    /**
     * Chooses which engine the play, stop and navigation paths use; it can drop to false at
     * runtime through fallbackToSystemTts or onResume.
     */
    private boolean useLexiangVoice = false; // 是否使用乐享语音
    private Handler handler;
    /**
     * Per-document row from ReaderDbHelper holding browseMode, lastSegment, timer and speech
     * settings; it is null until loadData finds or creates it, so most reads check it first.
     */
    private ReaderDbHelper.DocSetting setting;

    /**
     * True while listening is switched on; it flips in toggleListen and is reset on pause, on
     * timer end and when lexiangTts reading completes.
     */
    private boolean listenActive = false;
    private long docId = 0;
    private long courseId = 0;
    private String docTitle = "";
    private String fullContent = "";
    /**
     * Computed once in loadData by ReaderTtsManager.splitParagraphs and shared by the directory,
     * the segmented tab and lexiangTts paragraph reading.
     */
    private String[] paragraphs;
    /**
     * Zero-based paragraph position used only for lexiangTts reading; the system manager keeps its
     * own segment counter.
     */
    private int currentSegmentIndex = 0;
    private boolean screenReaderActive = false; // 屏幕阅读器是否激活

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_document_reader);
            // Main-looper handler so engine callbacks can post their view updates to the UI
            // thread.
            handler = new Handler(Looper.getMainLooper());

            // 读取乐享语音设置
            SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);
            lexiangVoiceFailed = prefs.getBoolean("teldelin_voice_failed", false);
            // A stored failure overrides the user's choice: use=true with failed=true gives
            // useLexiangVoice false, so the system manager is used from the start.
            useLexiangVoice = prefs.getBoolean("use_teldelin_voice", false) && !lexiangVoiceFailed;

            // 初始化系统TTS（始终初始化作为备用）
            try {
                // The system manager is built even when lexiangTts is chosen, so
                // fallbackToSystemTts and onResume can switch to it.
                ttsManager = new ReaderTtsManager(this);
            } catch (Exception e) {
                Log.e("DocumentReader", "TTS init failed", e);
                ttsManager = null;
            }

            // Views must be bound before the setup methods attach listeners, and setupTabs must
            // run before loadData, which selects a tab and relies on tabHost and its change
            // listener being ready.
            bindViews();
            setupTopBar();
            setupTabs();
            setupBottomSheet();
            // 乐享语音不在此初始化，点击朗读按钮时再初始化
            if (ttsManager != null) setupTts();

            // Runs last so the title, tab and content reflect the loaded setting.
            loadData();
        } catch (Exception e) {
            // A failure anywhere in building the screen ends the activity with a short toast
            // instead of leaving a half-built page.
            Log.e("DocumentReader", "onCreate error", e);
            Toast.makeText(this, "阅读页面初始化失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar);
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_reader_title);
        btnListen = findViewById(R.id.btn_listen);
        tabHost = findViewById(R.id.tab_host);
        contentArea = findViewById(R.id.content_area);
        scrollView = findViewById(R.id.scroll_content);
        contentContainer = findViewById(R.id.content_container);
        progressBar = findViewById(R.id.progress_loading);
        bottomSheet = findViewById(R.id.bottom_sheet);
        btnDirectory = findViewById(R.id.btn_directory);
        btnPrev = findViewById(R.id.btn_prev_segment);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnNext = findViewById(R.id.btn_next_segment);
        btnSettings = findViewById(R.id.btn_reader_settings);
        tvSegmentInfo = findViewById(R.id.tv_segment_info);
    }

    private void setupTopBar() {
        btnBack.setOnClickListener(v -> finish());
        // docTitle is still empty at this point; loadData sets the real title later.
        tvTitle.setText(docTitle);

        // 朗读按钮：切换听读状态
        btnListen.setOnClickListener(v -> toggleListen());
    }

    /**
     * Gate checks run in order: start the lazy init, refuse while init runs, then require a ready
     * engine. Each of these returns without changing listenActive.
     */
    private void toggleListen() {
        try {
            // 首次点开启乐享语音：懒初始化（不阻塞开屏）
            if (useLexiangVoice && lexiangTts == null && !lexiangVoiceFailed && !lexiangVoiceIniting) {
                // The press is not lost: onReady calls toggleListen again, and by then lexiangTts
                // is initialized, so the second pass starts reading.
                initLexiangVoiceLazy();
                return; // 初始化完成后自动开始朗读
            }
            // 乐享语音正在初始化中：提示等待
            if (useLexiangVoice && lexiangVoiceIniting) {
                Toast.makeText(this, "乐享语音正在初始化，请稍候...", Toast.LENGTH_SHORT).show();
                return;
            }
            // 检查TTS引擎是否可用
            boolean ttsReady;
            // Either engine being ready is enough; lexiangTts is checked first, and the system
            // manager second.
            if (useLexiangVoice && lexiangTts != null && lexiangTts.isInitialized()) {
                ttsReady = true;
            } else if (ttsManager != null && ttsManager.isReady()) {
                ttsReady = true;
            } else {
                ttsReady = false;
            }

            if (!ttsReady) {
                // 乐享语音正在初始化中，给提示
                if (useLexiangVoice && lexiangTts != null && !lexiangTts.isInitialized()) {
                    Toast.makeText(this, "乐享语音正在初始化，请稍候...", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (useLexiangVoice) {
                    Toast.makeText(this, "乐享语音引擎未就绪\n请检查语音数据是否完整", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "朗读引擎初始化失败", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Reached only with a ready engine; turning on shows the sheet and starts reading,
            // turning off hides it and stops.
            listenActive = !listenActive;
            updateListenButton();
            if (listenActive) {
                showBottomSheet();
                // Defaults to whole reading when setting is null or browseMode is anything other
                // than 分段.
                if (setting != null && "分段".equals(setting.browseMode)) {
                    startSegmentedRead();
                } else {
                    startWholeRead();
                }
            } else {
                hideBottomSheet();
                // 停止当前朗读
                if (useLexiangVoice && lexiangTts != null) {
                    lexiangTts.stop();
                } else if (ttsManager != null) {
                    ttsManager.stop();
                }
            }
        } catch (Throwable t) {
            Toast.makeText(this, "朗读错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("DocReader", "toggleListen crash", t);
        }
    }

    private void updateListenButton() {
        if (listenActive) {
            btnListen.setImageResource(android.R.drawable.ic_media_pause);
            btnListen.setBackgroundColor(Color.parseColor("#FF8C00")); // 橙色高亮
        } else {
            btnListen.setImageResource(android.R.drawable.ic_media_play);
            btnListen.setBackgroundColor(Color.parseColor("#555555"));
        }
    }

    private void setupTabs() {
        // 使用原生 TabHost 方式，Tab 名称我们自己控制
        tabHost.setup();

        // Tab 1: 整张
        TabHost.TabSpec spec1 = tabHost.newTabSpec("whole");
        spec1.setContent(R.id.tab_whole);
        // Empty indicators hide the TabHost's own labels; the tv_tab_whole and tv_tab_segment
        // views act as the visible tab buttons and switch by index 0 or 1.
        spec1.setIndicator(""); // 不用默认 tab 栏，我们自己控制
        tabHost.addTab(spec1);

        // Tab 2: 分段
        TabHost.TabSpec spec2 = tabHost.newTabSpec("segment");
        spec2.setContent(R.id.tab_segment);
        spec2.setIndicator("");
        tabHost.addTab(spec2);

        // 点击 Tab 切换
        TextView tabWhole = findViewById(R.id.tv_tab_whole);
        TextView tabSegment = findViewById(R.id.tv_tab_segment);

        if (tabWhole != null) tabWhole.setOnClickListener(v -> tabHost.setCurrentTab(0));
        if (tabSegment != null) tabSegment.setOnClickListener(v -> tabHost.setCurrentTab(1));

        // Tab切换监听
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // 更新 Tab 视觉状态
                TextView wholeTab = findViewById(R.id.tv_tab_whole);
                TextView segmentTab = findViewById(R.id.tv_tab_segment);
                // White marks the selected tab and grey the other.
                if (wholeTab != null)
                    wholeTab.setTextColor(tabId.equals("whole") ? 0xFFFFFFFF : 0xFF888888);
                if (segmentTab != null)
                    segmentTab.setTextColor(tabId.equals("segment") ? 0xFFFFFFFF : 0xFF888888);

                // Any tab id other than whole maps to 分段.
                String mode = tabId.equals("whole") ? "整张" : "分段";
                // The mode is written to the database at once, so onResume and the next launch
                // restore the same tab.
                if (setting != null) {
                    setting.browseMode = mode;
                    ReaderDbHelper.getInstance(DocumentReaderActivity.this)
                            .updateBrowseMode(docId, mode);
                }
                // 切换浏览Tab时始终更新内容，让用户看到分段结果
                displayContent(mode);
                // 听读模式下：切换Tab时重启朗读
                if (listenActive) {
                    // Restarts reading in the new layout: the current engine stops first, and
                    // segmented reading with lexiangTts begins again at the first paragraph
                    // because fromStart is true.
                    if (useLexiangVoice && lexiangTts != null) {
                        lexiangTts.stop();
                    } else if (ttsManager != null) {
                        ttsManager.stop();
                    }
                    if (mode.equals("分段")) {
                        startSegmentedRead(true);
                    } else {
                        startWholeRead();
                    }
                }
            }
        });
    }

    private void setupBottomSheet() {
        btnDirectory.setOnClickListener(v -> showDirectory());
        btnSettings.setOnClickListener(v -> openSettings());
        // With lexiangTts, stepping back is done here on currentSegmentIndex and does nothing at
        // index 0; with the system manager the step is delegated to prevSegment.
        btnPrev.setOnClickListener(v -> {
            if (useLexiangVoice) {
                if (currentSegmentIndex > 0) {
                    lexiangTts.stop();
                    currentSegmentIndex--;
                    speakCurrentSegment();
                    updateSegmentInfo();
                }
            } else if (ttsManager != null) {
                ttsManager.prevSegment();
                updateSegmentInfo();
            }
        });

        // With lexiangTts there is no pause: a press while speaking stops, and the next press
        // calls speakCurrentSegment, which speaks the paragraph at currentSegmentIndex from its
        // start.
        btnPlayPause.setOnClickListener(v -> {
            if (useLexiangVoice) {
                if (lexiangTts != null && lexiangTts.isSpeaking()) {
                    lexiangTts.stop();
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    // After a full read the index equals paragraphs.length, so it wraps to 0 and
                    // playback starts over; for example, 5 paragraphs read through leave the index
                    // at 5.
                    if (currentSegmentIndex >= paragraphs.length) {
                        currentSegmentIndex = 0;
                    }
                    speakCurrentSegment();
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                }
            } else {
                if (ttsManager == null) {
                    Toast.makeText(this, "TTS不可用", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The system manager has three cases here: playing pauses, paused resumes, and
                // anything else starts a new read in the current tab's mode.
                if (ttsManager.isPlaying()) {
                    ttsManager.pause();
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                } else if (ttsManager.isPaused()) {
                    ttsManager.resume();
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    // 根据当前Tab决定朗读模式
                    if (setting != null && "分段".equals(setting.browseMode)) {
                        startSegmentedRead();
                    } else {
                        startWholeRead();
                    }
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        });

        btnNext.setOnClickListener(v -> {
            if (useLexiangVoice) {
                // The upper bound is length - 1, so with 5 paragraphs next stops at index 4.
                if (currentSegmentIndex < paragraphs.length - 1) {
                    lexiangTts.stop();
                    currentSegmentIndex++;
                    speakCurrentSegment();
                    updateSegmentInfo();
                }
            } else if (ttsManager != null) {
                ttsManager.nextSegment();
                updateSegmentInfo();
            }
        });

        // The sheet starts hidden and pushed down by its height; showBottomSheet slides it back to
        // 0.
        bottomSheet.setVisibility(View.GONE);
        bottomSheet.setTranslationY(bottomSheet.getHeight());
    }

    private void showBottomSheet() {
        bottomSheet.setVisibility(View.VISIBLE);
        bottomSheet.animate().translationY(0).setDuration(300).start();
        updateSegmentInfo();
    }

    private void hideBottomSheet() {
        // GONE is set only when the 300 ms slide ends, so the sheet stays visible while it
        // animates out.
        bottomSheet.animate().translationY(bottomSheet.getHeight()).setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheet.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    private void updateSegmentInfo() {
        // 分段模式：显示"当前 / 总数"
        if (setting != null && "分段".equals(setting.browseMode) && ttsManager != null) {
            // The display is 1-based: lexiangTts index 0 of 7 shows 1 / 7 with prev disabled, and
            // index 6 shows 7 / 7 with next disabled.
            int current = useLexiangVoice ? currentSegmentIndex + 1
                    : (ttsManager == null ? 0 : ttsManager.getCurrentSegment() + 1);
            int total = useLexiangVoice ? paragraphs.length
                    : (ttsManager != null ? ttsManager.getTotalSegments() : 0);
            tvSegmentInfo.setText(current + " / " + total);
            tvSegmentInfo.setVisibility(View.VISIBLE);

            // 根据位置启用/禁用上下按钮
            btnPrev.setEnabled(current > 1);
            btnNext.setEnabled(current < total);
            btnPrev.setAlpha(current > 1 ? 1f : 0.3f);
            btnNext.setAlpha(current < total ? 1f : 0.3f);
        } else {
            // 整张模式：隐藏分段信息，上下按钮变灰
            tvSegmentInfo.setVisibility(View.GONE);
            btnPrev.setEnabled(false);
            btnNext.setEnabled(false);
            btnPrev.setAlpha(0.3f);
            btnNext.setAlpha(0.3f);
        }
    }

    private void showDirectory() {
        if (paragraphs == null || paragraphs.length == 0) {
            Toast.makeText(this, "暂无目录", Toast.LENGTH_SHORT).show();
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.RetroDialog);
        builder.setTitle("目录");
        String[] items = new String[paragraphs.length];
        for (int i = 0; i < paragraphs.length; i++) {
            String preview = paragraphs[i];
            // Long paragraphs are cut for the list: a 45-character paragraph shows its first 30
            // characters plus "...".
            if (preview.length() > 30) preview = preview.substring(0, 30) + "...";
            items[i] = "第" + (i + 1) + "段：" + preview;
        }
        // Labels are 1-based while which stays 0-based, matching the paragraphs index.
        builder.setItems(items, (dialog, which) -> {
            // 分段模式停止朗读，清空旧状态，再从所选段读起；整张模式只滚动，朗读继续
            boolean segmented = setting != null && "分段".equals(setting.browseMode);
            // Only segmented mode stops reading, since jumpToSegment restarts playback there;
            // whole mode only scrolls and leaves the current speech running.
            if (segmented && useLexiangVoice && lexiangTts != null) {
                lexiangTts.stop();
            } else if (segmented && ttsManager != null) {
                ttsManager.stop();
            }
            jumpToSegment(which);
            Toast.makeText(this, "跳转到第" + (which + 1) + "段", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void jumpToSegment(int index) {
        // Missing paragraphs or an out-of-range index are ignored, so no bad index is saved as
        // progress.
        if (paragraphs == null || index < 0 || index >= paragraphs.length) return;

        // Progress is saved before playback starts, so the database holds the jump target whatever
        // the engine does next.
        saveProgress(index);

        // 根据阅读模式决定朗读策略
        if (setting != null && "分段".equals(setting.browseMode)) {
            if (useLexiangVoice && lexiangTts != null) {
                currentSegmentIndex = index;
                speakCurrentSegment();
            } else if (ttsManager != null) {
                // The system manager receives the whole array plus a start index, and the timer is
                // set again from setting.timerMinutes.
                ttsManager.playSegmentedFrom(paragraphs, index);
                ttsManager.setTimer(setting.timerMinutes);
            }
            updateSegmentInfo();
            // 用布局位置滚动到选中段落
            scrollToSegment(index);
        } else {
            // 整张模式：只滚动到对应段落。整张只有一个 TextView，按段首在全文中的位置找到所在行
            int offset = 0, para = -1;
            boolean afterBlank = true;
            // The -1 limit keeps trailing empty strings, so the summed offsets stay aligned with
            // the text.
            for (String line : fullContent.split("\n", -1)) {
                if (afterBlank && !line.trim().isEmpty() && ++para == index) break;
                afterBlank = line.trim().isEmpty();
                offset += line.length() + 1;
            }
            // In whole mode the container holds the single TextView from showTextInContainer, so
            // child 0 is the full text.
            final TextView whole = (TextView) contentContainer.getChildAt(0);
            final int start = offset;
            // Posted so the TextView has a Layout; if it is still null the scroll is skipped. The
            // target is the top of the line holding the offset, plus the view's own top.
            scrollView.post(() -> {
                android.text.Layout layout = whole.getLayout();
                if (layout != null) scrollView.smoothScrollTo(0, whole.getTop() + layout.getLineTop(layout.getLineForOffset(start)));
            });
        }
    }

    /**
     * 滚动到指定段落的 TextView（用布局位置可靠定位）
     */
    private void scrollToSegment(int segmentIndex) {
        if (contentContainer == null || contentContainer.getChildCount() == 0) return;
        // Counts TextView children to find the segmentIndex-th one. Since displaySegmented adds
        // only TextViews, this is the child at position segmentIndex, which matches the paragraph
        // index only when no paragraph was skipped as blank.
        int lineIdx = 0;
        for (int i = 0; i <= segmentIndex && lineIdx < contentContainer.getChildCount(); i++) {
            View child = contentContainer.getChildAt(lineIdx);
            if (child instanceof android.widget.TextView) {
                if (i == segmentIndex) {
                    child.requestFocus();
                    // 延迟滚动，确保布局已更新
                    scrollView.post(() -> {
                        int targetY = child.getTop();
                        scrollView.smoothScrollTo(0, targetY);
                    });
                    return;
                }
                lineIdx++;
            }
        }
    }

    private void saveProgress(int segmentIndex) {
        // Skipped when there is no setting or no valid docId; otherwise the in-memory setting and
        // the database row are updated together.
        if (setting != null && docId > 0) {
            setting.lastSegment = segmentIndex;
            ReaderDbHelper.getInstance(this).updateLastSegment(docId, segmentIndex);
        }
    }

    private void restoreProgress() {
        // Index 0 is not restored because the view already starts at the top; values at or above
        // paragraphs.length are ignored.
        if (setting != null && setting.lastSegment > 0 && setting.lastSegment < paragraphs.length) {
            scrollToSegment(setting.lastSegment);
        }
    }

    /**
     * 延迟初始化乐享语音（首次点击朗读时执行）
     */
    private void initLexiangVoiceLazy() {
        // Set before the engine is created, so a second press during init only shows the wait
        // toast.
        lexiangVoiceIniting = true;
        lexiangTts = new LexiangTtsEngine(this);
        lexiangTts.initAsync(new LexiangTtsEngine.InitCallback() {
            @Override
            public void onReady() {
                Log.i("DocumentReader", "乐享语音就绪");
                // State changes and the retried toggleListen run through runOnUiThread because
                // they touch views and fields used by the UI thread.
                runOnUiThread(() -> {
                    lexiangVoiceIniting = false;
                    lexiangVoiceFailed = false;
                    SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);
                    // Clears any stored failure so onCreate on the next launch allows lexiangTts
                    // again.
                    prefs.edit().putBoolean("teldelin_voice_failed", false).apply();
                    Toast.makeText(DocumentReaderActivity.this, "乐享语音引擎就绪", Toast.LENGTH_SHORT).show();
                    // 用户之前点了朗读，初始化好后自动开始
                    toggleListen();
                });
            }

            @Override
            public void onError(String reason) {
                Log.w("DocumentReader", "乐享语音初始化失败: " + reason);
                runOnUiThread(() -> {
                    lexiangVoiceIniting = false;
                    // Falls back without restarting reading; the user presses listen again to
                    // start with the system manager.
                    fallbackToSystemTts();
                    Toast.makeText(DocumentReaderActivity.this,
                            "乐享语音不可用\n已自动切换到系统语音",
                            Toast.LENGTH_LONG).show();
                });
            }
        });

        // 8秒超时
        handler.postDelayed(() -> {
            // Acts only if init is still pending; once onReady or onError has cleared
            // lexiangVoiceIniting it does nothing. It runs on the main handler, so runOnUiThread
            // here runs the toast directly.
            if (lexiangVoiceIniting && lexiangTts != null && !lexiangTts.isInitialized()) {
                Log.w("DocumentReader", "乐享语音初始化超时，回退系统TTS");
                lexiangVoiceIniting = false;
                fallbackToSystemTts();
                runOnUiThread(() -> Toast.makeText(this,
                        "乐享语音超时\n已自动切换到系统语音", Toast.LENGTH_LONG).show());
            }
        }, 8000);
    }

    /**
     * 乐享语音失败时回退到系统TTS
     */
    private void fallbackToSystemTts() {
        // The persisted failed flag stops onCreate's value from triggering another lazy init on
        // the next launch. use_teldelin_voice itself is left unchanged.
        lexiangVoiceFailed = true;
        // With useLexiangVoice off, every later path uses ttsManager; the engine is released and
        // the field nulled.
        useLexiangVoice = false;
        if (lexiangTts != null) {
            lexiangTts.release();
            lexiangTts = null;
        }
        SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);
        prefs.edit().putBoolean("teldelin_voice_failed", true).apply();

        // Rebuilds the system manager if the attempt in onCreate failed; callbacks and speed and
        // pitch are then applied so segment auto-advance works on the new or existing instance.
        if (ttsManager == null) {
            try {
                ttsManager = new ReaderTtsManager(this);
            } catch (Exception e) {
                Log.e("DocumentReader", "fallback TTS failed", e);
            }
        }
        if (ttsManager != null) {
            setupSystemTtsCallbacks();
            applyTtsSettings();
        }
    }

    private void setupTts() {
        if (useLexiangVoice) {
            // setupLexiangCallbacks has an empty body; lexiangTts callbacks are passed with each
            // speak call instead.
            setupLexiangCallbacks();
        }
        // 系统TTS始终作为备用，回调始终安装：onResume 关掉乐享语音后由系统TTS朗读
        setupSystemTtsCallbacks();
    }

    /**
     * 系统TTS 回调（分段自动翻页 + 按钮状态 + 错误提示）
     */
    private void setupSystemTtsCallbacks() {
        // Each callback posts to the main handler before touching views or segment state.
        ttsManager.setCallback(new ReaderTtsManager.TtsCallback() {
            @Override
            public void onStart(String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                        updateSegmentInfo();
                    }
                });
            }

            @Override
            public void onProgress(String utteranceId, int percent) {
            }

            @Override
            public void onDone(String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ids starting with "whole" come from whole reading, which has nothing to
                        // chain, so only the play icon is reset.
                        if (utteranceId.startsWith("whole")) {
                            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                        } else {
                            // 分段：播完自动跳下一段
                            if (setting != null && "分段".equals(setting.browseMode)) {
                                // Advances while another segment remains: with 5 segments, segment
                                // 3 moves to 4, while segment 4 gives 5 < 5 false and shows the
                                // play icon.
                                if (ttsManager.getCurrentSegment() + 1 < ttsManager.getTotalSegments()) {
                                    ttsManager.nextSegment();
                                } else {
                                    btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An id containing "_err_" carries an engine error code after the marker,
                        // for example "x_err_5" shows code 5 and stops; other errors skip to the
                        // next segment instead.
                        if (utteranceId != null && utteranceId.contains("_err_")) {
                            String code = utteranceId.split("_err_")[1];
                            Toast.makeText(DocumentReaderActivity.this,
                                    "TTS引擎失败(错误码:" + code + ")", Toast.LENGTH_SHORT).show();
                            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                        } else if (ttsManager != null) {
                            ttsManager.nextSegment();
                        }
                    }
                });
            }

            @Override
            public void onTimerEnd() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only UI state is reset here; no stop call is made on either engine.
                        listenActive = false;
                        updateListenButton();
                        hideBottomSheet();
                        Toast.makeText(DocumentReaderActivity.this, "定时朗读结束", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onEngineReady(java.util.List<ReaderTtsManager.TtsEngineInfo> engines) {
            }
        });
    }

    private void setupLexiangCallbacks() {
        // 乐享回调在 speak 时通过匿名回调处理
    }

    private void startWholeRead() {
        // Empty text reads nothing and leaves listenActive as toggleListen set it.
        if (fullContent == null || fullContent.isEmpty()) return;

        if (useLexiangVoice && lexiangTts != null) {
            // The whole text goes to lexiangTts in one speak call; completion or error resets the
            // listen button through onLexiangReadComplete.
            lexiangTts.speak(fullContent, new LexiangTtsEngine.Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onDone() {
                    runOnUiThread(() -> onLexiangReadComplete());
                }

                @Override
                public void onError(String msg) {
                    runOnUiThread(() -> {
                        Toast.makeText(DocumentReaderActivity.this, "朗读出错: " + msg, Toast.LENGTH_SHORT).show();
                        onLexiangReadComplete();
                    });
                }
            });
        } else if (ttsManager != null && ttsManager.isReady()) {
            ttsManager.playWhole(fullContent);
            // The timer is set after playback starts and is skipped when setting is null.
            if (setting != null) ttsManager.setTimer(setting.timerMinutes);
        }
    }

    private void startSegmentedRead() {
        startSegmentedRead(false);
    }

    /**
     * @param fromStart true=乐享语音从第一段开始读，false=从当前段续读
     */
    private void startSegmentedRead(boolean fromStart) {
        if (paragraphs == null || paragraphs.length == 0) return;

        if (useLexiangVoice && lexiangTts != null) {
            // Without fromStart, lexiangTts continues at currentSegmentIndex, so turning listen
            // off and on again resumes at the paragraph last started.
            if (fromStart) currentSegmentIndex = 0;
            speakCurrentSegment();
        } else if (ttsManager != null && ttsManager.isReady()) {
            // The system manager always gets the full array; which segment it starts from is
            // decided inside ReaderTtsManager.
            ttsManager.playSegmented(paragraphs);
            if (setting != null) ttsManager.setTimer(setting.timerMinutes);
        }
    }

    /**
     * 乐享语音按段朗读
     */
    private void speakCurrentSegment() {
        // Guards the end of the array, so a chained or direct call past the last paragraph ends
        // listening instead of indexing out of range.
        if (currentSegmentIndex >= paragraphs.length) {
            onLexiangReadComplete();
            return;
        }

        lexiangTts.speak(paragraphs[currentSegmentIndex], new LexiangTtsEngine.Callback() {
            @Override
            public void onStart() {
                runOnUiThread(() -> updateSegmentInfo());
            }

            @Override
            public void onDone() {
                // Each segment's onDone queues the next one.
                runOnUiThread(() -> {
                    // The index advances only after a paragraph finishes; with 3 paragraphs,
                    // onDone at index 2 makes it 3 and completes reading.
                    currentSegmentIndex++;
                    if (currentSegmentIndex >= paragraphs.length) {
                        onLexiangReadComplete();
                    } else {
                        speakCurrentSegment();
                    }
                });
            }

            @Override
            public void onError(String msg) {
                runOnUiThread(() -> {
                    Toast.makeText(DocumentReaderActivity.this, "朗读出错: " + msg, Toast.LENGTH_SHORT).show();
                    // An error stops the chain but keeps currentSegmentIndex and listenActive, so
                    // the next play press retries the same paragraph.
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                });
            }
        });
    }

    private void onLexiangReadComplete() {
        // Shared end state for both lexiangTts reading modes: the play icon shows and listening is
        // off, while the bottom sheet is left as it is.
        btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        listenActive = false;
        updateListenButton();
    }

    private void openSettings() {
        // onResume rereads the DocSetting row and the voice preference when this screen comes back
        // to the front.
        Intent intent = new Intent(this, ReaderSettingsActivity.class);
        intent.putExtra(ReaderSettingsActivity.EXTRA_DOC_ID, docId);
        intent.putExtra(ReaderSettingsActivity.EXTRA_TITLE, docTitle);
        startActivity(intent);
    }

    // ==================== 数据加载 ====================

    private void loadData() {
        try {
            Intent intent = getIntent();
            // docId 0 means no stored document, and the database lookups below are skipped for it.
            docId = intent.getLongExtra(EXTRA_DOC_ID, 0);
            courseId = intent.getLongExtra(EXTRA_COURSE_ID, 0);
            docTitle = intent.getStringExtra(EXTRA_TITLE);
            if (docTitle == null) docTitle = "文档阅读";
            fullContent = intent.getStringExtra(EXTRA_CONTENT);

            // Intent content takes priority; the database is read only when it is missing or
            // empty.
            if (fullContent == null || fullContent.isEmpty()) {
                if (docId > 0) {
                    ReaderDbHelper db = ReaderDbHelper.getInstance(this);
                    if (db != null) {
                        List<ReaderDbHelper.DocContent> chunks = db.getDocContent(docId);
                        if (chunks != null) {
                            StringBuilder sb = new StringBuilder();
                            for (ReaderDbHelper.DocContent chunk : chunks) {
                                // Chunks are joined with a blank line between them, for example
                                // "a" and "b" become "a\n\nb".
                                if (sb.length() > 0) sb.append("\n\n");
                                sb.append(chunk.text);
                            }
                            fullContent = sb.toString();
                        }
                    }
                }
            }
            // Null becomes empty so the later isEmpty checks and the split never receive null.
            if (fullContent == null) fullContent = "";

            // 预计算分段（展示用）
            paragraphs = ReaderTtsManager.splitParagraphs(fullContent);

            ReaderDbHelper db = ReaderDbHelper.getInstance(this);
            if (db != null && docId > 0) {
                setting = db.getDocSetting(docId);
                // Speed, pitch and engine are pushed to the system manager only while it is the
                // active engine.
                if (setting != null && !useLexiangVoice) {
                    if (ttsManager != null) {
                        ttsManager.setSpeechRate(setting.ttsSpeed);
                        ttsManager.setPitch(setting.ttsPitch);
                        if (setting.ttsEngine != null && !setting.ttsEngine.isEmpty()) {
                            ttsManager.switchEngine(setting.ttsEngine, null);
                        }
                    }
                }
            }

            if (setting == null && db != null) {
                // With no row found, one is fetched or created from courseId and title, and docId
                // takes the returned id so later saves target that row.
                docId = db.getOrCreateDocSetting(courseId, docTitle);
                setting = db.getDocSetting(docId);
            }

            // 按设置恢复浏览 Tab
            if (setting != null && "分段".equals(setting.browseMode)) {
                // Selecting the tab may fire the tab listener, which also renders content; the
                // explicit displayContent below covers the case where the tab does not change and
                // no event fires.
                tabHost.setCurrentTab(1);
            } else {
                tabHost.setCurrentTab(0);
            }
            displayContent(setting != null ? setting.browseMode : "整张");
            tvTitle.setText(docTitle);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("DocumentReader", "loadData error", e);
            // On failure, both the visible text and the text used for reading become the error
            // message.
            fullContent = "内容加载失败";
            showTextInContainer("内容加载失败");
            progressBar.setVisibility(View.GONE);
        }
    }

    private void displayContent(String mode) {
        // Empty content shows a placeholder in either mode.
        if (fullContent == null || fullContent.isEmpty()) {
            showTextInContainer("暂无内容");
            progressBar.setVisibility(View.GONE);
            contentArea.setVisibility(View.VISIBLE);
            return;
        }
        if (mode.equals("分段")) {
            displaySegmented();
        } else {
            displayWhole();
        }
        progressBar.setVisibility(View.GONE);
        contentArea.setVisibility(View.VISIBLE);
    }

    /**
     * 清空 container，创建一个 TextView 显示内容
     */
    private void showTextInContainer(String text) {
        if (contentContainer == null) return;
        // Replaces every child, so whole-text and placeholder views always leave one TextView at
        // index 0.
        contentContainer.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(18);
        tv.setLineSpacing(6, 1);
        contentContainer.addView(tv);
    }

    private void displayWhole() {
        showTextInContainer(fullContent);
    }

    private void displaySegmented() {
        if (contentContainer == null) return;
        contentContainer.removeAllViews();

        // With no paragraphs, the whole text is shown as one block.
        String[] segments = paragraphs != null && paragraphs.length > 0 ? paragraphs : new String[]{fullContent};

        for (int i = 0; i < segments.length; i++) {
            final int idx = i;
            String text = segments[i];
            // Blank paragraphs get no view, so child positions fall behind the paragraph indexes
            // after each skipped one.
            if (text == null || text.trim().isEmpty()) continue;

            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(18);
            tv.setLineSpacing(6, 1);
            tv.setContentDescription(text);
            tv.setFocusable(true);
            tv.setClickable(true);
            // idx is the paragraph index, not the child position, so a tap jumps to the matching
            // paragraph.
            tv.setOnClickListener(v -> jumpToSegment(idx));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 16 dp gap between paragraphs.
            lp.bottomMargin = dp(16);
            tv.setLayoutParams(lp);
            contentContainer.addView(tv);
        }

        // Scrolls to the saved paragraph after the views are built.
        restoreProgress();
        // Announces the rebuilt content to accessibility services.
        contentContainer.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    private int dp(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44.0 + 0.5 = 44.5, truncated to
        // 44.
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 重新读取乐享语音设置（用户可能在设置页切换了）
        SharedPreferences prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);
        // Only the use flag is reread; a change in either direction resets the engine state.
        boolean newLexiangFlag = prefs.getBoolean("use_teldelin_voice", false);
        if (newLexiangFlag && !useLexiangVoice) {
            // 从关切换到了开，用户手动开启乐享语音
            useLexiangVoice = true;
            // Turning it on clears the failure flag in memory and leaves lexiangTts null, so the
            // next listen press builds it lazily.
            lexiangVoiceFailed = false;
            lexiangTts = null; // 懒初始化
            lexiangVoiceIniting = false;
        } else if (!newLexiangFlag && useLexiangVoice) {
            // 用户关闭了乐享语音，回退系统TTS
            useLexiangVoice = false;
            // Turning it off releases lexiangTts and makes sure a system manager exists.
            if (lexiangTts != null) {
                lexiangTts.release();
                lexiangTts = null;
            }
            if (ttsManager == null) {
                try {
                    ttsManager = new ReaderTtsManager(this);
                } catch (Exception e) {
                }
            }
        }

        if (docId > 0) {
            // Rereads the row on every resume so the tab and speech settings match what is stored.
            setting = ReaderDbHelper.getInstance(this).getDocSetting(docId);
            if (setting != null) tabHost.setCurrentTab("分段".equals(setting.browseMode) ? 1 : 0);
            if (setting != null && !useLexiangVoice) {
                String targetEngine = setting.ttsEngine;
                String currentEngine = ttsManager != null ? ttsManager.getCurrentEngine() : null;
                // A null or empty target means the default engine: target "" with current "x"
                // counts as a change and switches to null, while target "a" with current "a" only
                // reapplies speed and pitch.
                boolean engineChanged = (targetEngine == null || targetEngine.isEmpty())
                        ? (currentEngine != null && !currentEngine.isEmpty())
                        : !targetEngine.equals(currentEngine);
                if (engineChanged) {
                    if (targetEngine == null || targetEngine.isEmpty()) {
                        ttsManager.switchEngine(null, null);
                    } else {
                        ttsManager.switchEngine(targetEngine, null);
                    }
                } else {
                    ttsManager.setSpeechRate(setting.ttsSpeed);
                    ttsManager.setPitch(setting.ttsPitch);
                }
            }
        }
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onPause() {
        super.onPause();
        // lexiangTts is released, not just stopped, and nulled; with useLexiangVoice still true,
        // the next listen press builds a new one.
        if (useLexiangVoice && lexiangTts != null) {
            lexiangTts.release();
            lexiangTts = null;
            lexiangVoiceIniting = false;
        } else if (ttsManager != null) {
            ttsManager.stop();
        }
        // Listening always ends on pause, so the screen comes back with the inactive button.
        listenActive = false;
        updateListenButton();
        hideBottomSheet();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both engines are released here, whichever one was active.
        if (lexiangTts != null) {
            lexiangTts.release();
            lexiangTts = null;
        }
        if (ttsManager != null) {
            ttsManager.release();
            ttsManager = null;
        }
    }

    /**
     * 应用TTS设置（速度、音调）
     */
    private void applyTtsSettings() {
        // Called after the fallback so the system manager gets the document's speed and pitch; the
        // engine choice is not applied here.
        if (ttsManager != null && setting != null) {
            ttsManager.setSpeechRate(setting.ttsSpeed);
            ttsManager.setPitch(setting.ttsPitch);
        }
    }
}
