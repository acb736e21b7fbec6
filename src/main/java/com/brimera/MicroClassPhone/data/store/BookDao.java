package com.brimera.MicroClassPhone.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimera.MicroClassPhone.book.download.DownloadQueue;
import com.brimera.MicroClassPhone.data.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for BOOK_DOWNLOAD, one download record per book. The table is apart from the
 * catalogue, so the record outlives BookDatabase.clear. Each write adds the book's row when it is
 * missing and changes only its own columns; a write for a book that DownloadQueue holds (running
 * or waiting) also keeps its file type and address, which continuing it after the shelf is
 * reopened needs. Errors are caught and printed.
 */
public class BookDao {

    /**
     * The book's download record (bookId, downloadState, downloadSize, fileType, downloadUrl), or
     * null when it has none.
     */
    public static Book find(String bookId) {
        Book book = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM BOOK_DOWNLOAD WHERE bookID = ?", new String[]{bookId});
            if (cursor.moveToFirst()) {
                book = new Book();
                book.setBookId(bookId);
                book.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
                book.setDownloadSize(cursor.getInt(cursor.getColumnIndex("downloadSize")));
                book.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
                book.setDownloadUrl(cursor.getString(cursor.getColumnIndex("downloadUrl")));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    /**
     * Records who downloads the book, from where and as what file type; the state stays.
     */
    public static void save(String bookId, String uid, String fileType, String downloadUrl) {
        update(bookId, "uid = ?, fileType = ?, downloadUrl = ?", uid, fileType, downloadUrl);
    }

    /**
     * Marks the book downloaded (state 1).
     */
    public static void markDownloaded(String bookId) {
        updateDownloadState(bookId, 1);
    }

    public static void updateDownloadState(String bookId, int downloadState) {
        update(bookId, "downloadState = ?", downloadState);
    }

    public static void saveDownloadProgress(String bookId, int downloadState, int downloadSize) {
        update(bookId, "downloadState = ?, downloadSize = ?", downloadState, downloadSize);
    }

    public static void updateFileSize(String bookId, int fileSize) {
        update(bookId, "fileSize = ?", fileSize);
    }

    /**
     * Adds the book's row if missing; while DownloadQueue holds the book (running or waiting),
     * records its file type and address; then sets the given columns.
     */
    private static void update(String bookId, String columns, Object... values) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            db.execSQL("INSERT OR IGNORE INTO BOOK_DOWNLOAD (bookID) VALUES(?)", new Object[]{bookId});
            List<Book> tasks = new ArrayList<Book>(DownloadQueue.getQueue());
            tasks.add(DownloadQueue.getCurrentTask());
            for (Book task : tasks) {
                if (task != null && bookId.equals(task.getBookId())) {
                    db.execSQL("UPDATE BOOK_DOWNLOAD SET fileType = ?, downloadUrl = ? WHERE bookID = ?",
                            new Object[]{task.getFileType(), task.getDownloadUrl(), bookId});
                    break;
                }
            }
            Object[] args = new Object[values.length + 1];
            System.arraycopy(values, 0, args, 0, values.length);
            args[values.length] = bookId;
            db.execSQL("UPDATE BOOK_DOWNLOAD SET " + columns + " WHERE bookID = ?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
