/*
 * Plain holder with the same five string fields as ZuowenContent (id, content, school, comment and
 * teacher), exposed through getters and setters with no checks or conversion, so any field is null
 * until it is set.
 */
package com.brimera.MicroClassPhone.tool.zuowen.model;

public class ZuowenDetail {
	private String id;
	private String content;
	private String school;
	private String comment;
	private String teacher;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}
}
