/*
 * Keeps rows of the DUB_VIDEO table in the shared AppDatabase, keyed by video, chapter and book
 * ids. save calls exists first to choose between renaming the matching row and inserting a new
 * one. findByChapter rebuilds VideoItem objects from a chapter's rows, and deleteByBookId clears a
 * whole book. Each method prints and swallows database exceptions, so callers see no change, false
 * or null when something fails.
 */
package com.brimera.MicroClassPhone.dubbing;

import android.database.Cursor;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 原声配音 的数据访问对象
 * 
 */
public class DubVideoDao {

	public static void save(VideoItem item) {
		if (item == null) {
			return;
		}

		// An existing row only has its videoName updated; the three id columns come from the item
		// and serve just as the match.
		if (exists(item)) {
			try {
				String sql = "UPDATE DUB_VIDEO SET videoName =?  where videoID = ? and chapterID =? and bookID =?";
				Object[] params = new Object[] {
						item.getVideoName(),
						item.getVideoID(),
						item.getChapterID(),
						item.getBookID() };
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// REPLACE INTO lets SQLite swap out a row that clashes on a unique constraint
				// instead of raising an error.
				String sql = "REPLACE INTO DUB_VIDEO (videoID,chapterID,bookID,videoName) VALUES(?,?,?,?)";
				Object[] params = new Object[] { item.getVideoID(),
						item.getChapterID(), item.getBookID(),
						item.getVideoName() };
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static boolean exists(VideoItem item) {
		if (item == null) {
			return false;
		}
		// Order must follow the placeholders: videoID, chapterID, then bookID.
		String[] params = new String[] { item.getVideoID(),
				item.getChapterID(), item.getBookID() };
		try {
			String sql = "SELECT * FROM DUB_VIDEO WHERE videoID = ? and chapterID = ? and bookID = ?";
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
		// Reached only when the query throws, so a failure reads as not existing and sends save to
		// the insert path.
		return false;
	}

	/**
	 * 删除某本书的原声配音视频记录
	 * 
	 * @param bookId
	 */
	public static void deleteByBookId(String bookId) {
		if (StringUtils.isEmpty(bookId)) {
			return;
		}
		String[] params = new String[] { bookId };
		try {
			String sql = "DELETE FROM DUB_VIDEO where bookID = ? ";
			AppDatabase.getInstance().getDatabase().execSQL(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过bookId，ChapterId 来查询本地原声配音视频
	 * 
	 * @param bookId
	 * @param chapterId
	 */
	public static List<VideoItem> findByChapter(String bookId, String chapterId) {
		// Null, not an empty list, comes back for a blank id, so callers must check for null.
		if (StringUtils.isEmpty(bookId) || StringUtils.isEmpty(chapterId)) {
			return null;
		}
		List<VideoItem> data = null;
		try {
			// chapterId comes first to match the WHERE clause, the reverse of the method's own
			// parameter order.
			String[] params = new String[] { chapterId, bookId };
			String sql = "SELECT * FROM DUB_VIDEO WHERE chapterID=? and bookID=?";

			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery(sql, params);
			// With no matching rows data stays null, so an empty chapter also yields null.
			if (cursor.getCount() > 0) {
				data = new ArrayList<VideoItem>();
				while (cursor.moveToNext()) {
					VideoItem item = new VideoItem();
					item.setVideoID(cursor.getString(cursor
							.getColumnIndex("videoID")));
					item.setBookID(cursor.getString(cursor
							.getColumnIndex("bookID")));
					item.setChapterID(cursor.getString(cursor
							.getColumnIndex("chapterID")));
					item.setVideoName(cursor.getString(cursor
							.getColumnIndex("videoName")));
					data.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;

	}
}
