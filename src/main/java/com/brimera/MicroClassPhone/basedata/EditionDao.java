/*
 * Stores and reads edition ID-name pairs in the EDITION table of the shared AppDatabase. Saving
 * first calls hasEdition to choose between an UPDATE of the existing row and a REPLACE INTO for a
 * new one. Lookup, listing and clearing each open the database through the same singleton. Every
 * method catches exceptions, prints the stack trace and falls back to a default: no change, a null
 * name, the list as passed, or false.
 */
package com.brimera.MicroClassPhone.basedata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;

import java.util.List;

/**
 * 版本的数据库存取操作类
 * */
public class EditionDao {

	/**
	 * 保存版本信息到数据库
	 * */
	public static void saveEdition(String editionId, String editionName) {
		SQLiteDatabase db;
        try
        {  
            // An existing ID only gets its name rewritten. Otherwise REPLACE inserts the row, and
            // if the table's keys clash SQLite replaces the conflicting row instead.
            if(hasEdition(editionId)){
            	db=AppDatabase.getInstance().getDatabase();
				db.execSQL("UPDATE EDITION SET editionName = ? where editionID = ? ", new Object[]{editionName,editionId});
            }else{
            	db=AppDatabase.getInstance().getDatabase();
                db.execSQL("REPLACE INTO EDITION (editionName,editionID) VALUES(?,?)", new Object[]{editionName,editionId});
            }
        } catch (Exception e) {
            e.printStackTrace();  
        } 
	}

	/**
	 * 获取版本中文名称
	 * */
	public static String getEditionName(String editionId) {
		// Stays null when no row matches or the query fails, so callers cannot tell the two apart.
		String name = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT * FROM EDITION WHERE editionID = ? ",
					new String[] { editionId });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor
							.getColumnIndex("editionName"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * 返回包含的版本信息的集合
	 * */
	public static List<NamedItem> loadEditions(List<NamedItem> items) {
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db.rawQuery("SELECT * FROM EDITION", null);
			if (cursor.getCount() > 0) {
				// The list is cleared only when the table has rows, so an empty table returns the
				// caller's list unchanged.
				if(items!=null){
					items.clear();
				}
				// moveToNext starts before the first row, so each row becomes one NamedItem, in
				// query order.
				while (cursor.moveToNext()) {
					NamedItem example = new NamedItem();
					String editionId = cursor.getString(cursor
							.getColumnIndex("editionID"));
					String editionName = cursor.getString(cursor
							.getColumnIndex("editionName"));
					example.setName(editionName);
					example.setId(editionId);
					items.add(example);
				}
			} 
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	
	
	/**
	 * 清空版本表
	 * */
	public static void clearEditions() {
		SQLiteDatabase db;
		try {
			db = AppDatabase.getInstance().getDatabase();
			db.execSQL("DELETE FROM EDITION");
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 是否存在指定编号的版本
	 * */
	public static boolean hasEdition(String editionId){
		boolean tag = false;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().getDatabase();;
			Cursor cursor = db.rawQuery("SELECT * FROM EDITION WHERE editionID = ? ",new String[]{editionId});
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
