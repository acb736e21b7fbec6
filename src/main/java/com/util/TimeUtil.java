package com.util;

import java.util.Locale;

/**
 * 播放时间的格式化与解析
 */
public class TimeUtil {

    /**
     * Seconds as "mm:ss", e.g. 75 gives "01:15" and 3725 gives "62:05".
     */
    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A lyric/subtitle time "mm:ss.xx" (or "hh:mm:ss.xx", "ss.xx") in milliseconds, e.g.
     * "01:02.50" gives 62500. Throws NumberFormatException on other text.
     */
    public static int parseTime(String time) {
        double seconds = 0;
        for (String part : time.trim().split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return (int) Math.round(seconds * 1000);
    }
}
