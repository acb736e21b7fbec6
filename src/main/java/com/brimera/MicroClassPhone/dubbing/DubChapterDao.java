/*
 * Persists chapter names for dubbing books in DUB_CHAPTER, keyed by book ID and chapter ID
 * together. saveChapter validates its inputs, asks hasChapter, then updates the name or inserts
 * the row. loadChaptersByBook turns all rows of one book into Chapter objects, and
 * deleteChaptersByBook removes them. Empty inputs make the write and delete methods return at once
 * and make the loader return null.
 */
package com.brimera.MicroClassPhone.dubbing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 配音课教材章节的数据库存取操作类
 * */
public class DubChapterDao {

	/**
	 * 添加章节到数据库
	 * 
	 * @param bookId
	 *            教材编号
	 * @param chapterId
	 *            章节号
	 * @param chapterName
	 *            章节名称
	 */
	public static void saveChapter(String bookId, String chapterId,
			String chapterName) {
		// If any of the three values is empty by StringUtils.isEmpty, nothing is written and no
		// error is reported.
		if (StringUtils.isEmpty(bookId) || StringUtils.isEmpty(chapterId)
				|| StringUtils.isEmpty(chapterName)) {
			return;
		}
		SQLiteDatabase db;
		if (hasChapter(bookId, chapterId)) {
			try {
				db = AppDatabase.getInstance().getDatabase();
				db.execSQL(
						"UPDATE DUB_CHAPTER SET chapterName =? where bookID = ? and chapterID = ? ",
						new Object[] { chapterName, bookId, chapterId });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				db = AppDatabase.getInstance().getDatabase();
				db.execSQL(
						"REPLACE INTO DUB_CHAPTER (bookID,chapterID,chapterName) VALUES(?,?,?)",
						new Object[] { bookId, chapterId, chapterName });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断数据库是否有此章节信息
	 * */
	public static boolean hasChapter(String bookId, String chapterId) {
		// False also covers a failed query, which sends saveChapter to the insert branch.
		boolean tag = false;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM DUB_CHAPTER WHERE bookID = ? and chapterID = ?",
							new String[] { bookId, chapterId });
			if (cursor.getCount() > 0) {
				tag = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tag;
	}

	/**
	 * 删除指定教材的所有章节
	 * 
	 * @param bookId
	 *            教材Id
	 */
	public static void deleteChaptersByBook(String bookId) {
		if (StringUtils.isEmpty(bookId)) {
			return;
		}
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			db.execSQL("DELETE FROM DUB_CHAPTER where bookID = ? ",
					new Object[] { bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回对应教材的所有章节信息集合
	 * */
	public static List<Chapter> loadChaptersByBook(String bookId) {
		if (StringUtils.isEmpty(bookId)) {
			return null;
		}
		// Stays null when there are no rows or the query fails, so callers must check for null
		// rather than for an empty list.
		List<Chapter> chapters = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT * FROM DUB_CHAPTER WHERE bookID=?",
					new String[] { bookId });
			if (cursor.getCount() > 0) {
				chapters = new ArrayList<Chapter>();
				while (cursor.moveToNext()) {
					// Each Chapter keeps its default empty video list, because this loader reads
					// no videos.
					Chapter chapter = new Chapter();
					String chapterID = cursor.getString(cursor
							.getColumnIndex("chapterID"));
					String chapterName = cursor.getString(cursor
							.getColumnIndex("chapterName"));
					chapter.setChapterId(chapterID);
					chapter.setChapterName(chapterName);
					// The book ID comes from the argument, not the row; the two are equal because
					// the query filters on it.
					chapter.setBookId(bookId);
					chapters.add(chapter);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapters;
	}
}
