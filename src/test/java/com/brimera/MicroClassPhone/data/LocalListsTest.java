/*
 * Checks, under Robolectric, that the local DAOs for grade, subject and edition names, question
 * answers, video downloads and dub drafts write rows and read them back as the screens expect.
 * Before each test, openDatabase calls AppDatabase.init. Each test then writes through static DAO
 * methods and asserts what the matching read methods return. The class keeps no fields, so the
 * database the DAOs reach is the only state the tests touch. Several saves repeat the same keys to
 * check that a later save replaces the earlier row instead of adding one.
 */
package com.brimera.MicroClassPhone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimera.MicroClassPhone.basedata.EditionDao;
import com.brimera.MicroClassPhone.basedata.GradeDao;
import com.brimera.MicroClassPhone.basedata.NamedItem;
import com.brimera.MicroClassPhone.basedata.SubjectDao;
import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;
import com.brimera.MicroClassPhone.dubbing.UserDraftDao;
import com.brimera.MicroClassPhone.dubbing.VideoDraft;
import com.brimera.MicroClassPhone.question.QuestionHistoryDao;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The grade/subject/edition lists, answers, video downloads and dub drafts kept in the app's
 * database, through the DAOs the screens call.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalListsTest {

    @Before
    public void openDatabase() {
        // Gives the static DAOs a database before every test, using the application context
        // Robolectric supplies.
        AppDatabase.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void gradeSubjectAndEditionListsAreSavedAndListed() {
        GradeDao.saveGrade("1", "一年级");
        GradeDao.saveGrade("999", "全部");
        // Grade id 1 is saved a second time with a new name; the list below holds a single entry
        // for it, named 一年级上, so the second save replaced the first.
        GradeDao.saveGrade("1", "一年级上");
        SubjectDao.saveSubject("3", "英语");
        EditionDao.saveEdition("7", "人教版");

        // grade "999" is kept but never listed
        List<NamedItem> grades = GradeDao.loadGrades(new ArrayList<NamedItem>());
        assertEquals(1, grades.size());
        assertEquals("1", grades.get(0).getId());
        assertEquals("一年级上", grades.get(0).getName());
        // The filtered grade can still be read by id even though loadGrades leaves it out.
        assertEquals("全部", GradeDao.getGradeName("999"));
        assertEquals("英语", SubjectDao.loadSubjects(new ArrayList<NamedItem>()).get(0).getName());
        assertEquals("人教版", EditionDao.loadEditions(new ArrayList<NamedItem>()).get(0).getName());
    }

    @Test
    public void anAnswerIsKeptOnceUntilSynced() {
        // The same user, book, question and XX0102 key is saved twice, first with result 0 and
        // then 1; the test expects one row holding 1.
        QuestionHistoryDao.saveHistory("u1", "b1", "q1", "XX0102", 0);
        QuestionHistoryDao.saveHistory("u1", "b1", "q1", "XX0102", 1);
        // An answer with an empty user id is not returned by listUnsynced, which is why only one
        // row is counted below.
        QuestionHistoryDao.saveHistory("", "b1", "q2", "XX0102", 1);

        List<QuestionUserHistory> unsynced = QuestionHistoryDao.listUnsynced();
        assertEquals(1, unsynced.size());
        assertEquals(1, unsynced.get(0).getResult());
        assertEquals("u1", unsynced.get(0).getUserId());

        // an answer saved while the upload runs is not marked with those sent
        QuestionHistoryDao.saveHistory("u1", "b1", "q3", "XX0102", 1);
        // markAllSynced gets the list read before q3 was saved, so only those rows are marked and
        // q3 stays the single unsynced row.
        QuestionHistoryDao.markAllSynced(unsynced);
        assertEquals("q3", QuestionHistoryDao.listUnsynced().get(0).getQuestionId());
        assertEquals(1, QuestionHistoryDao.listUnsynced().size());
        // hasHistory still finds u1's answers after they are synced, so syncing does not remove
        // them; a different user id gets false.
        assertTrue(QuestionHistoryDao.hasHistory("u1", "b1", "XX0102"));
        assertFalse(QuestionHistoryDao.hasHistory("u2", "b1", "XX0102"));
    }

    @Test
    public void aVideoDownloadKeepsItsPlayPositionWhenSavedAgain() {
        VideoItem video = new VideoItem();
        video.setBookID("b1");
        video.setChapterID("c1");
        video.setVideoID("v1");
        // The second saveDownload for the same book, chapter and video passes 4 instead of 2, yet
        // the position 30 and duration 600 written between the two saves must survive it.
        DownloadDao.saveDownload("b1", "c1", "v1", 2, "http://files/v1.zip");
        DownloadDao.updatePositionAndDuration("b1", "c1", "v1", 30, 600);
        DownloadDao.saveDownload("b1", "c1", "v1", 4, "http://files/v1.zip");
        // Saving alone does not count as downloaded; only markDownloaded changes that.
        assertFalse(DownloadDao.isDownloaded(video));
        DownloadDao.markDownloaded("b1", "c1", "v1");

        // loadDownloadInfo fills the passed VideoItem in place, matched by the book, chapter and
        // video ids set on it above.
        DownloadDao.loadDownloadInfo(video);
        // After markDownloaded the download tag reads 1 and isDownloaded turns true.
        assertEquals(1, video.getDownloadTag());
        assertEquals(30, video.getPosition());
        assertEquals(600, video.getDuration());
        assertTrue(DownloadDao.isDownloaded(video));
    }

    @Test
    public void dubDraftsAreOnePerVideoAndListedPerUser() {
        // v1 is saved twice for u1, so u1 ends with two drafts, not three, and u2's draft for v3
        // is not listed for u1.
        UserDraftDao.saveDraft("u1", "b1", "c1", "v1", "Hello", "80|90", "2024-05-01 10:00:00");
        UserDraftDao.saveDraft("u1", "b1", "c1", "v2", "Bye", "70", "2024-05-01 11:00:00");
        UserDraftDao.saveDraft("u1", "b1", "c1", "v1", "Hello", "95|99", "2024-05-01 12:00:00");
        UserDraftDao.saveDraft("u2", "b1", "c1", "v3", "Other", "60", "2024-05-01 13:00:00");

        List<VideoDraft> drafts = UserDraftDao.listDrafts("b1", "u1");
        assertEquals(2, drafts.size());
        assertEquals("v1", drafts.get(0).getVideoID());
        // The kept v1 draft carries the score text of its later save, 95|99.
        assertEquals("95|99", drafts.get(0).getScoreDetail());
        // getDraftScore returns the stored score text as it was saved.
        assertEquals("70", UserDraftDao.getDraftScore("b1", "c1", "v2", "u1"));

        // The dub video row starts incomplete after saveDownloadInfo; isVideoComplete turns true
        // only once updateCompleteTag sets it to 1.
        DownloadedVideoDao.saveDownloadInfo("b1", "c1", "v1", 2, "http://files/dub-v1.zip");
        assertFalse(DownloadedVideoDao.isVideoComplete("b1", "c1", "v1"));
        DownloadedVideoDao.updateCompleteTag("b1", "c1", "v1", 1);
        assertTrue(DownloadedVideoDao.isVideoComplete("b1", "c1", "v1"));
    }
}
