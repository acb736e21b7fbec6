/*
 * Holds one timed line of lyric-style text with an optional translation, filled in by parseLine
 * from an input whose bracketed time tag comes before the content.
 */
package com.brimera.MicroClassPhone.book.yuwen.model;

import com.util.TimeUtil;

public class LyricLine {
	
	private float startTime;
	private float duration;
	private String text;
	private String translation;
	
	public float getStartTime() {
		return this.startTime;
	}
	
	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}
	
	public float getDuration() {
		return this.duration;
	}
	
	public void setDuration(float duration) {
		this.duration = duration;
	}
	
	public String getText() {
		return this.text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getTranslation() {
		return this.translation;
	}
	
	public void setTranslation(String translation) {
		this.translation = translation;
	}
	
	public void parseLine(String input) {
		if (input.equals("")) {
			return;
		}
		int openBracket = input.indexOf("[");
		int closeBracket = input.lastIndexOf("]");
		
		// Everything between the first "[" and the last "]" goes to TimeUtil.parseTime; the last
		// "]" must not come before the first "[", or substring throws.
		this.startTime = TimeUtil.parseTime(input.substring(openBracket + 1, closeBracket));

		String content = input.substring(closeBracket + 1);
		// With the full-width "＠" separator, "Hello＠你好" gives text "Hello" and translation "你好",
		// and "Hello＠" splits into one part, so translation becomes "". Without the separator the
		// content is kept untrimmed and translation keeps its old value.
		if (content.contains("＠")) {
			String[] parts = content.split("＠");
			this.translation = "";
			this.text = "";
			if (parts.length > 0) {
				this.text = parts[0].trim();
				if (parts.length > 1) {
					this.translation = parts[1].trim();
				}
			}
		} else {
			this.text = content;
		}
	}
}
