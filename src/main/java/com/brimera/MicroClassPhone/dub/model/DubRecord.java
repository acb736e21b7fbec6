package com.brimera.MicroClassPhone.dub.model;

/**
 * One row of a section's dub rank list: TopListRequest fills it from the server's list, and
 * DubPlayerActivity puts the signed-in user's own record first.
 */
public class DubRecord {

	public String id;

	public String userId;

	/** The user's mobile, also the login name. */
	public String mobile;

	public String userName;

	public String nickName;

	/** Sum of the line scores, each 0 to 5. */
	public double score;

	/** Zero-based place in the server's list. */
	public int position;

	public String recordUrl;

	public String createTime;
}
