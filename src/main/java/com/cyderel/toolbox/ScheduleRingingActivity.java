package com.cyderel.toolbox;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 日程响铃页：锁屏上显示日程名称，按日程自己的设置响铃、震动、播报名称；关闭后停止并清除通知
 */
public class ScheduleRingingActivity extends BaseActivity {

    private long scheduleId = -1;
    private TextView tvName;
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 48, 48, 48);
        tvName = new TextView(this);
        tvName.setTextColor(0xFFFFFFFF);
        tvName.setTextSize(32);
        tvName.setGravity(Gravity.CENTER);
        root.addView(tvName);
        Button dismiss = new Button(this);
        dismiss.setText("关闭提醒");
        dismiss.setOnClickListener(v -> dismiss());
        root.addView(dismiss);
        setContentView(root);
        ring();
    }

    /** The receiver's retry brings the same schedule again; only another one rings anew. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getLongExtra(ScheduleReceiver.EXTRA_SCHEDULE_ID, -1) != scheduleId) {
            setIntent(intent);
            ring();
        }
    }

    private void ring() {
        scheduleId = getIntent().getLongExtra(ScheduleReceiver.EXTRA_SCHEDULE_ID, -1);
        String name = getIntent().getStringExtra(ScheduleReceiver.EXTRA_SCHEDULE_NAME);
        tvName.setText(name != null ? name : "日程提醒");
        // A schedule deleted meanwhile rings with the defaults.
        ScheduleDatabaseHelper.Schedule s = new ScheduleDatabaseHelper.Schedule();
        Cursor c = new ScheduleDatabaseHelper(this).getById(scheduleId);
        if (c.moveToFirst()) s = ScheduleDatabaseHelper.Schedule.fromCursor(c);
        c.close();
        if (s.soundEnabled) RingtoneHelper.play(this, s.ringtoneUri);
        if (s.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 800, 800}, 0);
        if (s.voiceEnabled) {
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS) return;
                tts.setLanguage(Locale.CHINESE);
                tts.speak(tvName.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, "schedule");
            });
        }
    }

    private void stopRinging() {
        RingtoneHelper.stopPreview();
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        if (tts != null) tts.shutdown();
        tts = null;
    }

    private void dismiss() {
        stopRinging();
        sendBroadcast(new Intent(this, ScheduleReceiver.class).setAction("DISMISS_SCHEDULE")
                .putExtra(ScheduleReceiver.EXTRA_SCHEDULE_ID, scheduleId));
        finish();
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }
}
