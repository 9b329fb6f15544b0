/*
 * Keeps the time-report settings in one private preferences file and stores the periods there as a
 * JSON array. The repeating report runs as one exact alarm at a time. applyReportType reads the
 * stored type, computes the next step boundary with nextReportTime and arms a broadcast to
 * TimeReportAlarmReceiver. onReportFinished arms the following alarm from the current time, and
 * type 0 cancels the alarm instead. Speaking runs speak, then the engine's init callback in
 * SpeakTask, then sayTime, which builds the spoken Chinese sentence from the clock and the
 * preferences; one shared instance, built as the util subclass, holds the speech engine.
 */
package core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.cyderel.toolbox.RingtoneHelper;
import com.cyderel.toolbox.TimePeriod;
import com.cyderel.toolbox.TimeReportAlarmReceiver;
import com.cyderel.toolbox.TimeReportSettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The time-report settings (preferences file time_report_settings, periods included), the report
 * alarm and the spoken time. Report types: 0 off, then every 60, 30, 15, 10 or 5 minutes.
 */
public class ReportSettingsHelper {

    public static final String ACTION_TIME_REPORT = "com.cyderel.toolbox.ACTION_TIME_REPORT";
    /**
     * The array is indexed by report type; for type 0, applyReportType returns before a step would
     * be used.
     */
    private static final int[] STEP_MINUTES = {0, 60, 30, 15, 10, 5};
    /**
     * The instance is created as the util subclass, so util.ReportSettingsHelper.getInstance can
     * cast the shared instance to its own type.
     */
    private static final ReportSettingsHelper INSTANCE = new util.ReportSettingsHelper();

    private TextToSpeech tts;

    public static ReportSettingsHelper getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE);
    }

    public static int getReportType(Context c) {
        return prefs(c).getInt("report_type", 0);
    }

    public boolean isVibrateEnabled(Context c) {
        return prefs(c).getBoolean("vibrate", true);
    }

    public boolean isVoiceEnabled(Context c) {
        return prefs(c).getBoolean("voice", true);
    }

    public boolean isPrefixEnabled(Context c) {
        return prefs(c).getBoolean("prefix", true);
    }

    /** 0 a system sound (or the default), 1 the built-in or default sound, 2 none. */
    public int getSoundType(Context c) {
        return prefs(c).getInt("sound_type", 0);
    }

    public String getSoundUri(Context c) {
        return prefs(c).getString("sound_uri", "");
    }

    /** A fresh list on every call, read from the JSON kept under "periods". */
    public static ArrayList<TimeReportPeriod> getPeriods(Context c) {
        ArrayList<TimeReportPeriod> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array, which gives an empty list.
            JSONArray a = new JSONArray(prefs(c).getString("periods", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                TimeReportPeriod p = new TimeReportPeriod(o.getInt("startHour"), o.getInt("startMinute"),
                        o.getInt("endHour"), o.getInt("endMinute"));
                // The id the constructor just assigned is replaced by the stored one, so ids stay
                // the same across reads.
                p.id = o.getLong("id");
                p.enabled = o.getBoolean("enabled");
                list.add(p);
            }
        } catch (JSONException e) {
            // A malformed entry stops the read, and the periods parsed before it are still
            // returned.
            Logger.error("TimeReport", "时间段读取失败", e);
        }
        return list;
    }

    public ArrayList<TimePeriod> getPeriodList(Context c) {
        return new ArrayList<>(getPeriods(c));
    }

    /**
     * Rewrites the whole stored array on each call, including each period's id and enabled flag,
     * so that getPeriods can restore both.
     */
    public void savePeriods(Context c, List<TimeReportPeriod> periods) {
        JSONArray a = new JSONArray();
        try {
            for (TimeReportPeriod p : periods) {
                a.put(new JSONObject().put("id", p.id).put("enabled", p.enabled)
                        .put("startHour", p.startHour).put("startMinute", p.startMinute)
                        .put("endHour", p.endHour).put("endMinute", p.endMinute));
            }
        } catch (JSONException e) {
            // Entries added before a failure are still written below.
            Logger.error("TimeReport", "时间段保存失败", e);
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getPeriods call made right after already sees the new list.
        prefs(c).edit().putString("periods", a.toString()).apply();
    }

    /** The first boundary of the type's step strictly after now, e.g. 14:07 gives 14:15 for type 3. */
    public static long nextReportTime(int type, long now) {
        int step = STEP_MINUTES[type];
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds are cleared first, and then the minute moves up by whatever is
        // left of the step. For step 15, 14:07:40 becomes 14:07, and adding 15 - 7 = 8 gives
        // 14:15. For step 60, 14:00 adds a full 60 and gives 15:00, so the result is always
        // strictly later.
        cal.add(Calendar.MINUTE, step - cal.get(Calendar.MINUTE) % step);
        return cal.getTimeInMillis();
    }

    private static PendingIntent reportIntent(Context c) {
        Intent i = new Intent(c, TimeReportAlarmReceiver.class).setAction(ACTION_TIME_REPORT);
        // Request code 0 and the same action give a matching PendingIntent on every call, so
        // FLAG_UPDATE_CURRENT reuses it and cancel finds the alarm that was armed.
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the exact alarm for the next report of the stored type; type 0 cancels it. */
    public void applyReportType(Context c) {
        int type = getReportType(c);
        if (type == 0) {
            resetReportType(c);
            return;
        }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long at = nextReportTime(type, System.currentTimeMillis());
        // From API 23 onward the alarm also fires while the device is idling in Doze.
        if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reportIntent(c));
        else am.setExact(AlarmManager.RTC_WAKEUP, at, reportIntent(c));
    }

    public void resetReportType(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(reportIntent(c));
    }

    /** Each report, made or skipped, arms the next one. */
    public static void onReportFinished(Context c) {
        // Re-arms from the current time, so the next alarm lands on the following boundary.
        INSTANCE.applyReportType(c);
    }

    /** Plays the chosen built-in sound, or the default one (sounds/Iz.mp3). */
    public static void playDefaultSound(Context c) {
        String builtin = prefs(c).getString("builtin_sound", "");
        RingtoneHelper.play(c, builtin.isEmpty() ? "" : "asset:" + builtin);
    }

    /** Starts a speech engine; the task speaks the time once it is ready. */
    public void speak(Context c, SpeakTask task) {
        // Only one engine is kept: any previous one is shut down before the new one starts. The
        // application context keeps the engine from holding on to an activity.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(c.getApplicationContext(), task);
    }

    void sayTime(Context c) {
        // setLanguage returns a negative code when Chinese is missing or unsupported, and in that
        // case the default locale is tried instead.
        if (tts.setLanguage(Locale.CHINESE) < 0) tts.setLanguage(Locale.getDefault());
        tts.speak(timeText(c, Calendar.getInstance()), TextToSpeech.QUEUE_FLUSH, null, "time_report");
    }

    /** "现在是十四点三十分", without "现在是" when the prefix is off, with seconds when set. */
    private static String timeText(Context c, Calendar cal) {
        // The prefix flag is read straight from the preferences, with the same default as
        // isPrefixEnabled. Seconds are added only when report_with_seconds is set, which is off by
        // default.
        return (prefs(c).getBoolean("prefix", true) ? "现在是" : "")
                + TimeReportSettingsActivity.hourToChinese(cal.get(Calendar.HOUR_OF_DAY))
                + TimeReportSettingsActivity.minuteToChinese(cal.get(Calendar.MINUTE))
                + (prefs(c).getBoolean("report_with_seconds", false)
                        ? TimeReportSettingsActivity.secondToChinese(cal.get(Calendar.SECOND)) : "");
    }
}
