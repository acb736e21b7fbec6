/*
 * Serializable value object for one chapter of a book, holding its IDs, its name and a list of
 * video items. The video list starts as an empty ArrayList, so a new Chapter's getVideos returns
 * an empty list until setVideos replaces it.
 */
package com.brimera.MicroClassPhone.dubbing;

import com.brimera.MicroClassPhone.data.download.VideoItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 教材对应的章节的类
 * */
public class Chapter implements Serializable{

	private static final long serialVersionUID = 1L;
	
	
	private String chapterId;
	
	private String chapterName;
	
	private String bookId;
	
	private List<VideoItem> videos = new ArrayList<VideoItem>();

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public List<VideoItem> getVideos() {
		return videos;
	}

	public void setVideos(List<VideoItem> videos) {
		this.videos = videos;
	}
	
	/**
	 * Returns an empty string instead of Object's default class-and-hash text.
	 */
	@Override
	public String toString() {
		return "";
	}
	
	
}
