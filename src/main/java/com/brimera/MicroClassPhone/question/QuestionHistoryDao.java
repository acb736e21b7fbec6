/*
 * Records a user's answers in QUESTION_USER_HISTORY and uses the status column to track them: 0
 * marks rows listUnsynced returns, and 1 marks rows markAllSynced has flagged. saveHistory writes
 * each answer at status 0 with the current time. listUnsynced trims first and then reads a batch
 * of up to 50 status-0 rows. markAllSynced sets those rows to 1, matching each by the createTime
 * it was read with. The expected order is save, list, handle the batch, then markAllSynced with
 * that same list. Database errors are printed and swallowed, so failures show up as false, null or
 * no change.
 */
package com.brimera.MicroClassPhone.question;

import android.database.Cursor;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.DateUtils;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户答题记录数据访问对象
 * 
 */
public class QuestionHistoryDao {

	public static void saveHistory(String userId, String bookId,
			String questionId, String catalog, int result) {
		// Without a user id no row is written at all.
		if (StringUtils.isEmpty(userId)) {
			return;
		}
		// 如果做过以前的题，则更新结果
		if (hasAnsweredQuestion(userId, bookId, catalog, questionId)) {
			// Only a row already at status 1 reaches this branch. It gets the new result and time
			// and goes back to status 0, so it is listed again. The WHERE clause matches on uid,
			// catalog and questionID only.
			try {
				String createTime = DateUtils.getCurrentDateTime();
				String sql = "UPDATE QUESTION_USER_HISTORY SET result = ? , createTime =?"
						+ " ,status =0 "
						+ " where uid = ? and catalog = ? and questionID =? ";
				Object[] params = new Object[] { result, createTime, userId,
						catalog, questionId };

				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Reached for a first answer, and also when only a status-0 row exists for the
			// question; REPLACE INTO lets SQLite swap out a row clashing on a unique constraint
			// instead of failing.
			try {
				String createTime = DateUtils.getCurrentDateTime();
				String sql = "REPLACE INTO QUESTION_USER_HISTORY (uid,bookID,questionID,catalog,result,createTime,status) VALUES(?,?,?,?,?,?,?)";
				Object[] params = new Object[] { userId, bookId, questionId,
						catalog, result, createTime, 0 };
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 返回未同步的答题记录，每次最多取50条记录
	 */
	public static List<QuestionUserHistory> listUnsynced() {
		// Trimming runs before the read, so the batch reflects any cleanup.
		trimUnsynced();
		List<QuestionUserHistory> data = null;
		try {
			String[] params = new String[] {};
			// limit 50 with no ORDER BY leaves it to SQLite which pending rows make up a batch.
			String sql = "SELECT * FROM QUESTION_USER_HISTORY where status = 0 limit 50";

			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery(sql, params);
			if (cursor.getCount() > 0) {
				data = new ArrayList<QuestionUserHistory>();
				while (cursor.moveToNext()) {
					QuestionUserHistory item = new QuestionUserHistory();
					item.setResult(cursor.getInt(cursor.getColumnIndex("result")));
					item.setQuestionId(cursor.getString(cursor.getColumnIndex("questionID")));
					item.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
					item.setUserId(cursor.getString(cursor.getColumnIndex("uid")));
					item.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
					item.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					data.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when nothing is pending or the query fails, otherwise 1 to 50 items; status is left
		// unset on them.
		return data;
	}

	/**
	 * 是否在本地有做同一道题的记录
	 * 
	 * @param userId
	 * @param bookId
	 * @param catalog
	 * @param questionId
	 */
	public static boolean hasAnsweredQuestion(String userId, String bookId,
			String catalog, String questionId) {
		// Only rows at status 1 count, so a question with just a pending row gives false here.
		String[] params = new String[] { userId, bookId, catalog, questionId };
		try {
			String sql = "SELECT * FROM QUESTION_USER_HISTORY "
					+ "where uid = ? and bookID =? and catalog =? and questionID=? and status = 1";
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery(sql, params);
			boolean exists = false;
			if (cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
			return exists;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 是否有答题记录
	 * 
	 * @param userId
	 * @param bookId
	 * @param catalog
	 */
	public static boolean hasHistory(String userId, String bookId,
			String catalog) {
		// Unlike hasAnsweredQuestion, a row with any status counts.
		String[] params = new String[] { userId, bookId, catalog, };
		try {
			String sql = "SELECT * FROM QUESTION_USER_HISTORY "
					+ "where uid = ? and bookID =? and catalog =?";
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery(sql, params);
			boolean exists = false;
			if (cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
			return exists;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 查询未同步的答题记录，数量总是返回 0
	 */
	public static int countUnsynced() {
		String[] params = new String[] {};
		int count = 0;
		try {
			String sql = "SELECT * FROM QUESTION_USER_HISTORY "
					+ "where status = 0";
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery(sql, params);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 清理未同步的答题记录、如果大于100条、则清除越早的记录
	 */
	public static void trimUnsynced() {
		if (countUnsynced() > 100) {
			String[] params = new String[] {};
			try {
				String sql = "DELETE FROM QUESTION_USER_HISTORY "
						+ "where status = 0 order by createTime ASC limit 50";
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同步答题记录成功，修改状态
	 */
	public static void markAllSynced(List<QuestionUserHistory> sent) {
		try {
			// Only the rows sent get status 1, each as listUnsynced read it: an answer saved or
			// changed since, and rows beyond the 50-row batch, stay for the next upload.
			String sql = "UPDATE QUESTION_USER_HISTORY SET status = 1"
					+ " where bookID = ? and catalog = ? and questionID = ? and createTime = ?";
			// An exception on one row ends the loop, leaving later rows at status 0 for the next
			// batch. A null list throws inside the try and is caught the same way.
			for (QuestionUserHistory item : sent) {
				// uid is not part of the match; all four values come straight from the listed
				// item.
				Object[] params = new Object[] { item.getBookId(), item.getCatalog(),
						item.getQuestionId(), item.getCreateTime() };
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
