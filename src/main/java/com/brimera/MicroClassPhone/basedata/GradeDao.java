/*
 * Keeps grade ID-name pairs in the GRADE table of the shared AppDatabase, using the same save,
 * lookup, listing, clearing and existence-check pattern as editions. saveGrade asks hasGrade
 * first, then either updates the name or inserts the pair. loadGrades appends rows to a list the
 * caller supplies and leaves out rows whose ID is "999". Failures are printed and turned into
 * defaults rather than thrown.
 */
package com.brimera.MicroClassPhone.basedata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;

import java.util.List;

/**
 * 年级的数据库存取操作类
 * */
public class GradeDao {

	/**
	 * 保存年级信息到数据库
	 * */
	public static void saveGrade(String gradeId, String gradeName) {
		SQLiteDatabase db;
		try {
			// Each branch has its own try, so a failing UPDATE or REPLACE is printed inside that
			// branch. The outer catch only sees errors raised outside them.
			if (hasGrade(gradeId)) {
				try {
					db = AppDatabase.getInstance().getDatabase();
					db.execSQL(
							"UPDATE GRADE SET gradeName = ? where gradeID = ? ",
							new Object[] { gradeName, gradeId });
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					db = AppDatabase.getInstance().getDatabase();
					db.execSQL(
							"REPLACE INTO GRADE (gradeName,gradeID) VALUES(?,?)",
							new Object[] { gradeName, gradeId });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取年级中文名称
	 * */
	public static String getGradeName(String gradeId) {
		String name = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT * FROM GRADE WHERE gradeID = ? ",
					new String[] { gradeId });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex("gradeName"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * 返回包含所有年级信息的集合（跳过编号为999的年级）
	 * */
	public static List<NamedItem> loadGrades(List<NamedItem> grades) {
		// Unlike loadEditions, the list is not cleared first, so calling this twice with the same
		// list adds every grade twice.
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM GRADE", null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					NamedItem example = new NamedItem();
					String gradeId = cursor.getString(cursor
							.getColumnIndex("gradeID"));
					// The ID is compared as a string, so "999" is dropped while, for example,
					// "0999" would be kept.
					if (gradeId.equals("999")) {
						continue;
					}
					String gradeName = cursor.getString(cursor
							.getColumnIndex("gradeName"));
					example.setName(gradeName);
					example.setId(gradeId);
					grades.add(example);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grades;
	}

	/**
	 * 清空年级表
	 * */
	public static void clearGrades() {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			db.execSQL("DELETE FROM GRADE");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否存在指定编号的年级数据
	 * */
	public static boolean hasGrade(String gradeId) {
		boolean tag = false;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT * FROM GRADE WHERE gradeID = ? ",
					new String[] { gradeId });
			if (cursor.getCount() > 0) {
				tag = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tag;
	}

}
