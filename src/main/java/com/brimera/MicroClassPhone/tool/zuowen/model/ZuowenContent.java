/*
 * Plain holder for one essay's id, text, teacher comment, school and teacher, all as strings.
 * ZuowenContentRequest.parseContent fills it from the first element of the reply's content array,
 * and the content screen shows its text and comment.
 */
package com.brimera.MicroClassPhone.tool.zuowen.model;

public class ZuowenContent {
	private String id;
	private String content;
	private String school;
	private String comment;
	private String teacher;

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

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
