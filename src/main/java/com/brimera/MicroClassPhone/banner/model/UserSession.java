/*
 * Serializable holder for three strings, a user id, a user name and a token, read and written
 * through plain accessors that do no checking.
 */
package com.brimera.MicroClassPhone.banner.model;

import java.io.Serializable;

public class UserSession implements Serializable {

	/**
	 * A fixed serial version keeps earlier serialized copies readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String userId;
	private String userName;
	private String token;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
