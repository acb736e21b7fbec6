/*
 * Stores, counts and deletes rows of the EVALUATOR table in the shared database from AppDatabase.
 * saveEvaluation fills one row from a UnitPage plus the current date-time, countScores counts rows
 * by uid and bookID, and deleteEvaluations clears a uid's rows. Each method prints and swallows
 * its own exceptions.
 */
package com.brimera.MicroClassPhone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.book.english.bean.UnitPage;
import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.DateUtils;

public class EvaluatorDao {

    /**
     * 保存评分记录
     *
     * @param page
     */
    public static void saveEvaluation(UnitPage page) {
        try {
            String currentDateTime = DateUtils.getCurrentDateTime();
            String sql = "REPLACE INTO "
                    + "EVALUATOR (uid,score,content,bookID,subjectID,editionID,unitID,createDate) VALUES(?,?,?,?,?,?,?,?)";
            SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
            // Values bind in column order: page title to uid, unit title to score, subtitle text
            // to content, note to bookID, remark to subjectID, tag to editionID, order to unitID,
            // then the date-time to createDate.
            dbw.execSQL(sql, new Object[]{page.getPageTitle(), page.getUnitTitle(), page.getSubtitleText(),
                    page.getNote(), page.getRemark(), page.getTag(), page.getOrder(), currentDateTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计用户的评分次数
     *
     * @param uid
     * @param bookID
     * @return int
     */
    public static int countScores(String uid, String bookID) {
        int count = 0;

        try {
            String sql = "SELECT COUNT(score) as scores FROM EVALUATOR WHERE uid = ? AND bookID = ? ";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            // The bound values are uid and bookID, matched against the uid and bookID columns.
            Cursor cursor = db.rawQuery(sql, new String[]{uid, bookID});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // COUNT(score) counts only rows whose score is not null; if the query fails,
                    // the initial 0 is returned.
                    count = cursor.getInt(cursor.getColumnIndex("scores"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * 删除用户的评分
     *
     * @param uid
     * @return boolean
     */
    public static boolean deleteEvaluations(String uid) {
        // True means the delete ran without an exception and false means one was caught; it does
        // not report how many rows were removed.
        boolean exception = true;
        try {
            String sql = "DELETE from EVALUATOR WHERE uid = ?  ";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            db.execSQL(sql, new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
            exception = false;
        }
        return exception;
    }

}
