package com.brimera.MicroClassPhone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. MyApplication opens it with init before any screen starts; every
 * DAO then reaches it through getInstance().getDatabase(). It creates every table the DAOs use.
 * The primary keys are the column groups the DAOs match rows on, so their REPLACE statements
 * overwrite a row instead of adding a second one.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "micro_class.db";
    private static final int DB_VERSION = 1;

    private static final String[] TABLES = {
            "CREATE TABLE USER (uid TEXT PRIMARY KEY, mobile TEXT, password TEXT, lastLoginTime TEXT, sid TEXT)",
            "CREATE TABLE BOOK_USER (uidBookID TEXT PRIMARY KEY, bookID TEXT, uid TEXT)",
            // The bookshelf catalogue (BookDatabase.clear/insert/getAll).
            "CREATE TABLE BOOKS (bookID TEXT PRIMARY KEY, bookName TEXT, coverPicPath TEXT, freeFlag TEXT,"
                    + " subjectID INTEGER, gradeID INTEGER, editionID INTEGER, type INTEGER)",
            // The book lists of one edition that the tool screens cache (BookDatabase.clearBooks/insertBook/loadBooks).
            "CREATE TABLE EDITION_BOOKS (bookID TEXT PRIMARY KEY, bookName TEXT, coverPicPath TEXT, freeFlag TEXT,"
                    + " subjectID INTEGER, gradeID INTEGER, editionID INTEGER, type INTEGER)",
            // One download record per book (BookDao); the catalogue's clear leaves it alone.
            "CREATE TABLE BOOK_DOWNLOAD (bookID TEXT PRIMARY KEY, uid TEXT, fileType TEXT, downloadUrl TEXT,"
                    + " downloadState INTEGER DEFAULT 0, downloadSize INTEGER DEFAULT 0, fileSize INTEGER DEFAULT 0)",
            "CREATE TABLE USER_STUDY_HISTORY (uid TEXT, bookID TEXT, history TEXT, createDate TEXT, PRIMARY KEY (uid, bookID))",
            "CREATE TABLE EVALUATOR (uid TEXT, score TEXT, content TEXT, bookID TEXT, subjectID TEXT, editionID TEXT,"
                    + " unitID TEXT, createDate TEXT)",
            "CREATE TABLE GRADE (gradeID TEXT PRIMARY KEY, gradeName TEXT)",
            "CREATE TABLE SUBJECT (subjectID TEXT PRIMARY KEY, subjectName TEXT)",
            "CREATE TABLE EDITION (editionID TEXT PRIMARY KEY, editionName TEXT)",
            "CREATE TABLE CHAPTER (bookID TEXT, chapterID TEXT, chapterName TEXT, PRIMARY KEY (bookID, chapterID))",
            "CREATE TABLE VIDEO (videoID TEXT, chapterID TEXT, bookID TEXT, videoName TEXT, PRIMARY KEY (videoID, chapterID, bookID))",
            "CREATE TABLE DOWNLOADED_VIDEO (bookID TEXT, chapterID TEXT, videoID TEXT, downloadTag INTEGER DEFAULT 0,"
                    + " downloadUrl TEXT, downloadSize INTEGER DEFAULT 0, position INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                    + " PRIMARY KEY (bookID, chapterID, videoID))",
            "CREATE TABLE QUESTION_CHAPTER (bookID TEXT, catalog TEXT, chapterName TEXT, sectionName TEXT, editionID TEXT,"
                    + " percent INTEGER, PRIMARY KEY (bookID, catalog, editionID))",
            "CREATE TABLE QUESTION_USER_HISTORY (uid TEXT, bookID TEXT, questionID TEXT, catalog TEXT, result INTEGER,"
                    + " createTime TEXT, status INTEGER DEFAULT 0, PRIMARY KEY (uid, bookID, catalog, questionID))",
            "CREATE TABLE DUB_CHAPTER (bookID TEXT, chapterID TEXT, chapterName TEXT, PRIMARY KEY (bookID, chapterID))",
            "CREATE TABLE DUB_VIDEO (videoID TEXT, chapterID TEXT, bookID TEXT, videoName TEXT, PRIMARY KEY (videoID, chapterID, bookID))",
            "CREATE TABLE DUB_DOWNLOADED_VIDEO (bookID TEXT, chapterID TEXT, videoID TEXT, downloadTag INTEGER DEFAULT 0,"
                    + " downloadUrl TEXT, downloadSize INTEGER DEFAULT 0, completeTag INTEGER DEFAULT 0,"
                    + " PRIMARY KEY (bookID, chapterID, videoID))",
            "CREATE TABLE DUB_USER_DRAFT (uid TEXT, bookID TEXT, chapterID TEXT, videoID TEXT, videoName TEXT, scoreDetail TEXT,"
                    + " createTime TEXT, PRIMARY KEY (uid, bookID, chapterID, videoID))"
    };

    private static AppDatabase instance;

    private final Context context;

    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Opens the database for the application. Calling it again for the same application keeps the
     * open database.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AppDatabase(appContext);
        }
    }

    /**
     * The database opened by init; null before init.
     */
    public static AppDatabase getInstance() {
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
