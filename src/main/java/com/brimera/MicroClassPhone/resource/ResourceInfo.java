package com.brimera.MicroClassPhone.resource;

/**
 * 资源信息
 * 
 */
public class ResourceInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * 学科ID
	 */
	private String bookId;

	/**
	 * 目录Id
	 */
	private String catalog;

	/**
	 * 章节名
	 */
	private String chapterName;

	/**
	 * 小节名
	 */
	private String sectionName;

	/**
	 * 教材版本Id
	 */
	private String editionId;

	/**
	 * percent is a String here, while QuestionChapter and QuestionChapterSummary keep it as an
	 * int. No range is enforced, and it must be parsed before any arithmetic.
	 */
	private String percent;

	/**
	 * title, like every field in this class, starts as null and changes only through its setter.
	 */
	private String title;
	/* 下载Url */
	private String url;
	/* 保存的本地地址 */
	private String localPath;

	/**
	 * 
	 * 获取bookId
	 * 
	 * @return 返回bookId
	 */
	public String getBookId() {
		return bookId;
	}

	/**
	 * 
	 * 设置bookId
	 * 
	 * @param 对
	 *            bookId进行赋值
	 */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * 
	 * 获取catalog
	 * 
	 * @return 返回catalog
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * 
	 * 设置catalog
	 * 
	 * @param 对
	 *            catalog进行赋值
	 */
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/**
	 * 
	 * 获取chapterName
	 * 
	 * @return 返回chapterName
	 */
	public String getChapterName() {
		return chapterName;
	}

	/**
	 * 
	 * 设置chapterName
	 * 
	 * @param 对
	 *            chapterName进行赋值
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * 
	 * 获取sectionName
	 * 
	 * @return 返回sectionName
	 */
	public String getSectionName() {
		return sectionName;
	}

	/**
	 * 
	 * 设置sectionName
	 * 
	 * @param 对
	 *            sectionName进行赋值
	 */
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/**
	 * 
	 * 获取editionId
	 * 
	 * @return 返回editionId
	 */
	public String getEditionId() {
		return editionId;
	}

	/**
	 * 
	 * 设置editionId
	 * 
	 * @param 对
	 *            editionId进行赋值
	 */
	public void setEditionId(String editionId) {
		this.editionId = editionId;
	}

	public String getPercent() {
		return percent;
	}

	/**
	 * Stores the text as given, without parsing, trimming or a range check.
	 */
	public void setPercent(String percent) {
		this.percent = percent;
	}

	/**
	 * 
	 * 获取title
	 * 
	 * @return 返回title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 
	 * 设置title
	 * 
	 * @param 对
	 *            title进行赋值
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 
	 * 获取url
	 * 
	 * @return 返回url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 
	 * 设置url
	 * 
	 * @param 对
	 *            url进行赋值
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 
	 * 获取localPath
	 * 
	 * @return 返回localPath
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * 
	 * 设置localPath
	 * 
	 * @param 对
	 *            localPath进行赋值
	 */
	public void setLocalPath(String localPath) {
		// Stores the path as given, and nothing here checks that the file exists.
		this.localPath = localPath;
	}

}
