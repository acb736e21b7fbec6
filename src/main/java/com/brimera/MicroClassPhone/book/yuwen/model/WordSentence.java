/*
 * Data holder for one sentence pair, English and Chinese text, with integer start and end times;
 * the getters and setters only read and assign fields.
 */
package com.brimera.MicroClassPhone.book.yuwen.model;

public class WordSentence {
	
	private String english;
	private String chinese;
	private int startTime;
	private int endTime;
	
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
	
	public int getStartTime() {
		return startTime;
	}
	
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	
	public int getEndTime() {
		return endTime;
	}
	
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

}
