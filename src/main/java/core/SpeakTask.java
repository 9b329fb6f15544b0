package core;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/** Speaks the current time once the engine that ReportSettingsHelper.speak starts is ready. */
public class SpeakTask implements TextToSpeech.OnInitListener {

    private final ReportSettingsHelper helper;
    private final Context context;

    /** which: the caller's task number; the report's spoken time is the only task. */
    public SpeakTask(ReportSettingsHelper helper, Context context, int which) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) helper.sayTime(context);
    }
}
