/*
 * Data holder for a unit: its title, subtitle, page number kept as a string, and its list of
 * WordSentence entries; the setters assign values without checking or copying them.
 */
package com.brimera.MicroClassPhone.book.yuwen.model;

import java.util.List;

public class Unit {
	private String title;
	private String subtitle;
	private String pageNum;
	private List<WordSentence> sentences;
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getPageNum() {
		return pageNum;
	}
	
	public void setPageNum(String pageNum) {
		this.pageNum = pageNum;
	}
	
	public List<WordSentence> getSentences() {
		return sentences;
	}
	
	public void setSentences(List<WordSentence> sentences) {
		this.sentences = sentences;
	}
}
