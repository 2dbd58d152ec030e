/*
 * Serializable entry for a nearby user: user name, nickname, avatar, sex code, signature and
 * distance in metres, with plain accessors.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 附近的人
 */
public class NearFriend implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uname;	// 用户名
	private String nick;	// 昵称
	private String avatar;	// 头像
	/**
	 * An unset sex reads as 0, which is the code listed for female.
	 */
	private int sex;	// 性别：0 女，1 男
	private String signature;	// 个性签名
	/**
	 * A double, so fractional metres are kept, and rounding is left to whoever displays it.
	 */
	private double distance;	// 距离（米）

	public NearFriend() {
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

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

}
