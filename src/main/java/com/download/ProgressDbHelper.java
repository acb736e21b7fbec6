/*
 * Opens the SQLite database holding resumable download progress, one download_temp row per URL and
 * thread. getInstance keeps one helper for the process, built from the first context passed in.
 */
package com.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProgressDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "vod_progress.db";
    private static final int DB_VERSION = 1;
    private static ProgressDbHelper instance;

    private ProgressDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static ProgressDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ProgressDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "CREATE TABLE IF NOT EXISTS download_temp (_id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        String sql = "DROP TABLE IF EXISTS download_temp";
        sqLiteDatabase.execSQL(sql);
        onCreate(sqLiteDatabase);
    }
}
