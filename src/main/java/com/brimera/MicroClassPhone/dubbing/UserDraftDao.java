/*
 * Keeps each user's dubbing drafts in DUB_USER_DRAFT, one row per user, book, chapter and video.
 * saveDraft calls hasDraft, then either rewrites the score detail and creation time of the
 * existing row or inserts a full row. listDrafts returns a user's newest ten drafts for one book,
 * getDraftScore reads the score detail of one draft, and deleteDraft removes one. Read failures
 * are printed and yield defaults.
 */
package com.brimera.MicroClassPhone.dubbing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户草稿的数据库存取操作类
 * */
public class UserDraftDao {

	/**
	 * 删除数据库里存储的信息
	 * @param uid
	 *            登录用户Id
	 * @param bookID
	 *            教材Id
	 * @param chapterID
	 *            章节Id
	 * @param videoID
	 *            视频Id
	 * */
	public static void deleteDraft(String uid, String bookID, String chapterID,
			String videoID) {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			// The bind array follows the clause order videoID, chapterID, bookID, uid, which is
			// the reverse of the parameter list.
			db.execSQL(
					"DELETE FROM DUB_USER_DRAFT WHERE videoID=? and chapterID=? and bookID = ? and uid = ?",
					new Object[] { videoID, chapterID, bookID, uid });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 返回指定用户对指定教材的最近10条草稿
	 * 
	 * @param bookId
	 *            教材id
	 * @param uid
	 *            登录用户id
	 */
	public static List<VideoDraft> listDrafts(String bookId, String uid) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// The list is created before the query, so the caller gets an empty list, never null, when
		// nothing matches or the query fails.
		List<VideoDraft> drafts = new ArrayList<VideoDraft>();
		try {
			db = AppDatabase.getInstance().getDatabase();
			// Rows are sorted by createTime descending and cut to ten. For example, twelve drafts
			// return the ten with the highest createTime values.
			cursor = db
					.rawQuery(
							"SELECT * FROM DUB_USER_DRAFT WHERE bookID=? and uid = ? ORDER BY createTime DESC limit 10",
							new String[] { bookId, uid });
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					VideoDraft draft = new VideoDraft();
					draft.setBookID(cursor.getString(cursor
							.getColumnIndex("bookID")));
					draft.setChapterID(cursor.getString(cursor
							.getColumnIndex("chapterID")));
					draft.setVideoID(cursor.getString(cursor
							.getColumnIndex("videoID")));
					draft.setVideoName(cursor.getString(cursor
							.getColumnIndex("videoName")));
					draft.setScoreDetail(cursor.getString(cursor
							.getColumnIndex("scoreDetail")));
					draft.setCreateTime(cursor.getString(cursor
							.getColumnIndex("createTime")));
					drafts.add(draft);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drafts;
	}

	public static String getDraftScore(String bookId, String chapterId,
			String videoId, String uid) {
		// Starts as an empty string, not null, so a missing draft or a failed query returns "".
		String scoreDetail = "";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			cursor = db
					.rawQuery(
							"SELECT * FROM DUB_USER_DRAFT WHERE bookID=? and chapterID = ? and videoID = ? and uid = ?",
							new String[] { bookId, chapterId, videoId, uid });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					scoreDetail = cursor.getString(cursor
							.getColumnIndex("scoreDetail"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scoreDetail;
	}

	/**
	 * 保存用户的草稿信息
	 * 
	 * @param chapterID
	 *            章节Id
	 * @param videoID
	 *            视频Id
	 * @param videoName
	 *            视频名称
	 * @param scoreDetail
	 *            评分
	 * @param createTime
	 *            创建时间
	 */
	public static void saveDraft(String uid, String bookID, String chapterID,
			String videoID, String videoName, String scoreDetail,
			String createTime) {
		// The UPDATE branch sits outside any try, so its exceptions reach the caller, while a
		// failing INSERT is printed.
		if (hasDraft(uid, bookID, chapterID, videoID)) {

			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			// videoName is not updated here, so an existing draft keeps the name it was first
			// saved with.
			db.execSQL(
					"UPDATE DUB_USER_DRAFT SET scoreDetail = ?, createTime =? where uid = ? and bookID=? and chapterID=? and videoID = ? ",
					new Object[] { scoreDetail,createTime, uid, bookID, chapterID, videoID });
		} else {
			try {
				SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
				// This is a plain INSERT, unlike the REPLACE used by the other DAOs. If the row
				// breaks a table constraint, it fails and is printed instead of overwriting a row.
				db.execSQL(
						"INSERT INTO DUB_USER_DRAFT (uid,bookID, chapterID, videoID, videoName, scoreDetail,createTime) VALUES(?,?,?,?,?,?,?)",
						new Object[] { uid, bookID, chapterID, videoID,
								videoName, scoreDetail,createTime });
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 判断是否有指定草稿信息
	 * @param uid
	 *            登录用户Id
	 * @param bookID
	 *            教材Id
	 * @param chapterID
	 *            章节Id
	 * @param videoID
	 *            视频Id
	 * */
	public static boolean hasDraft(String uid, String bookID, String chapterID,
			String videoID) {
		// False also covers a failed query, which makes saveDraft attempt the INSERT.
		boolean tag = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			cursor = db
					.rawQuery(
							"SELECT * FROM DUB_USER_DRAFT WHERE uid=? and bookID=? and chapterID=? and videoID = ?",
							new String[] { uid, bookID, chapterID, videoID });
			if (cursor.getCount() > 0) {
				tag = true;
			}
			cursor.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return tag;
	}
}
