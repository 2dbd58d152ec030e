/*
 * Serializable record for one member of a group: user name, nickname inside the group, avatar and
 * a role code, with plain getters and setters.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 群成员
 */
public class ChatroomMember implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uname;	// 用户名
	private String nick;	// 群内昵称
	private String avatar;	// 头像
	/**
	 * An unset role reads as 0, the code given for an ordinary member.
	 */
	private int role;	// 角色：9 群主，0 成员

	public ChatroomMember() {
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

}
