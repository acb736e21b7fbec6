package com.brimera.MicroClassPhone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.DateUtils;
import com.util.StringUtils;

import java.util.Date;

/**
 * Static helpers for USER_STUDY_HISTORY. Errors are caught and printed, and reads fall back to an
 * empty string.
 */
public class StudyHistoryDao {

    /**
     * 保存用户学习记录
     *
     * @param uid
     * @param bookID
     * @param studyHistory
     */
    public static void saveStudyHistory(String uid, String bookID, String studyHistory) {
        // An empty bookID saves nothing.
        if (StringUtils.isEmpty(bookID)) {
            return;
        }
        // The check matches by uid and bookID, the same filter the UPDATE uses.
        if (hasUserStudyHistory(uid, bookID)) {
            String currentDateTime = DateUtils.getCurrentDateTime();
            try {
                String sql = "UPDATE USER_STUDY_HISTORY SET history = ? , createDate = ? where uid = ? and bookID = ?";
                SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
                dbw.execSQL(sql, new Object[]{studyHistory, currentDateTime, uid, bookID});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String currentDateTime = DateUtils.getCurrentDateTime();
            try {
                String sql = "REPLACE INTO "
                        + "USER_STUDY_HISTORY (uid, bookID, history,createDate) VALUES(?, ?, ? , ?)";
                SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
                dbw.execSQL(sql, new Object[]{uid, bookID, studyHistory, currentDateTime});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean hasUserStudyHistory(String uid, String bookID) {
        boolean b = false;
        try {
            String sql = "SELECT * FROM USER_STUDY_HISTORY WHERE uid = ? and bookID = ?";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{uid, bookID});
            b = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 判断一本书是否有学习记录
     *
     * @param bookID
     * @return
     */
    public static boolean hasStudyHistory(String bookID) {
        if (StringUtils.isEmpty(bookID)) {
            return false;
        }
        boolean b = false;
        try {
            String sql = "SELECT * FROM USER_STUDY_HISTORY WHERE bookID = ?";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{bookID});
            if (cursor.getCount() > 0) {
                b = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 获取图书的上次学习时间
     *
     * @param bookID
     * @return
     */
    public static String getStudyDate(String bookID) {
        String studyDate = "";
        // When the signed-in user has no history for the book this returns an empty string.
        // Otherwise it gives that row's createDate, converted by DateUtils.getTimeAgo.
        if (hasStudyHistory(bookID)) {
            try {
                String sql = "SELECT * FROM USER_STUDY_HISTORY WHERE uid = ? and bookID = ?";
                SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
                Cursor cursor = db.rawQuery(sql, new String[]{PreferenceHelper.getInstance().getString("uid"), bookID});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        String sDate = cursor.getString(cursor.getColumnIndex("createDate"));
                        Date studyTime = DateUtils.parseDate(sDate);
                        studyDate = DateUtils.getTimeAgo(studyTime);
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return studyDate;
    }

    /**
     * 获取图书的学习记录
     *
     * @param bookID
     * @return
     */
    public static String getStudyHistory(String bookID) {
        String history = "";
        // When the signed-in user has no history for the book this returns an empty string. The
        // existence check and this query each scan the table; the user's row for the book is used,
        // the uid being the one each save is given.
        if (hasStudyHistory(bookID)) {
            try {
                String sql = "SELECT * FROM USER_STUDY_HISTORY WHERE uid = ? and bookID = ?";
                SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
                Cursor cursor = db.rawQuery(sql, new String[]{PreferenceHelper.getInstance().getString("uid"), bookID});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        history = cursor.getString(cursor.getColumnIndex("history"));
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return history;
    }

}
