/*
 * Edits GestureConfig by showing the current scheme and the action bound to each gesture slot,
 * with dialogs to switch the scheme or rebind a slot. load rebuilds the whole list from config
 * after each change, so the screen shows config's current state.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyderel.toolbox.service.GestureConfig;

/**
 * 手势设置：选择手势方案，给每个手势绑定动作（数据在 GestureConfig）
 */
public class RemoteGestureActivity extends BaseActivity {

    private LinearLayout list;
    private GestureConfig config;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        config = GestureConfig.getInstance(this);
        // Builds its own scroll list rather than using page(), because load clears the list, back
        // and title rows included, and re-adds them each time.
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(48, 32, 48, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        load();
    }

    private void load() {
        list.removeAllViews();
        addText(list, "返回", 16).setOnClickListener(v -> finish());
        addText(list, getIntent().getBooleanExtra("is_global", false) ? "全局手势设置" : "手势设置", 22);
        String[] schemes = GestureConfig.getSchemeNames();
        // getCurrentScheme is used directly as an index into the array returned by getSchemeNames.
        addText(list, "手势方案：" + schemes[config.getCurrentScheme()], 18).setOnClickListener(v ->
            new AlertDialog.Builder(this, R.style.RetroDialog)
                .setTitle("选择手势方案")
                .setItems(schemes, (d, which) -> {
                    config.switchScheme(which);
                    load();
                })
                .show());
        for (int i = 0; i < GestureConfig.MAX_GESTURES; i++) {
            // Copied so the lambda can capture it; the labels number slots from 1, so slot 0 shows
            // as 手势1.
            final int index = i;
            addText(list, "手势" + (i + 1) + "：" + GestureConfig.getActionLabel(config.getAction(i)), 16)
                .setOnClickListener(v -> pickAction(index));
        }
    }

    private void pickAction(int index) {
        String[] actions = GestureConfig.getAllActions();
        String[] labels = new String[actions.length];
        // Labels are built in the same order as actions, so the dialog's which index maps back to
        // actions[which].
        for (int i = 0; i < actions.length; i++) labels[i] = GestureConfig.getActionLabel(actions[i]);
        new AlertDialog.Builder(this, R.style.RetroDialog)
            .setTitle("手势" + (index + 1))
            .setItems(labels, (d, which) -> {
                // The action is saved and the list reloaded to show the new label; 取消 leaves the
                // binding unchanged.
                config.setAction(index, actions[which]);
                load();
            })
            .setNegativeButton("取消", null)
            .show();
    }
}
