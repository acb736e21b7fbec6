/*
 * Models one chapter of a book as a serializable value: its ID, display name, owning book ID and a
 * list of VideoItem entries. ChapterDao builds instances from CHAPTER rows but fills only the ID,
 * name and book ID.
 */
package com.brimera.MicroClassPhone.data.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chapterID;
	private String chapterName;
	private String bookID;
	private List<VideoItem> videos;

	public Chapter() {
		// Starts with an empty list so getVideos is not null until setVideos is given null.
		videos = new ArrayList<VideoItem>();
	}


	public String getChapterID() {
		return chapterID;
	}

	public void setChapterID(String chapterID) {
		this.chapterID = chapterID;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;

	}

	public List<VideoItem> getVideos() {
		return videos;
	}

	public void setVideos(List<VideoItem> videos) {
		this.videos = videos;
	}

	@Override
	public String toString() {
		return "";
	}

}
