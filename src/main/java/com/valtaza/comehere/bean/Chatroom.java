/*
 * Serializable description of a group chat: its id, owner user name, display name, avatar,
 * description and member list, filled through setters with no checks of its own.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 群
 */
public class Chatroom implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;	// 群ID
	private String uname;	// 群主
	private String nick;	// 群名称
	private String avatar;	// 群头像
	private String desc;	// 群描述
	/**
	 * setMembers stores the given list reference itself, so later changes the caller makes to that
	 * list show through getMembers; it stays null until set.
	 */
	private List<ChatroomMember> members;	// 群成员

	public Chatroom() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<ChatroomMember> getMembers() {
		return members;
	}

	public void setMembers(List<ChatroomMember> members) {
		this.members = members;
	}

}
