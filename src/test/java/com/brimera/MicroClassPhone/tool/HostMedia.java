package com.brimera.MicroClassPhone.tool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of playing media: Robolectric's MediaPlayer decodes nothing, so this describes
 * each source to it as a device would find it. A source the stand-in (or the disk) has plays for
 * {@link #DURATION} ms; one it lacks fails with MEDIA_ERROR_UNKNOWN once it starts.
 */
public class HostMedia {

    public static final int DURATION = 60000;

    /** The players the app created, in order. */
    public final List<MediaPlayer> players = new ArrayList<>();

    public HostMedia() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(HostMedia::describe);
    }

    public MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    /** The address or path the player was given. */
    public static String source(MediaPlayer player) {
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads fetch from
     * the stand-in (at most 5 s).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ShadowMediaPlayer.MediaInfo describe(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        if (!exists(ReflectionHelpers.getField(source, "dataSource"))) {
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        return info;
    }

    private static boolean exists(String source) {
        if (!source.startsWith("http")) {
            return new File(source).isFile();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            boolean found = connection.getResponseCode() == 200;
            connection.disconnect();
            return found;
        } catch (Exception e) {
            return false;
        }
    }
}
