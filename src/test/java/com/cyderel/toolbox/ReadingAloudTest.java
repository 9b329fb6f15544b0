/*
 * Tests reading a document aloud in DocumentReaderActivity, its per-document settings kept by
 * ReaderDbHelper and edited in ReaderSettingsActivity, and LexiangTtsEngine, which writes audio to
 * an AudioTrack. The system voice is Robolectric's TextToSpeech shadow: systemEngineReady fires
 * its init listener with SUCCESS, and its spoken text list shows what was read. The other voice is
 * observed through ShadowAudioTrack's data listener, which adds every written byte to audioBytes.
 * setUp resets ReaderDbHelper's singleton so each test starts with an empty document table, and
 * makes Locale.CHINA available to the shadow.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.text;
import static com.cyderel.toolbox.Views.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;

import com.teldelin.voice.LexiangTtsEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Reading aloud: the document reader, its settings and the Lexiang voice (through stubs/tts). */
@RunWith(RobolectricTestRunner.class)
public class ReadingAloudTest {

    private static final String P1 = "第一段：春眠不觉晓", P2 = "第二段：处处闻啼鸟", P3 = "第三段：夜来风雨声";
    /**
     * Blank lines separate the three paragraphs, so segment mode yields exactly three segments, P1
     * to P3.
     */
    private static final String TEXT = P1 + "\n\n" + P2 + "\n\n" + P3;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The reader and its settings screen keep the voice choice, its speed and voice name, and the
     * fallback flag here.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
    private ReaderDbHelper db;
    private final AtomicInteger audioBytes = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The helper's static instance is nulled so getInstance opens a fresh database for this
        // test.
        Field instance = ReaderDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = ReaderDbHelper.getInstance(context);
        // Lets the shadow TextToSpeech report Locale.CHINA as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Counts the bytes written to any AudioTrack, so tests can tell that LexiangTtsEngine
        // actually produced audio.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
    }

    @Test
    public void paragraphsSplitOnBlankLinesAndJoinTheirLines() {
        // Traced: ' 甲' and '乙' join into one paragraph, trimmed and separated by a space. The
        // empty line and the line holding only a space both end that paragraph, and '丙' forms the
        // second. CRLF endings are accepted, and null gives an empty array.
        assertArrayEquals(new String[]{"甲 乙", "丙"}, ReaderTtsManager.splitParagraphs(" 甲\r\n乙\r\n\r\n \n丙\n"));
        assertEquals(0, ReaderTtsManager.splitParagraphs(null).length);
    }

    @Test
    public void readerReadsWithTheSystemEngineAndKeepsViewAndPlacePerDocument() {
        DocumentReaderActivity reader = openReader(new Intent().putExtra("title", "春晓").putExtra("content", TEXT));
        ShadowTextToSpeech tts = systemEngineReady();

        // The segment tab lays out one child per paragraph. Listening opens the bottom sheet and
        // begins at P1.
        reader.findViewById(R.id.tv_tab_segment).performClick();
        assertEquals(3, ((LinearLayout) reader.findViewById(R.id.content_container)).getChildCount());
        reader.findViewById(R.id.btn_listen).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bottom_sheet).getVisibility());
        // Next speaks P2, previous speaks P1, pause stops the engine, and play restarts the
        // current paragraph. The spoken list is therefore P1, P2, P1, P1, with the counter at 1 /
        // 3.
        reader.findViewById(R.id.btn_next_segment).performClick();
        reader.findViewById(R.id.btn_prev_segment).performClick();
        reader.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(tts.isStopped());
        reader.findViewById(R.id.btn_play_pause).performClick();
        assertEquals(Arrays.asList(P1, P2, P1, P1), tts.getSpokenTextList());
        assertEquals("1 / 3", text(reader, R.id.tv_segment_info));

        // The directory labels entries with 1-based numbers, so item 2 is 第3段. Choosing it speaks
        // P3 at once.
        reader.findViewById(R.id.btn_directory).performClick();
        AlertDialog directory = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("第3段：" + P3, shadowOf(directory).getItems()[2].toString());
        shadowOf(directory).clickOnItem(2);
        assertEquals(P3, tts.getLastSpokenText());

        // Asking again for the document titled 春晓 finds the row the reader created, which recorded
        // segment 2 as the last one read. Reopening by doc_id restores the segment tab, index 1,
        // with its three paragraphs.
        long docId = db.getOrCreateDocSetting(0, "春晓");
        assertEquals(2, db.getDocSetting(docId).lastSegment);
        DocumentReaderActivity again = openReader(new Intent().putExtra("doc_id", docId).putExtra("content", TEXT));
        assertEquals(1, ((TabHost) again.findViewById(R.id.tab_host)).getCurrentTab());
        assertEquals(3, ((LinearLayout) again.findViewById(R.id.content_container)).getChildCount());
    }

    @Test
    public void readerReadsEveryParagraphWithTheLexiangVoice() throws Exception {
        // The other voice is preferred and the document is set to segment mode before opening, so
        // listening goes through LexiangTtsEngine one paragraph at a time.
        prefs.edit().putBoolean("use_teldelin_voice", true).apply();
        long docId = db.getOrCreateDocSetting(0, "春晓");
        db.updateBrowseMode(docId, "分段");
        DocumentReaderActivity reader = openReader(new Intent().putExtra("doc_id", docId).putExtra("content", TEXT));
        // The counter as each paragraph's audio arrives, read on the UI thread after the
        // paragraph's onStart, which the engine posts before it writes audio.
        List<String> counters = new CopyOnWriteArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> main.post(() -> {
            String counter = text(reader, R.id.tv_segment_info);
            // A paragraph's audio arrives in many chunks, so only changes of the counter are
            // recorded, and each paragraph appears once in order.
            if (counters.isEmpty() || !counters.get(counters.size() - 1).equals(counter)) counters.add(counter);
        }));

        reader.findViewById(R.id.btn_listen).performClick();
        // Reading ends with the counter at 3 / 3 and the listen button grey again.
        waitFor(() -> "3 / 3".equals(text(reader, R.id.tv_segment_info))
                && ((ColorDrawable) reader.findViewById(R.id.btn_listen).getBackground()).getColor() == 0xFF555555);
        assertEquals(Arrays.asList("1 / 3", "2 / 3", "3 / 3"), counters);
        assertTrue(audioBytes.get() > 0);
        // The system engine spoke nothing, so all three paragraphs were voiced by
        // LexiangTtsEngine.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    @Test
    public void lexiangVoiceSpeaksIntoTheAudioTrackAndAStoppedUtteranceEndsSilently() throws Exception {
        // initAsync answers through the callback with onReady or with onError carrying a message.
        // Both land in events, and speaking waits for ready.
        LexiangTtsEngine engine = new LexiangTtsEngine(context);
        List<String> events = new CopyOnWriteArrayList<>();
        engine.initAsync(new LexiangTtsEngine.InitCallback() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onError(String msg) { events.add(msg); }
        });
        waitFor(() -> events.contains("ready"));

        // A short sentence must reach done and write some audio.
        engine.speak("你好，世界。", record("A", events));
        waitFor(() -> events.contains("A done"));
        assertTrue(audioBytes.get() > 0);

        // As next, prev and pause do: stop a long utterance while it speaks, then speak again.
        engine.speak(TEXT + TEXT + TEXT + TEXT + TEXT + TEXT, record("B", events));
        // Waits up to 400 rounds of 25 ms, ten seconds in all, for speech to begin. stop then
        // interrupts an utterance that is in progress.
        for (int i = 0; i < 400 && !engine.isSpeaking(); i++) Thread.sleep(25);
        engine.stop();
        assertFalse(engine.isSpeaking());
        // A setter writes to the preferences the engine reads, so the next speak keeps it.
        engine.setExternalPrefs(context.getSharedPreferences("voice_1", Context.MODE_PRIVATE));
        engine.setSpeed(70);
        engine.speak("好。", record("C", events));
        assertEquals(70, engine.getSpeed());
        waitFor(() -> events.contains("C done"));
        // The interrupted utterance B reports neither done nor error, while C, spoken after it,
        // completes.
        assertFalse(events.contains("B done") || events.contains("B error"));
        engine.release();
    }

    @Test
    public void aFailedLexiangStartFallsBackToTheSystemEngineAlsoOnTheNextLaunch() throws Exception {
        // A stored value of the wrong type makes the engine's start throw.
        prefs.edit().putBoolean("use_teldelin_voice", true).putString("teldelin_speed", "快").apply();
        // Both launches must show the fallback toast, set teldelin_voice_failed and then read with
        // the system engine. The stored string speed is still there on the second launch.
        for (int launch = 0; launch < 2; launch++) {
            // The toast shadow is cleared so the wait below only sees this launch's toast.
            ShadowToast.reset();
            DocumentReaderActivity reader = openReader(new Intent().putExtra("content", TEXT));
            ShadowTextToSpeech tts = systemEngineReady();
            reader.findViewById(R.id.btn_listen).performClick();
            waitFor(() -> "乐享语音不可用\n已自动切换到系统语音".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(prefs.getBoolean("teldelin_voice_failed", false));
            // The second click speaks TEXT as one utterance in the whole view. Pause, next and
            // previous all leave the system engine stopped.
            reader.findViewById(R.id.btn_listen).performClick();
            assertEquals(TEXT, tts.getLastSpokenText());
            reader.findViewById(R.id.btn_play_pause).performClick();
            reader.findViewById(R.id.btn_next_segment).performClick();
            reader.findViewById(R.id.btn_prev_segment).performClick();
            assertTrue(tts.isStopped());
        }
    }

    @Test
    public void readerSettingsAreSavedReloadedAndUsedByTheReader() {
        long docId = db.getOrCreateDocSetting(0, "春晓");
        ActivityController<DocumentReaderActivity> open = Robolectric.buildActivity(DocumentReaderActivity.class,
                new Intent(context, DocumentReaderActivity.class).putExtra("doc_id", docId).putExtra("content", TEXT)).setup();
        DocumentReaderActivity reader = open.get();
        // The reader's TextToSpeech is kept so its progress listener can be wrapped after
        // resuming.
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech tts = systemEngineReady();
        // The reader is paused while settings are edited, as it would be under the settings
        // screen.
        open.pause();
        ReaderSettingsActivity settings = openSettings(docId);
        ((RadioButton) settings.findViewById(R.id.rb_segment)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.seek_rate)).setProgress(2);
        ((SeekBar) settings.findViewById(R.id.seek_pitch)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.seek_timer)).setProgress(1);
        // Segment mode, rate progress 2, pitch progress 4 and timer progress 1 are stored as
        // browse mode 分段, speed 0.7, pitch 0.9 and a one-minute timer.
        settings.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
        ReaderDbHelper.DocSetting saved = db.getDocSetting(docId);
        assertEquals("分段", saved.browseMode);
        assertEquals(0.7f, saved.ttsSpeed, 1e-6);
        assertEquals(0.9f, saved.ttsPitch, 1e-6);

        // A new settings screen reads the saved values back into the seek bars and the timer
        // label.
        settings = openSettings(docId);
        assertEquals(2, ((SeekBar) settings.findViewById(R.id.seek_rate)).getProgress());
        assertEquals(4, ((SeekBar) settings.findViewById(R.id.seek_pitch)).getProgress());
        assertEquals("1分钟后停止", text(settings, R.id.tv_timer_value));

        // On resume the reader picks up the saved segment mode, tab 1.
        open.resume();
        assertEquals(1, ((TabHost) reader.findViewById(R.id.tab_host)).getCurrentTab());
        // The counter is read as each paragraph ends.
        UtteranceProgressListener engine = tts.getUtteranceProgressListener();
        List<String> shown = new ArrayList<>();
        // Wraps the reader's own listener and records the counter just before passing each onDone
        // on, so each entry shows the paragraph that just finished.
        speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { engine.onStart(id); }
            @Override public void onDone(String id) { shown.add(text(reader, R.id.tv_segment_info)); engine.onDone(id); }
            @Override public void onError(String id) { engine.onError(id); }
        });
        reader.findViewById(R.id.btn_listen).performClick();
        idle();
        assertEquals(Arrays.asList(P1, P2, P3), tts.getSpokenTextList());
        assertEquals(Arrays.asList("1 / 3", "2 / 3", "3 / 3"), shown);
        // Advancing the main looper by one minute lets the one-minute timer fire, which ends
        // reading with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("定时朗读结束", ShadowToast.getTextOfLatestToast());

        // Choosing the other voice, its second voice in the spinner and rate 70 saves
        // use_teldelin_voice, the name xiaofeng and speed 70 to the shared preferences.
        settings = openSettings(docId);
        ((RadioButton) settings.findViewById(R.id.rb_teldelin)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.spinner_teldelin_voice)).setSelection(1);
        ((SeekBar) settings.findViewById(R.id.seek_rate)).setProgress(70);
        settings.findViewById(R.id.btn_save_settings).performClick();
        assertTrue(prefs.getBoolean("use_teldelin_voice", false));
        assertEquals("xiaofeng", prefs.getString("teldelin_voice_name", null));
        assertEquals(70, prefs.getInt("teldelin_speed", 0));
    }

    @Test
    public void aReaderOpenedWithTheLexiangVoiceReadsEveryParagraphWithTheSystemEngineOnceItIsSwitchedOff() {
        // The reader opens with the other voice preferred, and the preference is turned off while
        // it is paused. After resume, listening must read all three paragraphs with the system
        // engine.
        prefs.edit().putBoolean("use_teldelin_voice", true).apply();
        long docId = db.getOrCreateDocSetting(0, "春晓");
        db.updateBrowseMode(docId, "分段");
        ActivityController<DocumentReaderActivity> open = Robolectric.buildActivity(DocumentReaderActivity.class,
                new Intent(context, DocumentReaderActivity.class).putExtra("doc_id", docId).putExtra("content", TEXT)).setup();
        ShadowTextToSpeech tts = systemEngineReady();
        prefs.edit().putBoolean("use_teldelin_voice", false).apply();
        open.pause().resume();
        open.get().findViewById(R.id.btn_listen).performClick();
        idle();
        assertEquals(Arrays.asList(P1, P2, P3), tts.getSpokenTextList());
    }

    @Test
    public void theDirectoryScrollsTheWholeViewToTheParagraphWhileReadingGoesOn() {
        // Whole view: one TextView, its first paragraph 300 lines long.
        String first = String.join("\n", Collections.nCopies(300, P1));
        // The 300-line first paragraph makes the content tall, so scrolling to the third paragraph
        // gives a positive scrollY.
        DocumentReaderActivity reader = openReader(new Intent().putExtra("content", first + "\n\n" + P2 + "\n\n" + P3));
        ShadowTextToSpeech tts = systemEngineReady();
        reader.findViewById(R.id.btn_listen).performClick();
        reader.findViewById(R.id.btn_directory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Picking a paragraph from the directory while reading does not stop the engine, and the
        // single text view scrolls to that paragraph within 20 ms.
        assertFalse(tts.isStopped());
        ScrollView scroll = reader.findViewById(R.id.scroll_content);
        waitFor(Duration.ofMillis(20), () -> scroll.getScrollY() > 0);
    }

    @Test
    public void aSwitchToTheSystemEngineInSettingsListsTheEnginesAndSavesTheChosenOne() {
        // The document row names com.b.tts, so the engine spinner opens on that engine's label
        // even though the other voice was preferred.
        addEngine("com.a.tts");
        addEngine("com.b.tts");
        prefs.edit().putBoolean("use_teldelin_voice", true).apply();
        long docId = db.getOrCreateDocSetting(0, "春晓");
        db.updateTtsSetting(docId, "com.b.tts", 1.0f, 1.0f);
        ReaderSettingsActivity settings = openSettings(docId);
        ((RadioButton) settings.findViewById(R.id.rb_system_tts)).setChecked(true);
        Spinner engines = settings.findViewById(R.id.spinner_tts_engine);
        assertEquals("com.b.tts 引擎", engines.getSelectedItem());
        // Choosing position 0 and saving stores an empty engine name for the document.
        engines.setSelection(0);
        settings.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("", db.getDocSetting(docId).ttsEngine);
    }

    @Test
    public void systemEngineFallbackTriesEachInstalledEngineOnceThenStops() {
        addEngine("com.a.tts");
        addEngine("com.b.tts");
        // In each round the current engine's init fails. The manager then creates a probe
        // instance, and once the probe succeeds a new engine instance follows for a package not
        // yet tried. The loop is capped at 10 rounds.
        ReaderTtsManager manager = new ReaderTtsManager(context);
        List<String> tried = new ArrayList<>();
        // Each engine fails to start; a probe then lists the installed engines.
        for (int i = 0; i < 10; i++) {
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);
            TextToSpeech probe = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(probe).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // If no instance was created after the probe, the manager has given up, so the loop
            // ends without recording an engine.
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() == probe) break;
            tried.add(manager.getCurrentEngine());
        }
        // Each installed engine is tried exactly once, in either order, and the last error reports
        // that no engine is available.
        assertEquals(2, tried.size());
        assertEquals(new HashSet<>(Arrays.asList("com.a.tts", "com.b.tts")), new HashSet<>(tried));
        assertEquals("无可用TTS引擎", manager.getLastError());
    }

    /** An installed system TTS engine, labelled "<pkg> 引擎". */
    private void addEngine(String pkg) {
        // The shadow package manager needs both the service and an intent filter for
        // INTENT_ACTION_TTS_SERVICE with CATEGORY_DEFAULT before a service query finds the engine.
        ComponentName service = new ComponentName(pkg, pkg + ".Service");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service).nonLocalizedLabel = pkg + " 引擎";
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, filter);
    }

    private DocumentReaderActivity openReader(Intent extras) {
        // The extras choose the document, title for a new one or doc_id for a saved one, and the
        // intent is retargeted at the reader before setup runs it.
        return Robolectric.buildActivity(DocumentReaderActivity.class,
                extras.setClass(context, DocumentReaderActivity.class)).setup().get();
    }

    private ReaderSettingsActivity openSettings(long docId) {
        Intent intent = new Intent(context, ReaderSettingsActivity.class).putExtra("doc_id", docId).putExtra("title", "春晓");
        return Robolectric.buildActivity(ReaderSettingsActivity.class, intent).setup().get();
    }

    /** The system engine reports that it started. */
    private static ShadowTextToSpeech systemEngineReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * Turns engine callbacks into events tagged with the utterance name, so tests can tell which
     * utterance started, finished or failed.
     */
    private static LexiangTtsEngine.Callback record(String name, List<String> events) {
        return new LexiangTtsEngine.Callback() {
            @Override public void onStart() { events.add(name + " start"); }
            @Override public void onDone() { events.add(name + " done"); }
            @Override public void onError(String msg) { events.add(name + " error"); }
        };
    }
}
