package core;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/** Speaks the current time once the engine that ReportSettingsHelper.speak starts is ready. */
public class SpeakTask implements TextToSpeech.OnInitListener {

    private final ReportSettingsHelper helper;
    private final Context context;

    public SpeakTask(ReportSettingsHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public void onInit(int status) {
        // On any other status nothing is spoken; the engine stays until the next speak call shuts
        // it down.
        if (status == TextToSpeech.SUCCESS) helper.sayTime(context);
    }
}
