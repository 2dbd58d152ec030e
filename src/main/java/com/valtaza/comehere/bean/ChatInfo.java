/*
 * Serializable data holder for one row of the conversation list: conversation id, the other side's
 * name and avatar, a preview of the last message with its content type, a time string and an
 * unread count. It has no behaviour beyond getters and setters, and a new instance starts with
 * null strings and zero counts.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 会话列表项
 */
public class ChatInfo implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String cid;	// 会话ID
	private String nick;	// 名称
	private String avatar;	// 头像
	private String content;	// 最后一条消息内容
	private int ctype;	// 最后一条消息的内容类型
	private int ftype;	// 会话对象类型：-1 系统用户，0 用户，1 群
	private String time;	// 时间
	private int newTips;	// 未读消息数

	public ChatInfo() {
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCtype() {
		return ctype;
	}

	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getNewTips() {
		return newTips;
	}

	public void setNewTips(int newTips) {
		this.newTips = newTips;
	}

}
