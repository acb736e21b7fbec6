package com.brimera.MicroClassPhone.question;

import java.io.Serializable;
import java.util.List;

/**
 * 用户答题记录
 */
public class QuestionUserHistory implements Serializable {

	/**
	 * Kept at 1 so records serialized earlier still read back after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	
	private String bookId;
	
	private String catalog;
	
	private String questionId;
	
	/**
	 * QuestionHistoryDao writes 0 when saving an answer, and markAllSynced sets 1. listUnsynced
	 * returns only rows with 0.
	 */
	private int status;
	
	/**
	 * 题干说明
	 */
	private String subject;
	
	/**
	 * 题干图片路径 (ExamListRequest fills it from question_pic; the pager shows that image)
	 */
	private String answer; 
	
	/**
	 * 结果
	 */
	private int result;
	
	/**
	 * listUnsynced fills only result, questionId, catalog, userId, createTime and bookId.
	 * sequence, position and the other fields keep their defaults.
	 */
	private int sequence;
	
	private int position;
	
	/**
	 * Filled from DateUtils.getCurrentDateTime. trimUnsynced orders rows by this text, so its
	 * format must sort in time order.
	 */
	private String createTime;
	
	/**
	 * 正确答案 (graded against and shown as "【答案】")
	 */
	private String note;
	
	/**
	 * 答案解析 (the analysis text the pager shows)
	 */
	private String imageUrl;
	
	/**
	 * 选项列表
	 */
	private List<QuestionItem> items;
	
	/**
	 * 答案解析图片 (answer_pic; not shown)
	 */
	private String explanation;

	/**
	 * @return the sequence
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the questionId
	 */
	public String getQuestionId() {
		return questionId;
	}

	/**
	 * @param questionId the questionId to set
	 */
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	/**
	 * @return the answer
	 */
	public String getAnswer() {
		return answer;
	}

	/**
	 * @param answer the answer to set
	 */
	public void setAnswer(String answer) {
		this.answer = answer;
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
	 * @return the result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * @return the explanation
	 */
	public String getExplanation() {
		return explanation;
	}

	/**
	 * @param explanation the explanation to set
	 */
	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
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
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the items
	 */
	public List<QuestionItem> getItems() {
		// items has no default list, so this returns null until setItems is called.
		return items;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List<QuestionItem> items) {
		this.items = items;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
		
	}

	public String getCreateTime() {
		return createTime;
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

	 
}
