/*
 * Builds a list of LyricLine from lines fed in order, skipping those without '[' or shorter than 4
 * characters. Each added line sets the previous line's duration to the gap between their start
 * times, so the last line keeps a duration of 0 until another follows.
 */
package com.brimera.MicroClassPhone.book.english.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 剖析歌词
 *
 */
public class LyricParser {

    private List<LyricLine> lines;

    public LyricParser() {
        this.lines = new ArrayList<LyricLine>();
    }

    public List getLines() {
        return lines;
    }

    public void setLines(List<LyricLine> lines) {
        this.lines = lines;
    }

    /**
     * 按照lrc歌词格式剖析每行歌词
     */
    public void addLine(String line) {
        if (line.equals(""))
            return;
        // 如果不含[或长度小于4，返回
        if (!line.contains("[") || line.length() < 4)
            return;
        int startTime = 0;// 开始播放时间
        LyricLine lyricLine;
        LyricLine preLine = null;
        if (this.lines.size() > 0) {
            preLine = this.lines.get(this.lines.size() - 1);// 前一行
            if (preLine != null) {
                startTime = preLine.getStartTime();
            }
        }
        lyricLine = new LyricLine();
        lyricLine.parse(line);
        if (preLine != null) {
            // With a previous start of 1000 and a new start of 3500, the previous line lasts 2500;
            // a new start earlier than the previous one gives it a fixed 4000 instead.
            int diff = lyricLine.getStartTime() - startTime;
            if (diff < 0)
                preLine.setDuration(4000);
            else
                preLine.setDuration(diff);
        }
        this.lines.add(lyricLine);
    }
}
