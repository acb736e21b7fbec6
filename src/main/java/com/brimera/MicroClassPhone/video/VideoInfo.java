package com.brimera.MicroClassPhone.video;

import java.io.Serializable;

/**
 * 视频信息
 */
public class VideoInfo implements Serializable {
	
	/**
	 * Kept at 1 so that adding fields stays compatible with instances serialized earlier. Changing
	 * a field's type breaks reading them back.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 视频名称
	 */
	private String name;
	
	/**
	 * 作者
	 */	
	private String author;
	
	/**
	 * url and cover are stored exactly as given, and nothing here checks their form.
	 */
	private String url;
	
	private String cover;
	
	/**
	 * 描述 
	 */
	private String description;
	
	/**
	 * status is free text with no default, so it stays null until set. Unset String fields are
	 * null and duration is 0.
	 */
	private String status;
	
	/**
	 * 概要 
	 */	
	private String summary;
	
	/**
	 * 时长
	 */
	private int duration;
	
	/**
	 * 图标
	 */
	private String icon;
	
	/**
	 * subject, like the other text fields, is copied in and out by the accessors without checks.
	 */
	private String subject;
	
	/**
	 * 备注
	 */
	private String remark;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @param author the author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the cover
	 */
	public String getCover() {
		return cover;
	}

	/**
	 * @param cover the cover to set
	 */
	public void setCover(String cover) {
		this.cover = cover;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		return sb.toString();
	}
}
