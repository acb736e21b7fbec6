/*
 * Holds one subtitle cue; SrtParser fills the millisecond times, duration and up to two text
 * lines, leaving the remaining fields for callers.
 */
package com.brimera.MicroClassPhone.dub.subtitle;

import java.io.Serializable;

public class SubtitleLine implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int beginTime;
	
	public int endTime;
	
	public int duration;
	
	public int position;
	
	public String text;
	
	public String secondaryText;
	
	public boolean checked = false;

	public boolean selected = false;

	public float weight = 0.0f;
	
}
