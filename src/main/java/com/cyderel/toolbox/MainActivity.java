package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 主页面：每个顶层功能一个入口
 */
public class MainActivity extends BaseActivity {

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(48, 32, 48, 32);
        addText("乐享工具箱", 22);
        addEntry("文件互传", FileTransferActivity.class);
        addEntry("日程提醒", ScheduleActivity.class);
        addEntry("学习园地", LearningGardenActivity.class);
        addEntry("设置", SettingsActivity.class);
        setContentView(list);
    }

    private TextView addText(String text, int size) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(size);
        tv.setPadding(0, 24, 0, 24);
        list.addView(tv);
        return tv;
    }

    private void addEntry(String title, Class<?> screen) {
        addText(title, 18).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }
}
