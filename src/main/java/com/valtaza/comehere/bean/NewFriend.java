/*
 * Serializable friend-request entry holding a user id, display name, avatar, a status code and a
 * message, with equality and hashing based on the user id alone.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 新朋友（好友请求）
 */
public class NewFriend implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;	// 用户名
	private String name;	// 名称
	private String avatar;	// 头像
	private int status;	// 状态：0 添加，1 等待验证，2 已添加，3 对方请求加你好友
	private String msg;	// 提示信息

	public NewFriend() {
	}

	/**
	 * Takes name before uid, the reverse of the field order, and leaves avatar, status and msg at
	 * their defaults.
	 */
	public NewFriend(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public int hashCode() {
		// A null uid hashes to 0, which matches equals, where two null uids are equal.
		return uid == null ? 0 : uid.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NewFriend)) {
			return false;
		}
		String other = ((NewFriend) o).uid;
		// Status, name and message are ignored, so a hash set keeps at most one request per uid.
		return uid == null ? other == null : uid.equals(other);
	}

}
