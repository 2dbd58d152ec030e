/*
 * Serializable pair of a user id and a token, kept as saved login data.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 保存的登录信息
 */
public class LoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;	// 用户名
	private String token;	// 密码

	public LoginInfo() {
	}

	/**
	 * Fills both fields at once; the no-argument constructor leaves them null for setters or
	 * deserialization.
	 */
	public LoginInfo(String uid, String token) {
		this.uid = uid;
		this.token = token;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
