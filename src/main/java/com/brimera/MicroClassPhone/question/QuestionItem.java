package com.brimera.MicroClassPhone.question;

import java.io.Serializable;

/**
 * 答题 题目信息
 */
public class QuestionItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * 类型，默认为 2
	 */
	private int type = 2;
	
	/**
	 * content is null until set, and type keeps its default of 2 unless changed.
	 */
	private String content;

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		// Accepts any int, and no value is checked against a set of known types.
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
}
