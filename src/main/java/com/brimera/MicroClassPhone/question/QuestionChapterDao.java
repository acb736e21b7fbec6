/*
 * Stores and reads chapter progress rows in the QUESTION_CHAPTER table, keyed by book id, catalog
 * and edition id. save asks exists whether the key is present and then runs either an UPDATE or a
 * REPLACE insert. listByBook turns a book's rows back into QuestionChapterSummary objects, and
 * findChapter turns one row into a QuestionChapter. save and listByBook both pair the summary's
 * sectionName with the catalog column and its catalog with the sectionName column, so a summary
 * saved and listed again returns the same values. findChapter copies each column into the
 * same-named field.
 */
package com.brimera.MicroClassPhone.question;

import android.database.Cursor;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionChapterDao {


	public static void save(QuestionChapterSummary chapter) {
		// A null chapter throws here, outside any try block; an empty book id or section name
		// saves nothing.
		if (StringUtils.isEmpty(chapter.getBookId())
				|| StringUtils.isEmpty(chapter.getSectionName())) {
			return;
		}

		// The summary's sectionName is passed as the catalog key, the same pairing the insert
		// below uses.
		if (exists(chapter.getBookId(), chapter.getSectionName(), chapter.getEditionId())) {
			try {
				String sql = "UPDATE QUESTION_CHAPTER SET chapterName =? , sectionName =? , percent = ? where bookID = ? and catalog = ? and editionID = ?";
				// Values follow placeholder order: chapterName, the summary's catalog into
				// sectionName, percent, then bookId, sectionName matched against catalog, and
				// editionId.
				Object[] params = new Object[] {chapter.getChapterName(), chapter.getCatalog(), chapter.getPercent(), chapter.getBookId(), chapter.getSectionName(), chapter.getEditionId() };
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				String sql = "REPLACE INTO QUESTION_CHAPTER (bookID,catalog,chapterName,sectionName,editionID,percent) VALUES(?,?,?,?,?,?)";
				Object[] params = new Object[] {chapter.getBookId(), chapter.getSectionName(),chapter.getChapterName(),chapter.getCatalog(),chapter.getEditionId(),chapter.getPercent()};
				AppDatabase.getInstance().getDatabase().execSQL(sql, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * catalog here is compared with the catalog column directly. The result is null when no row
	 * matches or the query fails, and only the first row is read if several match.
	 */
	public static QuestionChapter findChapter(String bookId,String catalog,String editionId) {
		QuestionChapter chapter = null;
		String[] params = new String[]{bookId,catalog,editionId};
		String sql = "SELECT * FROM QUESTION_CHAPTER WHERE bookID = ? and catalog = ? and editionID = ?";
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase().rawQuery(sql, params);
			if(cursor.getCount() >0 && cursor.moveToFirst()){
				chapter = new QuestionChapter();
				chapter.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
				chapter.setSectionName(cursor.getString(cursor.getColumnIndex("sectionName")));
				chapter.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
				chapter.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
				chapter.setEditionId(cursor.getString(cursor.getColumnIndex("editionID")));
				chapter.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapter;
	}

	/**
	 * The second and third arguments are compared with the catalog and editionID columns.
	 */
	public static boolean exists(String bookId, String chapterId,String subjectId) {
		String[] params = new String[]{bookId,chapterId,subjectId};
		String sql = "SELECT * FROM QUESTION_CHAPTER WHERE bookID = ? and catalog = ? and editionID = ?";
		try {
			Cursor cursor = AppDatabase.getInstance().getDatabase().rawQuery(sql, params);
			boolean exists = false;
			if(cursor.getCount() >0){
				exists = true;
			}
			cursor.close();
			return exists;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False is also returned when the query throws, which sends save to the insert path.
		return false;
	}
	
 
	/**
	 * 删除本地目录
	 */
	public static void deleteByBookId(String bookId) {
		if(StringUtils.isEmpty(bookId)){
			return;
		}
		String[] params = new String[]{bookId};
		try {
			String sql = "DELETE FROM QUESTION_CHAPTER where bookID = ? ";
			AppDatabase.getInstance().getDatabase().execSQL(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 通过bookId 来查询本地目录
	 * @param bookId
	 */
	public static List<QuestionChapterSummary> listByBook(String bookId) {
		// Null, not an empty list, is returned for an empty book id, for a book with no rows, or
		// when the query fails.
		if (StringUtils.isEmpty(bookId) ) {
			return null;
		}
		List<QuestionChapterSummary> data = null;
		try {
			String[] params = new String[]{bookId};
			String sql = "SELECT * FROM QUESTION_CHAPTER WHERE bookID=?";

			Cursor cursor = AppDatabase.getInstance().getDatabase().rawQuery(sql,params);
			if(cursor.getCount() >0){
				data =  new ArrayList<QuestionChapterSummary>();
				while(cursor.moveToNext()){
					QuestionChapterSummary chapter = new QuestionChapterSummary();
					// Columns are read crosswise, catalog into sectionName and sectionName into
					// catalog, which undoes the pairing save writes.
					chapter.setSectionName(cursor.getString(cursor.getColumnIndex("catalog")));
					chapter.setChapterName(cursor.getString(cursor.getColumnIndex("chapterName")));
					chapter.setCatalog(cursor.getString(cursor.getColumnIndex("sectionName")));
					chapter.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					chapter.setEditionId(cursor.getString(cursor.getColumnIndex("editionID")));
					chapter.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
					data.add(chapter);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
}
