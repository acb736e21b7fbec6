/*
 * Drives the dictionary activity through Robolectric against a local BackendServer, whose base
 * address is written into the preferences before any activity is built. Each test builds the
 * screen through open, which keeps the controller so tearDown can pause, stop and destroy the
 * activity before the server stops. Results appear some time after a click, so checks go through
 * until, which idles the main looper and polls until the views show the expected state. The cases
 * cover a word handed in by a book, typed words and idioms, a dictated word, and blank,
 * three-character and unknown input.
 */
package com.brimera.MicroClassPhone.tool.cidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.brimera.MicroClassPhone.tool.video.VideoInfo;
import com.brimera.MicroClassPhone.tool.video.player.VideoPlayer;
import com.iflytek.cloud.SpeechInput;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.BackendServer;

/**
 * The dictionary screen against the back-end stand-in, started as the bookshelf and the Chinese
 * reader start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChineseCidianActivityTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server.
     */
    private final BackendServer server = new BackendServer();
    /**
     * Base of the dictionary addresses, kept so a test can build the exact sound URL it expects.
     */
    private String dictionary;
    /**
     * Set only by open, so it stays null when a test never opens the screen, and tearDown checks
     * for that.
     */
    private ActivityController<ChineseCidianActivity> controller;

    @Before
    public void setUp() throws Exception {
        // start gives the server's base address; both preference keys are written before open is
        // called.
        String base = server.start();
        dictionary = base + "/cidian";
        PreferenceHelper.getInstance().putString("server_url", base);
        PreferenceHelper.getInstance().putString("dictionary_url", dictionary);
    }

    @After
    public void tearDown() {
        // The activity is torn down first, while the server it talks to is still up.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void bookWordShowsTheCharacterCardAndPlaysAReading() throws Exception {
        // A thread-safe list, so the provider can record sources from whichever thread prepares a
        // player while until reads the list.
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Replaces the media-info provider for this test only: each source is recorded and
        // reported as 500 ms long, whether or not it exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // The book_word extra hands a character over the way the bookshelf does, so the look-up
        // starts without typing.
        ChineseCidianActivity activity = open(new Intent().putExtra("book_word", "好"));
        until(() -> activity.findViewById(R.id.bihuaText).getVisibility() == View.VISIBLE);
        // Two children in the frame mean the stroke image has been added, which the drawable check
        // below relies on.
        until(() -> ((ViewGroup) activity.findViewById(R.id.gifView)).getChildCount() == 2);

        assertEquals("笔画：6", text(activity, R.id.bihuaText));
        assertEquals("部首：女", text(activity, R.id.bushouText));
        assertTrue(text(activity, R.id.exampleText).contains("hào：喜爱，喜欢。"));
        // "拼音：", then a label and a sound button per reading
        ViewGroup pinyin = activity.findViewById(R.id.pinyinView);
        // One leading label plus a label and a button for each of two readings gives 1 + 2 × 2 = 5
        // children; index 3 is the second reading's label.
        assertEquals(5, pinyin.getChildCount());
        assertEquals("hào", ((TextView) pinyin.getChildAt(3)).getText().toString());
        FrameLayout gif = activity.findViewById(R.id.gifView);
        assertTrue(((ImageView) gif.getChildAt(0)).getDrawable() != null);

        // Child 2 is the first reading's sound button.
        pinyin.getChildAt(2).performClick();
        String sound = dictionary + "/word/%E5%A5%BD/h%C7%8Eo.mp3";
        until(() -> played.contains(DataSource.toDataSource(sound)));
        // Recording the request is not enough: the sound file must also be served, so a broken
        // link fails here.
        assertEquals(200, ((HttpURLConnection) new URL(sound).openConnection()).getResponseCode());
    }

    @Test
    public void typedWordShowsMeaningAndItsSynonymsSearchOnTap() {
        // An intent with no extras opens an empty screen, so the word comes from typing.
        ChineseCidianActivity activity = open(new Intent());
        type(activity, "快乐");
        until(() -> activity.findViewById(R.id.contentText).getVisibility() == View.VISIBLE);

        assertEquals("感到幸福或满意。", text(activity, R.id.contentText));
        assertTrue(text(activity, R.id.exampleText).startsWith("例句："));
        assertEquals("读音：kuài lè", ((TextView) ((ViewGroup) activity.findViewById(R.id.pinyinView)).getChildAt(0)).getText().toString());
        ViewGroup synonyms = activity.findViewById(R.id.jingyiLinearLayout);
        // Seven children in the first synonym row, two in the second and two antonyms pin the
        // layout built from the server's entry for 快乐.
        assertEquals(7, synonyms.getChildCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.jingyiLinearLayout1)).getChildCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.fanLinearLayout)).getChildCount());

        // Tapping a synonym searches it: the edit box takes 高兴 and the meaning is replaced.
        synonyms.getChildAt(0).performClick();
        until(() -> text(activity, R.id.contentText).equals("愉快而兴奋。"));
        assertEquals("高兴", ((EditText) activity.findViewById(R.id.contentEdit)).getText().toString());
    }

    @Test
    public void idiomShowsItsSourceAndTheVideoButtonOpensThePlayer() throws Exception {
        ChineseCidianActivity activity = open(new Intent());
        type(activity, "画蛇添足");
        until(() -> activity.findViewById(R.id.comefromText).getVisibility() == View.VISIBLE);

        assertEquals("出处：《战国策·齐策二》", text(activity, R.id.comefromText));
        assertTrue(text(activity, R.id.contentText).startsWith("画蛇时给蛇添上脚。"));
        assertEquals("恰到好处", ((TextView) ((ViewGroup) activity.findViewById(R.id.fanLinearLayout)).getChildAt(0)).getText().toString());

        ((ViewGroup) activity.findViewById(R.id.pinyinView)).getChildAt(1).performClick();
        // The video button plays nothing on this screen; it starts VideoPlayer with a VideoInfo
        // and a base address as extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        VideoInfo video = (VideoInfo) started.getSerializableExtra("video");
        assertEquals("画蛇添足", video.getTitle());
        // The base address plus the image name is the stem shared by the video and its subtitle
        // file, so both must be served.
        String url = started.getStringExtra("videoURL") + video.getImageName();
        assertEquals(200, ((HttpURLConnection) new URL(url + ".mp4").openConnection()).getResponseCode());
        assertEquals(200, ((HttpURLConnection) new URL(url + ".srt").openConnection()).getResponseCode());
    }

    @Test
    public void dictatedWordIsSearched() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the screen can open the microphone without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array, so the anonymous source can count its reads.
        int[] reads = {0};
        // a loud half second, then the microphone ends
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fifty full buffers of samples alternating between 8000 and -8000 make the loud
                // input; the 51st read returns 0.
                if (reads[0]++ >= 50) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? 8000 : -8000);
                }
                return size;
            }
        });
        // The recognised text ends with a full stop; the edit-box check at the end shows the
        // search uses 悲伤 without it.
        SpeechInput.say("悲伤。");
        ChineseCidianActivity activity = open(new Intent());

        // The right header button raises an AlertDialog; pressing its positive button is what
        // starts the dictation here.
        activity.findViewById(R.id.head_right).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "伤心难过。".equals(text(activity, R.id.contentText)));
        assertEquals("悲伤", ((EditText) activity.findViewById(R.id.contentEdit)).getText().toString());
    }

    @Test
    public void emptyOddLengthAndUnknownInputs() {
        ChineseCidianActivity activity = open(new Intent());
        type(activity, " ");
        // A blank entry is refused with a toast naming the accepted inputs.
        assertTrue(ShadowToast.showedCustomToast("请输入单字、词语、成语", R.id.tips_msg));

        // three characters: no look-up, nothing shown
        type(activity, "一二三");
        // There is nothing to wait for, so one idle is enough to show the content view stayed
        // hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.contentView).getVisibility());

        type(activity, "哈哈");
        until(() -> ShadowToast.showedCustomToast("没有找到！", R.id.tips_msg));
        // Reset so the next wait cannot match the toast already shown for 哈哈.
        ShadowToast.reset();
        // an unknown character no longer leaves the loading dialog up
        type(activity, "龘");
        until(() -> ShadowToast.showedCustomToast("没有找到！", R.id.tips_msg));
        // Read after the toast has shown, so the dialog has had its chance to close.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sets the component on the caller's intent, runs the activity through setup (create, start,
     * resume, visible) and keeps the controller for tearDown.
     */
    private ChineseCidianActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ChineseCidianActivity.class);
        controller = Robolectric.buildActivity(ChineseCidianActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Types and confirms without idling; each caller waits for its own result.
     */
    private static void type(ChineseCidianActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.contentEdit)).setText(word);
        activity.findViewById(R.id.confirmButton).performClick();
    }

    private static String text(ChineseCidianActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void until(BooleanSupplier condition) {
        // A wall-clock deadline, because the server answers on real threads that idling the looper
        // does not advance.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 10 s pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown as an assertion failure, so until needs no throws clause.
                throw new AssertionError(e);
            }
        }
    }
}
