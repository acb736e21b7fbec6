package com.brimera.MicroClassPhone.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.data.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the book catalogues. BOOKS holds the bookshelf's books (clear, insert,
 * getAll), which BookUserDao joins with the user's books. EDITION_BOOKS holds the book list of one
 * edition that a tool screen shows (clearBooks, insertBook, loadBooks), so refreshing one never
 * empties the other. Download records live in BookDao's table. Errors are caught and printed.
 */
public class BookDatabase {

    private static final String COLUMNS = "(bookID, bookName, coverPicPath, freeFlag, subjectID, gradeID, editionID, type)";

    /**
     * Empties the shelf catalogue; download records stay.
     */
    public static void clear() {
        execute("DELETE FROM BOOKS", new Object[]{});
    }

    /**
     * Adds the book to the shelf catalogue, replacing a row with the same bookId.
     */
    public static void insert(Book book) {
        execute("REPLACE INTO BOOKS " + COLUMNS + " VALUES(?,?,?,?,?,?,?,?)", values(book));
    }

    /**
     * The shelf catalogue in the order it was inserted; an empty list when it is empty.
     */
    public static List<Book> getAll() {
        return query("SELECT * FROM BOOKS ORDER BY rowid", new String[]{});
    }

    /**
     * The book with this id from either catalogue, or null.
     */
    public static Book findBook(String bookId) {
        List<Book> books = query("SELECT * FROM BOOKS WHERE bookID = ? UNION ALL SELECT * FROM EDITION_BOOKS WHERE bookID = ?",
                new String[]{bookId, bookId});
        return books.size() > 0 ? books.get(0) : null;
    }

    /**
     * Empties the tool screens' edition list.
     */
    public static void clearBooks() {
        execute("DELETE FROM EDITION_BOOKS", new Object[]{});
    }

    public static void insertBook(Book book) {
        execute("REPLACE INTO EDITION_BOOKS " + COLUMNS + " VALUES(?,?,?,?,?,?,?,?)", values(book));
    }

    /**
     * The stored books of the edition in the order they were inserted.
     */
    public static List<Book> loadBooks(String editionId) {
        return query("SELECT * FROM EDITION_BOOKS WHERE editionID = ? ORDER BY rowid", new String[]{editionId});
    }

    private static Object[] values(Book book) {
        return new Object[]{book.getBookId(), book.getBookName(), book.getCoverUrl(), book.getTrial(),
                book.getSubjectId(), book.getGradeId(), book.getEditionId(), book.getType()};
    }

    private static void execute(String sql, Object[] args) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            db.execSQL(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static List<Book> query(String sql, String[] args) {
        List<Book> books = new ArrayList<Book>();
        try {
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                Book book = new Book();
                book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                book.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverPicPath")));
                book.setTrial(cursor.getString(cursor.getColumnIndex("freeFlag")));
                book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
                book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
                book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
                book.setType(cursor.getInt(cursor.getColumnIndex("type")));
                books.add(book);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }
}
