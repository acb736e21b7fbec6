package com.brimera.MicroClassPhone.data.store;

import java.io.Serializable;

/**
 * A course or book: a shelf, store or tool list item, a catalogue XML item, or a download task.
 * Screens hand it to each other as the Serializable extra "book". BookDatabase stores its
 * catalogue fields and BookDao its download record.
 */
public class Book implements Serializable {
	private static final long serialVersionUID = 1L;

	private String bookId;
	private String bookName;
	/** Full URL of the cover image (BOOKS column coverPicPath). */
	private String coverUrl;
	private int editionId;
	/** 3 English, 8 Chinese. */
	private int subjectId;
	private int gradeId;
	/** Sale flag from the server's free_flag: "y" trial, "n" bought, "f" free. */
	private String trial;
	/** Course type: 1 textbook, 2 video course, 3 tests, 5 home education, 6 dubbing. */
	private int type;
	/** 0 not downloaded, 1 downloaded, 2 downloading, 3 waiting, 4 paused, 5 unzipping. */
	private int downloadState;
	/** Download progress in percent. */
	private int progress;
	/** Bytes downloaded so far. */
	private int downloadSize;
	/** File suffix of the download, e.g. ".zip". */
	private String fileType;
	/** Local path of the downloaded file. */
	private String filePath;
	private String downloadUrl;
	/** Index of the book in the shelf list that broadcasts refer to. */
	private int position;
	/** True for the "+" item that ends the shelf list; it is no book. */
	private boolean addButton;
	/** Study status shown on the shelf, e.g. when the book was last studied. */
	private String statusText;
	/** Catalogue XML attribute open: "0" not yet open. */
	private String open;
	/** Catalogue XML attribute url: the file name, without suffix, of the cover on the server. */
	private String coverName;
	/** Catalogue XML attribute desc. */
	private String description;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public int getEditionId() {
		return editionId;
	}

	public void setEditionId(int editionId) {
		this.editionId = editionId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getTrial() {
		return trial;
	}

	public void setTrial(String trial) {
		this.trial = trial;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isAddButton() {
		return addButton;
	}

	public void setAddButton(boolean addButton) {
		this.addButton = addButton;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public String getCoverName() {
		return coverName;
	}

	public void setCoverName(String coverName) {
		this.coverName = coverName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
