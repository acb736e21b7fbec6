/*
 * One entry of an essay list, with ids, name, time, writer, level, title and remark all kept as
 * strings. ZuowenListRequest.parseList sets seven of these fields from each baseList element.
 * Level, title and remark are not set there and stay null unless a caller sets them.
 */
package com.brimera.MicroClassPhone.tool.zuowen.model;

public class ZuowenItem {
	private String gradeId;
	private String typeId;
	private String wordId;
	private String zuowenId;
	private String name;
	/**
	 * Kept as the server's text; no date parsing happens here.
	 */
	private String time;
	private String writer;
	private String level;
	private String title;
	private String remark;

	public String getGradeId() {
		return gradeId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getWriter() {
		return writer;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public String getZuowenId() {
		return zuowenId;
	}

	public void setZuowenId(String zuowenId) {
		this.zuowenId = zuowenId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getWordId() {
		return wordId;
	}

	public void setWordId(String wordId) {
		this.wordId = wordId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
