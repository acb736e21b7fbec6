/*
 * Holds one example sentence in English and Chinese with a start time and duration;
 * SentenceAdapter shows the two texts as one list row.
 */
package com.brimera.MicroClassPhone.book.english.bean;

public class Sentence {

    private String englishText;
    private String chineseText;
    private int startTime;
    private int duration;

    public String getEnglishText() {
        return englishText;
    }

    public void setEnglishText(String englishText) {
        this.englishText = englishText;
    }

    public String getChineseText() {
        return chineseText;
    }

    public void setChineseText(String chineseText) {
        this.chineseText = chineseText;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

}
