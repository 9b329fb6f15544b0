/*
 * Keeps schedules in one SQLite table, with column names exposed as constants and Schedule
 * converting between a cursor row and ContentValues. Booleans are stored as INTEGER 0 or 1. insert
 * stamps created_at from the wall clock, and update and delete work by _id. setCompleted and
 * setEnabled are one-column updates built on update.
 */
package com.cyderel.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduleDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "schedules.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE = "schedules";
    /**
     * Android's cursor adapters expect the row id column to be named "_id".
     */
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "name";
    public static final String COL_REPEAT_MODE = "repeat_mode";
    public static final String COL_YEAR = "year";
    public static final String COL_MONTH = "month";
    public static final String COL_DAY = "day";
    public static final String COL_HOUR = "hour";
    public static final String COL_MINUTE = "minute";
    public static final String COL_LUNAR = "is_lunar";
    public static final String COL_VOICE = "voice_enabled";
    public static final String COL_SOUND = "sound_enabled";
    public static final String COL_VIBRATE = "vibrate_enabled";
    public static final String COL_RINGTONE_URI = "ringtone_uri";
    public static final String COL_ADVANCE_ENABLED = "advance_enabled";
    public static final String COL_ADVANCE_HOURS = "advance_hours";
    public static final String COL_COMPLETED = "completed";
    public static final String COL_ENABLED = "enabled";
    public static final String COL_CREATED_AT = "created_at";

    public ScheduleDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column defaults match the Schedule field defaults; year and ringtone_uri are the only
        // columns here without NOT NULL, and created_at has no default, so an insert without it
        // fails.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_NAME + " TEXT NOT NULL,"
                + COL_REPEAT_MODE + " INTEGER NOT NULL DEFAULT 0,"
                + COL_YEAR + " INTEGER DEFAULT 0,"
                + COL_MONTH + " INTEGER NOT NULL,"
                + COL_DAY + " INTEGER NOT NULL,"
                + COL_HOUR + " INTEGER NOT NULL,"
                + COL_MINUTE + " INTEGER NOT NULL,"
                + COL_LUNAR + " INTEGER NOT NULL DEFAULT 0,"
                + COL_VOICE + " INTEGER NOT NULL DEFAULT 1,"
                + COL_SOUND + " INTEGER NOT NULL DEFAULT 1,"
                + COL_VIBRATE + " INTEGER NOT NULL DEFAULT 1,"
                + COL_RINGTONE_URI + " TEXT DEFAULT '',"
                + COL_ADVANCE_ENABLED + " INTEGER NOT NULL DEFAULT 0,"
                + COL_ADVANCE_HOURS + " INTEGER NOT NULL DEFAULT 24,"
                + COL_COMPLETED + " INTEGER NOT NULL DEFAULT 0,"
                + COL_ENABLED + " INTEGER NOT NULL DEFAULT 1,"
                + COL_CREATED_AT + " INTEGER NOT NULL"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // ===== CRUD =====

    public long insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // created_at is set in milliseconds since the epoch and written into the caller's
        // ContentValues; db.insert returns the new row id, or -1 on failure.
        values.put(COL_CREATED_AT, System.currentTimeMillis());
        return db.insert(TABLE, null, values);
    }

    public int update(ContentValues values, long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Returns the number of rows changed, 0 when no row has this id.
        return db.update(TABLE, values, COL_ID + "=" + id, null);
    }

    public int delete(long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE, COL_ID + "=" + id, null);
    }

    public Cursor getAll() {
        SQLiteDatabase db = getReadableDatabase();
        // Ascending by stored date then time; repeating entries are ordered by their stored year
        // too.
        return db.query(TABLE, null, null, null, null, null,
            COL_YEAR + "," + COL_MONTH + "," + COL_DAY + "," + COL_HOUR + "," + COL_MINUTE);
    }

    public Cursor getById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        // At most one row can match since _id is the primary key; the caller closes the cursor.
        return db.query(TABLE, null, COL_ID + "=" + id, null, null, null, null);
    }

    public int setCompleted(long id, boolean completed) {
        ContentValues cv = new ContentValues();
        cv.put(COL_COMPLETED, completed ? 1 : 0);
        return update(cv, id);
    }

    public int setEnabled(long id, boolean enabled) {
        ContentValues cv = new ContentValues();
        cv.put(COL_ENABLED, enabled ? 1 : 0);
        return update(cv, id);
    }

    // ===== Schedule 数据实体 =====

    public static class Schedule {
        public long id;
        public String name;
        public int repeatMode; // 0=once, 1=monthly, 2=yearly
        public int year, month, day;
        public int hour, minute;
        public boolean isLunar;
        public boolean voiceEnabled = true;
        public boolean soundEnabled = true;
        public boolean vibrateEnabled = true;
        public String ringtoneUri = "";
        public boolean advanceEnabled = false;
        public int advanceHours = 24;
        public boolean completed = false;
        public boolean enabled = true;
        public long createdAt;

        /**
         * Reads the row the cursor is positioned on, by column name; getColumnIndexOrThrow throws
         * IllegalArgumentException if a column is absent. A boolean is true only when the stored
         * integer is exactly 1.
         */
        public static Schedule fromCursor(Cursor c) {
            Schedule s = new Schedule();
            s.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
            s.name = c.getString(c.getColumnIndexOrThrow(COL_NAME));
            s.repeatMode = c.getInt(c.getColumnIndexOrThrow(COL_REPEAT_MODE));
            s.year = c.getInt(c.getColumnIndexOrThrow(COL_YEAR));
            s.month = c.getInt(c.getColumnIndexOrThrow(COL_MONTH));
            s.day = c.getInt(c.getColumnIndexOrThrow(COL_DAY));
            s.hour = c.getInt(c.getColumnIndexOrThrow(COL_HOUR));
            s.minute = c.getInt(c.getColumnIndexOrThrow(COL_MINUTE));
            s.isLunar = c.getInt(c.getColumnIndexOrThrow(COL_LUNAR)) == 1;
            s.voiceEnabled = c.getInt(c.getColumnIndexOrThrow(COL_VOICE)) == 1;
            s.soundEnabled = c.getInt(c.getColumnIndexOrThrow(COL_SOUND)) == 1;
            s.vibrateEnabled = c.getInt(c.getColumnIndexOrThrow(COL_VIBRATE)) == 1;
            // The column allows NULL, so ringtoneUri can end up null despite the "" field default.
            s.ringtoneUri = c.getString(c.getColumnIndexOrThrow(COL_RINGTONE_URI));
            s.advanceEnabled = c.getInt(c.getColumnIndexOrThrow(COL_ADVANCE_ENABLED)) == 1;
            s.advanceHours = c.getInt(c.getColumnIndexOrThrow(COL_ADVANCE_HOURS));
            s.completed = c.getInt(c.getColumnIndexOrThrow(COL_COMPLETED)) == 1;
            s.enabled = c.getInt(c.getColumnIndexOrThrow(COL_ENABLED)) == 1;
            s.createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT));
            return s;
        }

        /**
         * Leaves out id and created_at, so the same values serve insert, which adds created_at
         * itself, and update by id, which leaves both columns unchanged.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put(COL_NAME, name);
            cv.put(COL_REPEAT_MODE, repeatMode);
            cv.put(COL_YEAR, year);
            cv.put(COL_MONTH, month);
            cv.put(COL_DAY, day);
            cv.put(COL_HOUR, hour);
            cv.put(COL_MINUTE, minute);
            cv.put(COL_LUNAR, isLunar ? 1 : 0);
            cv.put(COL_VOICE, voiceEnabled ? 1 : 0);
            cv.put(COL_SOUND, soundEnabled ? 1 : 0);
            cv.put(COL_VIBRATE, vibrateEnabled ? 1 : 0);
            cv.put(COL_RINGTONE_URI, ringtoneUri);
            cv.put(COL_ADVANCE_ENABLED, advanceEnabled ? 1 : 0);
            cv.put(COL_ADVANCE_HOURS, advanceHours);
            cv.put(COL_COMPLETED, completed ? 1 : 0);
            cv.put(COL_ENABLED, enabled ? 1 : 0);
            return cv;
        }
    }
}
