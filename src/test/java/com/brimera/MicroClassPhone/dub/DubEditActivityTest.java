/*
 * Drives DubEditActivity under Robolectric for video 11 of chapter 1 of book 6101, with a user
 * signed in and the record-audio permission granted. setUp copies the section's video, subtitle
 * and background audio into the download folder, builds the activity and hands it the surface
 * holder directly. The record helper selects a line and feeds the shadow microphone a fixed loud
 * signal. It also sets the text the speech input will report, presses record, and waits for the
 * score icon and a full progress bar. The tests check scoring, the compose request sent to
 * AudioTaskService, keeping the draft on leave, and resetting from a selected line.
 */
package com.brimera.MicroClassPhone.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dub.audio.service.AudioTaskService;
import com.brimera.MicroClassPhone.dub.subtitle.SubtitleLine;
import com.brimera.MicroClassPhone.dubbing.UserDraftDao;
import com.iflytek.cloud.SpeechInput;
import com.util.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * The dub editor: each line is recorded and scored, its take can be played, "预览" composes once
 * every line has a take, and leaving keeps the draft.
 */
@RunWith(RobolectricTestRunner.class)
public class DubEditActivityTest {
    private DubTests dub;
    private DubEditActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        dub = new DubTests();
        dub.signIn("1001", "13000000000");
        shadowOf(dub.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the section as its download left it
        File dir = new File(StorageUtils.getDownloadRoot() + "/6101/1/.11");
        dir.mkdirs();
        // The copies come from the section folder under stubs/server/data, found relative to the
        // directory the tests run in.
        File section = new File("stubs/server/data/dub/sections/6101/1/11");
        for (String name : new String[] {"video.mp4", "subtitle.srt", "bg.mp3"}) {
            Files.copy(new File(section, name).toPath(), new File(dir, name).toPath());
        }
        Intent intent = new Intent(dub.app, DubEditActivity.class).putExtra("bookID", "6101")
                .putExtra("chapterID", "1").putExtra("videoID", "11")
                .putExtra("videoName", "Lesson 1").putExtra("chapterName", "Unit 1 Hello");
        activity = Robolectric.buildActivity(DubEditActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // surfaceCreated is called by hand with the view's holder before any test starts playback.
        activity.surfaceCreated(surface.getHolder());
        list = activity.findViewById(R.id.listView);
    }

    @After
    public void tearDown() {
        dub.stop();
    }

    @Test
    public void recordedLinesAreScoredThenComposedAndKeptAsDraft() {
        assertEquals("Unit 1 Hello Lesson 1", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        activity.findViewById(R.id.previewButton).performClick();
        // With no line recorded, 预览 (preview) only shows 请继续配音 (please keep dubbing).
        assertTrue(ShadowToast.showedCustomToast("请继续配音", R.id.tips_msg));

        record(0, "Good morning.");
        // The score is shown with two decimals, and a scored take reveals its play button.
        assertEquals("100.00", text(0, R.id.scoreText));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.playButton).getVisibility());
        // A partial sentence still gets a score icon; its number is not checked here.
        record(1, "How are.");
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.evaluatorImage).getVisibility());

        activity.findViewById(R.id.previewButton).performClick();
        // Once every line has a take, preview starts AudioTaskService with the compose-and-encode
        // action instead of showing the toast.
        Intent compose = shadowOf(dub.app).getNextStartedService();
        assertEquals(AudioTaskService.class.getName(), compose.getComponent().getClassName());
        assertEquals("audio_action_compose_encode", compose.getAction());
        // The duration is 5, and each subtitle line carries a weight: 5.0 for the first and 3.33
        // for the second, the same two numbers later saved as the draft score.
        assertEquals(5, compose.getIntExtra("duration", 0));
        List<SubtitleLine> lines = (List<SubtitleLine>) compose.getSerializableExtra("srts");
        assertEquals(5.0f, lines.get(0).weight, 0.001f);
        assertEquals(3.33f, lines.get(1).weight, 0.001f);

        // Leaving through head_left asks for confirmation. After the positive button and an idle
        // main looper, the draft score is the weights joined by |, here 5.0|3.33, and the activity
        // finishes.
        activity.findViewById(R.id.head_left).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5.0|3.33", UserDraftDao.getDraftScore("6101", "1", "11", "1001"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetFromTheSecondLineSelectsOnlyTheFirst() {
        // Selecting the second line enables its record button. Delete then resets, and the toast
        // 已重置 (reset) and the enabled states show that the selection moved back to the first line.
        list.performItemClick(row(1), 1, 1);
        assertTrue(row(1).findViewById(R.id.recordButton).isEnabled());
        activity.findViewById(R.id.deleteButton).performClick();
        assertTrue(ShadowToast.showedCustomToast("已重置", R.id.tips_msg));
        assertTrue(row(0).findViewById(R.id.recordButton).isEnabled());
        assertFalse(row(1).findViewById(R.id.recordButton).isEnabled());
    }

    /** Selects the line, says the text into the microphone and waits for its score. */
    private void record(int index, String said) {
        list.performItemClick(row(index), index, index);
        // A one-element array lets the anonymous source count its calls.
        int[] reads = {0};
        // a loud second, then the microphone ends
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The first 100 reads each fill the buffer with samples alternating +8000 and
                // -8000; after that the source returns 0, which ends the recording.
                if (reads[0]++ >= 100) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? 8000 : -8000);
                }
                return size;
            }
        });
        // Sets the text the speech input reports for this take.
        SpeechInput.say(said);
        row(index).findViewById(R.id.recordButton).performClick();
        // The score icon appearing marks the end of evaluation.
        DubTests.until(() -> row(index).findViewById(R.id.evaluatorImage).getVisibility() == View.VISIBLE);
        // the recording ends with the line's time
        DubTests.until(() -> {
            ProgressBar progress = row(index).findViewById(R.id.progressBar);
            return progress.getProgress() == progress.getMax();
        });
        // A further 300 ms of wall-clock time passes before the helper returns.
        long end = System.currentTimeMillis() + 300;
        DubTests.until(() -> System.currentTimeMillis() > end);
    }

    private View row(int index) {
        // Builds a new row view from the adapter on each call, so it shows the line's current
        // state.
        return list.getAdapter().getView(index, null, list);
    }

    private String text(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }
}
