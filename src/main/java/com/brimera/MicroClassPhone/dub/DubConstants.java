/*
 * Collects the dubbing feature's shared settings: audio encoding values, mode numbers, and the
 * folder and file names that the adapters join into cache paths such as
 * <dir>/<chapterId>/.<videoId>/cover.jpg.
 */
package com.brimera.MicroClassPhone.dub;

public class DubConstants {

    // 音频采样率
    public static final int SAMPLE_RATE = 16000;

    // 播放通道
    public final static int CHANNEL_MONO = 1;

    public final static int CHANNEL_STEREO = 2;

    // 通道数量
    public final static int CHANNEL_COUNT = CHANNEL_STEREO;

    // 音频编码比特率
    public final static int BIT_RATE = 32000;

    public final static int AAC_PROFILE = 7;

    // 位宽
    public final static int BIT_DEPTH_16 = 16;

    public final static boolean DEBUG_ENABLED = false;

    /**
     * The mode values 1, 2 and 4 are distinct powers of two, so each takes its own bit and they
     * can be OR-ed together, e.g. 1 | 4 gives 5.
     */
    public final static int MODE_RECORD = 1;

    public final static int MODE_PLAY = 2;

    public final static int MODE_COMPOSE = 4;

    public final static String COVER_FILE_NAME = "cover.jpg";

    public final static String VIDEO_DIR = "video";

    public final static String BG_DIR = "bg";

    public final static String RECORD_JOINT_DIR = "record_joint";

    public final static String RECORD_COMPOSE_BG_DIR = "record_compose_bg";

    public final static String SUBTITLE_FILE_NAME = "subtitle.srt";

    public final static String VIDEO_FILE_NAME = "video.mp4";

    public final static String BG_AUDIO_FILE_NAME = "bg.mp3";

    public final static String AUDIO_ACTION_COMPOSE_ENCODE = "audio_action_compose_encode";

    public final static String FIRST_SHOW_HELP_KEY="first_show_help";


}
