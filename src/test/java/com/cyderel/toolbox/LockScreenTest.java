/*
 * Covers the lock-screen feature through its three parts and the shared "retrobox_lockscreen"
 * preferences that connect them. The settings screen turns the lock on only after three gates pass
 * in order: a password is set, overlay permission is granted, and the device-admin receiver is
 * active. Turning it on or off starts or stops the background service, which opens the lock screen
 * on screen-off and screen-on broadcasts. The lock screen reads the stored password and keeps its
 * failure count and lockout deadline in the same preferences, so tests steer it by writing those
 * keys directly.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.first;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preference file the settings screen, service and lock screen read, so
     * writing to it here changes how they behave.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("retrobox_lockscreen", Context.MODE_PRIVATE);

    /** Types into the latest dialog's input box (if given) and presses one of its buttons. */
    static void answer(String text, int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's first EditText is filled before the button press, so the dialog's click
        // handler reads the new text.
        if (text != null) first(d.getWindow().getDecorView(), EditText.class).setText(text);
        // The dialogs come in both the AndroidX and the platform AlertDialog class, so the cast
        // depends on which one is showing. The final idle lets any follow-up dialog appear before
        // the next answer call.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(button).performClick();
        else ((android.app.AlertDialog) d).getButton(button).performClick();
        idle();
    }

    @Test
    public void enablingChecksPasswordOverlayAndAdminThenStartsTheService() {
        LockScreenSettingsActivity s = Robolectric.setupActivity(LockScreenSettingsActivity.class);
        s.findViewById(R.id.row_enable).performClick();
        idle();
        assertEquals("请先设置锁屏密码", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(null, Dialog.BUTTON_POSITIVE); // 去设置 opens the set-password dialog
        // The set-password flow asks twice, once to enter and once to confirm, and shows the
        // stored length in its status row.
        answer("123456", Dialog.BUTTON_POSITIVE);
        answer("123456", Dialog.BUTTON_POSITIVE);
        assertEquals("已设置 (6位)", text(s, R.id.tv_password_status));

        s.findViewById(R.id.row_enable).performClick();
        idle();
        answer(null, Dialog.BUTTON_POSITIVE); // 去授权
        // With no overlay permission, the enable row sends the user to the system overlay settings
        // and leaves the lock off.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(s).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);

        s.findViewById(R.id.row_enable).performClick();
        idle();
        answer(null, Dialog.BUTTON_POSITIVE); // 去激活
        Intent admin = shadowOf(s).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        ComponentName receiver = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        // Even with password and overlay in place, the lock stays off until the admin receiver
        // taken from the Intent is made active.
        assertFalse(prefs.getBoolean("lockscreen_enabled", false));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);

        s.findViewById(R.id.row_enable).performClick();
        assertTrue(prefs.getBoolean("lockscreen_enabled", false));
        // Turning the lock on starts the service, and the next tap turns it off and stops the
        // service.
        assertEquals(LockScreenService.class.getName(), shadowOf(s).getNextStartedService().getComponent().getClassName());
        assertEquals("开", text(s, R.id.tv_enable_status));

        s.findViewById(R.id.row_enable).performClick();
        assertFalse(prefs.getBoolean("lockscreen_enabled", false));
        assertEquals(LockScreenService.class.getName(), shadowOf(s).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void passwordRules() {
        LockScreenSettingsActivity s = Robolectric.setupActivity(LockScreenSettingsActivity.class);
        s.findViewById(R.id.row_password).performClick();
        idle();
        // Five digits is below the 6-16 range and 17 is above it; both are rejected before the
        // confirm step.
        answer("12345", Dialog.BUTTON_POSITIVE);
        assertEquals("密码需要6-16位数字", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.row_password).performClick();
        idle();
        answer("12345678901234567", Dialog.BUTTON_POSITIVE);
        assertEquals("密码需要6-16位数字", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.row_password).performClick();
        idle();
        // Spaces around the input are dropped, so this 16-digit entry passes, but a different
        // confirmation throws both entries away and leaves the password empty.
        answer(" 1234567890123456 ", Dialog.BUTTON_POSITIVE);
        answer("1234567890123455", Dialog.BUTTON_POSITIVE);
        assertEquals("两次密码不一致，请重新设置", ShadowToast.getTextOfLatestToast());
        assertEquals("", LockScreenSettingsActivity.getLockScreenPassword(s));

        // with a password set, the row offers change (no old password asked) and clear
        prefs.edit().putString("lockscreen_password", "111111").putBoolean("lockscreen_enabled", true).apply();
        s.findViewById(R.id.row_password).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        idle();
        // Item 0 changes the password with only a new entry and its confirmation.
        answer("222222", Dialog.BUTTON_POSITIVE);
        answer("222222", Dialog.BUTTON_POSITIVE);
        assertEquals("222222", LockScreenSettingsActivity.getLockScreenPassword(s));

        s.findViewById(R.id.row_password).performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        // Item 1 clears the password only after the current one is entered. A wrong entry keeps
        // it, while the right one clears it, turns the lock off and stops the service.
        answer("111111", Dialog.BUTTON_POSITIVE);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.row_password).performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        answer("222222", Dialog.BUTTON_POSITIVE);
        assertEquals("", LockScreenSettingsActivity.getLockScreenPassword(s));
        assertFalse(LockScreenSettingsActivity.isLockScreenEnabled(s));
        assertEquals(LockScreenService.class.getName(), shadowOf(s).getNextStoppedService().getComponent().getClassName());
        assertEquals("未设置", text(s, R.id.tv_password_status));
    }

    @Test
    public void serviceShowsTheLockWhenTheScreenTurnsOffOrOn() {
        prefs.edit().putBoolean("lockscreen_enabled", true).apply();
        // Once started with the lock on, the service stays running and listens for screen
        // broadcasts.
        ServiceController<LockScreenService> c = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
            app.sendBroadcast(new Intent(action));
            idle();
            Intent shown = shadowOf(app).getNextStartedActivity();
            assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
            // The lock screen is started from the application context, so the Intent needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        c.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // After the service is destroyed, screen-off no longer starts the lock screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("lockscreen_enabled", false).apply();
        // If the lock is off when a command arrives, the service stops itself.
        assertTrue(shadowOf(Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void lockUnlocksWithItsPasswordAndLocksOutAfterEachFifthWrongEntry() {
        prefs.edit().putString("lockscreen_password", "123456").apply();
        LockScreenActivity lock = Robolectric.setupActivity(LockScreenActivity.class);
        EditText et = lock.findViewById(R.id.et_password);
        for (int i = 1; i <= 4; i++) {
            et.setText("000000");
            lock.findViewById(R.id.tv_unlock).performClick();
            // With a limit of 5, the i-th wrong entry leaves 5 − i tries, so 4 wrong entries take
            // it down to 1.
            assertEquals("密码错误，还可尝试" + (5 - i) + "次", ShadowToast.getTextOfLatestToast());
        }
        et.setText("000000");
        long before = System.currentTimeMillis();
        lock.findViewById(R.id.tv_unlock).performClick();
        long until = prefs.getLong("lock_until", 0);
        // The fifth failure sets a 30-second deadline from the click time. The bounds allow for
        // the clock moving during the click.
        assertTrue(until >= before + 30_000 && until <= System.currentTimeMillis() + 30_000);
        assertEquals(View.GONE, lock.findViewById(R.id.password_area).getVisibility());
        // The countdown may already have ticked once, so either 30 or 29 seconds is accepted.
        assertTrue(text(lock, R.id.tv_lock_info).matches("密码错误次数过多，请(30|29)秒后重试"));
        et.setText("123456");
        lock.findViewById(R.id.tv_unlock).performClick(); // ignored while locked out
        assertFalse(lock.isFinishing());

        prefs.edit().putLong("lock_until", 0).apply();
        // Clearing the deadline and advancing the looper one second lets the countdown see the
        // lockout has ended and show the input again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password_area).getVisibility());
        // A stored count of 9 makes the next failure the tenth. The lockout then doubles to 60
        // seconds, shown as 1分0秒 or already 59.
        prefs.edit().putInt("wrong_count", 9).apply();
        et.setText("000000");
        lock.findViewById(R.id.tv_unlock).performClick();
        assertTrue(text(lock, R.id.tv_lock_info).matches("密码错误次数过多，请(1分0|59)秒后重试"));

        prefs.edit().putLong("lock_until", 0).apply();
        et.setText(" 123456 ");
        // The correct password unlocks even with spaces around it, then resets both the failure
        // count and the deadline to 0.
        lock.findViewById(R.id.tv_unlock).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(0, prefs.getInt("wrong_count", -1));
        assertEquals(0, prefs.getLong("lock_until", -1));
    }

    @Test
    public void deviceAdminReceiverIsDeclaredForTheSystem() throws Exception {
        // Finds receivers in this package that handle the device-admin-enabled action, which is
        // how the system locates the admin component.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                android.content.pm.PackageManager.GET_META_DATA);
        assertEquals(LockScreenDeviceAdminReceiver.class.getName(), found.get(0).activityInfo.name);
        new DeviceAdminInfo(app, found.get(0)); // parses res/xml/device_admin and checks BIND_DEVICE_ADMIN
    }
}
