/*
 * Keeps signed-in accounts in the USER table of the shared database from AppDatabase. saveUser
 * calls userExists first, then either updates the existing row or inserts a new one, so one call
 * both records a login and creates the account the first time a uid is seen. findLatestUser reads
 * back the row with the newest lastLoginTime, which saveUser sets to the current date-time on
 * every save. Exceptions are printed and swallowed, so the table is left unchanged and the readers
 * return false or null.
 */
package com.brimera.MicroClassPhone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.util.DateUtils;
import com.util.StringUtils;

public class UserDao {

    /**
     * 保存用户
     *
     * @param userInfo
     */
    public static void saveUser(UserInfo userInfo) {

        if (userExists(userInfo.getUid())) {
            // An empty password keeps the stored one and refreshes only the login time and sid; a
            // non-empty password is overwritten as well.
            if (StringUtils.isEmpty(userInfo.getPassword())) {
                String currentDateTime = DateUtils.getCurrentDateTime();
                try {
                    String sql = "UPDATE USER SET lastLoginTime = ?,sid =?  where uid = ? ";
                    SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
                    dbw.execSQL(sql, new Object[]{currentDateTime, userInfo.getSid(), userInfo.getUid()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String currentDateTime = DateUtils.getCurrentDateTime();
                try {
                    String sql = "UPDATE USER SET password = ?,lastLoginTime = ?,sid =? where uid = ? ";
                    SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
                    dbw.execSQL(sql, new Object[]{userInfo.getPassword(), currentDateTime, userInfo.getSid(), userInfo.getUid()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // The first save for a uid stores the username in the mobile column, together with the
            // password, date-time and sid.
            String currentDateTime = DateUtils.getCurrentDateTime();
            try {
                String sql = "REPLACE INTO "
                        + "USER (uid,mobile,password,lastLoginTime,sid ) VALUES(?,?,?,?,?)";
                SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
                dbw.execSQL(sql, new Object[]{userInfo.getUid(), userInfo.getUsername(), userInfo.getPassword(), currentDateTime, userInfo.getSid()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断用户是否存在
     *
     * @param uid
     * @return boolean
     */
    public static boolean userExists(String uid) {
        boolean b = false;
        try {
            String sql = "SELECT * FROM USER WHERE uid = ?";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{uid});
            if (cursor.getCount() > 0) {
                b = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 获取最近的用户
     *
     * @return UserInfo
     */
    public static UserInfo findLatestUser() {
        UserInfo user = null;
        try {
            // Rows with an empty uid are excluded, and limit 1 keeps only the row with the highest
            // stored lastLoginTime value.
            String sql = "SELECT * FROM USER  WHERE uid <> '' order by lastLoginTime DESC limit 1";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    user = new UserInfo();
                    user.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                    // The mobile column is read back as the username, matching how saveUser
                    // inserts it; sid and login time are not loaded.
                    user.setUsername(cursor.getString(cursor.getColumnIndex("mobile")));
                    user.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * 删除一个用户
     *
     * @param uid
     */
    public static void deleteUser(String uid) {
        // An empty uid returns early, so no delete is issued for it.
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        try {
            String sql = "DELETE FROM USER where uid = ? ";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            db.execSQL(sql, new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
