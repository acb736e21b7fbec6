/*
 * Holds one lyric line's start and end times in milliseconds and parses its start from a leading
 * bracketed time tag.
 */
package com.brimera.MicroClassPhone.tool.huiben;

public class LyricLine {
	private float startTime = 0;
	private float endTime = 0;

	public float getStartTime() {
		return this.startTime;
	}

	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}

	public float getEndTime() {
		return this.endTime;
	}

	public void setEndTime(float endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Reads the text between the first '[' and the ']' that follows it. Empty or untagged lines leave
	 * startTime at 0.
	 */
	public void parseLine(String lyricStr){
		if(lyricStr.equals("")){
			return;
		}
		int openIndex = lyricStr.indexOf("[");
		int closeIndex = lyricStr.indexOf("]", openIndex);
		
		if(openIndex == -1 || closeIndex == -1 ){
			return;
		}
		// Moving openIndex past '[' and requiring it to stay below closeIndex rejects an empty
		// tag: "[]" gives 0 and 1 and returns at once.
		if(closeIndex < 2 || (++openIndex >= closeIndex)){
			return;
		}
		String time = lyricStr.substring(openIndex, closeIndex);
		startTime = parseTime(time);
	}
	
	/**
	 * Returns milliseconds. "01:02.5" gives 60000 + 2500 = 62500, and "2.5" with no colon gives
	 * 2500. Text with neither a colon nor a dot gives 0, and unreadable minutes count as 0.
	 */
	public int parseTime(String time){
		String min = null;
		String sec = null;
		if(!time.contains(":")){
			if(time.contains(".")){
				return (int)(Float.parseFloat(time) * 1000);
			}
			return 0;
		}
		String[] arr = time.split(":");
		if(arr.length < 2){
			return 0;
		}
		min = arr[0];
		sec = arr[1];
		int minutes = 0;
		try {
			minutes = Integer.parseInt(min);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return minutes * 60 * 1000 + (int)(Float.parseFloat(sec) * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
}
