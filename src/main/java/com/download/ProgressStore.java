/*
 * Reads and writes per-thread download progress rows in download_temp, keyed by the download URL.
 * saveProgress inserts the rows, updateProgress changes them as bytes arrive, deleteProgress
 * removes them, and loadProgress rebuilds the thread-to-length map for resuming. Each instance
 * opens a writable database in its constructor and keeps it until close.
 */
package com.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class ProgressStore {
    private ProgressDbHelper dbHelper;
    private SQLiteDatabase db;

    public ProgressStore(Context context) {
        dbHelper = ProgressDbHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Returns an empty map when the URL has no rows or the query fails; a repeated thread id keeps
     * the last row read.
     */
    public Map<Integer, Integer> loadProgress(String path) {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select threadid, downlength from download_temp where downpath=?", new String[]{path});
            while (cursor.moveToNext()) {
                result.put(cursor.getInt(0), cursor.getInt(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * All rows are inserted in one transaction, so either every entry is stored or none is;
     * existing rows stay, so callers remove them first.
     */
    public void saveProgress(String path, Map<Integer, Integer> data) {
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
                db.execSQL(
                        "insert into download_temp(downpath, threadid, downlength) values(?,?,?)",
                        new Object[]{path, entry.getKey(), entry.getValue()}
                );
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes nothing when no row exists for this URL and thread; errors are only printed.
     */
    public void updateProgress(String path, int threadid, int pos) {
        try {
            db.execSQL(
                    "update download_temp set downlength=? where downpath=? and threadid=?",
                    new Object[]{pos, path, threadid}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteProgress(String path) {
        try {
            db.execSQL("delete from download_temp where downpath=?", new Object[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears stored progress for every URL at once.
     */
    public void deleteAll() {
        try {
            db.execSQL("delete from download_temp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
