package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * 语音设置：乐享语音参数，以及各语音频道各自的引擎和参数
 */
public class VoiceSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = page("语音控制");
        addText(list, "乐享语音参数", 18).setOnClickListener(v ->
                startActivity(new Intent(this, MainVoiceSettingsActivity.class)));
        for (Map.Entry<String, String> c : VoiceChannelSettingsActivity.CHANNEL_NAMES.entrySet()) {
            addText(list, c.getValue(), 18).setOnClickListener(v ->
                    startActivity(new Intent(this, VoiceChannelSettingsActivity.class)
                            .putExtra(VoiceChannelSettingsActivity.EXTRA_CHANNEL, c.getKey())
                            .putExtra(VoiceChannelSettingsActivity.EXTRA_CHANNEL_NAME, c.getValue())));
        }
    }
}
