/*
 * Robolectric tests for the settings hub and the screens it opens, each run against a
 * StandInServer started in the same process. setUp clears the singleton instances of
 * AppVoiceManager and PluginManager and puts the server's URL in the toolbox.models system
 * property; the download URL checks show that network calls then reach this server. tearDown stops
 * it. Screens are clicked as a user would and checked through shadows of intents, dialogs, toasts,
 * preferences, the clipboard, DownloadManager, TTS and audio, with waitFor used for background
 * work and idle for posted work.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.waitFor;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cyderel.toolbox.plugin.PluginManager;
import com.cyderel.toolbox.voiceassist.AppVoiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings hub: update check, about, permissions, voice, voice assistant and model screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    /**
     * A fresh application for each test; its shared preferences hold the values the screens read
     * and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown; the update-check test also stops it partway
     * through to force a network failure.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The managers keep a static instance field that outlives a single test, so it is set to
        // null by reflection before each test; renaming that field makes this setup throw
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{AppVoiceManager.class, PluginManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // A new server is started for every test, and its URL goes into the system property before
        // any screen is set up.
        server = StandInServer.startInProcess();
        System.setProperty("toolbox.models", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeEntryOpensTheHubWhoseEntriesOpenTheirScreens() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        withText(home.getWindow().getDecorView(), "设置").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A stored account makes the hub show the phone number with its middle four digits masked,
        // keeping the first three and the last four.
        app.getSharedPreferences("retrobox_account", Context.MODE_PRIVATE).edit()
                .putLong("user_id", 5).putString("phone", "12345678901").apply();
        Activity hub = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("123****8901", ((TextView) hub.findViewById(R.id.tv_account_status)).getText().toString());
        assertEquals("v1.0.1", ((TextView) hub.findViewById(R.id.tv_version)).getText().toString());
        // With no plugin installed, the desktop row stays hidden and the plugin area shows only
        // its placeholder text.
        assertEquals(View.GONE, hub.findViewById(R.id.btn_desktop_settings).getVisibility());
        assertEquals("暂无插件", texts(hub.findViewById(R.id.plugin_settings_container)));
        // ids and screens are parallel arrays: entry i is clicked and must start screens[i], so
        // both must keep the same length and order.
        int[] ids = {R.id.btn_transfer_settings, R.id.btn_remote_control_settings, R.id.btn_voice_settings,
                R.id.btn_voice_assistant_settings, R.id.btn_model_settings, R.id.btn_about, R.id.btn_developer_settings,
                R.id.btn_backup_settings, R.id.btn_plugin_settings, R.id.btn_member_account,
                R.id.btn_permission_settings, R.id.btn_lock_screen_settings};
        Class<?>[] screens = {TransferSettingsActivity.class, RemoteSettingsActivity.class, VoiceSettingsActivity.class,
                VoiceAssistantSettingsActivity.class, ModelSettingsActivity.class, AboutActivity.class,
                DeveloperSettingsActivity.class, BackupSettingsActivity.class, PluginSettingsActivity.class,
                AccountActivity.class, PermissionSettingsActivity.class, LockScreenSettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            hub.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Builds an in-memory zip with a single plugin.json entry and installs it; the try block
     * closes the zip before its bytes are read, because closing writes the central directory,
     * without which the archive is incomplete.
     */
    private void installPlugin(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        PluginManager.getInstance(app).installPlugin(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void pluginRowsAndTheDesktopRowOpenThePluginsDetails() throws Exception {
        // A minimal manifest whose id matches the desktop plugin, which makes the hub show the
        // desktop row as well as a plugin row.
        installPlugin("{\"id\":\"com.lexiang.desktop\",\"name\":\"乐享桌面\",\"version\":\"2.0.1\",\"compatibility\":{}}");
        Activity hub = Robolectric.setupActivity(SettingsActivity.class);
        ViewGroup rows = hub.findViewById(R.id.plugin_settings_container);
        // The first row lists name, status and version. Clicking it passes the plugin id, and the
        // desktop row opens PluginDetailActivity with the same id.
        assertEquals("⚙️ 乐享桌面\n状态: 已启用  |  版本 2.0.1", texts(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();
        assertEquals("com.lexiang.desktop", shadowOf(hub).getNextStartedActivity().getStringExtra("plugin_id"));
        hub.findViewById(R.id.btn_desktop_settings).performClick();
        Intent detail = shadowOf(hub).getNextStartedActivity();
        assertEquals(PluginDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.lexiang.desktop", detail.getStringExtra("plugin_id"));
    }

    @Test
    public void desktopRowOpensTheApkPluginsSettingsScreenInItsOwnPackage() throws Exception {
        // Pairs of configured settings activity and expected class: a fully qualified name is used
        // as given, and a bare name is prefixed with the plugin id's package; in both cases the
        // component's package is the plugin id.
        String[][] given = {{"com.lexiang.desktop.ui.DesktopSettingsActivity", "com.lexiang.desktop.ui.DesktopSettingsActivity"},
                {"DesktopSettingsActivity", "com.lexiang.desktop.DesktopSettingsActivity"}};
        for (String[] g : given) {
            // Each pass reinstalls the same plugin id with a different settingsActivity default,
            // then opens a new hub so the new manifest is read.
            installPlugin("{\"id\":\"com.lexiang.desktop\",\"name\":\"乐享桌面\",\"version\":\"2.0.1\",\"type\":\"apk\","
                    + "\"compatibility\":{},\"settings\":[{\"id\":\"settingsActivity\",\"defaultValue\":\"" + g[0] + "\"}]}");
            Activity hub = Robolectric.setupActivity(SettingsActivity.class);
            hub.findViewById(R.id.btn_desktop_settings).performClick();
            assertEquals(new ComponentName("com.lexiang.desktop", g[1]), shadowOf(hub).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void joinQQGroupFallsBackToADialogThatCopiesTheGroupNumber() {
        // Makes starting an intent that no activity resolves fail, which drives the hub to its
        // fallback dialog.
        shadowOf(app).checkActivities(true);
        Activity hub = Robolectric.setupActivity(SettingsActivity.class);
        TextView row = hub.findViewById(R.id.btn_check_update);
        assertEquals("添加QQ群", row.getText().toString());
        row.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button copies the group number to the clipboard once posted work
        // runs.
        idle();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void checkUpdateShowsTheNoticeAndTheNewVersionAndHandsItToDownloadManager() throws Exception {
        Activity hub = Robolectric.setupActivity(SettingsActivity.class);
        // The toast shows at once while the check runs in the background; waitFor holds until two
        // dialogs are shown, the notice first and the update dialog last.
        hub.findViewById(R.id.btn_check_update_now).performClick();
        assertEquals("正在检查更新...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("本周六 22:00 至 23:00 暂停服务", message(ShadowDialog.getShownDialogs().get(0)));
        androidx.appcompat.app.AlertDialog update = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(update).startsWith("发现新版本：v1.1.0\n当前版本：v1.0.1\n\n更新日志：\n- 新增语音助手设置"));
        // On this dialog the negative button is the one that hands the server's download URL to
        // DownloadManager.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(server.url() + "/api/app/download", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    /**
     * Reads the text of a dialog's standard message view.
     */
    private static String message(android.app.Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void updateCheckReadsTheServersAnswerAndReportsANetworkFailure() throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        // Result and error both land in one reference, so the wait ends on whichever arrives
        // first, and the stored type tells which one it was.
        UpdateChecker.Callback callback = new UpdateChecker.Callback() {
            @Override public void onResult(UpdateChecker.CheckResult result) { got.set(result); }
            @Override public void onError(String error) { got.set(error); }
        };
        UpdateChecker.check(app, callback);
        waitFor(() -> got.get() != null);
        UpdateChecker.CheckResult r = (UpdateChecker.CheckResult) got.get();
        assertTrue(r.hasUpdate);
        assertEquals("1.1.0", r.latestVersion);
        assertEquals(2, r.latestVersionCode);
        assertEquals(server.url() + "/api/app/download", r.downloadUrl);
        assertEquals("- 新增语音助手设置\n- 修复文件互传断线", r.changes);
        assertTrue(r.hasNotice);
        assertEquals("服务器维护", r.noticeTitle);

        // With the server stopped, the same call must end in onError with the network failure
        // text; got is cleared first so the wait does not pass on the old result.
        server.stop();
        got.set(null);
        UpdateChecker.check(app, callback);
        waitFor(() -> got.get() != null);
        assertEquals("网络连接失败，请稍后再试", got.get());
    }

    @Test
    public void aboutShowsNameVersionCopyrightAndAgreement() {
        String text = texts(Robolectric.setupActivity(AboutActivity.class).getWindow().getDecorView());
        assertTrue(text.contains("乐享工具箱\n版本 v1.0.1"));
        assertTrue(text.contains("版权信息\n版权所有 © 乐享工具箱"));
        assertTrue(text.contains("用户协议\n1. "));
    }

    @Test
    public void permissionsShowWhetherGrantedAndAskForOne() {
        Activity a = Robolectric.setupActivity(PermissionSettingsActivity.class);
        View root = a.getWindow().getDecorView();
        // Each row's text holds the permission name and its status; clicking an ungranted row
        // requests just that permission.
        withText(root, "ACCESS_FINE_LOCATION\n未授予，点击申请").performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // Robolectric neither grants permissions nor calls back on its own, so the test grants the
        // permission and delivers the result with request code 1, after which the row changes its
        // label and text colour.
        shadowOf(app).grantPermissions(asked);
        a.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0xFF4CAF50, ((TextView) withText(root, "ACCESS_FINE_LOCATION\n已授予")).getCurrentTextColor());
    }

    @Test
    public void voiceHubOpensTheLexiangVoiceWhichSavesAndSpeaks() throws Exception {
        Activity hub = Robolectric.setupActivity(VoiceSettingsActivity.class);
        // The hub's main voice entry must open MainVoiceSettingsActivity.
        withText(hub.getWindow().getDecorView(), "乐享语音参数").performClick();
        assertEquals(MainVoiceSettingsActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // Counts the bytes written to any AudioTrack, which proves the preview produced sound and
        // did not only save a setting.
        AtomicInteger audio = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audio.addAndGet(data.length));
        ActivityController<MainVoiceSettingsActivity> c = Robolectric.buildActivity(MainVoiceSettingsActivity.class).setup();
        Activity voice = c.get();
        // The default volume shows as 80%; moving the speed bar to 70 and previewing stores 70
        // under the speed key.
        assertEquals("80%", ((TextView) voice.findViewById(R.id.tv_volume_val)).getText().toString());
        ((SeekBar) voice.findViewById(R.id.seek_speed)).setProgress(70);
        voice.findViewById(R.id.btn_preview).performClick();
        assertEquals(70, app.getSharedPreferences("reader_settings", Context.MODE_PRIVATE).getInt("teldelin_speed", 0));
        waitFor(() -> audio.get() > 0);
        // Takes the screen through pause, stop and destroy once audio has been seen.
        c.pause().stop().destroy();
    }

    @Test
    public void voiceHubOpensAChannelWhichSavesItsEngineAndPreviews() {
        Activity hub = Robolectric.setupActivity(VoiceSettingsActivity.class);
        withText(hub.getWindow().getDecorView(), "来电报号语音").performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // The channel screen is chosen by the channel extra, and starting it with the same intent
        // shows that channel's title.
        assertEquals("incoming_call", intent.getStringExtra("channel"));

        Activity channel = Robolectric.buildActivity(VoiceChannelSettingsActivity.class, intent).setup().get();
        assertEquals("来电报号语音", ((TextView) channel.findViewById(R.id.tv_vc_title)).getText().toString());
        assertEquals("80%", ((TextView) channel.findViewById(R.id.tv_vc_volume_val_lx)).getText().toString());
        ((RadioButton) channel.findViewById(R.id.rb_vcsystem)).setChecked(true);
        // Choosing the system engine shows its section and saves engine=system in that channel's
        // own preferences file.
        assertEquals(View.VISIBLE, channel.findViewById(R.id.section_vcsystem).getVisibility());
        assertEquals("system", app.getSharedPreferences("voice_incoming_call", Context.MODE_PRIVATE).getString("engine", null));
        ((SeekBar) channel.findViewById(R.id.seek_vc_volume_sys)).setProgress(30);
        // With the system volume bar at 30 the preview passes 0.3 as the TTS volume; onInit is
        // called by hand because the shadow never initialises.
        channel.findViewById(R.id.btn_vc_preview).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("您好，来电号码是13812345678，归属地北京。", tts.getLastSpokenText());
        assertEquals(0.3f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
        idle(); // the engine reports the preview done
        assertEquals("收听示例", Views.text(channel, R.id.btn_vc_preview));
    }

    @Test
    public void voiceAssistantSettingsAreKeptWhereAppVoiceManagerReadsThem() {
        // Controls are found by their visible labels. Vibration feedback is switched off and back
        // on so that a change is made, and the wake word field is found by its current text.
        ActivityController<VoiceAssistantSettingsActivity> c = Robolectric.buildActivity(VoiceAssistantSettingsActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        ((Switch) withText(root, "语音唤醒")).setChecked(true);
        ((RadioButton) withText(root, "系统语音")).setChecked(true);
        ((Switch) withText(root, "震动反馈")).setChecked(false);
        ((Switch) withText(root, "震动反馈")).setChecked(true);
        ((EditText) withText(root, "小乐小乐")).setText("你好小乐");
        // Pausing the screen saves the choices, and AppVoiceManager must then read the same values
        // back.
        c.pause();
        AppVoiceManager voice = AppVoiceManager.get(app);
        assertTrue(voice.isWakeEnabled());
        assertEquals("system", voice.getSpeechEngine());
        assertEquals("你好小乐", voice.getWakeWord());
        // The vibrator's last pattern must be {0, 50}.
        assertArrayEquals(new long[]{0, 50}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void modelSettingsDownloadTheLocalModelAndSaveChoices() throws Exception {
        // A stored OCR model that the screen does not offer is replaced with the screen's default
        // as soon as the screen opens.
        SharedPreferences prefs = app.getSharedPreferences("retrobox_media", Context.MODE_PRIVATE);
        prefs.edit().putString("subtitle_ocr_model", "retired/model").apply();
        Activity a = Robolectric.setupActivity(ModelSettingsActivity.class);
        assertEquals("nex-agi/Nex-N2-Pro", prefs.getString("subtitle_ocr_model", null));
        // Item 2 of the chat model list is saved as the chat model.
        a.findViewById(R.id.row_chat_model).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Pro/deepseek-ai/DeepSeek-R1", prefs.getString("chat_model", null));

        // Confirming the download fetches the local model from the server and switches the OCR
        // setting to the local: entry; each of the four files must then match the server's data
        // byte for byte.
        pickLocalModel(a);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "本地模型下载完成，已切换".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("local:ocr_ppocrv4_ch", prefs.getString("subtitle_ocr_model", null));
        for (String f : new String[]{"det.onnx", "rec.onnx", "cls.onnx", "keys.txt"}) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/models/ocr_ppocrv4_ch", f)),
                    Files.readAllBytes(new File(modelDir(), f).toPath()));
        }
    }

    @Test
    public void localModelIsReadyOnlyWhenEveryFileHasAtLeast1024Bytes() throws Exception {
        // Three files get 1024 bytes and keys.txt gets 1023, one byte short, so the dialog still
        // offers the download; once every file has 1024 bytes, picking the model switches at once
        // with a toast.
        modelDir().mkdirs();
        for (String f : new String[]{"det.onnx", "rec.onnx", "cls.onnx", "keys.txt"}) {
            Files.write(new File(modelDir(), f).toPath(), new byte[f.equals("keys.txt") ? 1023 : 1024]);
        }
        Activity a = Robolectric.setupActivity(ModelSettingsActivity.class);
        pickLocalModel(a);
        assertEquals("下载", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());

        Files.write(new File(modelDir(), "keys.txt").toPath(), new byte[1024]);
        pickLocalModel(a);
        assertEquals("已切换本地字幕识别模型", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The external storage folder that holds the local model's four files.
     */
    private static File modelDir() {
        return new File(Environment.getExternalStorageDirectory(), "乐享工具箱/models/ocr_ppocrv4_ch");
    }

    /**
     * Opens the subtitle model chooser, takes item 1, and flushes posted work so that the dialog
     * or toast that follows is visible.
     */
    private static void pickLocalModel(Activity a) {
        a.findViewById(R.id.row_subtitle_model).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
    }
}
