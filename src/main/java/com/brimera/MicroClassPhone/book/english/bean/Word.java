/*
 * Holds one vocabulary word with its Chinese meaning, pinyin and example sentences. WordView shows
 * the three texts, finds the picture file by the English text and passes the sentences to
 * SentenceAdapter.
 */
package com.brimera.MicroClassPhone.book.english.bean;

import java.util.List;

public class Word {

    private String english;
    private String chinese;
    private String pinyin;
    /**
     * WordView calls size() on this list when showing the word, so it must be set, even if empty.
     */
    private List<Sentence> sentences;

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getChinese() {
        return chinese;
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    public void setSentences(List<Sentence> sentences) {
        this.sentences = sentences;
    }

}
