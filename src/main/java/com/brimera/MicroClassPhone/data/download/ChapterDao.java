/*
 * Reads and writes the CHAPTER table through the shared AppDatabase, keyed by book ID plus chapter
 * ID. saveChapter checks hasChapter first and then either updates the name or inserts a row, so
 * repeated saves of one key rewrite its name instead of adding rows. Every method catches and
 * prints database exceptions instead of throwing them, so a failure shows up only as a false, a
 * null or a skipped write.
 */
package com.brimera.MicroClassPhone.data.download;

import android.database.Cursor;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChapterDao {

	public static void saveChapter(final String bookID, final String chapterID, final String chapterName) {

		// Any null or empty argument makes the save a silent no-op.
		if (StringUtils.isEmpty(bookID) || StringUtils.isEmpty(chapterID) || StringUtils.isEmpty(chapterName)) {

			return;
		}

		if (hasChapter(bookID, chapterID)) {
			try {
				AppDatabase.getInstance().getDatabase().execSQL("UPDATE CHAPTER SET chapterName =? where bookID = ? and chapterID = ? ",
						new Object[] {chapterName, bookID, chapterID});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				AppDatabase.getInstance().getDatabase()
						.execSQL("REPLACE INTO CHAPTER (bookID,chapterID,chapterName) VALUES(?,?,?)", new Object[] {bookID, chapterID, chapterName});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static boolean hasChapter(final String bookID, final String chapterID) {
		// Stays false if the query throws, so a database error reads the same as an absent
		// chapter.
		boolean result = false;
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase()
					.rawQuery("SELECT * FROM CHAPTER WHERE bookID = ? and chapterID = ?", new String[] {bookID, chapterID});
			if (cursor.getCount() > 0) {
				result = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void deleteChaptersByBook(String bookID) {
		if (StringUtils.isEmpty(bookID)) {
			return;
		}
		try {
			AppDatabase.getInstance().getDatabase().execSQL("DELETE FROM CHAPTER where bookID = ? ", new String[] {bookID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<Chapter> queryChapters(final String bookID) {
		if (StringUtils.isEmpty(bookID)) {
			// Empty input gives null, not an empty list.
			return null;
		}

		List<Chapter> chapters = null;

		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM CHAPTER WHERE bookID=?", new String[] {bookID});
			// With no matching rows the list is never created and null is returned, so callers
			// must check for null.
			if (cursor.getCount() > 0) {
				chapters = new ArrayList<Chapter>();
				Chapter chapter;
				while (cursor.moveToNext()) {
					chapter = new Chapter();
					chapter.setChapterID(cursor.getString(cursor.getColumnIndex("chapterID")));
					chapter.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
					// Taken from the argument rather than the row, since the query already
					// filtered on it.
					chapter.setBookID(bookID);
					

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
