/*
 * Keeps per-video download and playback state in the DOWNLOADED_VIDEO table, keyed by book,
 * chapter and video ID together. saveDownload creates or refreshes a row with its tag and URL; the
 * update methods only change an existing row, so they have no effect until that row exists. The
 * read methods fall back to 0 or false when no row matches or the query fails, and
 * loadDownloadInfo copies duration, tag and position into a VideoItem. A tag value of 1 means
 * finished, which markDownloaded and isDownloaded both rely on.
 */
package com.brimera.MicroClassPhone.data.download;

import android.database.Cursor;

import com.brimera.MicroClassPhone.data.AppDatabase;

public class DownloadDao {

	/**
	 * Matches all three IDs; if no row has them the update changes nothing and no error is raised.
	 */
	public static void updateDownloadSize(final String bookID, String chapterID, final String videoID, final int downloadSize) {
		try {
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL("update DOWNLOADED_VIDEO set downloadSize=? where videoID=? and chapterID=? and bookID = ?",
							new Object[] {downloadSize, videoID, chapterID, bookID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void markDownloaded(final String bookID, String chapterID, final String videoID) {
		try {
			// downloadTag 1 marks a finished download
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL("UPDATE DOWNLOADED_VIDEO SET downloadTag = ? where videoID=? and chapterID=? and bookID = ?",
							new Object[] {1, videoID, chapterID, bookID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes any tag value as given; only 1 is treated as finished by isDownloaded.
	 */
	public static void updateDownloadTag(final String bookID, String chapterID, final String videoID, final int downloadTag) {
		try {
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL("update DOWNLOADED_VIDEO set downloadTag=?  where videoID=? and chapterID=? and bookID = ?",
							new Object[] {downloadTag, videoID, chapterID, bookID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Argument order follows the placeholders: tag, size, then the three IDs in video, chapter,
	 * book order.
	 */
	public static void updateDownloadTagAndSize(String bookID, String chapterID, String videoID, int downloadTag, int downloadSize) {
		try {
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL(
							"update DOWNLOADED_VIDEO set downloadTag=? , downloadSize=? where videoID=? and chapterID=? and bookID = ?",
							new Object[] { downloadTag, downloadSize, videoID, chapterID, bookID });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the tracking row for one video; it runs no statement against the VIDEO table.
	 */
	public static void deleteDownload(String bookID, String chapterID, final String videoID) {
		try {
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL("DELETE FROM DOWNLOADED_VIDEO WHERE videoID=? and chapterID=? and bookID = ?",
							new String[] {videoID, chapterID, bookID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores playback progress next to the download state; both values are saved as given, with no
	 * range check.
	 */
	public static void updatePositionAndDuration(String bookID, String chapterID, final String videoID, final int position,
			final int duration) {
		try {
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL("update DOWNLOADED_VIDEO set position=? , duration=? where videoID=? and chapterID=? and bookID = ?",
							new Object[] {position, duration, videoID, chapterID, bookID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getPosition(String bookID, String chapterID, String videoID) {
		// 0 is returned for no row, a stored 0 and a query error alike; hasPosition is what tells
		// a stored positive value apart.
		int position = 0;
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery("SELECT position FROM DOWNLOADED_VIDEO WHERE bookID = ? and chapterID = ? and videoID = ?", new String[] {bookID,
							chapterID, videoID});
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					position = cursor.getInt(cursor.getColumnIndex("position"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return position;
	}

	public static boolean hasPosition(String bookID, String chapterID, String videoID) {
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery("SELECT position FROM DOWNLOADED_VIDEO WHERE bookID = ? and chapterID = ? and videoID = ?", new String[] {bookID,
							chapterID, videoID});
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int position = cursor.getInt(cursor.getColumnIndex("position"));
					// A stored position of 0 or less counts as no position, so a video saved at
					// its start reports false.
					if (position > 0) {
						cursor.close();
						return true;
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isDownloaded(VideoItem videoItem) {
		if (videoItem == null) {
			return false;
		}
		boolean result = false;
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase().rawQuery(
					"SELECT downloadTag FROM DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ",
					new String[] {videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID()});
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int downloadTag = cursor.getInt(cursor.getColumnIndex("downloadTag"));
					// Only tag 1 counts; any other stored value, or no row at all, gives false.
					if (downloadTag == 1) {
						result = true;
					}
				}
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int loadDownloadInfo(VideoItem videoItem) {
		if (videoItem == null) {
			return 0;
		}
		int downloadTag;
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery(
							"SELECT duration,downloadTag,position FROM DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ",
							new String[] {videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID()});
			// When no row matches, videoItem keeps its earlier duration, tag and position.
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int duration = cursor.getInt(cursor.getColumnIndex("duration"));
					videoItem.setDuration(duration);

					downloadTag = cursor.getInt(cursor.getColumnIndex("downloadTag"));
					videoItem.setDownloadTag(downloadTag);

					int position = cursor.getInt(cursor.getColumnIndex("position"));
					videoItem.setPosition(position);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result travels through the setters on videoItem; the returned int is 0 on every
		// path.
		return 0;
	}

	public static int getDownloadTag(VideoItem videoItem) {
		if (videoItem == null) {
			return 0;
		}
		// Defaults to 0 for no row or a failed query, which isDownloaded also reads as not
		// finished.
		int downloadTag = 0;
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase().rawQuery(
					"SELECT downloadTag FROM DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ",
					new String[] {videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID()});
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {

					downloadTag = cursor.getInt(cursor.getColumnIndex("downloadTag"));

				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloadTag;
	}

	public static void saveDownload(String bookID, String chapterID, final String videoID, final int downloadTag, final String downloadUrl) {

		// Unlike the insert branch, this update runs outside a try block, so a database exception
		// here reaches the caller.
		if (hasDownload(bookID, chapterID, videoID)) {
			AppDatabase
					.getInstance()
					.getDatabase()
					.execSQL(
							"UPDATE DOWNLOADED_VIDEO SET downloadTag = ?, downloadUrl =? where bookID=? and chapterID=? and videoID = ? ",
							new Object[] {downloadTag, downloadUrl, bookID, chapterID, videoID});
		} else {
			// Only the three IDs, tag and URL are written; size, position and duration are left to
			// the later update methods.
			try {
				AppDatabase
						.getInstance()
						.getDatabase()
						.execSQL(
								"REPLACE INTO DOWNLOADED_VIDEO (bookID, chapterID, videoID, downloadTag, downloadUrl) VALUES(?,?,?,?,?)",
								new Object[] {bookID, chapterID, videoID, downloadTag, downloadUrl});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean hasDownload(String bookID, String chapterID, final String videoID) {
		boolean result = false;
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery("SELECT * FROM DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ?", new String[] {
					bookID, chapterID, videoID});
			// Any matching row counts, whatever its tag.
			if (cursor.getCount() > 0) {
				result = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
