/*
 * Holds one unit page's text (titles, subtitle text, note, remark, tag), its audio and picture
 * references and an order number, through getter and setter pairs.
 */
package com.brimera.MicroClassPhone.book.english.bean;

public class UnitPage {
    /**
     * Field names differ from accessor names, but each setter and its getter use the same field:
     * unit title is kept in subtitle, page title in unitTitle, subtitle text in pageTitle, note in
     * subtitleText, remark in note, tag in remark and order in the int field tag. For example
     * setNote("a") then getNote() returns "a".
     */
    private String subtitle;
    private String unitTitle;
    private String pageTitle;
    private String subtitleText;
    private String note;
    private String remark;
    private String audio;
    private String picture;
    private int tag;

    public String getPicture() {
        return this.picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getUnitTitle() {
        return this.subtitle;
    }

    public void setUnitTitle(String unitTitle) {
        this.subtitle = unitTitle;
    }

    public String getPageTitle() {
        return this.unitTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.unitTitle = pageTitle;
    }

    public String getSubtitleText() {
        return this.pageTitle;
    }

    public void setSubtitleText(String subtitleText) {
        this.pageTitle = subtitleText;
    }

    public String getNote() {
        return this.subtitleText;
    }

    public void setNote(String note) {
        this.subtitleText = note;
    }

    public String getRemark() {
        return this.note;
    }

    public void setRemark(String remark) {
        this.note = remark;
    }

    public String getTag() {
        return this.remark;
    }

    public void setTag(String tag) {
        this.remark = tag;
    }

    public int getOrder() {
        return this.tag;
    }

    public void setOrder(int order) {
        this.tag = order;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

}
