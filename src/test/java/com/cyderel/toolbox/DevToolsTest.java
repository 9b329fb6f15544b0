/*
 * Robolectric tests for the password-gated developer screen, the crash and stall recorders, the
 * log viewer and the accessibility-service declaration. Each test drives real activities by clicks
 * and then reads the outcome from toasts, preferences, the clipboard, the latest dialog or the
 * singletons themselves. Dialogs are shown by running the main looper with idle() and then
 * answered with the shared answer helper. Singletons outlive a single test in this JVM, so tests
 * that need a clean start reset them by reflection through fresh or empty them first with
 * DevLogger.clear.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.LockScreenTest.answer;
import static com.cyderel.toolbox.Views.first;
import static com.cyderel.toolbox.Views.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyderel.toolbox.service.LexiangAccessibilityService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DevToolsTest {

    /**
     * The application Robolectric builds for this test; the preferences and system services read
     * from it are the same ones the activities under test use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper so the password dialog appears, enters the given text and presses the
     * positive button. The activity is returned whether the password was accepted or refused, so
     * callers can check isFinishing or keep driving the screen.
     */
    private DeveloperSettingsActivity openDeveloperSettings(String password) {
        DeveloperSettingsActivity a = Robolectric.setupActivity(DeveloperSettingsActivity.class);
        idle();
        answer(password, Dialog.BUTTON_POSITIVE);
        return a;
    }

    @Test
    public void developerSettingsAskTheirPasswordThenDriveLogAndStats() {
        // The lowercase form is refused, so the check is case-sensitive. The accepted " LXGJX "
        // below shows that surrounding spaces are ignored.
        DeveloperSettingsActivity refused = openDeveloperSettings("lxgjx");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        DevLogger.clear();
        DeveloperSettingsActivity a = openDeveloperSettings(" LXGJX ");
        assertEquals("验证成功，已激活开发者设置", ShadowToast.getTextOfLatestToast());
        TextView logStatus = a.findViewById(R.id.tv_debug_log_status);
        // The status line starts at zero entries with a cap of 10000 characters. Turning logging
        // on must change the count, because enabling writes the entry that the viewer shows below.
        assertEquals("调试日志: 0 条 | 上限 10000 字", logStatus.getText().toString());

        ((Switch) a.findViewById(R.id.switch_debug_log)).performClick();
        // One click must both store the flag in the developer_settings preferences and enable the
        // DebugLogger singleton. A screen that did only one of the two would fail here.
        assertTrue(app.getSharedPreferences("developer_settings", Context.MODE_PRIVATE).getBoolean("debug_log_enabled", false));
        assertTrue(DebugLogger.getInstance(app).isEnabled());
        assertFalse(logStatus.getText().toString().startsWith("调试日志: 0 条"));
        // The viewer dialog shows the log text. Its positive button copies the whole log to the
        // clipboard, which is read back as its first clip item.
        a.findViewById(R.id.btn_view_debug_log).performClick();
        idle();
        assertTrue(shownText().contains("调试日志已启用"));
        answer(null, Dialog.BUTTON_POSITIVE); // 复制全部
        assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString().contains("调试日志已启用"));
        // Clearing asks for confirmation first. Only the positive answer empties the log and
        // resets the status line.
        a.findViewById(R.id.btn_clear_debug_log).performClick();
        idle();
        answer(null, Dialog.BUTTON_POSITIVE);
        assertEquals("调试日志: 0 条 | 上限 10000 字", logStatus.getText().toString());

        // a second entry pushes the saved flag again; switching off must not leave a crashing timer
        openDeveloperSettings("LXGJX");
        ((Switch) a.findViewById(R.id.switch_debug_log)).performClick();
        // After the second entry the switch is on again, so this click turns logging off.
        assertFalse(DebugLogger.getInstance(app).isEnabled());
        // Advancing the emulated clock by 11 s runs every callback the screen queued within that
        // span. One that still ran after logging was switched off would throw here and fail the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        // Turning stats on shows the in-progress status at once. Turning them off right away still
        // leaves both an enabled and a disabled entry, which the report shown below must contain.
        Switch perf = a.findViewById(R.id.switch_perf_stats);
        perf.performClick();
        assertEquals("统计中...", ((TextView) a.findViewById(R.id.tv_perf_stats_status)).getText().toString());
        perf.performClick();
        a.findViewById(R.id.btn_view_perf_stats).performClick();
        idle();
        String stats = shownText();
        assertTrue(stats.contains("性能统计已启用") && stats.contains("性能统计已关闭"));
        // The negative button only closes the report dialog.
        answer(null, Dialog.BUTTON_NEGATIVE);
        // After the confirmed clear, reopening the report must not show the earlier disabled
        // entry.
        a.findViewById(R.id.btn_clear_perf_stats).performClick();
        idle();
        answer(null, Dialog.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_view_perf_stats).performClick();
        idle();
        assertFalse(shownText().contains("性能统计已关闭"));
    }

    /** Drops a singleton, as a new start of the app does. */
    private static void fresh(Class<?> c) throws Exception {
        // Depends on a private static field named instance. Nulling it makes the next getInstance
        // build a new object, so this must run before the test's first getInstance call.
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void aCrashIsInTheLogFileBeforeTheDefaultHandlerEndsTheProcess() throws Exception {
        fresh(DebugLogger.class);
        // Kept so the finally block can put it back; a replaced default handler would leak into
        // later tests in this JVM.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<String> logAtHandoff = new AtomicReference<>();
        // This handler stands in for the system's default one and snapshots the log at the moment
        // it is called. The logger is created only after this handler is set, so the assertion
        // passes only if the logger wraps it, writes the crash first and then hands off.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logAtHandoff.set(DebugLogger.getInstance(app).readLog()));
        try {
            DebugLogger.getInstance(app).setEnabled(true);
            // Calls whatever the default handler is now, which is the logger's own if it installed
            // one.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("列表为空"));
            assertTrue(logAtHandoff.get(), logAtHandoff.get().contains("应用崩溃") && logAtHandoff.get().contains("列表为空"));
        } finally {
            // Logging is switched off before the handler is restored, so no later test starts with
            // it enabled.
            DebugLogger.getInstance(app).setEnabled(false);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void statsCountNoStallWhileTheMainThreadKeepsUp() throws Exception {
        // A fresh instance has no baseline left from an earlier test.
        fresh(PerformanceStats.class);
        PerformanceStats stats = PerformanceStats.getInstance(app);
        stats.setEnabled(true);
        idle(); // the first check takes its baseline
        // Real time passes here while the emulated clock stands still. The next idleFor makes the
        // following check due, and the assertion requires that this gap is not counted as a stall.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next check comes on time
        stats.setEnabled(false);
        // While stats are off, 1.7 s of real time and 2 s of emulated time pass. Re-enabling must
        // take a new baseline, or this gap, above the 500 ms threshold in the report, would count
        // as a stall.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // switched off for a while
        stats.setEnabled(true);
        idle();
        stats.setEnabled(false);
        String report = stats.generateReport();
        assertTrue(report, report.contains("卡顿次数(>500ms): 0"));
    }

    /**
     * Reads the first TextView inside the custom panel of the latest appcompat AlertDialog. It
     * fails if the latest dialog is a framework AlertDialog.
     */
    private static String shownText() {
        return first(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .findViewById(androidx.appcompat.R.id.customPanel), TextView.class).getText().toString();
    }

    @Test
    public void logViewerFiltersRefreshesCopiesExportsSharesAndClears() throws Exception {
        // One info entry and one error entry give the filter below something to remove.
        DevLogger.clear();
        DevLogger.i("Main", "启动");
        DevLogger.e("Net", "超时");
        DevSettingsActivity v = Robolectric.setupActivity(DevSettingsActivity.class);
        idle();
        TextView content = v.findViewById(R.id.tv_log_content);
        // The header counts the entries shown, so it also reflects the active filter.
        assertTrue(content.getText().toString().startsWith("=== 日志记录 (2条) ==="));

        ((Spinner) v.findViewById(R.id.spinner_filter)).setSelection(5); // 错误
        // Lets the spinner's selection callback run before the content is read.
        idle();
        String shown = content.getText().toString();
        assertTrue(shown.startsWith("=== 日志记录 (1条) ===") && shown.contains("[错误] Net: 超时") && !shown.contains("启动"));
        // The new error is logged after filtering. Refresh must read the logger again and keep the
        // filter, giving 2 errors and still no info entry.
        DevLogger.e("Db", "锁定");
        v.findViewById(R.id.btn_refresh).performClick();
        assertTrue(content.getText().toString().contains("(2条)"));

        v.findViewById(R.id.btn_copy).performClick();
        assertEquals(content.getText().toString(),
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // The toast prefix is 8 characters: six for the message, a colon and a newline. That is
        // why substring(8) leaves the exported file's path.
        v.findViewById(R.id.btn_export).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("日志已导出到:\n"));
        String file = new String(Files.readAllBytes(new File(toast.substring(8)).toPath()), "UTF-8");
        assertTrue(file.contains("[信息] Main: 启动"));

        // Cleared before the share so the provider resolves its roots against this test's storage
        // dirs. It is cleared again after so none are left for the next test.
        clearFileProviderRoots();
        v.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(v).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // a file:// stream is refused once it leaves the app
        // Querying the content URI goes through the real provider, which reports the display name
        // and size of the exported file.
        try (Cursor c = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst()); // the provider serves the exported file
            assertTrue(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)).startsWith("DevLog_"));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
        clearFileProviderRoots();

        // The clear button asks first. Only after confirmation do both the view and DevLogger's
        // list become empty.
        v.findViewById(R.id.btn_clear).performClick();
        idle();
        answer(null, Dialog.BUTTON_POSITIVE);
        assertTrue(content.getText().toString().startsWith("=== 日志记录 (0条) ==="));
        assertTrue(DevLogger.getLogs().isEmpty());
    }

    /** FileProvider keeps its roots in a static cache, while each Robolectric test has its own storage dirs. */
    static void clearFileProviderRoots() throws Exception {
        // Depends on FileProvider keeping its cache in a private static field named sCache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void accessibilityServiceIsDeclaredForTheSystem() throws Exception {
        // Looks for services in this package that handle the accessibility action. found.get(0)
        // assumes at least one match.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // Android only binds an accessibility service that requires this permission, which keeps
        // other apps from binding it.
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", found.get(0).serviceInfo.permission);
        // parses res/xml/accessibility_service_config as the system does when it binds the service
        assertEquals(LexiangAccessibilityService.class.getName(),
                new AccessibilityServiceInfo(found.get(0), app).getResolveInfo().serviceInfo.name);
    }
}
