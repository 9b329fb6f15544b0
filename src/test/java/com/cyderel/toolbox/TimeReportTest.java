/*
 * Exercises the time-report feature end to end: the settings screen, the period list and editor,
 * the alarm receiver, next-time arithmetic and Chinese numeral output. Tests share the preferences
 * file "time_report_settings", the shadow alarm manager and the JVM default time zone. The clock
 * is never faked; at() instead picks a default zone in which the real current time reads as the
 * wanted wall time. local() then builds expected instants in that same zone. The zone saved at
 * construction is put back after each test.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import core.ReportSettingsHelper;
import core.TimeReportPeriod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("time_report_settings", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * This is captured when the test instance is built, before any at() call changes the default,
     * so restoreZone can put back the real zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Makes the local time now h:m:30 by choosing the default time zone. */
    private static void at(int h, int m) {
        long day = 86_400_000L;
        // The offset is the target millisecond-of-day minus the current UTC millisecond-of-day,
        // reduced modulo a day. For example, at 03:00:00 UTC with a target of 9:05:30: 32,730,000
        // − 10,800,000 = 21,930,000 ms, which is UTC+6:05:30.
        long off = ((h * 60 + m) * 60_000L + 30_000 - System.currentTimeMillis() % day) % day;
        // Java's % keeps the sign, so both adjustments fold the offset into (−12 h, +12 h]. This
        // keeps it a plausible zone offset that fits in an int.
        if (off > day / 2) off -= day;
        if (off <= -day / 2) off += day;
        TimeZone.setDefault(new SimpleTimeZone((int) off, "test"));
    }

    /**
     * Returns today's h:m:00 in the current default zone.
     */
    private static long local(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // 00:00 is taken as the coming midnight rather than this morning's, so it can stand for
        // the boundary after 23:59.
        if (h == 0 && m == 0) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private TimeReportPeriod period(int sh, int sm, int eh, int em, boolean enabled) {
        TimeReportPeriod p = new TimeReportPeriod(sh, sm, eh, em);
        p.enabled = enabled;
        return p;
    }

    private void store(TimeReportPeriod... periods) {
        ReportSettingsHelper.getInstance().savePeriods(app, Arrays.asList(periods));
    }

    private static String speakWhenReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not report readiness on its own, so SUCCESS is delivered by hand;
        // speech queued before init is only spoken after this call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void settingsScreenChoosesTypeCountsPeriodsSpeaksAndPicksTheSound() {
        // At 9:05:30 the next quarter-hour boundary is 9:15, which the alarm check below relies
        // on.
        at(9, 5);
        // One enabled and one disabled period make the summary count 2 periods with 1 in effect.
        store(period(8, 0, 20, 0, true), period(22, 0, 7, 0, false));
        prefs.edit().putInt("sound_type", 0).putString("sound_uri", "content://media/x").apply();
        TimeReportSettingsActivity a = Robolectric.setupActivity(TimeReportSettingsActivity.class);
        assertEquals("共2个时间段，1个生效", ((TextView) a.findViewById(R.id.tv_period_summary)).getText().toString());

        a.findViewById(R.id.btn_report_type).performClick();
        // List item 3 is stored as report_type 3, labelled as the quarter-hour type, and at once
        // arms an alarm for the next quarter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals(3, prefs.getInt("report_type", -1));
        assertEquals("刻钟报时", ((TextView) a.findViewById(R.id.tv_report_type)).getText().toString());
        assertEquals(local(9, 15), alarms.peekNextScheduledAlarm().triggerAtTime);

        a.findViewById(R.id.btn_report_type).performClick();
        // Item 0 turns reporting off and cancels every scheduled alarm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A saved system sound can be turned off, and on again without losing it.
        CheckBox sound = a.findViewById(R.id.cb_sound);
        // Unchecking stores sound_type 2. Because sound_uri is kept, checking again restores type
        // 0 and not a default.
        sound.performClick();
        assertEquals(2, prefs.getInt("sound_type", -1));
        sound.performClick();
        assertEquals(0, prefs.getInt("sound_type", -1));

        prefs.edit().putBoolean("report_with_seconds", true).apply();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // This resets the clock to 9:05:30, since time has passed since the first at(). With
        // seconds on, the spoken text ends in thirty seconds.
        at(9, 5);
        a.findViewById(R.id.btn_speak_now).performClick();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Speech is expected within 200 ms of main-looper time after the engine reports ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("现在是九点零五分三十秒", shadowOf(tts).getLastSpokenText());

        a.findViewById(R.id.btn_sound_picker).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 1600 ms of looper time lets delayed work scheduled after the choice run before the
        // stored values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("oppo_ftm.wav", prefs.getString("builtin_sound", ""));
        assertEquals(1, prefs.getInt("sound_type", -1));
        // Picking a built-in sound switches sound_type to 1 and blanks the stored system-sound
        // URI, while the checkbox stays on.
        assertEquals("", prefs.getString("sound_uri", null));
        assertTrue(sound.isChecked());
        assertEquals("OPPO经典音", ((TextView) a.findViewById(R.id.tv_sound_name)).getText().toString());
    }

    @Test
    public void periodListAddsEditsTogglesAndDeletesAPeriod() {
        TimeReportPeriodListActivity list = Robolectric.setupActivity(TimeReportPeriodListActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvEmpty).getVisibility());
        list.findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        TimeReportPeriodEditActivity edit = Robolectric.buildActivity(TimeReportPeriodEditActivity.class, add).setup().get();
        assertEquals("新增时间段", ((TextView) edit.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.btnDeletePeriod).getVisibility());
        // A new period starts at 08:00. Its end defaults to 20:00, as the later "22:30-20:00" row
        // shows.
        assertEquals("08:00", ((TextView) edit.findViewById(R.id.tvStartTime)).getText().toString());
        edit.findViewById(R.id.btnStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; the positive button is what delivers the time to the
        // editor.
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());

        // A fresh list activity is needed to read the saved period back from storage.
        list = Robolectric.setupActivity(TimeReportPeriodListActivity.class);
        ListView lv = list.findViewById(R.id.lvPeriods);
        // The adapter builds the row directly, with no layout pass needed.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("22:30-20:00", ((TextView) row.findViewById(R.id.tv_range)).getText().toString());
        ((CheckBox) row.findViewById(R.id.cb_enabled)).performClick();
        assertFalse(ReportSettingsHelper.getPeriods(app).get(0).enabled);

        // Clicking a row opens the editor with the period's id in the "period_id" extra.
        lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ReportSettingsHelper.getPeriods(app).get(0).id, open.getLongExtra("period_id", -1));
        edit = Robolectric.buildActivity(TimeReportPeriodEditActivity.class, open).setup().get();
        assertEquals("编辑时间段", ((TextView) edit.findViewById(R.id.tvTitle)).getText().toString());
        edit.findViewById(R.id.btnEndTime).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        TimeReportPeriod saved = ReportSettingsHelper.getPeriods(app).get(0);
        assertEquals("22:30-06:00", saved.getRangeText());
        assertEquals(open.getLongExtra("period_id", -1), saved.id);
        // Saving an edit keeps the same id and the disabled flag; only the end time changes.
        assertFalse(saved.enabled);

        edit = Robolectric.buildActivity(TimeReportPeriodEditActivity.class, open).setup().get();
        edit.findViewById(R.id.btnDeletePeriod).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除 22:30-06:00？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ReportSettingsHelper.getPeriods(app).isEmpty());
    }

    /**
     * Clears the log first so that only this broadcast's entries are checked. The explicit class
     * targets the receiver, and idle runs onReceive and the work it posts.
     */
    private void fire() {
        DevLogger.clear();
        app.sendBroadcast(new Intent(ReportSettingsHelper.ACTION_TIME_REPORT).setClass(app, TimeReportAlarmReceiver.class));
        idle();
    }

    private boolean reportsAt(int h, int m) {
        at(h, m);
        fire();
        // A report counts as made when any log message starts with the receiver's report marker.
        return DevLogger.getLogs().stream().anyMatch(e -> e.message.startsWith("执行报时"));
    }

    @Test
    public void alarmReportsInsideAPeriodWithTheChosenSoundVibrationAndVoiceThenArmsTheNext() throws Exception {
        // Asset file descriptors become "asset@<offset>" sources, and every source handed to a
        // player is recorded. Together these let the test identify which bundled sound was played.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo();
        });
        store(period(8, 0, 20, 0, true));
        // Type 1 reports on the hour, and prefix=false drops the lead-in phrase from the spoken
        // time.
        prefs.edit().putInt("report_type", 1).putInt("sound_type", 1).putString("builtin_sound", "oppo_ftm.wav")
                .putBoolean("prefix", false).apply();
        at(12, 0);
        fire();
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The expected source is derived from the asset's real start offset in the package, passed
        // through the same transform.
        long offset = app.getAssets().openFd("sounds/oppo_ftm.wav").getStartOffset();
        assertEquals(Arrays.asList(DataSource.toDataSource("asset@" + offset)), played);
        // The player is a private static field, so it is read through reflection to confirm
        // playback has started.
        Field player = RingtoneHelper.class.getDeclaredField("previewMediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(null)).isPlaying());
        assertEquals("十二点零分", speakWhenReady());
        // After a report at 12:00:30, an hourly type arms the next alarm at 13:00.
        assertEquals(local(13, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void periodsHoldBothEndsAndRunPastMidnightAndTypeZeroDoesNothing() {
        prefs.edit().putInt("report_type", 1).apply();
        // With no periods stored, no report is made even though a type is set.
        assertFalse(reportsAt(12, 0));
        store(period(8, 0, 20, 0, true), period(22, 0, 7, 0, true), period(7, 30, 7, 30, false));
        // Both ends of a period are inclusive: 8:00 and 20:00 report, but 20:01 does not.
        assertTrue(reportsAt(8, 0));
        assertTrue(reportsAt(20, 0));
        assertFalse(reportsAt(20, 1));
        // The 22:00 to 07:00 period wraps past midnight, so it covers both 23:30 and 07:00.
        assertTrue(reportsAt(23, 30));
        assertTrue(reportsAt(7, 0));
        // 7:30 falls only inside the disabled period, so there is no report.
        assertFalse(reportsAt(7, 30));
        // The last fire, at 7:30:30, leaves the next hourly alarm at 8:00.
        assertEquals(local(8, 0), alarms.peekNextScheduledAlarm().triggerAtTime);

        prefs.edit().putInt("report_type", 0).apply();
        DevLogger.clear();
        // With type 0, firing writes exactly one log entry, makes no report and leaves no new
        // alarm armed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(1, DevLogger.getLogs().size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nextReportTimeIsTheNextBoundaryOfEachType() {
        at(14, 7);
        long now = System.currentTimeMillis();
        // From 14:07:30, types 1 to 5 reach 15:00, 14:30, 14:15, 14:10 and 14:10, each the next
        // multiple of its step.
        int[][] expected = {{15, 0}, {14, 30}, {14, 15}, {14, 10}, {14, 10}};
        for (int type = 1; type <= 5; type++) {
            assertEquals(local(expected[type - 1][0], expected[type - 1][1]), ReportSettingsHelper.nextReportTime(type, now));
        }
        // A start exactly on a boundary moves on to the following one, so the result is strictly
        // later.
        assertEquals(local(15, 0), ReportSettingsHelper.nextReportTime(2, local(14, 30)));
        at(23, 59);
        // At 23:59:30 the next boundary is the coming midnight, which local(0, 0) gives.
        assertEquals(local(0, 0), ReportSettingsHelper.nextReportTime(5, System.currentTimeMillis()));
    }

    @Test
    public void timeIsSpokenInChineseNumerals() {
        assertEquals("零点", TimeReportSettingsActivity.hourToChinese(0));
        assertEquals("十三点", TimeReportSettingsActivity.hourToChinese(13));
        // Minutes below ten get a leading zero character, while 15 and 25 do not.
        assertEquals("零五分", TimeReportSettingsActivity.minuteToChinese(5));
        assertEquals("十五分", TimeReportSettingsActivity.minuteToChinese(15));
        assertEquals("二十五分", TimeReportSettingsActivity.minuteToChinese(25));
        assertEquals("四十五秒", TimeReportSettingsActivity.secondToChinese(45));
    }

    @Test
    public void speakingBeforeTheEngineAnswersStopsWithTheScreen() {
        ActivityController<TimeReportSettingsActivity> c = Robolectric.buildActivity(TimeReportSettingsActivity.class).setup();
        c.get().findViewById(R.id.btn_speak_now).performClick();
        // The screen is destroyed before the engine ever reports ready.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A zero next-task time means no delayed speech or retry was left scheduled on the main
        // looper after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
