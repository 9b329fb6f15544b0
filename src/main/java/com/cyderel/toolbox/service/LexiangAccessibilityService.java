/*
 * Runs as an Android accessibility service that handles no events and only logs its creation,
 * interruption and destruction.
 */
package com.cyderel.toolbox.service;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * 无障碍服务（最小化模式）
 */
public class LexiangAccessibilityService extends AccessibilityService {

    private static final String TAG = "LexiangAccessibility";

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate() runs first so the framework's service setup completes before anything
        // else happens.
        Log.d(TAG, "读屏服务已创建（最小化模式）");
    }

    /**
     * With this body empty, every event the system delivers is dropped and the service gives no
     * feedback.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // 最小化模式下不处理事件
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "服务中断");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "读屏服务已销毁");
    }
}
