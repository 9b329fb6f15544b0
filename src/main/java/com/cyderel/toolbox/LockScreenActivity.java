/*
 * Full-screen password gate that finishes itself only when the typed text matches the password
 * from LockScreenSettingsActivity. Window flags place it over the keyguard and keep the screen on.
 * Two main-thread loops run: one refreshes the clock every second, the other refreshes the lockout
 * countdown while a lockout is active. The wrong-attempt count and lockout deadline live in
 * SharedPreferences, so they survive recreation; tryUnlock writes them and checkLockStatus reads
 * them to decide whether the password area shows.
 */
package com.cyderel.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 锁屏界面（覆盖层模式）
 * - 全屏覆盖
 * - 显示大号时间和日期
 * - 输入页面密码解锁
 * - 每5次密码错误锁定一次，锁定时长按30秒递增
 */
public class LockScreenActivity extends BaseActivity {

    /**
     * Both values are read fresh from preferences on every check and never cached in fields.
     */
    private static final String PREF_NAME = "retrobox_lockscreen";
    private static final String KEY_WRONG_COUNT = "wrong_count";
    private static final String KEY_LOCK_UNTIL = "lock_until";

    private TextView tvTime, tvDate, tvUnlock, tvLockInfo;
    private EditText etPassword;
    private View passwordArea;
    private Handler timeHandler;
    private Runnable timeRunnable;
    private Handler lockHandler;
    private Runnable lockRunnable;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ★ 锁屏上显示、解除锁屏、点亮屏幕并保持常亮
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        // ★ Android 9+ 显示在锁屏界面之上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // ★ 彻底全屏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        setContentView(R.layout.activity_lock_screen);

        tvTime = findViewById(R.id.tv_lock_time);
        tvDate = findViewById(R.id.tv_lock_date);
        etPassword = findViewById(R.id.et_password);
        tvUnlock = findViewById(R.id.tv_unlock);
        tvLockInfo = findViewById(R.id.tv_lock_info);
        passwordArea = findViewById(R.id.password_area);

        tvUnlock.setOnClickListener(v -> tryUnlock());

        updateTime();

        // 启动时间更新
        timeHandler = new Handler(Looper.getMainLooper());
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                updateTime();
                timeHandler.postDelayed(this, 1000);
            }
        };
        // updateTime already ran once above; this post starts the self-rescheduling loop, which
        // continues until onDestroy removes it.
        timeHandler.post(timeRunnable);

        // 检查锁定状态
        lockHandler = new Handler(Looper.getMainLooper());
        // Only re-runs checkLockStatus, which reposts this runnable while still locked, so the
        // countdown stops by itself once the deadline passes.
        lockRunnable = new Runnable() {
            @Override
            public void run() {
                checkLockStatus();
            }
        };
        // Checked at start so a lockout saved by an earlier instance hides the password area
        // immediately.
        checkLockStatus();
    }

    /**
     * Both strings are formatted from one timestamp, so time and date agree even across midnight;
     * the weekday name follows the device locale.
     */
    private void updateTime() {
        long now = System.currentTimeMillis();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        tvTime.setText(timeFmt.format(new Date(now)));

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.getDefault());
        tvDate.setText(dateFmt.format(new Date(now)));
    }

    /**
     * 检查是否被锁定中
     */
    private void checkLockStatus() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lockUntil = prefs.getLong(KEY_LOCK_UNTIL, 0);
        long now = System.currentTimeMillis();

        if (lockUntil > now) {
            // Remaining time is truncated to whole seconds: 95,500 ms left gives 95 s, shown as
            // "1分35秒"; under a minute only seconds appear, e.g. "42秒".
            long remaining = (lockUntil - now) / 1000;
            long mins = remaining / 60;
            long secs = remaining % 60;
            String timeStr = (mins > 0 ? mins + "分" : "") + secs + "秒";
            tvLockInfo.setText("密码错误次数过多，请" + timeStr + "后重试");
            tvLockInfo.setVisibility(View.VISIBLE);
            passwordArea.setVisibility(View.GONE);
            // 每秒更新倒计时
            lockHandler.postDelayed(lockRunnable, 1000);
        } else {
            tvLockInfo.setVisibility(View.GONE);
            passwordArea.setVisibility(View.VISIBLE);
            etPassword.requestFocus();
        }
    }

    private void tryUnlock() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 检查是否被锁定
        long lockUntil = prefs.getLong(KEY_LOCK_UNTIL, 0);
        // Taps during a lockout return before the count is touched, so they add no wrong attempts.
        if (lockUntil > System.currentTimeMillis()) {
            return;
        }

        // Input is trimmed, then compared exactly with the stored password using String.equals.
        String input = etPassword.getText().toString().trim();
        String correctPwd = LockScreenSettingsActivity.getLockScreenPassword(this);

        if (input.equals(correctPwd)) {
            // 密码正确，解锁
            prefs.edit().putInt(KEY_WRONG_COUNT, 0).putLong(KEY_LOCK_UNTIL, 0).apply();
            finish();
        } else {
            // 密码错误
            int wrongCount = prefs.getInt(KEY_WRONG_COUNT, 0) + 1;
            prefs.edit().putInt(KEY_WRONG_COUNT, wrongCount).apply();

            // 每5次错误锁定递增：第5次=30秒, 第10次=60秒, 第15次=90秒...
            int cycle = wrongCount % 5;
            // Example: the 7th wrong entry gives cycle 2 and the toast says 3 tries left; the 10th
            // gives cycle 0 and locks for 10/5*30*1000 = 60000 ms.
            if (cycle == 0) {
                long lockDuration = (wrongCount / 5) * 30 * 1000L;
                lockUntil = System.currentTimeMillis() + lockDuration;
                prefs.edit().putLong(KEY_LOCK_UNTIL, lockUntil).apply();
                // Re-running the check hides the password area and starts the countdown loop right
                // away.
                checkLockStatus();
            } else {
                Toast.makeText(this, "密码错误，还可尝试" + (5 - cycle) + "次", Toast.LENGTH_SHORT).show();
                etPassword.setText("");
                etPassword.requestFocus();
            }
        }
    }

    // ★ 屏蔽返回键和Home键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁止 Home 和返回键
        if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_HOME) {
            // Returning true consumes these keys so no default handling runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ★ 屏蔽返回键
    @Override
    public void onBackPressed() {
        // 不做任何事，屏蔽返回
    }

    // ★ 用户离开时不做处理
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both runnables stops the clock and countdown loops from rescheduling after the
        // activity is gone.
        if (timeHandler != null) timeHandler.removeCallbacks(timeRunnable);
        if (lockHandler != null) lockHandler.removeCallbacks(lockRunnable);
    }
}
