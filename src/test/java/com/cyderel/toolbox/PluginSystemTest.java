/*
 * Exercises the plugin system through its screens and managers. The tests cover importing a
 * package in the settings screen, the checks PluginManager.installPlugin makes on plugin.json, and
 * the detail screen's settings, enable switch, action list and uninstall. They also cover a voice
 * command that runs a Lua action with scheduled tasks and a generated page, a JavaScript plugin's
 * page button, forwarding to an APK plugin's own settings activity, and the editor and developer
 * guide. Packages are assembled in memory by json, zip and install. setUp nulls the static
 * instance of PluginManager, PluginScriptEngine and VoiceAssistantPluginManager, so no test sees
 * plugins, settings or timers from another.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.first;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.waitFor;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.cyderel.toolbox.plugin.PluginManager;
import com.cyderel.toolbox.plugin.PluginScriptEngine;
import com.cyderel.toolbox.plugin.VoiceAssistantPluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginSystemTest {

    private Application app;
    private PluginManager pm;

    @Before
    public void setUp() throws Exception {
        // All three singletons are reset because tests fetch the engine and voice manager through
        // getInstance(app). If they were not reset, those objects and anything they hold would
        // carry over between tests.
        for (Class<?> c : new Class<?>[]{PluginManager.class, PluginScriptEngine.class, VoiceAssistantPluginManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        pm = PluginManager.getInstance(app);
    }

    @Test
    public void settingsScreenImportsAPackageAndListsIt() throws Exception {
        ActivityController<PluginSettingsActivity> c = Robolectric.buildActivity(PluginSettingsActivity.class).setup();
        Activity screen = c.get();
        // Before any import the list shows only the 暂无插件 placeholder.
        assertTrue(texts(root(screen)).contains("暂无插件"));

        withText(root(screen), "导入插件").performClick();
        // The import button starts a picker for a result. The test answers it with a file URI for
        // a zip whose plugin.json sits inside a demo folder rather than at the root, and the
        // success toast shows the installer still found it.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File lxp = new File(app.getCacheDir(), "demo.lxp");
        Files.write(lxp.toPath(), zip("demo/plugin.json", json("com.test.demo", "演示", "")));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(lxp)));
        assertEquals("已导入插件：演示", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the screen is what refreshes the list. The imported plugin then
        // appears as one row with its name, version and enabled state.
        c.pause().resume();
        withText(root(screen), "演示  版本 1.0.0\n已启用").performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(PluginDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.test.demo", detail.getStringExtra("plugin_id"));
    }

    @Test
    public void installRefusesBadPackagesAndMarksOfficialOnes() throws Exception {
        // Each package is refused with its own message, and nothing is left installed. The cases
        // are a missing version, a minAppVersion of 1.0.2 the app does not meet, a
        // maxAndroidVersion of 20 below the SDK level Robolectric runs, and a zip with no
        // plugin.json at all.
        assertInstallFails("plugin.json 缺少 version", zip("plugin.json", "{\"id\":\"a\",\"name\":\"a\",\"compatibility\":{}}"));
        assertInstallFails("乐享工具箱版本不符合插件要求", zip("plugin.json", json("a", "a", "")
                .replace("\"minAppVersion\":\"1.0.0\"", "\"minAppVersion\":\"1.0.2\"")));
        assertInstallFails("Android 版本不符合插件要求", zip("plugin.json", json("a", "a", "")
                .replace("\"minAndroidVersion\":21", "\"maxAndroidVersion\":20")));
        assertInstallFails("插件包中没有 plugin.json", zip("main.lua", "x"));

        // Only the package that carries the signature entry is marked official. getAllPlugins is
        // expected to list it first, even though it was installed second.
        pm.installPlugin(new ByteArrayInputStream(zip("plugin.json", json("b.third", "第三方", ""))));
        pm.installPlugin(new ByteArrayInputStream(zip("plugin.json", json("a.signed", "签名", ""),
                "signature", "LEXIANG_STUDIO_SIGNATURE_2024")));
        List<PluginManager.PluginInfo> all = pm.getAllPlugins();
        assertEquals("a.signed", all.get(0).id);
        assertTrue(all.get(0).isOfficial);
        assertFalse(all.get(1).isOfficial);
    }

    @Test
    public void detailShowsSavesTogglesAndUninstalls() throws Exception {
        // The manifest declares TTS permission, one action and three settings: a boolean
        // defaulting to true, a select over a and b defaulting to b, and free text with no type
        // defaulting to 你好.
        install("com.test.detail", "乐享助手", ",\"author\":\"开发者\",\"permissions\":{\"accessTTS\":true},"
                + "\"actions\":[{\"id\":\"hello\",\"name\":\"问候\"}],\"settings\":["
                + "{\"id\":\"loud\",\"name\":\"大声\",\"type\":\"boolean\",\"defaultValue\":\"true\"},"
                + "{\"id\":\"mode\",\"name\":\"模式\",\"type\":\"select\",\"defaultValue\":\"b\",\"options\":[\"a\",\"b\"]},"
                + "{\"id\":\"greeting\",\"name\":\"问候语\",\"defaultValue\":\"你好\"}]");
        ActivityController<PluginDetailActivity> c = Robolectric.buildActivity(PluginDetailActivity.class,
                new Intent(app, PluginDetailActivity.class).putExtra("plugin_id", "com.test.detail")).setup();
        Activity detail = c.get();
        assertEquals("[官方] 乐享助手", ((TextView) detail.findViewById(R.id.tv_plugin_name)).getText().toString());
        assertTrue(texts(detail.findViewById(R.id.plugin_compatibility_container)).contains("乐享工具箱 1.0.0 及以上"));

        ViewGroup settings = detail.findViewById(R.id.plugin_settings_container);
        // The switch starts from the boolean's default. One click stores false right away through
        // PluginScriptEngine, without any save button.
        Switch loud = first(settings, Switch.class);
        assertTrue(loud.isChecked());
        loud.performClick();
        assertEquals("false", PluginScriptEngine.getInstance(app).getPluginSetting("com.test.detail", "loud"));
        // Position 1 is option b, the select's default.
        assertEquals(1, first(settings, Spinner.class).getSelectedItemPosition());
        EditText greeting = first(settings, EditText.class);
        assertEquals("你好", greeting.getText().toString());
        assertTrue(greeting.requestFocus());
        greeting.setText("早上好");
        c.pause().resume(); // leaving the page while the field has focus keeps the text
        assertEquals("早上好", PluginScriptEngine.getInstance(app).getPluginSetting("com.test.detail", "greeting"));

        // The enable switch writes straight to PluginManager, so the next read of the list already
        // reports the plugin disabled.
        detail.findViewById(R.id.switch_enabled).performClick();
        assertFalse(pm.getAllPlugins().get(0).enabled);

        // After idle lets the click's work run, the dialog message lists each declared action as a
        // bullet line with its name.
        detail.findViewById(R.id.btn_view_activities).performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).contains("• 问候"));

        // Uninstall first shows an AndroidX AlertDialog. Only its positive button removes the
        // plugin, and doing so also finishes the detail activity.
        detail.findViewById(R.id.btn_uninstall).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pm.getAllPlugins().isEmpty());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void voiceCommandRunsActionWhosePageCallsTheScript() throws Exception {
        // Timer threads that exist before the test are recorded, so the final wait only concerns
        // timers this test started.
        Set<Thread> timers = timerThreads();
        String id = "com.test.simple_timer";
        // The action script speaks, then schedules later at 600000 ms and again at 10 ms under the
        // same name. It starts tick every 10 ms, keeping its id in tickId, and builds a page whose
        // button calls greet. tick cancels itself on its first run, so its setting is written
        // once, and later can only finish within the wait below through its 10 ms scheduling.
        install(id, "定时", ",\"actions\":[{\"id\":\"hello\",\"name\":\"问候\",\"voiceCommands\":[\"问候\"],\"script\":"
                + "\"app.speak('你好') app.scheduleTask('later', 600000) app.scheduleTask('later', 10) tickId = app.scheduleRepeatingTask(10, 'tick') "
                + "app.createView('{\\\"children\\\":[{\\\"type\\\":\\\"Button\\\",\\\"text\\\":\\\"问候\\\",\\\"onClick\\\":\\\"greet\\\"}]}')\"}],"
                + "\"settings\":[{\"id\":\"greeting\",\"name\":\"问候语\",\"defaultValue\":\"你好，插件\"}]",
                "main.lua", "function greet() app.showToast(app.getSetting('greeting')) end\n"
                + "function later() app.setSetting('later', 'done') end\n"
                + "function tick() app.cancelScheduledTask(tickId) app.setSetting('tick', 'done') end\n");

        // The phrase contains the command 问候 among other words and still matches.
        // processVoiceCommand returns true and runs the action, which speaks through TextToSpeech
        // and starts PluginScriptActivity with the plugin id.
        assertTrue(VoiceAssistantPluginManager.getInstance(app).processVoiceCommand("请问候一下"));
        idle();
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginScriptActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(id, page.getStringExtra("plugin_id"));

        SharedPreferences s = pm.getPluginSettings(id);
        // Polls up to 200 times, 10 ms apart, idling the main looper each round. That gives about
        // two seconds for the one-shot task and the repeating task to write their settings.
        for (int i = 0; i < 200 && !(s.contains("later") && s.contains("tick")); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("done", s.getString("later", null));
        assertEquals("done", s.getString("tick", null));
        waitFor(() -> timers.containsAll(timerThreads())); // fired, replaced and cancelled timers end their threads

        // The page is built from the intent the action started. Its button calls greet from
        // main.lua, which toasts the greeting setting, here still its default value.
        Activity screen = Robolectric.buildActivity(PluginScriptActivity.class, page).setup().get();
        withText(screen.findViewById(R.id.plugin_root), "问候").performClick();
        assertEquals("你好，插件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanupStopsRepeatingTasks() {
        // A repeating 10 ms task is started and cleanup is called at once. The test passes only
        // when no Timer- thread beyond the ones seen before is left running.
        Set<Thread> timers = timerThreads();
        PluginScriptEngine engine = PluginScriptEngine.getInstance(app);
        engine.scheduleRepeatingTask(10, "com.test.tick", "tick");
        engine.cleanup();
        waitFor(() -> timers.containsAll(timerThreads()));
    }

    @Test
    public void aJavaScriptPluginsPageButtonRunsItsFunction() throws Exception {
        String id = "com.test.js";
        // With type javascript the plugin's code comes from main.js. The page built by the action
        // names greet as its onClick, just as the Lua plugin does.
        install(id, "脚本", ",\"type\":\"javascript\",\"actions\":[{\"id\":\"open\",\"name\":\"打开\",\"script\":"
                + "\"app.createView('{\\\"children\\\":[{\\\"type\\\":\\\"Button\\\",\\\"text\\\":\\\"问候\\\",\\\"onClick\\\":\\\"greet\\\"}]}')\"}]",
                "main.js", "function greet() { app.showToast('你好，脚本'); }\n");
        // executePluginAction runs the action directly, without a voice command, and starts the
        // page activity whose intent the test then builds.
        pm.executePluginAction(id, "open");
        idle();
        Activity screen = Robolectric.buildActivity(PluginScriptActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        withText(screen.findViewById(R.id.plugin_root), "问候").performClick();
        idle();
        assertEquals("你好，脚本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingActivityForwardsToTheApkPluginsSettingsScreen() throws Exception {
        // An APK plugin names its settings activity in the defaultValue of a hidden setting with
        // id settingsActivity. PluginSettingActivity starts that component in the plugin's package
        // and finishes itself straight away.
        install("com.lexiang.desktop", "桌面", ",\"type\":\"apk\",\"settings\":[{\"id\":\"settingsActivity\","
                + "\"name\":\"设置\",\"type\":\"hidden\",\"defaultValue\":\"com.lexiang.desktop.SettingsActivity\"}]");
        Activity a = Robolectric.buildActivity(PluginSettingActivity.class,
                new Intent(app, PluginSettingActivity.class).putExtra("plugin_id", "com.lexiang.desktop")).setup().get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.lexiang.desktop", started.getComponent().getPackageName());
        assertEquals("com.lexiang.desktop.SettingsActivity", started.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editorSavesATemplateAndTheGuideShows() throws Exception {
        // Item 2 of the template dialog fills the editor with a config plugin template. Saving
        // writes exactly that text as UTF-8 to plugin_editor/plugin.json under the external files
        // dir, and the guide screen opens on its title line.
        Activity editor = Robolectric.setupActivity(PluginEditorActivity.class);
        withText(root(editor), "📋 模板").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        String text = first(root(editor), EditText.class).getText().toString();
        assertTrue(text.contains("\"id\": \"com.example.configplugin\""));
        withText(root(editor), "💾 保存").performClick();
        File saved = new File(app.getExternalFilesDir(null), "plugin_editor/plugin.json");
        assertEquals(text, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        Activity guide = Robolectric.setupActivity(PluginDevDocActivity.class);
        assertTrue(texts(root(guide)).startsWith("乐享工具箱插件开发文档 v1.0"));
    }

    /**
     * If installPlugin returns normally, the AssertionError fails the test. Being an Error, it is
     * not swallowed by the catch of Exception. Otherwise the exception message must match exactly,
     * and the plugin list must still be empty.
     */
    private void assertInstallFails(String message, byte[] zip) {
        try {
            pm.installPlugin(new ByteArrayInputStream(zip));
            throw new AssertionError("installed");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
        assertTrue(pm.getAllPlugins().isEmpty());
    }

    /**
     * Prepends plugin.json built by json to any extra name and content pairs passed in files, then
     * installs the zip.
     */
    private void install(String id, String name, String extra, String... files) throws Exception {
        String[] entries = new String[files.length + 2];
        entries[0] = "plugin.json";
        entries[1] = json(id, name, extra);
        System.arraycopy(files, 0, entries, 2, files.length);
        pm.installPlugin(new ByteArrayInputStream(zip(entries)));
    }

    /**
     * extra is spliced in after the compatibility object, so a non-empty extra must begin with a
     * comma. Every manifest gets version 1.0.0, minAndroidVersion 21 and minAppVersion 1.0.0,
     * which installRefusesBadPackages edits by string replacement.
     */
    private static String json(String id, String name, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"version\":\"1.0.0\","
                + "\"compatibility\":{\"minAndroidVersion\":21,\"minAppVersion\":\"1.0.0\"}" + extra + "}";
    }

    /**
     * Arguments are read in pairs, name then content, so callers pass an even count. Each content
     * is written as UTF-8.
     */
    private static byte[] zip(String... nameAndContent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndContent[i]));
                z.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Thread.getAllStackTraces covers every live thread. java.util.Timer names its threads Timer-
     * followed by a number by default, and this filter relies on that name.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) timers.add(t);
        }
        return timers;
    }

    /**
     * The content frame holds the activity's own layout, so text searches skip the window decor.
     */
    private static View root(Activity a) {
        return a.findViewById(android.R.id.content);
    }
}
