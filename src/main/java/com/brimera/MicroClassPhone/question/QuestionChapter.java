package com.brimera.MicroClassPhone.question;

import java.io.Serializable;

/**
 * Serializable chapter entry with progress. findChapter fills it from QUESTION_CHAPTER but leaves
 * chapterId and finished unset.
 */
public class QuestionChapter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 小节
	 */
	private String sectionName;

	/**
	 * 章节Id
	 */
	private String chapterId;
	
	/**
	 * 学科（书本） id
	 */
	private String bookId;

	/**
	 * 章节名称
	 */
	private String chapterName;
	
	/**
	 * 完成度
	 */
	private int percent;
	
	/**
	 * finished defaults to false, and nothing in this class ties it to percent.
	 */
	private boolean finished;

	/**
	 * @return the sectionName
	 */
	public String getSectionName() {
		return sectionName;
	}

	/**
	 * @param sectionName the sectionName to set
	 */
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/**
	 * @return the chapterId
	 */
	public String getChapterId() {
		return chapterId;
	}

	/**
	 * @param chapterId the chapterId to set
	 */
	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	/**
	 * @return the bookId
	 */
	public String getBookId() {
		return bookId;
	}

	/**
	 * @param bookId the bookId to set
	 */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * @return the chapterName
	 */
	public String getChapterName() {
		return chapterName;
	}

	/**
	 * @param chapterName the chapterName to set
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * @return the percent
	 */
	public int getPercent() {
		return percent;
	}

	/**
	 * @param percent the percent to set
	 */
	public void setPercent(int percent) {
		// Accepts any int, with no 0–100 range check.
		this.percent = percent;
	}

	/**
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * @param finished the finished to set
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * catalog and editionId, together with bookId, form the key findChapter queries by.
	 */
	private String catalog;

	private String editionId;

	/**
	 * @return the catalog
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * @param catalog the catalog to set
	 */
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/**
	 * @return the editionId
	 */
	public String getEditionId() {
		return editionId;
	}

	/**
	 * @param editionId the editionId to set
	 */
	public void setEditionId(String editionId) {
		this.editionId = editionId;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}
}
