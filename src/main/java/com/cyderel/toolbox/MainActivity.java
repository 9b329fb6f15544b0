/*
 * Home screen with one tappable entry for each top-level feature; each entry starts its screen
 * with a plain intent.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * 主页面：每个顶层功能一个入口
 */
public class MainActivity extends BaseActivity {

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // list must be set before the addEntry calls, which append to it in the order they are
        // called.
        list = page("乐享工具箱");
        addEntry("文件互传", FileTransferActivity.class);
        addEntry("日程提醒", ScheduleActivity.class);
        addEntry("学习园地", LearningGardenActivity.class);
        addEntry("设置", SettingsActivity.class);
    }

    private void addEntry(String title, Class<?> screen) {
        addText(list, title, 18).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }
}
