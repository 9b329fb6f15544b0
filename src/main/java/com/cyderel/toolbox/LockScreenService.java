/*
 * Foreground service that, while the lock-screen setting is on, launches LockScreenActivity each
 * time the screen turns off or on. The receiver is registered in onCreate and removed in
 * onDestroy. onStartCommand checks the setting and either stops the service or enters the
 * foreground with a low-importance notification.
 */
package com.cyderel.toolbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/**
 * 锁屏服务：锁屏开启期间常驻前台，屏幕熄灭或点亮时显示锁屏界面
 */
public class LockScreenService extends Service {

    private static final String CHANNEL_ID = "lock_screen";

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity is started from a service context, so the new-task flag is required.
            startActivity(new Intent(context, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // 屏幕开关广播只能动态注册
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping here still leads to onDestroy, which unregisters the receiver that onCreate
        // registered.
        if (!LockScreenSettingsActivity.isLockScreenEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, a channel must exist before the notification is posted.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "锁屏", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("锁屏已开启").build());
        // Sticky, so the system recreates the service after killing it, and the setting is checked
        // again on that restart.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
