package com.brimera.MicroClassPhone.question;

import java.io.Serializable;

/**
 * Row shape used by QuestionChapterDao.save and listByBook. Unlike QuestionChapter, it has no
 * chapterId or finished flag.
 */
public class QuestionChapterSummary implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String bookId;

	private String catalog;

	private String chapterName;
	
	private String sectionName;
	
	/**
	 * 完成度
	 */
	private int percent;
	
	/**
	 * editionId, together with bookId and catalog, is what the DAO matches rows on.
	 */
	private String editionId;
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
