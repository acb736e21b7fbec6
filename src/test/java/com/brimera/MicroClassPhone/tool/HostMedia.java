package com.brimera.MicroClassPhone.tool;

import android.media.MediaPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
