/*
 * Runs AudioTaskService's compose-and-encode action on a section folder prepared in setUp, then
 * checks the output files, the published rank list and the section's completion flag. setUp
 * records the section as downloaded, copies subtitle.srt and bg.mp3, registers a decoded track for
 * bg.mp3 with ShadowMediaExtractor, and collects every "cmd" the service broadcasts. compose
 * writes one WAV take per subtitle line, runs the service and waits for cmd 1. The tests read the
 * rank list back over HTTP and walk the MP3 frame by frame to measure its length.
 */
package com.brimera.MicroClassPhone.dub.audio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;

import com.brimera.MicroClassPhone.dub.DubTests;
import com.brimera.MicroClassPhone.dub.subtitle.SrtParser;
import com.brimera.MicroClassPhone.dub.subtitle.SubtitleLine;
import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Compose, encode and upload a finished dub: the takes joined at their times, bg.mp3 decoded and
 * mixed in, MP3 encoded, and uploaded with the score when every line scored at least 3.9.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTaskServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DubTests dub;
    private File dir;
    /**
     * Holds the cmd extra of each ACTION_AUDIO_TASK_UPDATE broadcast in arrival order, or -1 when
     * a broadcast has none.
     */
    private final List<Integer> commands = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        dub = new DubTests();
        dub.signIn("1001", "13000000000");
        dir = tmp.newFolder(".11");
        // the section as its download left it
        DownloadedVideoDao.saveDownloadInfo("6101", "1", "11", 1, dub.baseUrl + "/dub/zip/6101_1_11.zip");
        File section = new File("stubs/server/data/dub/sections/6101/1/11");
        for (String name : new String[] {"subtitle.srt", "bg.mp3"}) {
            Files.copy(new File(section, name).toPath(), new File(dir, name).toPath());
        }
        // what the device's MP3 decoder gives for bg.mp3: 5 s of 32 kHz stereo
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 32000, 2);
        format.setLong(MediaFormat.KEY_DURATION, 5000000L);
        // The decoded data is 5 × 32000 × 2 channels × 2 bytes = 640000 bytes of a level-1000
        // square wave, which matches the 5 s duration set above.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(dir, "bg.mp3").getPath()), format,
                pcm(5 * 32000 * 2 * 2, 1000));
        dub.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getIntExtra("cmd", -1));
            }
        }, new IntentFilter(AudioTaskService.ACTION_AUDIO_TASK_UPDATE));
    }

    @After
    public void tearDown() {
        dub.stop();
    }

    @Test
    public void composedDubIsAnMp3OfTheVideosLengthAndIsPublished() throws Exception {
        // Both weights are at least 3.9, so the dub is published, and the 8.7 expected in the rank
        // list equals 4.5 + 4.2.
        compose(4.5f, 4.2f);

        // Each PCM file is expected to be 160000 bytes, which is 5 s of 16-bit mono at 16 kHz
        // rather than the 32 kHz stereo the decoder gave.
        assertEquals(5 * 32000, new File(dir, "bg.pcm").length());
        assertEquals(5 * 32000, new File(dir, "record_compose_bg.pcm").length());
        double seconds = mp3Seconds(Files.readAllBytes(new File(dir, "record_compose_bg.mp3").toPath()));
        // At 36 ms per frame, 5 s needs 139 frames (5.004 s); the 5.3 bound allows about eight
        // frames more.
        assertTrue("length " + seconds, seconds >= 5.0 && seconds < 5.3);
        // ranked by score between the two published dubs
        String ranks = topList();
        // The pattern requires userid 2001, then 1001, then 2002, in that order in the response.
        assertTrue(ranks, ranks.matches(".*\"userid\":\"2001\".*\"userid\":\"1001\".*\"userid\":\"2002\".*"));
        assertTrue(ranks, ranks.contains("\"score\":8.7"));
        assertTrue(DownloadedVideoDao.isVideoComplete("6101", "1", "11"));
    }

    @Test
    public void aLineUnder39IsNotPublished() throws Exception {
        // With 3.8 below 3.9, the MP3 is still written but is neither ranked nor marked complete.
        compose(4.5f, 3.8f);

        assertTrue(new File(dir, "record_compose_bg.mp3").length() > 0);
        assertFalse(topList().contains("\"userid\":\"1001\""));
        assertFalse(DownloadedVideoDao.isVideoComplete("6101", "1", "11"));
    }

    /** Records every line as DubEditActivity leaves it, then runs the service as "预览" starts it. */
    private void compose(float... weights) throws Exception {
        // Each parsed line takes the weight at its index, so the subtitle file must not have more
        // lines than weights are passed.
        List<SubtitleLine> lines = SrtParser.parse(new File(dir, "subtitle.srt").getPath());
        for (int i = 0; i < lines.size(); i++) {
            SubtitleLine line = lines.get(i);
            line.weight = weights[i];
            line.checked = true;
            // Each take is a 44-byte header left as zeros, followed by duration × 32 bytes of a
            // level-8000 square wave.
            byte[] wav = new byte[44 + line.duration * 32];
            System.arraycopy(pcm(line.duration * 32, 8000), 0, wav, 44, line.duration * 32);
            // Takes are named by line index: 0.wav, 1.wav and so on.
            Files.write(new File(dir, i + ".wav").toPath(), wav);
        }
        Intent intent = new Intent(dub.app, AudioTaskService.class)
                .setAction("audio_action_compose_encode")
                .putExtra("srts", new ArrayList<>(lines))
                .putExtra("bookID", "6101")
                .putExtra("chapterID", "1")
                .putExtra("videoID", "11")
                .putExtra("videoIDPath", dir.getPath())
                .putExtra("duration", 5);
        // handleIntent runs the service's work on the test thread, and the wait below then lets
        // the broadcasts reach the receiver through the main looper.
        Robolectric.buildIntentService(AudioTaskService.class, intent).create().handleIntent().destroy();
        DubTests.until(() -> commands.contains(1));
        // The run must also never have broadcast cmd 4.
        assertFalse(commands.contains(4));
    }

    private String topList() throws Exception {
        // Requests the rank list for book 6101, chapter 1, section 11 and returns the raw response
        // text.
        try (InputStream in = new URL(dub.baseUrl + "/dub/toplist?bookid=6101&chapterid=1&sectionid=11").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A 16-bit square wave of the given level. */
    private static byte[] pcm(int bytes, int level) {
        byte[] pcm = new byte[bytes];
        // The i + 1 < bytes bound leaves a trailing odd byte at zero.
        for (int i = 0; i + 1 < bytes; i += 2) {
            // The sign flips every 40 bytes (20 samples) and each short is stored low byte first;
            // at level 1000, bytes 0–39 hold 1000 and bytes 40–79 hold −1000.
            short s = (short) ((i / 40) % 2 == 0 ? level : -level);
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Walks the MPEG-2 Layer III frames at 16 kHz (576 samples each) and returns their length. */
    private static double mp3Seconds(byte[] mp3) {
        // These are the MPEG-2 Layer III bitrates for header indexes 0–14.
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        int at = 0;
        while (at + 4 <= mp3.length) {
            // Clearing the second byte's low bit and then setting it ignores the protection bit,
            // so 0xFFF3 checks only the sync bits, MPEG-2 and Layer III.
            assertEquals("frame sync at " + at, 0xFFF3, ((mp3[at] & 0xff) << 8 | (mp3[at + 1] & 0xfe)) | 1);
            // Sample-rate index 2 means 16 kHz in MPEG-2.
            assertEquals("16 kHz", 2, (mp3[at + 2] >> 2) & 3);
            int bitrate = kbps[(mp3[at + 2] >> 4) & 15];
            // A frame is 72000 × kbps / 16000 bytes plus the padding bit; at 32 kbps that gives
            // 144 bytes, or 145 with padding.
            at += 72000 * bitrate / 16000 + ((mp3[at + 2] >> 1) & 1);
            frames++;
        }
        // The walk must end exactly at the end of the file, so any bytes outside whole frames fail
        // the check.
        assertEquals(mp3.length, at);
        // Each frame holds 576 samples, which is 36 ms at 16 kHz, so 139 frames give 5.004 s.
        return frames * 576 / 16000.0;
    }
}
