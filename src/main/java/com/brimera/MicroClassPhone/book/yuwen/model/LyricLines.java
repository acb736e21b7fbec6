/*
 * Builds an ordered list of LyricLine objects one input line at a time, giving each line its
 * duration once the next line arrives.
 */
package com.brimera.MicroClassPhone.book.yuwen.model;

import java.util.ArrayList;
import java.util.List;

public class LyricLines {

	private List<LyricLine> lines;
	
	public LyricLines() {
		this.lines = new ArrayList<LyricLine>();
	}
	
	public List getLines() {
		// Returns the live list, so changes made through it are seen by later addLine calls.
		return this.lines;
	}
	
	public void setLines(List<LyricLine> value) {
		this.lines = value;
	}
	
	public void addLine(String input) {
		if (input.equals("")) 
			return;
		
		if (!input.contains("[") || input.length() < 4) {			
			return;
		}
		
		LyricLine previousLine = null;
		float previousNextStartTime = 0;
		if (this.lines.size() > 0) {
			previousLine = this.lines.get(this.lines.size() - 1);
			if (previousLine != null) {
				previousNextStartTime = previousLine.getStartTime();
			}
		} 
		
		LyricLine line = new LyricLine();
		line.parseLine(input);
		if (previousLine != null) {
			// Previous start 3.5 and new start 7.0 give the previous line a duration of 3.5. The
			// newest line keeps duration 0 until another line is added, and times added out of
			// order give a negative duration.
			float duration = line.getStartTime() - previousNextStartTime; 
			previousLine.setDuration(duration);
		}
		this.lines.add(line);
	}
}
