/*
 * Robolectric tests that drive the schedule reminder feature end to end. Rows are written straight
 * through ScheduleDatabaseHelper, alarms are armed with ScheduleReceiver.updateAlarm and read back
 * from the shadow AlarmManager, and the list, edit and ringing screens are started and clicked as
 * a user would. Date logic is checked on its own by calling ScheduleReceiver.nextTime with a fixed
 * "now", and by calling LunarCalendar directly. Each test inserts its rows before starting any
 * screen, so the screens find those rows when they are set up.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Robolectric gives each test a fresh application, so each test starts with an empty database
     * and no scheduled alarms; the single-alarm checks rely on this.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real alarm service, through which tests inspect, peek at and fire the alarms
     * that app code set.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The same helper the app uses, so rows inserted here are the rows the screens and the
     * receiver read.
     */
    private final ScheduleDatabaseHelper db = new ScheduleDatabaseHelper(app);

    /**
     * Builds an exact epoch time in the default time zone; month is given 1-based, so time(2026,
     * 3, 15, 10, 0) sets Calendar month index 2.
     */
    private static long time(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so results compare equal to trigger times that
        // fall on whole minutes.
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTimeInMillis();
    }

    /**
     * Inserts one schedule at the fixed time 9:05, which is why the list expects 9:05 in its time
     * text; repeat is the raw repeat_mode value, and a repeating row may pass year 0. Returns the
     * new row id.
     */
    private long insert(String name, int repeat, int y, int m, int d, boolean lunar) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("repeat_mode", repeat);
        v.put("year", y);
        v.put("month", m);
        v.put("day", d);
        v.put("hour", 9);
        v.put("minute", 5);
        v.put("is_lunar", lunar ? 1 : 0);
        return db.insert(v);
    }

    /**
     * Reads one row back and returns null when the id no longer exists, which the delete checks
     * rely on; the cursor is closed before returning.
     */
    private ScheduleDatabaseHelper.Schedule load(long id) {
        Cursor c = db.getById(id);
        ScheduleDatabaseHelper.Schedule s = c.moveToFirst() ? ScheduleDatabaseHelper.Schedule.fromCursor(c) : null;
        c.close();
        return s;
    }

    /** The system's sound list, holding one sound. */
    public static class Sounds extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with exactly one row, whatever the URI, filter or order: the _id
         * column holds 7 and every other requested column holds "Chime". The edit test expects the
         * saved ringtone URI to end in that id.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals("_id") ? (Object) 7L : "Chime";
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
    }

    /**
     * Spinner posts its selection callback instead of calling it at once, so the listener is
     * called directly here to let the edit screen react before the next step.
     */
    private static void pick(Spinner sp, int pos) {
        sp.setSelection(pos);
        sp.getOnItemSelectedListener().onItemSelected(sp, null, pos, pos);
    }

    @Test
    public void homeEntryOpensTheScheduleList() {
        // Clicking the home screen's schedule entry must start ScheduleActivity; the shadow
        // records the started intent instead of launching it.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        withText(home.getWindow().getDecorView(), "日程提醒").performClick();
        assertEquals(ScheduleActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsNextTimeAndRepeatTicksDoneAndDeletes() {
        // A future one-off row and a monthly row; only the one-off is armed here, so exactly one
        // alarm is expected before the done box is ticked.
        long once = insert("体检", 0, 2034, 5, 1, false);
        insert("交房租", 1, 0, 1, 10, false);
        ScheduleReceiver.updateAlarm(app, once);
        ScheduleActivity a = Robolectric.setupActivity(ScheduleActivity.class);
        ListView lv = a.findViewById(R.id.lv_schedules);
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
        // Position 1 holds the one-off row and position 0 the monthly one, so the adapter does not
        // list rows in insertion order.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("体检", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2034年5月1日 9:05 一次性", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("公历 · 指定日期", ((TextView) row.findViewById(R.id.tv_repeat)).getText().toString());
        View monthly = lv.getAdapter().getView(0, null, lv);
        // The monthly row has year 0, and its expected text ends with a trailing space where the
        // one-off row shows its one-off label.
        assertEquals("每月1月10日 9:05 ", ((TextView) monthly.findViewById(R.id.tv_time)).getText().toString());

        // Ticking the done box must mark the row completed in the database and also cancel its
        // alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ((CheckBox) row.findViewById(R.id.cb_complete)).performClick();
        assertTrue(load(once).completed);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Deleting from the row removes it from the database and from the adapter, which leaves
        // only the monthly row.
        row = lv.getAdapter().getView(1, null, lv);
        row.findViewById(R.id.btn_delete).performClick();
        assertNull(load(once));
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void editRefusesAnEmptyNameSavesItsRingtoneArmsAndDeletes() {
        // Registers the one-row sound provider under the media authority and records every data
        // source given to a MediaPlayer, so the test can tell which sound a screen played.
        Robolectric.setupContentProvider(Sounds.class, "media");
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo();
        });
        ScheduleEditActivity e = Robolectric.setupActivity(ScheduleEditActivity.class);
        assertEquals("新建日程", ((TextView) e.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) e.findViewById(R.id.et_name)).setText("  ");
        // A name made only of spaces counts as empty: saving puts an error on the field and keeps
        // the screen open.
        e.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入日程名称", ((EditText) e.findViewById(R.id.et_name)).getError().toString());
        assertFalse(e.isFinishing());

        ((EditText) e.findViewById(R.id.et_name)).setText("复诊");
        // These are spinner positions, not values; with the 2-hour advance below, the expected
        // alarm at 7:30 sits two hours before the picked 9:30.
        pick(e.findViewById(R.id.spinner_year), 10);
        pick(e.findViewById(R.id.spinner_month), 4);
        pick(e.findViewById(R.id.spinner_day), 0);
        pick(e.findViewById(R.id.spinner_hour), 9);
        pick(e.findViewById(R.id.spinner_minute), 30);
        e.findViewById(R.id.cb_advance).performClick();
        ((EditText) e.findViewById(R.id.et_advance_hours)).setText("2");
        // Takes item 1 of the sound chooser, then runs the main looper for 1.6 seconds so that
        // work delayed by the pick finishes before saving.
        e.findViewById(R.id.btn_ringtone).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        e.findViewById(R.id.btn_save).performClick();
        assertTrue(e.isFinishing());

        // The armed alarm carries the name and the row id as extras; the id is then used to check
        // the stored name and ringtone.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(time(2035, 5, 1, 7, 30), alarm.triggerAtTime);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("复诊", sent.getStringExtra("schedule_name"));
        long id = sent.getLongExtra("schedule_id", -1);
        assertEquals("复诊", load(id).name);
        String chime = "content://media/internal/audio/media/7";
        assertEquals(chime, load(id).ringtoneUri);
        // Only what the ringing screen plays is kept, and it must be exactly the saved ringtone
        // URI.
        played.clear();
        Robolectric.buildActivity(ScheduleRingingActivity.class, new Intent().putExtra("schedule_id", id)).setup();
        assertEquals(Arrays.asList(DataSource.toDataSource(chime)), played);

        // Reopening the editor with an id puts it in edit mode; confirming the delete dialog and
        // idling removes the row and cancels its alarm.
        e = Robolectric.buildActivity(ScheduleEditActivity.class, new Intent().putExtra("schedule_id", id)).setup().get();
        e.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(load(id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void editingALunarScheduleKeepsItsThirtiethDay() {
        // A lunar yearly row on day 30: the day spinner must offer 30 entries for that lunar
        // month, and saving without changes must keep day 30.
        long id = insert("祭祖", 2, 2026, 2, 30, true);
        ScheduleEditActivity e = Robolectric.buildActivity(ScheduleEditActivity.class,
                new Intent().putExtra("schedule_id", id)).setup().get();
        assertEquals(30, ((Spinner) e.findViewById(R.id.spinner_day)).getCount());
        e.findViewById(R.id.btn_save).performClick();
        assertEquals(30, load(id).day);
    }

    @Test
    public void reminderRingsAndIsArmedAgainThenTheRingingScreenDismisses() {
        // A monthly row armed once; firing its alarm runs the receiver, and the 200 ms idle lets
        // the work it posts on the main looper finish.
        long id = insert("交房租", 1, 0, 1, 10, false);
        ScheduleReceiver.updateAlarm(app, id);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ScheduleRingingActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getLongExtra("schedule_id", -1));
        // After firing, an alarm with the same trigger time must still be scheduled for this
        // repeating row.
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Starts the ringing screen from the exact intent the receiver sent, so the id extra
        // travels the same way it does in use.
        ScheduleRingingActivity r = Robolectric.buildActivity(ScheduleRingingActivity.class, start).setup().get();
        assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The TTS shadow never initialises by itself, so onInit is called with SUCCESS to make the
        // screen speak the name.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("交房租", shadowOf(tts).getLastSpokenText());

        // Views are reached by position: the first child of the content root shows the name, and
        // clicking the second must stop vibration, finish the screen and clear the notification.
        ViewGroup root = (ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("交房租", ((TextView) root.getChildAt(0)).getText().toString());
        root.getChildAt(1).performClick();
        idle();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(r.isFinishing());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void nextTimeFollowsRepeatLunarDatesAndAdvance() {
        // Every case uses this "now" unless another is passed; only hour is set, and minute is
        // never set here.
        long now = time(2026, 3, 15, 10, 0);
        ScheduleDatabaseHelper.Schedule s = new ScheduleDatabaseHelper.Schedule();
        s.hour = 10;
        s.year = 2027; s.month = 5; s.day = 1;
        // repeatMode 0 is one-off: a future date comes back as it is, while 1 Mar 2026 lies before
        // now and yields -1.
        assertEquals(time(2027, 5, 1, 10, 0), ScheduleReceiver.nextTime(s, now));
        s.year = 2026; s.month = 3; s.day = 1;
        assertEquals(-1, ScheduleReceiver.nextTime(s, now));
        // Monthly on day 31: March still has a 31st after now, but counting from 1 Apr, April has
        // none, so the result skips to 31 May.
        s.repeatMode = 1;
        s.day = 31;
        assertEquals(time(2026, 3, 31, 10, 0), ScheduleReceiver.nextTime(s, now));
        assertEquals(time(2026, 5, 31, 10, 0), ScheduleReceiver.nextTime(s, time(2026, 4, 1, 0, 0)));
        // With advance on and no amount set here, the expected trigger is the 15th, a day before
        // day 16; the March candidate would equal now itself and is not taken, so April's is
        // expected.
        s.day = 16;
        s.advanceEnabled = true;
        assertEquals(time(2026, 4, 15, 10, 0), ScheduleReceiver.nextTime(s, now));
        s.advanceEnabled = false;
        // Yearly on 29 Feb: neither 2026 nor 2027 has that day, so the next match is 2028.
        s.repeatMode = 2;
        s.month = 2; s.day = 29;
        assertEquals(time(2028, 2, 29, 10, 0), ScheduleReceiver.nextTime(s, now));

        // Lunar dates are turned into solar ones year by year: lunar 8/15 yearly lands on 25 Sep
        // 2026, and as a 2025 one-off on 6 Oct 2025, the same day the solarToLunar test maps back
        // to lunar 8/15.
        s.isLunar = true;
        s.month = 8; s.day = 15;
        assertEquals(time(2026, 9, 25, 10, 0), ScheduleReceiver.nextTime(s, now));
        s.repeatMode = 0;
        s.year = 2025;
        assertEquals(time(2025, 10, 6, 10, 0), ScheduleReceiver.nextTime(s, time(2025, 1, 1, 0, 0)));
        // Each one-off lunar case sets its own year and passes a "now" at that year's start, so
        // the conversion for that very year is returned.
        s.month = 7; s.day = 7;
        assertEquals(time(2025, 8, 29, 10, 0), ScheduleReceiver.nextTime(s, time(2025, 1, 1, 0, 0)));
        s.year = 2024; s.month = 8; s.day = 15;
        assertEquals(time(2024, 9, 17, 10, 0), ScheduleReceiver.nextTime(s, time(2024, 1, 1, 0, 0)));
    }

    @Test
    public void solarDatesTurnIntoLunarDatesAlsoBeforeTheNewYear() {
        // Each expected array holds year, month, day and a fourth value; the January 2025 and
        // mid-February 2026 dates still belong to the previous lunar year, and the third case
        // expects a negative month value.
        assertArrayEquals(new int[]{2024, 12, 21, 12}, LunarCalendar.solarToLunar(2025, 1, 20));
        assertArrayEquals(new int[]{2025, 12, 29, 12}, LunarCalendar.solarToLunar(2026, 2, 16));
        assertArrayEquals(new int[]{2025, -6, 1, -6}, LunarCalendar.solarToLunar(2025, 7, 25));
        assertArrayEquals(new int[]{2025, 8, 15, 8}, LunarCalendar.solarToLunar(2025, 10, 6));
    }

    @Test
    public void zodiacFollowsTheYear() {
        // Two consecutive years are checked, so a year offset that is off by one would fail.
        assertEquals("龙", LunarCalendar.getZodiac(2024));
        assertEquals("蛇", LunarCalendar.getZodiac(2025));
    }
}
