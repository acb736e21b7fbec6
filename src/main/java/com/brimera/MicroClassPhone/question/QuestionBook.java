package com.brimera.MicroClassPhone.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 题库  学科信息
 */
public class QuestionBook implements Serializable {
	
	/**
	 * Kept at 1 so books serialized earlier still read back after fields are added.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 教材名
	 */
	private String bookName;
	
	/**
	 * 教材版本Id
	 */
	private String editionId;
	
	/**
	 * 学科Id
	 */
	private String bookId;
	
	/**
	 * 章节
	 */
	private List<QuestionChapter> chapters = new ArrayList<QuestionChapter>();
	
	/**
	 * coverUrl is null until set, so callers need a fallback before loading an image.
	 */
	private String coverUrl;

	/**
	 * @return the bookName
	 */
	public String getBookName() {
		return bookName;
	}

	/**
	 * @param bookName the bookName to set
	 */
	public void setBookName(String bookName) {
		this.bookName = bookName;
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
	 * @return the chapters
	 */
	public List<QuestionChapter> getChapters() {
		// Returns the live list, not a copy, so changes made by callers alter this book's
		// chapters.
		return chapters;
	}

	/**
	 * @param chapters the chapters to set
	 */
	public void setChapters(List<QuestionChapter> chapters) {
		// Stores the list passed in. Passing null replaces the empty default, and getChapters then
		// returns null.
		this.chapters = chapters;
	}

	/**
	 * @return the coverUrl
	 */
	public String getCoverUrl() {
		return coverUrl;
	}

	/**
	 * @param coverUrl the coverUrl to set
	 */
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}
}
