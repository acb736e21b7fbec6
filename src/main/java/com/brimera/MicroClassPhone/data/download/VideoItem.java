/*
 * Serializable value for one video of a chapter, carrying its IDs and name, download state,
 * playback progress and display flags. VideoDao persists only the IDs and name, while DownloadDao
 * reads duration, downloadTag and position into it and takes the IDs from it as the lookup key.
 */
package com.brimera.MicroClassPhone.data.download;

import java.io.Serializable;

public class VideoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The three IDs together form the key that VideoDao and DownloadDao match rows on; all three
	 * must be set before those lookups.
	 */
	private String bookID;
	private String chapterID;
	private String videoID;
	private String videoName;
	private String downloadUrl;
	private int downloadSize;
	private int totalSize;
	/**
	 * Filled from the stored row by DownloadDao.loadDownloadInfo, together with position.
	 */
	private int duration;
	private int position;
	/**
	 * 1 means the download finished, the only value DownloadDao.isDownloaded checks;
	 * loadDownloadInfo copies the stored tag here.
	 */
	private int downloadTag;
	private String coverUrl;
	/**
	 * status, coverUrl, filePath, playCount, selected and finished are not read or written by
	 * VideoDao or DownloadDao, so they live only in memory or in serialized copies.
	 */
	private int status;
	private String filePath;
	private int playCount;
	private boolean selected;
	private boolean finished;
	/**
	 * Defaults to an empty string, so unlike the other String fields it is non-null until
	 * setRemark is given null.
	 */
	private String remark = "";

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public String getChapterID() {
		return chapterID;
	}

	public void setChapterID(String chapterID) {
		this.chapterID = chapterID;
	}

	public String getVideoID() {
		return videoID;
	}

	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getDownloadTag() {
		return downloadTag;
	}

	public void setDownloadTag(int downloadTag) {
		this.downloadTag = downloadTag;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		return "";
	}
}
