/*
 * Drives the plugin market screens against a server started in process for each test. The list
 * loads three rows, narrows them by keyword and category, reports a failed load and retries it. A
 * row opens a detail screen whose install button fetches and registers an LXP package. An APK
 * plugin that the package manager also reports as installed shows 更新, and that button hands the
 * package to the system installer. setUp clears PluginManager's static instance by reflection so
 * each test builds a fresh manager from the current application, and tearDown stops the server.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyderel.toolbox.plugin.PluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginMarketTest {

    private StandInServer server;
    private Application app;
    private PluginManager pm;

    @Before
    public void setUp() throws Exception {
        // The singleton is a static field that outlives a single test in the same JVM, so it is
        // set back to null before getInstance creates a new manager for this test.
        Field f = PluginManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server = StandInServer.startInProcess();
        app = RuntimeEnvironment.getApplication();
        pm = PluginManager.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listLoadsRowsFiltersByKeywordAndCategoryAndShowsErrors() throws Exception {
        Activity market = Robolectric.setupActivity(PluginMarketActivity.class);
        ViewGroup list = market.findViewById(R.id.plugin_list);
        // Three rows come from the server's catalogue. texts joins the first row's parts with
        // newlines: name, version, author, description, package type, a size in bytes and the
        // button label, so the whole row is checked by one regex.
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list.getChildAt(0)).matches("乐享报时 ✓\nv1\\.2\\.0\n作者：乐享盲人工作室\n按下按钮，语音播报当前时间\nLXP\n\\d+ B\n下载"));
        assertEquals("安装", ((Button) list.getChildAt(1).findViewById(R.id.install_button)).getText().toString());

        ((EditText) market.findViewById(R.id.search_input)).setText(" 天气 ");
        // The keyword is entered with spaces around it. Exactly one row is expected afterwards, so
        // the search has to trim the query before matching.
        market.findViewById(R.id.search_button).performClick();
        waitFor(() -> list.getChildCount() == 1 && texts(list).startsWith("天气播报\nv0.3.0"));

        // Position 2 of the category spinner is 桌面. Selecting it narrows the result of the keyword
        // search that is still in effect to nothing, and that empty result is reported as a toast.
        Spinner spinner = market.findViewById(R.id.category_spinner);
        assertEquals("桌面", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        waitFor(() -> list.getChildCount() == 0);
        assertEquals("没有找到符合条件的插件", ShadowToast.getTextOfLatestToast());

        // With the server stopped, a freshly created market activity fails its load, and the
        // status text shows the failure heading followed by a network error line.
        server.stop();
        Activity failed = Robolectric.setupActivity(PluginMarketActivity.class);
        TextView status = failed.findViewById(R.id.status_text);
        waitFor(() -> status.getText().toString().startsWith("加载失败"));
        assertEquals("加载失败\n网络连接失败", status.getText().toString());

        // The same search again retries the failed load.
        server = StandInServer.startInProcess();
        // The restarted server is asked for its URL again and handed to the manager before the
        // retry, so the retry reaches the new instance.
        pm.setUpdateServerUrl(server.url());
        failed.findViewById(R.id.search_button).performClick();
        ViewGroup retried = failed.findViewById(R.id.plugin_list);
        waitFor(() -> retried.getChildCount() == 3);
    }

    @Test
    public void detailShowsTheRowAndInstallsTheLxpPackage() {
        Activity market = Robolectric.setupActivity(PluginMarketActivity.class);
        ViewGroup list = market.findViewById(R.id.plugin_list);
        waitFor(() -> list.getChildCount() == 3);
        // Clicking a row only records the started intent in Robolectric. The test builds the
        // detail activity from that intent itself.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(market).getNextStartedActivity();

        Activity detail = Robolectric.buildActivity(PluginMarketDetailActivity.class, intent).setup().get();
        // Reading from the root view down: back label, name, official badge, version, author,
        // category, type, description, size, a download count shown as 1.2万, the minimum app
        // version, change notes and the install button.
        assertTrue(texts(detail.findViewById(R.id.btn_back).getRootView()).matches("返回\n乐享报时\n官方认证\n版本 1\\.2\\.0\n作者：乐享盲人工作室\n分类：闹钟\nLXP\n"
                + "按下按钮，语音播报当前时间\n文件大小：\\d+ B\n下载次数：1\\.2万\n最低乐享工具箱版本：1\\.0\n新增整点报时\n下载"));

        detail.findViewById(R.id.btn_install).performClick();
        TextView status = detail.findViewById(R.id.tv_install_status);
        // The download runs in the background, so the test waits for the success status. It then
        // checks that the button changed and that PluginManager now holds the package's id and its
        // first action.
        waitFor(() -> status.getText().toString().equals("下载成功！"));
        assertEquals("已下载", ((Button) detail.findViewById(R.id.btn_install)).getText().toString());
        assertEquals("com.lexiang.clock", pm.getAllPlugins().get(0).id);
        assertEquals("报时", pm.getAllPlugins().get(0).actions.get(0).name);
    }

    @Test
    public void outdatedApkShowsUpdateAndGoesToTheSystemInstaller() throws Exception {
        // Only the plugin record is installed here, from a zip holding plugin.json with type apk.
        // The package manager shadow then reports a package of the same name with versionName
        // 2.0.0, and with both present the market row shows 更新 rather than 安装.
        pm.installPlugin(new ByteArrayInputStream(zip("{\"id\":\"com.lexiang.desktop\",\"name\":\"乐享桌面\","
                + "\"version\":\"1.0.0\",\"type\":\"apk\",\"compatibility\":{\"minAppVersion\":\"1.0\"}}")));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.lexiang.desktop";
        installed.versionName = "2.0.0";
        shadowOf(app.getPackageManager()).installPackage(installed);

        Activity market = Robolectric.setupActivity(PluginMarketActivity.class);
        ViewGroup list = market.findViewById(R.id.plugin_list);
        waitFor(() -> list.getChildCount() == 3);
        Button button = list.getChildAt(1).findViewById(R.id.install_button);
        assertEquals("更新", button.getText().toString());

        // The update starts an ACTION_VIEW intent carrying the package-archive MIME type and a
        // FileProvider content URI for the downloaded APK. Afterwards the row's button reads 安装
        // again.
        button.performClick();
        waitFor(() -> "已拉起安装器，请完成安装".equals(ShadowToast.getTextOfLatestToast()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.cyderel.toolbox.fileprovider/market/desktop.apk", installer.getData().toString());
        assertEquals("安装", button.getText().toString());
    }

    @Test
    public void marketPluginIsOutdatedByNewerVersionOrLaterUpdate() {
        // Traced: market 2.0.1 against installed 2.0.0 is outdated, and equal versions are not. An
        // install time of 200 equal to updatedAtTs 200 keeps it current, while raising updatedAtTs
        // to 300 marks the same version outdated. A null installed version always counts as
        // outdated.
        PluginManager.MarketPluginItem item = new PluginManager.MarketPluginItem();
        item.id = "p";
        item.version = "2.0.1";
        item.updatedAtTs = 200;
        assertTrue(pm.isMarketPluginOutdated(item, "2.0.0"));
        assertFalse(pm.isMarketPluginOutdated(item, "2.0.1"));
        pm.recordPluginInstalledTime("p", 200);
        assertFalse(pm.isMarketPluginOutdated(item, "2.0.1"));
        item.updatedAtTs = 300;
        assertTrue(pm.isMarketPluginOutdated(item, "2.0.1"));
        assertTrue(pm.isMarketPluginOutdated(item, null));
    }

    /**
     * Builds an in-memory package with a single plugin.json entry. The bytes are taken only after
     * try-with-resources closes the ZipOutputStream, because closing writes the zip's central
     * directory.
     */
    private static byte[] zip(String pluginJson) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("plugin.json"));
            z.write(pluginJson.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
