/*
 * Stores video entries in the VIDEO table, keyed by video, chapter and book ID together. saveVideo
 * checks hasVideo and then renames the existing row or inserts a new one, and queryVideos rebuilds
 * VideoItem objects from the rows of one chapter. Database exceptions are caught and printed, so
 * failures show up as false, null, an empty name or a skipped write.
 */
package com.brimera.MicroClassPhone.data.download;

import android.database.Cursor;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {

	public static void saveVideo(final VideoItem videoItem) {

		if (videoItem == null) {
			return;
		}

		// Only videoName is updated for an existing row; no other VideoItem field is stored in
		// this table by this class.
		if (hasVideo(videoItem)) {
			try {
				AppDatabase
						.getInstance()
						.getDatabase()
						.execSQL(
								"UPDATE VIDEO SET videoName =?  where videoID = ? and chapterID =? and bookID =?",
								new Object[] { videoItem.getVideoName(), videoItem.getVideoID(), videoItem.getChapterID(),
										videoItem.getBookID() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				AppDatabase
						.getInstance()
						.getDatabase()
						.execSQL(
								"REPLACE INTO VIDEO (videoID,chapterID,bookID,videoName) VALUES(?,?,?,?)",
								new Object[] { videoItem.getVideoID(), videoItem.getChapterID(), videoItem.getBookID(),
										videoItem.getVideoName() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static boolean hasVideo(VideoItem videoItem) {
		// A null item reads as not stored rather than raising an error.
		if (videoItem == null) {
			return false;
		}
		boolean result = false;
		try {
			Cursor cursor = AppDatabase
					.getInstance()
					.getDatabase()
					.rawQuery(
							"SELECT * FROM VIDEO WHERE videoID = ? and chapterID = ? and bookID = ?",
							new String[] { videoItem.getVideoID(), videoItem.getChapterID(), videoItem.getBookID() });
			if (cursor.getCount() > 0) {
				result = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void deleteVideosByBook(String bookID) {
		if (StringUtils.isEmpty(bookID)) {
			return;
		}
		try {
			AppDatabase.getInstance().getDatabase().execSQL("DELETE FROM VIDEO where bookID = ? ", new String[] { bookID });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<VideoItem> queryVideos(String bookID, String chapterID) {
		if (StringUtils.isEmpty(bookID) || StringUtils.isEmpty(chapterID)) {
			// Either ID empty gives null without touching the database.
			return null;
		}
		List<VideoItem> videoItems = null;
		try {
			Cursor cursor = AppDatabase
					.getInstance()
					.getDatabase()
					.rawQuery("SELECT * FROM VIDEO WHERE chapterID=? and bookID=?", new String[] { chapterID, bookID });
			if (cursor.getCount() > 0) {
				videoItems = new ArrayList<VideoItem>();
				VideoItem videoItem;
				while (cursor.moveToNext()) {
					// Only the ID fields and name are filled; download state stays at its defaults
					// until DownloadDao.loadDownloadInfo is applied.
					videoItem = new VideoItem();
					videoItem.setVideoID(cursor.getString(cursor.getColumnIndex("videoID")));
					videoItem.setBookID(cursor.getString(cursor.getColumnIndex("bookID")));
					videoItem.setChapterID(cursor.getString(cursor.getColumnIndex("chapterID")));
					videoItem.setVideoName(cursor.getString(cursor.getColumnIndex("videoName")));

					videoItems.add(videoItem);
				}

			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also null when no rows match, not an empty list.
		return videoItems;
	}

	public static String getVideoName(String bookID, String chapterID, String videoID) {
		// Only videoID and chapterID are checked for emptiness; bookID goes into the query as
		// given.
		if (StringUtils.isEmpty(videoID) || StringUtils.isEmpty(chapterID)) {
			return "";
		}
		String videoName = "";
		try {
			Cursor cursor = AppDatabase
					.getInstance()
					.getDatabase()
					.rawQuery("SELECT * FROM VIDEO WHERE chapterID=? and videoID=? and bookID=?",
							new String[] { chapterID, videoID, bookID });
			// With no matching row the empty-string default is returned.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {

				videoName = cursor.getString(cursor.getColumnIndex("videoName"));

			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videoName;
	}

}
