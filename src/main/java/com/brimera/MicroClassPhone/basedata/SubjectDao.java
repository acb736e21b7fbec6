/*
 * Manages subject ID-name pairs in the SUBJECT table of the shared AppDatabase. saveSubject checks
 * hasSubject, then updates the name of an existing row or inserts a new pair with REPLACE INTO.
 * getSubjectName and hasSubject query by ID, loadSubjects appends every row to the caller's list,
 * and clearSubjects empties the table. Errors are printed and replaced by defaults: null, false or
 * the list as given.
 */
package com.brimera.MicroClassPhone.basedata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;

import java.util.List;

/**
 * 学科的数据库操作类
 * */
public class SubjectDao {

	/**
	 * 保存学科信息到数据库
	 * */
	public static void saveSubject(String subjectId,String subjectName){
		SQLiteDatabase db;
        // hasSubject returns false on a query failure as well as on a missing row, so a failed
        // check sends the save down the REPLACE branch.
        if(hasSubject(subjectId)){
        	try {
				db=AppDatabase.getInstance().getDatabase();
				db.execSQL("UPDATE SUBJECT SET subjectName = ? where subjectID = ? ", new Object[]{subjectName,subjectId});
			} catch (Exception e) {
				e.printStackTrace();
			}
           
        }else{
        	try {
				db=AppDatabase.getInstance().getDatabase();
				db.execSQL("REPLACE INTO SUBJECT (subjectName,subjectID) VALUES(?,?)", new Object[]{subjectName,subjectId});
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * 获取学科中文名称
	 * */
	public static String getSubjectName(String subjectId){
		// Null means either no matching row or a failed query.
		String name = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM SUBJECT WHERE subjectID = ? ",new String[]{subjectId});
			if(cursor.getCount()>0){
				if(cursor.moveToFirst()){
					name = cursor.getString(cursor.getColumnIndex("subjectName"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
		
	}

	/**
	 * 返回包含学科相关信息的集合
	 * */
	public static List<NamedItem> loadSubjects(List<NamedItem> examples) {
		// Rows are appended without clearing the list first, and an empty table returns the list
		// unchanged.
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db.rawQuery("SELECT * FROM SUBJECT", null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					NamedItem example = new NamedItem();
					String subjectId = cursor.getString(cursor
							.getColumnIndex("subjectID"));
					String subjectName = cursor.getString(cursor
							.getColumnIndex("subjectName"));
					example.setName(subjectName);
					example.setId(subjectId);
					examples.add(example);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return examples; 
	}
	
	
	/**
	 * 清空学科表
	 * */
	public static void clearSubjects(){
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			db.execSQL("DELETE FROM SUBJECT");
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 是否存在指定编号的学科
	 * */
	public static boolean hasSubject(String subjectId){
		boolean tag = false;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db.rawQuery("SELECT * FROM SUBJECT WHERE subjectID = ? ",new String[]{subjectId});
			if(cursor.getCount()>0){
				tag = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tag;
	}

}
