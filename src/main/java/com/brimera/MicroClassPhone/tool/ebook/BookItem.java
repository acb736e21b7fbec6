/*
 * Plain bean for one chapter: its id names the chapter's .mp3 file, the title is shown in the
 * list, and status "0" marks it locked.
 */
package com.brimera.MicroClassPhone.tool.ebook;

public class BookItem {

	private String id;
	private String title;
	private String status;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
