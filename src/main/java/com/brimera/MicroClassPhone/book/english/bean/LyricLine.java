/*
 * Holds one timed lyric line and parses it from text of the form [time]english＠chinese, split on
 * the full-width ＠ sign. LyricParser creates these lines and sets each one's duration.
 */
package com.brimera.MicroClassPhone.book.english.bean;

import com.util.TimeUtil;

/**
 * 歌词内容
 *
 */
public class LyricLine {

    private String englishText;
    private String chineseText;
    private int startTime;// 开始播放时间
    private int duration;// 播放的持续时间

    public int getStartTime() {
        return startTime;
    }

    public void setEnglishText(String englishText) {
        this.englishText = englishText;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setChineseText(String chineseText) {
        this.chineseText = chineseText;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getEnglishText() {
        return englishText;
    }

    /**
     * 剖析歌词，[时间]xxx＠xxx格式
     */
    public void parse(String line) {
        // The line needs a ']' somewhere; without one, substring gets an end of -1 and throws.
        // TimeUtil.parseTime reads the text between the first '[' and the last ']'.
        if (line.equals(""))
            return;
        int index = line.indexOf("[");
        int last = line.lastIndexOf("]");
        this.startTime = TimeUtil.parseTime(line.substring(index + 1, last));
        String lyric = line.substring(last + 1);
        // Without ＠ the whole remainder becomes the Chinese text and englishText keeps its old
        // value.
        if (lyric.contains("＠")) {
            // For " Hi ＠ 你好 " after the bracket this gives "Hi" and "你好"; for "Hi＠" split drops
            // the empty end, so chineseText stays "".
            String[] lyrics = lyric.split("＠");
            this.englishText = "";
            this.chineseText = "";
            if (lyrics.length > 0) {
                this.englishText = lyrics[0].trim();
                if (lyrics.length > 1)
                    this.chineseText = lyrics[1].trim();
            }
        } else
            this.chineseText = lyric;
    }

    public String getChineseText() {
        return chineseText;
    }

}
