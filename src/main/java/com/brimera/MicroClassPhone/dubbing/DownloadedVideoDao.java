/*
 * Tracks per-video download and completion state in the DUB_DOWNLOADED_VIDEO table, keyed by book,
 * chapter and video ID together. saveDownloadInfo is the only method here that creates rows. The
 * update methods change the size, tag or completion of a row that must already exist, and
 * otherwise match nothing. The readers query the same key: isVideoDownloaded treats a downloadTag
 * of exactly 1 as finished, getDownloadTag and loadDownloadTag return the raw tag, and
 * isVideoComplete reads completeTag. Most methods print and swallow exceptions.
 */
package com.brimera.MicroClassPhone.dubbing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.brimera.MicroClassPhone.data.download.VideoItem;

/**
 * 下载的视频的数据库操作类
 * */
public class DownloadedVideoDao {

	public static void updateDownloadSize(String bookID, String chapterID,
			String videoID, int downloadSize) {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			// The WHERE clause lists videoID, chapterID, bookID, the reverse of the parameter
			// order, and the bind array is ordered to match. Reordering one without the other
			// would compare IDs against the wrong columns.
			db.execSQL(
					"update DUB_DOWNLOADED_VIDEO set downloadSize=? where videoID=? and chapterID=? and bookID = ?",
					new Object[] { downloadSize, videoID, chapterID, bookID });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets downloadTag to 1, the value isVideoDownloaded checks for. It is updateDownloadTag with
	 * the tag fixed.
	 */
	public static void markVideoDownloaded(String bookID, String chapterID,
			String videoID) {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			db.execSQL(
					"UPDATE DUB_DOWNLOADED_VIDEO SET downloadTag = ? where videoID=? and chapterID=? and bookID = ?",
					new Object[] { 1, videoID, chapterID, bookID });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateDownloadTag(String bookID, String chapterID,
			String videoID, int downloadTag) {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			db.execSQL(
					"update DUB_DOWNLOADED_VIDEO set downloadTag=?  where videoID=? and chapterID=? and bookID = ?",
					new Object[] { downloadTag, videoID, chapterID, bookID });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes both tag and size in a single UPDATE instead of two separate calls.
	 */
	public static void updateDownloadTagAndSize(String bookID,
			String chapterID, String videoID, int downloadTag, int downloadSize) {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			db.execSQL(
					"update DUB_DOWNLOADED_VIDEO set downloadTag=? , downloadSize=? where videoID=? and chapterID=? and bookID = ?",
					new Object[] { downloadTag, downloadSize, videoID,
							chapterID, bookID });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库删除指定的下载的视频
	 * @param bookId
	 *            教材Id
	 * @param chapterId
	 *            章节Id
	 * @param videoId
	 *            视频Id
	 */
	public static void deleteDownloadedVideo(String bookId, String chapterId,
			String videoId) {
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			// Removes the row only when all three IDs match, so other chapters and videos of the
			// same book keep their rows.
			db.execSQL(
					"DELETE FROM DUB_DOWNLOADED_VIDEO WHERE videoID=? and chapterID=? and bookID = ?",
					new Object[] { videoId, chapterId, bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断指定视频是否下载完成了（下载标记为1）
	 * 
	 * @param video
	 *            视频
	 */
	public static boolean isVideoDownloaded(VideoItem video) {
		if (video == null) {
			return false;
		}
		boolean tag = false;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db
					.rawQuery(
							"SELECT downloadTag FROM DUB_DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ",
							new String[] { video.getBookID(),
									video.getChapterID(), video.getVideoID() });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int downloadTag = cursor.getInt(cursor
							.getColumnIndex("downloadTag"));
					// Only exactly 1 counts. Any other tag, a missing row or a failed query all
					// give false.
					if (downloadTag == 1) {
						tag = true;
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tag;
	}

	/**
	 * 从数据库加载下载标记到视频对象
	 * */
	public static void loadDownloadTag(VideoItem video) {
		// A missing row leaves the video's existing downloadTag as it was rather than resetting
		// it.
		if (video == null) {
			return;
		}
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db
					.rawQuery(
							"SELECT downloadTag FROM DUB_DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ",
							new String[] { video.getBookID(),
									video.getChapterID(), video.getVideoID() });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int downloadTag = cursor.getInt(cursor
							.getColumnIndex("downloadTag"));
					video.setDownloadTag(downloadTag);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getDownloadTag(VideoItem video) {
		if (video == null) {
			return 0;
		}
		// 0 is returned for a null video, a missing row or a failed query, so a stored tag of 0
		// cannot be told apart from no record.
		int downloadTag = 0;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db
					.rawQuery(
							"SELECT downloadTag FROM DUB_DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ",
							new String[] { video.getBookID(),
									video.getChapterID(), video.getVideoID() });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					downloadTag = cursor.getInt(cursor
							.getColumnIndex("downloadTag"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloadTag;
	}

	/**
	 * 保存视频的下载信息
	 * 
	 * @param bookId
	 *            教材Id
	 * @param chapterId
	 *            章节Id
	 * @param videoId
	 *            视频Id
	 * @param downloadTag
	 *            下载状态
	 * @param downloadUrl
	 *            下载地址
	 */
	public static void saveDownloadInfo(String bookId, String chapterId,
			String videoId, int downloadTag, String downloadUrl) {
		// The UPDATE branch runs outside any try, so its exceptions reach the caller, while insert
		// failures are printed.
		if (existsDownloadedVideo(bookId, chapterId, videoId)) {

			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			// An existing row keeps its downloadSize and completeTag; only the tag and the URL are
			// replaced.
			db.execSQL(
					"UPDATE DUB_DOWNLOADED_VIDEO SET downloadTag = ?, downloadUrl =? where bookID=? and chapterID=? and videoID = ? ",
					new Object[] { downloadTag, downloadUrl, bookId, chapterId,
							videoId });
		} else {
			try {
				SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
				// Columns not listed, such as downloadSize and completeTag, take whatever the
				// table defines for new rows.
				db.execSQL(
						"REPLACE INTO DUB_DOWNLOADED_VIDEO (bookID, chapterID, videoID, downloadTag, downloadUrl) VALUES(?,?,?,?,?)",
						new Object[] { bookId, chapterId, videoId, downloadTag,
								downloadUrl });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断指定下载的视频是否存在
	 * */
	public static boolean existsDownloadedVideo(String bookId,
			String chapterId, String videoId) {
		boolean tag = false;
		// A query failure also yields false, which makes saveDownloadInfo take the insert branch.
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM DUB_DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ?",
							new String[] { bookId, chapterId, videoId });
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
	 * 更新指定课程的完成状态
	 * 
	 * @param bookId
	 *            教材Id
	 * @param chapterId
	 *            章节Id
	 * @param videoId
	 *            视频Id
	 * @param completeTag
	 *            完成状态
	 */
	public static void updateCompleteTag(String bookId, String chapterId,
			String videoId, int completeTag) {
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			db.execSQL(
					"update DUB_DOWNLOADED_VIDEO set completeTag=? where videoID=? and chapterID=? and bookID = ?",
					new Object[] { completeTag, videoId, chapterId, bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断指定课程是否完成了
	 * 
	 * @param bookId
	 *            教材Id
	 * @param chapterId
	 *            章节Id
	 * @param videoId
	 *            视频Id
	 */
	public static boolean isVideoComplete(String bookId, String chapterId,
			String videoId) {
		boolean complete = false;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db
					.rawQuery(
							"SELECT completeTag FROM DUB_DOWNLOADED_VIDEO WHERE bookID = ? and chapterID = ? and videoID = ?",
							new String[] { bookId, chapterId, videoId });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int completeTag = cursor.getInt(cursor
							.getColumnIndex("completeTag"));
					// Any positive completeTag counts, so 2 gives true, unlike isVideoDownloaded,
					// which needs exactly 1.
					if (completeTag > 0) {
						complete = true;
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return complete;
	}


}
