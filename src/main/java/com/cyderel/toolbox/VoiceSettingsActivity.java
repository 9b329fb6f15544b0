package com.cyderel.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

/**
 * 语音设置：乐享语音参数，以及各语音频道各自的引擎和参数
 */
public class VoiceSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = page(this, "语音控制");
        addText(list, "乐享语音参数", 18).setOnClickListener(v ->
                startActivity(new Intent(this, MainVoiceSettingsActivity.class)));
        for (Map.Entry<String, String> c : VoiceChannelSettingsActivity.CHANNEL_NAMES.entrySet()) {
            addText(list, c.getValue(), 18).setOnClickListener(v ->
                    startActivity(new Intent(this, VoiceChannelSettingsActivity.class)
                            .putExtra(VoiceChannelSettingsActivity.EXTRA_CHANNEL, c.getKey())
                            .putExtra(VoiceChannelSettingsActivity.EXTRA_CHANNEL_NAME, c.getValue())));
        }
    }

    /** 代码搭建的页面：返回和标题，返回放条目的列表 */
    static LinearLayout page(Activity activity, String title) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(48, 32, 48, 32);
        addText(list, "返回", 18).setOnClickListener(v -> activity.finish());
        addText(list, title, 22);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        activity.setContentView(scroll);
        return list;
    }

    static TextView addText(LinearLayout list, String text, int size) {
        TextView tv = new TextView(list.getContext());
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(size);
        tv.setPadding(0, 24, 0, 24);
        list.addView(tv);
        return tv;
    }
}
