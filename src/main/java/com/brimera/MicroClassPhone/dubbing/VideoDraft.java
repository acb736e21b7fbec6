package com.brimera.MicroClassPhone.dubbing;

import com.brimera.MicroClassPhone.data.download.VideoItem;

/**
 * 用户草稿的类
 * */
public class VideoDraft extends VideoItem {

	private String createTime;

	/**
	 * listDrafts fills createTime and scoreDetail only. This field and recordUrl keep their
	 * defaults, 0 and null, there.
	 */
	private double score;

	private String scoreDetail;
	
	private String recordUrl;

	/** Chapter name of a published dub, from the server's user list. */
	private String chapterName;

	/** Download progress in percent while the published dub's section downloads. */
	private int progress;
	

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getScoreDetail() {
		return scoreDetail;
	}

	public void setScoreDetail(String scoreDetail) {
		this.scoreDetail = scoreDetail;
	}

	public String getRecordUrl() {
		return recordUrl;
	}

	public void setRecordUrl(String recordUrl) {
		this.recordUrl = recordUrl;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public String toString() {
		return "";
	}

}
