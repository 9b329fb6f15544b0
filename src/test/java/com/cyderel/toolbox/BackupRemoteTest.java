/*
 * Robolectric tests for the backup screen and the remote-control settings screens, checking each
 * screen's UI together with the preference files it writes. The local test seeds several
 * preference files and a plugin, backs up, changes them, restores from the file and compares every
 * value and its type. The cloud test goes through StandInServer and its login and membership
 * gates. The remote tests work on the remote_control preferences held in the remote field and
 * reopen screens to show what was kept.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.dialogTitle;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.text;
import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.views;
import static com.cyderel.toolbox.Views.waitFor;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyderel.toolbox.plugin.PluginManager;
import com.cyderel.toolbox.service.GestureConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRemoteTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the remote_control file that every remote-control screen below writes.
     */
    private final SharedPreferences remote = app.getSharedPreferences("remote_control", Context.MODE_PRIVATE);

    // ===== backup and restore =====

    @Test
    public void localBackupWritesTheFileAndRestoreBringsBackEveryValueWithItsType() throws Exception {
        // Clears the PluginManager singleton so that it is rebuilt for this test's application.
        ReflectionHelpers.setStaticField(PluginManager.class, "instance", null);
        PluginManager plugins = PluginManager.getInstance(app);
        // A plugin folder with its plugin.json gives PluginManager a plugin with the id demo.
        File plugin = new File(app.getExternalFilesDir(null), "lexiang_plugins/demo/plugin.json");
        plugin.getParentFile().mkdirs();
        Files.writeString(plugin.toPath(), "{\"id\":\"demo\",\"name\":\"演示\",\"version\":\"1.0.0\"}");
        plugins.getPluginSettings("demo").edit().putString("greeting", "你好").putFloat("speed", 2f).commit();
        plugins.setPluginEnabled("demo", false);
        SharedPreferences media = prefs("retrobox_media");
        // The values mix types, including a whole-number float and a long beyond the int range, to
        // check that restore brings each value back with its own type.
        media.edit().putFloat("whole", 1f).putFloat("half", 1.5f).putLong("small", 5L).putLong("big", 5_000_000_000L)
                .putInt("count", 3).putBoolean("on", true).putString("name", "模型").commit();
        prefs("retrobox_settings").edit().putString("transfer_path", "/sdcard/A/").commit();
        prefs("retrobox_lockscreen").edit().putBoolean("lock_enabled", true).commit();

        BackupSettingsActivity a = Robolectric.setupActivity(BackupSettingsActivity.class);
        a.findViewById(R.id.btn_local_backup).performClick();
        assertEquals("选择要备份的项目", dialogTitle());
        // The backup dialog is confirmed with its preset selection.
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("备份成功", dialogTitle());
        String message = shadowOf(dialog()).getMessage().toString();
        // The second line of the success message is the backup file's path.
        File file = new File(message.substring(message.indexOf('\n') + 1));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "乐享工具箱/数据备份"), file.getParentFile());
        // The file name is backup_ followed by a group of eight digits and a group of six digits.
        assertTrue(file.getName().matches("backup_\\d{8}_\\d{6}\\.json"));
        JSONObject data = new JSONObject(Files.readString(file.toPath())).getJSONObject("data");
        // The settings file sits in the data section under transfer_settings_backup.
        assertEquals("/sdcard/A/", data.getJSONObject("transfer_settings_backup").getJSONObject("retrobox_settings")
                .getString("transfer_path"));

        // Every seeded value is now changed, cleared or joined by an extra key, so the restore has
        // something to undo in each file.
        media.edit().clear().putString("stray", "x").commit();
        prefs("retrobox_settings").edit().putString("transfer_path", "/sdcard/B/").commit();
        prefs("retrobox_lockscreen").edit().clear().commit();
        plugins.getPluginSettings("demo").edit().putString("greeting", "改了").putString("extra", "留下").commit();
        plugins.setPluginEnabled("demo", true);

        File txt = new File(app.getCacheDir(), "notes.txt");
        Files.writeString(txt.toPath(), "{}");
        // A .txt file is refused with a format error even though its content is a JSON object, and
        // the message ends with the chosen file's name.
        pick(a, txt);
        assertEquals("文件格式错误", dialogTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("你选择的是：notes.txt"));
        pick(a, file);
        assertEquals("选择要恢复的项目", dialogTitle());
        // The restore dialog names the chosen file and lists its sections, starting with
        // select-all and then the desktop layout.
        assertTrue(texts(shadowOf(dialog()).getView()).startsWith("已选择文件：" + file.getName() + "\n全选/取消全选\n桌面布局"));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("恢复成功", dialogTitle());

        assertEquals(1f, media.getFloat("whole", 0), 0);
        assertEquals(1.5f, media.getFloat("half", 0), 0);
        assertEquals(5L, media.getLong("small", 0));
        assertEquals(5_000_000_000L, media.getLong("big", 0));
        assertEquals(3, media.getInt("count", 0));
        assertTrue(media.getBoolean("on", false));
        assertEquals("模型", media.getString("name", null));
        // The media file is replaced, not merged: the key added after the backup is gone.
        assertFalse(media.contains("stray"));
        assertEquals("/sdcard/A/", prefs("retrobox_settings").getString("transfer_path", null));
        assertTrue(prefs("retrobox_lockscreen").getBoolean("lock_enabled", false));
        SharedPreferences demo = plugins.getPluginSettings("demo");
        assertEquals("你好", demo.getString("greeting", null));
        assertEquals(2f, demo.getFloat("speed", 0), 0);
        assertEquals("留下", demo.getString("extra", null)); // plugin settings merge
        // The plugin's enabled flag is restored to false.
        assertFalse(plugins.getAllPlugins().get(0).enabled);

        // Confirming the success dialog closes the backup screen.
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cloudBackupNeedsLoginAndMembershipAndRoundTripsThroughTheServer() throws Exception {
        StandInServer server = StandInServer.startInProcess();
        try {
            BackupSettingsActivity a = Robolectric.setupActivity(BackupSettingsActivity.class);
            a.findViewById(R.id.btn_cloud_backup).performClick();
            // Without a login, cloud backup asks the user to log in, and its positive button opens
            // the account screen.
            assertEquals("云端备份需要先登录会员账号", shadowOf(dialog()).getMessage().toString());
            dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

            String phone = "13800000001";
            prefs("retrobox_account").edit().putLong("user_id", server.byPhone(phone).id).putString("phone", phone).commit();
            new VerificationManager(app).setUserToken(server.token(phone));
            a.findViewById(R.id.btn_cloud_restore).performClick();
            // When logged in but not a member, cloud restore is refused.
            assertEquals("云端恢复功能仅限会员用户使用", shadowOf(dialog()).getMessage().toString());

            // The account becomes a member with no expiry, and the account screen then loads the
            // profile so the app's own member check turns true.
            server.makeMember(phone, null);
            Robolectric.setupActivity(AccountActivity.class); // loads the profile with the membership
            waitFor(() -> AccountActivity.isMember(app));
            prefs("retrobox_settings").edit().putString("transfer_path", "/sdcard/A/").commit();
            a.findViewById(R.id.btn_cloud_backup).performClick();
            dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "上传成功".equals(dialogTitle()));
            // The server keeps the upload per user id, and the upload carries the transfer path.
            assertTrue(server.backups.get(server.byPhone(phone).id).contains("transfer_path"));

            // The path is changed after the upload, so the restore below has to put the uploaded
            // value back.
            prefs("retrobox_settings").edit().putString("transfer_path", "/sdcard/B/").commit();
            a.findViewById(R.id.btn_cloud_restore).performClick();
            assertEquals("选择要恢复的项目", dialogTitle());
            dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "恢复成功".equals(dialogTitle()));
            assertEquals("设置已从云端恢复", shadowOf(dialog()).getMessage().toString());
            assertEquals("/sdcard/A/", prefs("retrobox_settings").getString("transfer_path", null));
        } finally {
            server.stop();
        }
    }

    // ===== remote control =====

    @Test
    public void remoteSettingsStoreTheirValuesAndOpenTheirScreens() {
        RemoteSettingsActivity a = Robolectric.setupActivity(RemoteSettingsActivity.class);
        // Each switch is read back with the opposite default, so the checks pass only if a value
        // was actually written.
        a.findViewById(R.id.sw_dynamic_code).performClick();
        a.findViewById(R.id.sw_phone_plus_id).performClick();
        assertFalse(remote.getBoolean("allow_dynamic_code", true));
        assertTrue(remote.getBoolean("allow_phone_plus_id", false));

        // The password area stays hidden until the password switch is on.
        assertEquals(View.GONE, a.findViewById(R.id.ll_password_area).getVisibility());
        a.findViewById(R.id.sw_enable_password).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_password_area).getVisibility());
        savePassword(a, "abc123!");
        assertEquals("密码已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("abc123!", remote.getString("access_password", null));

        ((Spinner) a.findViewById(R.id.spinner_node_mode)).setSelection(1);
        idle();
        // Selecting grid mode at position 1 enables the column field.
        assertTrue(a.findViewById(R.id.et_grid_columns).isEnabled());
        ((EditText) a.findViewById(R.id.et_grid_columns)).setText("4");
        a.findViewById(R.id.btn_save_node_settings).performClick();
        assertEquals("节点设置已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(remote.getBoolean("node_grid_mode", false));
        assertEquals(4, remote.getInt("node_grid_columns", 0));

        // A new screen reads the kept values back into its controls.
        RemoteSettingsActivity again = Robolectric.setupActivity(RemoteSettingsActivity.class);
        assertFalse(((CompoundButton) again.findViewById(R.id.sw_dynamic_code)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.sw_enable_password)).isChecked());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_node_mode)).getSelectedItemPosition());
        assertEquals("4", text(again, R.id.et_grid_columns));
        // Turning the password off removes the stored password.
        again.findViewById(R.id.sw_enable_password).performClick();
        assertFalse(remote.contains("access_password"));

        int[] buttons = {R.id.btn_user_manage, R.id.btn_server_settings, R.id.btn_gesture_settings, R.id.btn_privacy_apps};
        Class<?>[] screens = {RemoteUserManageActivity.class, RemoteServerActivity.class,
                RemoteGestureActivity.class, RemotePrivacyActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The gesture screen opens with is_global set to true.
            if (i == 2) assertTrue(started.getBooleanExtra("is_global", false));
        }
    }

    @Test
    public void remotePasswordRulesAndColumnRangeRefuseBadInput() {
        RemoteSettingsActivity a = Robolectric.setupActivity(RemoteSettingsActivity.class);
        // Saving before the password switch is on is refused.
        savePassword(a, "abc123!");
        assertEquals("请先启用密码", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.sw_enable_password).performClick();
        // A blank password, five and thirty-seven characters, letters with punctuation, and
        // letters mixed with Chinese characters and digits are each refused. The message says
        // pure-digit or pure-letter passwords may not carry punctuation, while mixed ones may.
        String[][] cases = {{"  ", "请输入密码"}, {"12345", "密码长度需在6-36位之间"},
                {"1234567890123456789012345678901234567", "密码长度需在6-36位之间"},
                {"abcdef!", "纯数字或纯字母密码不能包含标点符号\n混合密码允许使用标点符号"},
                {"abc中文123", "纯数字或纯字母密码不能包含标点符号\n混合密码允许使用标点符号"}};
        for (String[] c : cases) {
            savePassword(a, c[0]);
            // The input serves as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(remote.contains("access_password"));
        }
        // Columns 1 and 7 fall outside 2 to 6, and x is not a number.
        for (String[] c : new String[][]{{"1", "列数需在2-6之间"}, {"7", "列数需在2-6之间"}, {"x", "请输入有效数字"}}) {
            ((EditText) a.findViewById(R.id.et_grid_columns)).setText(c[0]);
            a.findViewById(R.id.btn_save_node_settings).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(remote.contains("node_grid_columns"));
    }

    @Test
    public void serverListAddsServersAndDeletesByName() throws Exception {
        RemoteServerActivity a = Robolectric.setupActivity(RemoteServerActivity.class);
        // A blank address is refused before anything is stored.
        addServer(a, "家里", "  ");
        assertEquals("名称和地址不能为空", ShadowToast.getTextOfLatestToast());
        addServer(a, "家里", "192.168.1.100:8891");
        addServer(a, "公司", "10.0.0.2:8891");
        // The built-in default server heads the list, and each custom server shows its name, its
        // address and a delete button.
        assertEquals("乐享服务器\n默认\n默认\n家里\n192.168.1.100:8891\n删除\n公司\n10.0.0.2:8891\n删除",
                texts(a.findViewById(R.id.ll_server_list)));

        ((ViewGroup) withText(a.findViewById(R.id.ll_server_list), "家里").getParent().getParent())
                .getChildAt(1).performClick();
        // Pressing the second child of the row two levels above the name deleted that server.
        assertEquals("乐享服务器\n默认\n默认\n公司\n10.0.0.2:8891\n删除", texts(a.findViewById(R.id.ll_server_list)));
        // Only the remaining server stays in custom_servers.
        JSONArray stored = new JSONArray(remote.getString("custom_servers", ""));
        assertEquals(1, stored.length());
        assertEquals("10.0.0.2:8891", stored.getJSONObject(0).getString("address"));
    }

    @Test
    public void deviceListShowsPairedDevicesAndTrustsUntrustsAndDeletes() throws Exception {
        RemoteUserManageActivity empty = Robolectric.setupActivity(RemoteUserManageActivity.class);
        // With no paired devices, the list shows a single placeholder line.
        assertEquals("暂无远控设备", texts(empty.findViewById(R.id.ll_device_list)));

        // The middle entry, coded SHORT, does not appear in the list below.
        remote.edit().putString("paired_devices", "[{\"code\":\"AB12CD34\",\"name\":\"未知设备\",\"model\":\"ALM-AL00\"},"
                + "{\"code\":\"SHORT\",\"name\":\"坏记录\"},"
                + "{\"code\":\"EF56GH78\",\"name\":\"客厅平板\",\"phone\":\"13800000001\"}]").commit();
        RemoteUserManageActivity a = Robolectric.setupActivity(RemoteUserManageActivity.class);
        View list = a.findViewById(R.id.ll_device_list);
        // The first entry is shown under a name for its model in place of its stored name, and the
        // last entry under its phone.
        assertEquals("华为P70 Pro\nID:AB12CD34\n信任\n删除\n客厅平板\n13800000001\n信任\n删除", texts(list));

        withText(list, "信任").performClick();
        // Trusting marks the row with a star and stores the device code in trusted_devices.
        assertEquals("华为P70 Pro ★信任\nID:AB12CD34\n取消信任\n删除\n客厅平板\n13800000001\n信任\n删除", texts(list));
        assertEquals("AB12CD34", new JSONArray(remote.getString("trusted_devices", "")).getJSONObject(0).getString("code"));
        withText(list, "取消信任").performClick();
        assertEquals(0, new JSONArray(remote.getString("trusted_devices", "")).length());

        // Deleting the first shown device leaves only the second on screen.
        withText(list, "删除").performClick();
        assertEquals("客厅平板\n13800000001\n信任\n删除", texts(list));
        assertEquals(2, new JSONArray(remote.getString("paired_devices", "")).length()); // the hidden entry stays
    }

    @Test
    public void gestureSettingsSwitchSchemesAndBindActions() {
        // Clears the GestureConfig singleton so that a fresh one is built for this test.
        ReflectionHelpers.setStaticField(GestureConfig.class, "instance", null);
        Activity a = Robolectric.buildActivity(RemoteGestureActivity.class,
                new Intent(app, RemoteGestureActivity.class).putExtra("is_global", true)).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertTrue(texts(root).startsWith("返回\n全局手势设置\n手势方案：标准\n手势1：点击\n手势2：上一个\n手势3：下一个\n手势4：上一个\n"));
        // The standard scheme lists 32 gestures, with gesture 14 onward unbound.
        assertTrue(texts(root).endsWith("手势13：时间电量\n手势14：无\n手势15：无\n手势16：无\n手势17：无\n手势18：无\n手势19：无\n手势20：无\n"
                + "手势21：无\n手势22：无\n手势23：无\n手势24：无\n手势25：无\n手势26：无\n手势27：无\n手势28：无\n手势29：无\n"
                + "手势30：无\n手势31：无\n手势32：无"));

        withText(root, "手势14：无").performClick();
        // Item 13 of the action list is play/pause, and gesture 14 is stored at index 13.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13); // 播放/暂停
        idle();
        assertTrue(texts(root).contains("手势14：播放/暂停\n"));
        assertEquals("play_pause", GestureConfig.getInstance(app).getAction(13));

        withText(root, "手势方案：标准").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // Scheme 1 rebinds the first gestures, and gesture 14 shows as unbound again because the
        // earlier binding belongs to scheme 0.
        assertTrue(texts(root).contains("手势方案：视频模式\n手势1：播放/暂停\n手势2：上一个\n手势3：下一个\n手势4：向后滚动\n"));
        assertTrue(texts(root).contains("手势14：无\n"));
        SharedPreferences saved = app.getSharedPreferences("teldelin_gesture_config", Context.MODE_PRIVATE);
        assertEquals(1, saved.getInt("scheme_id", 0));
        // Bindings are stored per scheme and index, here as s0_g13 for scheme 0 and gesture 14.
        assertEquals("play_pause", saved.getString("s0_g13", null));
    }

    @Test
    public void privacyAppsKeepTheirTicks() throws Exception {
        Activity a = Robolectric.setupActivity(RemotePrivacyActivity.class);
        CheckBox self = (CheckBox) withText(a.findViewById(android.R.id.content), "乐享工具箱");
        self.performClick();
        // Ticking this app stores its package name in privacy_apps, and a reopened screen shows it
        // ticked.
        assertEquals("[\"com.cyderel.toolbox\"]", remote.getString("privacy_apps", ""));
        Activity again = Robolectric.setupActivity(RemotePrivacyActivity.class);
        CheckBox ticked = (CheckBox) withText(again.findViewById(android.R.id.content), "乐享工具箱");
        assertTrue(ticked.isChecked());
        ticked.performClick();
        // Unticking leaves an empty array stored under the key.
        assertEquals("[]", remote.getString("privacy_apps", ""));
    }

    // ===== helpers =====

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The system picker returns the file. */
    private static void pick(Activity a, File file) {
        // The restore button opens the system document picker for a result, which is answered here
        // with the file's URI.
        a.findViewById(R.id.btn_local_restore).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static void savePassword(Activity a, String password) {
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.btn_save_password).performClick();
    }

    private static void addServer(Activity a, String name, String address) {
        a.findViewById(R.id.btn_add_server).performClick();
        // The add dialog is an androidx AlertDialog, so it is taken from ShadowDialog and cast to
        // reach its button.
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        // The first two text fields are the name and the address.
        fields.get(0).setText(name);
        fields.get(1).setText(address);
        ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
