/*
 * Reads and writes the BOOK_USER link table that records which books a user holds, using the
 * shared database from AppDatabase.getInstance(). saveBookUser writes a uidBookID string built as
 * uid + "_" + bookID, and hasBookForUser matches on that same string, while the other queries
 * filter on the separate uid and bookID columns. findBook and listBooks join to BOOKS and fill
 * Book objects with the same column-to-setter mapping. Every method catches and prints its own
 * exceptions, so a failure shows only as the default result: false, null, or no change.
 */
package com.brimera.MicroClassPhone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;
import com.brimera.MicroClassPhone.data.store.Book;

import java.util.ArrayList;
import java.util.List;

public class BookUserDao {

    /**
     * 保存用户图书
     *
     * @param uid
     * @param bookID
     */
    public static void saveBookUser(String uid, String bookID) {
        // A null uid throws inside the try and is swallowed, so nothing is saved; an empty uid is
        // skipped by the check below.
        try {
            if (!uid.equals("")) {
                String sql = "REPLACE INTO "
                        + "BOOK_USER (uidBookID, bookID, uid) VALUES(?, ?, ?)";
                SQLiteDatabase dbw = AppDatabase.getInstance().getDatabase();
                // The first value is the composite key, e.g. uid "u1" and bookID "b7" give
                // "u1_b7"; hasBookForUser builds the same string, so both must keep the "_" join.
                dbw.execSQL(sql, new Object[]{uid + "_" + bookID, bookID, uid});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否用户已有图书
     *
     * @param uid
     * @return boolean
     */
    public static boolean hasBooksForUser(String uid) {
        boolean b = false;
        try {
            String sql = "SELECT * FROM BOOK_USER WHERE uid = ? ";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{uid});
            // Any row for the uid counts; the rows are only counted, never read.
            if (cursor.getCount() > 0) {
                b = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false both when the user has no rows and when the query fails.
        return b;
    }

    /**
     * 判断是否用户已有此图书
     *
     * @param uid
     * @param bookID
     * @return boolean
     */
    public static boolean hasBookForUser(String uid, String bookID) {
        boolean b = false;
        try {
            String sql = "SELECT * FROM BOOK_USER WHERE uidBookID = ? ";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            // Looks up only the composite key, so it finds rows stored by saveBookUser without
            // checking the separate uid or bookID columns.
            Cursor cursor = db.rawQuery(sql, new String[]{uid + "_" + bookID});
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
     * 获取对应的图书
     *
     * @param uid
     * @param bookID
     * @return
     */
    public static Book findBook(String uid, String bookID) {

        Book book = null;
        try {
            // The WHERE clause ties each link row to its BOOKS row, so a link with no matching
            // BOOKS row yields no result.
            String sql = "SELECT * FROM BOOK_USER as a LEFT join BOOKS as b WHERE a.uid=? and a.bookID=b.bookID and a.bookID=?";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{uid, bookID});
            if (cursor.getCount() > 0) {
                // Only the first matching row is mapped; with no row, or on any exception, the
                // method returns null.
                if (cursor.moveToFirst()) {
                    book = new Book();
                    // Columns are read by name, so the BOOKS column names must stay in step with
                    // these setters and with the same mapping in listBooks.
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverPicPath")));
                    book.setTrial(cursor.getString(cursor.getColumnIndex("freeFlag")));
                    book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
                    book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
                    book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
                    book.setType(cursor.getInt(cursor.getColumnIndex("type")));

                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    /**
     * 获取对应的用户的所有图书（除了当前的）
     *
     * @param uid
     * @param currentBookID
     * @return List<Book>
     */
    public static List<Book> listBooks(String uid, String currentBookID) {
        // Stays null when the user has no link rows, so callers get null rather than an empty
        // list; if the only rows are the current book, the list is empty instead.
        List<Book> books = null;
        try {
            String sql = "SELECT * FROM BOOK_USER as a LEFT join BOOKS as b WHERE a.uid=? and a.bookID=b.bookID " +
                    "ORDER BY b.subjectID DESC";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{uid});
            if (cursor.getCount() > 0) {
                books = new ArrayList<Book>();
                while (cursor.moveToNext()) {
                    String bookID = cursor.getString(cursor.getColumnIndex("bookID"));
                    // Skips the current book by comparing ids; equals is called on currentBookID,
                    // so it must not be null.
                    if (!currentBookID.equals(bookID)) {
                        Book book = new Book();
                        book.setBookId(bookID);
                        book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                        book.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverPicPath")));
                        book.setTrial(cursor.getString(cursor.getColumnIndex("freeFlag")));
                        book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
                        book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
                        book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
                        book.setType(cursor.getInt(cursor.getColumnIndex("type")));

                        books.add(book);
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }

    /**
     * 删除用户的图书
     *
     * @param uid
     */
    public static void deleteUserBooks(String uid) {
        try {
            String sql = "DELETE FROM BOOK_USER WHERE uid= ? ";
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            // Removes every link row for the uid; errors are printed and the caller gets no
            // signal.
            db.execSQL(sql, new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
