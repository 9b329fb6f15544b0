/*
 * Manages a local SQLite database of per-document reading settings, reading history and cached
 * document text. It is shared app-wide through a lazily created singleton bound to the application
 * context. Each doc_settings row is keyed by an autoincrement id and found or created by course id
 * plus title; the other two tables point to that id. The update methods write only the columns
 * they are given. Reads of settings go through cursorToSetting, which fills defaults when a column
 * is absent. Version 2 adds last_segment, which onUpgrade adds to databases created at version 1.
 */
package com.cyderel.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库帮助类 v2
 * 文档设置表 + 阅读历史表 + 文档内容表
 */
public class ReaderDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "reader_lib.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number on the next
     * open, so any new column must also be added there for existing databases.
     */
    public static final int DATABASE_VERSION = 2;

    // 单例
    private static ReaderDbHelper instance;
    /**
     * Synchronized so two threads cannot both see null and build two helpers; keeping the
     * application context stops the singleton from holding on to an Activity.
     */
    public static synchronized ReaderDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    // 表名
    public static final String TABLE_DOC_SETTINGS = "doc_settings";
    public static final String TABLE_READ_HISTORY = "read_history";
    public static final String TABLE_DOC_CONTENT = "doc_content";

    // doc_settings 字段
    public static final String COL_DOC_ID = "_id";
    public static final String COL_DOC_COURSE_ID = "course_id";
    public static final String COL_DOC_TITLE = "title";
    public static final String COL_DOC_BROWSE_MODE = "browse_mode";
    public static final String COL_DOC_TTS_ENGINE = "tts_engine";
    public static final String COL_DOC_TTS_SPEED = "tts_speed";
    public static final String COL_DOC_TTS_PITCH = "tts_pitch";
    public static final String COL_DOC_TIMER_MINUTES = "timer_minutes";
    public static final String COL_DOC_TIMER_END_TIME = "timer_end_time";
    public static final String COL_DOC_LAST_READ = "last_read_time";
    public static final String COL_DOC_READ_POSITION = "read_position";
    public static final String COL_DOC_READ_PROGRESS = "read_progress";
    public static final String COL_DOC_LAST_SEGMENT = "last_segment";
    public static final String COL_DOC_CREATED = "created_time";

    // read_history 字段
    public static final String COL_HIST_ID = "_id";
    public static final String COL_HIST_DOC_ID = "doc_id";
    public static final String COL_HIST_READ_AT = "read_at";
    public static final String COL_HIST_DURATION = "duration_seconds";

    // doc_content 字段
    public static final String COL_CONTENT_ID = "_id";
    public static final String COL_CONTENT_DOC_ID = "doc_id";
    public static final String COL_CONTENT_CHAPTER_ID = "chapter_id";
    public static final String COL_CONTENT_TEXT = "content_text";
    public static final String COL_CONTENT_TYPE = "content_type";

    public ReaderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; IF NOT EXISTS turns each statement into
     * a no-op if the table or index is already there. SQLite checks the declared foreign keys only
     * when foreign key support is enabled on the connection.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 文档设置表
        String CREATE_DOC_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_DOC_SETTINGS + " (" +
                COL_DOC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_DOC_COURSE_ID + " INTEGER DEFAULT 0," +
                COL_DOC_TITLE + " TEXT," +
                COL_DOC_BROWSE_MODE + " TEXT DEFAULT '整张'," +
                COL_DOC_TTS_ENGINE + " TEXT," +
                COL_DOC_TTS_SPEED + " REAL DEFAULT 1.0," +
                COL_DOC_TTS_PITCH + " REAL DEFAULT 1.0," +
                COL_DOC_TIMER_MINUTES + " INTEGER DEFAULT 0," +
                COL_DOC_TIMER_END_TIME + " INTEGER DEFAULT 0," +
                COL_DOC_LAST_READ + " INTEGER DEFAULT 0," +
                COL_DOC_READ_POSITION + " INTEGER DEFAULT 0," +
                COL_DOC_READ_PROGRESS + " INTEGER DEFAULT 0," +
                COL_DOC_LAST_SEGMENT + " INTEGER DEFAULT 0," +
                COL_DOC_CREATED + " INTEGER" +
                ")";

        // 阅读历史表
        String CREATE_READ_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_READ_HISTORY + " (" +
                COL_HIST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_HIST_DOC_ID + " INTEGER," +
                COL_HIST_READ_AT + " INTEGER," +
                COL_HIST_DURATION + " INTEGER DEFAULT 0," +
                "FOREIGN KEY(" + COL_HIST_DOC_ID + ") REFERENCES " + TABLE_DOC_SETTINGS + "(" + COL_DOC_ID + ")" +
                ")";

        // 文档内容表
        String CREATE_DOC_CONTENT = "CREATE TABLE IF NOT EXISTS " + TABLE_DOC_CONTENT + " (" +
                COL_CONTENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_CONTENT_DOC_ID + " INTEGER," +
                COL_CONTENT_CHAPTER_ID + " INTEGER DEFAULT 0," +
                COL_CONTENT_TEXT + " TEXT," +
                COL_CONTENT_TYPE + " TEXT," +
                "FOREIGN KEY(" + COL_CONTENT_DOC_ID + ") REFERENCES " + TABLE_DOC_SETTINGS + "(" + COL_DOC_ID + ")" +
                ")";

        // doc_settings is created first because the other two tables reference it.
        db.execSQL(CREATE_DOC_SETTINGS);
        db.execSQL(CREATE_READ_HISTORY);
        db.execSQL(CREATE_DOC_CONTENT);

        // 创建索引
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_doc_course ON " + TABLE_DOC_SETTINGS + "(" + COL_DOC_COURSE_ID + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_content_doc ON " + TABLE_DOC_CONTENT + "(" + COL_CONTENT_DOC_ID + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step up from version 1 is handled; such a database gains last_segment with
        // default 0, so existing rows then read as segment 0.
        if (oldVersion < 2) {
            // v1 -> v2: 添加 last_segment 字段
            try {
                db.execSQL("ALTER TABLE " + TABLE_DOC_SETTINGS + " ADD COLUMN " + COL_DOC_LAST_SEGMENT + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                // 字段可能已存在，忽略
            }
        }
    }

    // ====== 文档设置操作 ======

    /**
     * 获取或创建文档设置（按 courseId + title 匹配）
     */
    public long getOrCreateDocSetting(long courseId, String title) {
        // Matches on both course id and title, so the same title under two courses gives two
        // separate documents. The cursor is closed on both paths before returning.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_DOC_SETTINGS, new String[]{COL_DOC_ID},
                COL_DOC_COURSE_ID + "=? AND " + COL_DOC_TITLE + "=?",
                new String[]{String.valueOf(courseId), title}, null, null, null);

        if (c.moveToFirst()) {
            long id = c.getLong(0);
            c.close();
            return id;
        }
        c.close();

        // 不存在则创建
        ContentValues values = new ContentValues();
        values.put(COL_DOC_COURSE_ID, courseId);
        values.put(COL_DOC_TITLE, title);
        values.put(COL_DOC_BROWSE_MODE, "整张");
        values.put(COL_DOC_TTS_SPEED, 1.0f);
        values.put(COL_DOC_TTS_PITCH, 1.0f);
        values.put(COL_DOC_CREATED, System.currentTimeMillis());
        // insert returns the new row id, or -1 if the insert fails. tts_engine, the timer columns
        // and the progress columns are left to their column defaults.
        return getWritableDatabase().insert(TABLE_DOC_SETTINGS, null, values);
    }

    /**
     * 获取文档设置
     */
    public DocSetting getDocSetting(long docId) {
        // Returns null when no row has this id, so callers must check before reading its fields.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_DOC_SETTINGS, null,
                COL_DOC_ID + "=?", new String[]{String.valueOf(docId)}, null, null, null);
        DocSetting s = null;
        if (c.moveToFirst()) {
            s = cursorToSetting(c);
        }
        c.close();
        return s;
    }

    /**
     * 更新文档设置
     */
    public void updateSetting(long docId, ContentValues values) {
        // Only the keys present in values are changed. updateBrowseMode goes through here, while
        // the other updaters issue their own update with the same where clause.
        getWritableDatabase().update(TABLE_DOC_SETTINGS, values, COL_DOC_ID + "=?",
                new String[]{String.valueOf(docId)});
    }

    /**
     * 更新阅读进度
     */
    public void updateReadProgress(long docId, int position, int progress) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DOC_READ_POSITION, position);
        values.put(COL_DOC_READ_PROGRESS, progress);
        // Stamping last_read_time is what makes a document appear in getRecentDocs, which skips
        // rows whose time is still 0.
        values.put(COL_DOC_LAST_READ, System.currentTimeMillis());
        db.update(TABLE_DOC_SETTINGS, values, COL_DOC_ID + "=?",
                new String[]{String.valueOf(docId)});
    }

    /**
     * 更新浏览模式
     */
    public void updateBrowseMode(long docId, String mode) {
        ContentValues values = new ContentValues();
        values.put(COL_DOC_BROWSE_MODE, mode);
        updateSetting(docId, values);
    }

    /**
     * 更新TTS设置
     */
    public void updateTtsSetting(long docId, String engine, float speed, float pitch) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null engine leaves the stored engine as it was rather than clearing it, while speed
        // and pitch are always overwritten.
        if (engine != null) values.put(COL_DOC_TTS_ENGINE, engine);
        values.put(COL_DOC_TTS_SPEED, speed);
        values.put(COL_DOC_TTS_PITCH, pitch);
        db.update(TABLE_DOC_SETTINGS, values, COL_DOC_ID + "=?",
                new String[]{String.valueOf(docId)});
    }

    /**
     * 更新定时关闭设置
     */
    public void updateTimerSetting(long docId, int minutes, long endTime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DOC_TIMER_MINUTES, minutes);
        // Both values are stored exactly as given; nothing here checks endTime against minutes or
        // the current time.
        values.put(COL_DOC_TIMER_END_TIME, endTime);
        db.update(TABLE_DOC_SETTINGS, values, COL_DOC_ID + "=?",
                new String[]{String.valueOf(docId)});
    }

    /**
     * 更新最后朗读分段
     */
    public void updateLastSegment(long docId, int segment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DOC_LAST_SEGMENT, segment);
        // Like updateReadProgress, this also refreshes last_read_time, so saving a segment moves
        // the document to the front of getRecentDocs and getAllDocs.
        values.put(COL_DOC_LAST_READ, System.currentTimeMillis());
        db.update(TABLE_DOC_SETTINGS, values, COL_DOC_ID + "=?",
                new String[]{String.valueOf(docId)});
    }

    /**
     * 获取最近阅读文档
     */
    public List<DocSetting> getRecentDocs(int limit) {
        List<DocSetting> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The limit goes to query as a string; with limit 5 and 8 documents that have been read,
        // the 5 with the latest last_read_time come back, newest first.
        Cursor c = db.query(TABLE_DOC_SETTINGS, null,
                COL_DOC_LAST_READ + ">0", null, null, null,
                COL_DOC_LAST_READ + " DESC", String.valueOf(limit));
        while (c.moveToNext()) list.add(cursorToSetting(c));
        c.close();
        return list;
    }

    /**
     * 获取所有文档（最近阅读在前）
     */
    public List<DocSetting> getAllDocs() {
        List<DocSetting> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No filter is applied, so never-read documents with last_read_time 0 are included and
        // sort after every read one.
        Cursor c = db.query(TABLE_DOC_SETTINGS, null, null, null, null, null,
                COL_DOC_LAST_READ + " DESC");
        while (c.moveToNext()) list.add(cursorToSetting(c));
        c.close();
        return list;
    }

    // ====== 文档内容操作 ======

    /**
     * 保存文档内容
     */
    public void saveDocContent(long docId, long chapterId, String text, String type) {
        // Deleting before inserting keeps one row per document and chapter as long as writes go
        // through here; saving chapter 3 twice leaves only the second text.
        SQLiteDatabase db = getWritableDatabase();
        // 先删除旧内容
        db.delete(TABLE_DOC_CONTENT, COL_CONTENT_DOC_ID + "=? AND " + COL_CONTENT_CHAPTER_ID + "=?",
                new String[]{String.valueOf(docId), String.valueOf(chapterId)});
        // 插入新内容
        ContentValues values = new ContentValues();
        values.put(COL_CONTENT_DOC_ID, docId);
        values.put(COL_CONTENT_CHAPTER_ID, chapterId);
        values.put(COL_CONTENT_TEXT, text);
        values.put(COL_CONTENT_TYPE, type);
        db.insert(TABLE_DOC_CONTENT, null, values);
    }

    /**
     * 获取文档内容
     */
    public List<DocContent> getDocContent(long docId) {
        List<DocContent> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows come back in ascending chapter id order; a document with no saved content yields an
        // empty list, never null.
        Cursor c = db.query(TABLE_DOC_CONTENT, null,
                COL_CONTENT_DOC_ID + "=?", new String[]{String.valueOf(docId)}, null, null,
                COL_CONTENT_CHAPTER_ID + " ASC");
        while (c.moveToNext()) {
            DocContent content = new DocContent();
            content.id = c.getLong(c.getColumnIndexOrThrow(COL_CONTENT_ID));
            content.docId = c.getLong(c.getColumnIndexOrThrow(COL_CONTENT_DOC_ID));
            content.chapterId = c.getLong(c.getColumnIndexOrThrow(COL_CONTENT_CHAPTER_ID));
            content.text = c.getString(c.getColumnIndexOrThrow(COL_CONTENT_TEXT));
            content.type = c.getString(c.getColumnIndexOrThrow(COL_CONTENT_TYPE));
            list.add(content);
        }
        c.close();
        return list;
    }

    /**
     * Expects a cursor positioned on a doc_settings row; getColumnIndexOrThrow throws
     * IllegalArgumentException if a required column is missing from the projection.
     */
    private DocSetting cursorToSetting(Cursor c) {
        DocSetting s = new DocSetting();
        s.id = c.getLong(c.getColumnIndexOrThrow(COL_DOC_ID));
        s.courseId = c.getLong(c.getColumnIndexOrThrow(COL_DOC_COURSE_ID));
        s.title = c.getString(c.getColumnIndexOrThrow(COL_DOC_TITLE));
        s.browseMode = c.getString(c.getColumnIndexOrThrow(COL_DOC_BROWSE_MODE));
        // A null browse mode falls back to the same default the column declares, e.g. for a row
        // inserted without one.
        if (s.browseMode == null) s.browseMode = "整张";
        s.ttsEngine = c.getString(c.getColumnIndexOrThrow(COL_DOC_TTS_ENGINE));
        s.ttsSpeed = c.getFloat(c.getColumnIndexOrThrow(COL_DOC_TTS_SPEED));
        // When the pitch column is absent, ttsPitch keeps its field default of 1.0f.
        if (c.getColumnIndex(COL_DOC_TTS_PITCH) >= 0) {
            s.ttsPitch = c.getFloat(c.getColumnIndexOrThrow(COL_DOC_TTS_PITCH));
        }
        s.timerMinutes = c.getInt(c.getColumnIndexOrThrow(COL_DOC_TIMER_MINUTES));
        s.timerEndTime = c.getLong(c.getColumnIndexOrThrow(COL_DOC_TIMER_END_TIME));
        s.lastReadTime = c.getLong(c.getColumnIndexOrThrow(COL_DOC_LAST_READ));
        s.readPosition = c.getInt(c.getColumnIndexOrThrow(COL_DOC_READ_POSITION));
        s.readProgress = c.getInt(c.getColumnIndexOrThrow(COL_DOC_READ_PROGRESS));
        // last_segment 字段可能不存在（旧数据库），做容错
        int segIdx = c.getColumnIndex(COL_DOC_LAST_SEGMENT);
        // getColumnIndex returns -1 for an absent column, which is the case that maps to 0 here.
        s.lastSegment = segIdx >= 0 ? c.getInt(segIdx) : 0;
        return s;
    }

    // ====== 数据类 ======

    public static class DocSetting {
        /**
         * The defaults of browseMode, ttsSpeed and ttsPitch match the column defaults in onCreate,
         * so an object not filled from a row looks like a freshly created document.
         */
        public long id;
        public long courseId;
        public String title = "";
        public String browseMode = "整张";
        public String ttsEngine;
        public float ttsSpeed = 1.0f;
        public float ttsPitch = 1.0f;
        public int timerMinutes;
        public long timerEndTime;
        public long lastReadTime;
        public int readPosition;
        public int readProgress;
        public int lastSegment;
    }

    /**
     * One cached text block for one chapter of a document, as built by getDocContent; docId holds
     * the id of the doc_settings row it belongs to.
     */
    public static class DocContent {
        public long id;
        public long docId;
        public long chapterId;
        public String text;
        public String type;
    }
}
