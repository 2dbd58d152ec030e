/*
 * Serializable entry for one contact from the phone's address book, with name, number, avatar and
 * two flags that tell whether the person uses this app and is already a friend.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 手机通讯录联系人
 */
public class MobileContacter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;	// 姓名
	private String phone;	// 手机号
	private String avatar;	// 头像
	private boolean cher;	// 是否为本应用用户
	/**
	 * Both flags start as false, so a contact counts as neither until a setter marks it.
	 */
	private boolean friend;	// 是否已是好友

	public MobileContacter() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isCher() {
		return cher;
	}

	public void setCher(boolean cher) {
		this.cher = cher;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

}
