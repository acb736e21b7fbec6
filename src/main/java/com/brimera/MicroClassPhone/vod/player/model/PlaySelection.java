/*
 * Turns a chapter index and a video index into the chosen VideoItem within a list of chapters. The
 * constructor fixes groupCount from the list size once and stores the resolved item in selected.
 */
package com.brimera.MicroClassPhone.vod.player.model;

import com.brimera.MicroClassPhone.data.download.Chapter;
import com.brimera.MicroClassPhone.data.download.VideoItem;

import java.util.List;

public class PlaySelection {
	public int groupIndex;
	public int itemIndex;
	//群组数量
	public int groupCount;
	public List<Chapter> groups;
	public VideoItem selected;

	public PlaySelection(int group, int item, List<Chapter> groups) {
		this.groups = groups;
		this.itemIndex = item;
		this.groupIndex = group;
		if (groups != null) {
			groupCount = groups.size();
		}
		selected = getSelected();
	}

	/**
	 * Returns null, leaving selected unchanged, for a null list, an out-of-range chapter index, a
	 * null chapter, a null video list or an item index past the end.
	 */
	public VideoItem getSelected() {
		if (groups != null && this.groupIndex > -1 && groupIndex < groupCount) {
			Chapter group = groups.get(groupIndex);
			if (group != null) {
				List<VideoItem> items = group.getVideos();
				if (items != null && this.itemIndex < items.size()) {
					selected = items.get(this.itemIndex);
					return selected;
				}
			}
		}
		return null;
	}
}
