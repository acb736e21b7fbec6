/*
 * Checks, under Robolectric, how the signed-in user, per-book study history and the shelf's books
 * are stored through UserDao, StudyHistoryDao, BookUserDao, BookDao and BookDatabase. Before each
 * test, openDatabase initialises AppDatabase. The user and book helpers build rows, which the
 * tests write and then read back. The last two tests check how per-user book links join the book
 * catalogue, and that the download record kept by BookDao outlives both ways BookDatabase clears
 * its rows.
 */
package com.brimera.MicroClassPhone.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.data.AppDatabase;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.brimera.MicroClassPhone.data.store.BookDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The signed-in user, study history and the shelf's books in the app's database, through the DAOs
 * the screens call.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    @Before
    public void openDatabase() {
        AppDatabase.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a UserInfo whose username is the phone number passed in and whose sid comes from the
     * uid; for example, u1 gives sid-u1.
     */
    private static UserInfo user(String uid, String mobile, String password) {
        UserInfo user = new UserInfo();
        user.setUid(uid);
        user.setUsername(mobile);
        user.setPassword(password);
        user.setSid("sid-" + uid);
        return user;
    }

    @Test
    public void theLatestSignedInUserIsFoundUntilDeleted() throws Exception {
        // Nothing has been saved yet in this test, so findLatestUser is expected to return null.
        assertNull(UserDao.findLatestUser());
        UserDao.saveUser(user("u1", "13800000001", "p1"));
        // lastLoginTime has whole seconds
        Thread.sleep(1100);
        // u2 is saved more than a second after u1, so its login time is strictly later and
        // findLatestUser must pick it.
        UserDao.saveUser(user("u2", "13800000002", "p2"));

        UserInfo latest = UserDao.findLatestUser();
        assertEquals("u2", latest.getUid());
        assertEquals("13800000002", latest.getUsername());
        assertEquals("p2", latest.getPassword());

        // Deleting the latest user makes the one saved before it the latest again.
        UserDao.deleteUser("u2");
        assertEquals("13800000001", UserDao.findLatestUser().getUsername());
        assertFalse(UserDao.userExists("u2"));
    }

    @Test
    public void studyHistoryKeepsTheLatestEntryPerBook() {
        // The reads below take only a book id, so the current uid preference is set to u1 to match
        // the saves.
        PreferenceHelper.getInstance().putString("uid", "u1");
        StudyHistoryDao.saveStudyHistory("u1", "b1", "unit1");
        // A second save for book b1 replaces unit1 with unit2 instead of adding a second entry.
        StudyHistoryDao.saveStudyHistory("u1", "b1", "unit2");
        StudyHistoryDao.saveStudyHistory("u1", "b2", "video7");

        assertEquals("unit2", StudyHistoryDao.getStudyHistory("b1"));
        assertEquals("video7", StudyHistoryDao.getStudyHistory("b2"));
        // 刚刚 ("just now") is the date text expected for an entry saved moments earlier.
        assertEquals("刚刚", StudyHistoryDao.getStudyDate("b1"));
        // A book with no history gives an empty string, not null.
        assertEquals("", StudyHistoryDao.getStudyHistory("b3"));
    }

    /**
     * Builds a catalogue Book with the subject id given, edition 7 and type 1; its name and cover
     * URL are derived from the id, so b1 gets "Book b1".
     */
    private static Book book(String id, int subjectId) {
        Book book = new Book();
        book.setBookId(id);
        book.setBookName("Book " + id);
        book.setCoverUrl("http://covers/" + id + ".png");
        book.setTrial("n");
        book.setSubjectId(subjectId);
        book.setEditionId(7);
        book.setType(1);
        return book;
    }

    @Test
    public void userBooksJoinTheShelfCatalogueByUser() {
        BookDatabase.insert(book("b1", 3));
        BookDatabase.insert(book("b2", 8));
        BookDatabase.insert(book("b3", 5));
        BookUserDao.saveBookUser("u1", "b1");
        // This duplicate u1/b1 link must not add a second row.
        BookUserDao.saveBookUser("u1", "b1");
        BookUserDao.saveBookUser("u1", "b2");
        BookUserDao.saveBookUser("u1", "b3");
        BookUserDao.saveBookUser("u2", "b1");

        // one row per user and book, the open book left out, highest subject first
        List<Book> others = BookUserDao.listBooks("u1", "b3");
        // b3 is the open book and is left out; b2 (subject 8) comes before b1 (subject 3).
        assertEquals(2, others.size());
        assertEquals("b2", others.get(0).getBookId());
        assertEquals("b1", others.get(1).getBookId());

        // findBook returns the catalogue fields that book(...) wrote through BookDatabase.insert.
        Book found = BookUserDao.findBook("u1", "b1");
        assertEquals("Book b1", found.getBookName());
        assertEquals("http://covers/b1.png", found.getCoverUrl());
        assertEquals("n", found.getTrial());
        assertEquals(3, found.getSubjectId());
        assertEquals(7, found.getEditionId());

        // Deleting u1's links leaves u2's link to the same book in place.
        BookUserDao.deleteUserBooks("u1");
        assertFalse(BookUserDao.hasBooksForUser("u1"));
        assertTrue(BookUserDao.hasBookForUser("u2", "b1"));
    }

    @Test
    public void downloadRecordsAndTheShelfOutliveOtherClears() {
        BookDatabase.insert(book("b1", 3));
        BookDao.save("b1", "u1", ".zip", "http://files/b1.zip");
        BookDao.markDownloaded("b1");
        // This save after markDownloaded brings a new URL; the assertions below expect the record
        // to keep download state 1 and take the new URL.
        BookDao.save("b1", "u1", ".zip", "http://files/b1-new.zip");

        // a tool screen refreshing its edition list leaves the shelf alone
        BookDatabase.clearBooks();
        BookDatabase.insertBook(book("d1", 3));
        assertEquals(1, BookDatabase.getAll().size());
        // loadBooks takes the edition id as text; "7" matches the edition that book(...) sets.
        assertEquals("d1", BookDatabase.loadBooks("7").get(0).getBookId());

        // the shelf's refresh clears its catalogue but not the download record
        BookDatabase.clear();
        assertTrue(BookDatabase.getAll().isEmpty());
        // BookDao.find reads the download record, which survives clear(); an id that was never
        // saved gives null.
        Book record = BookDao.find("b1");
        assertEquals(1, record.getDownloadState());
        assertEquals(".zip", record.getFileType());
        assertEquals("http://files/b1-new.zip", record.getDownloadUrl());
        assertNull(BookDao.find("b2"));
    }
}
