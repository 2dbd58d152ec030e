/*
 * Serializable user profile covering account name, password, nickname, sex, birthday, contact
 * details, avatar paths, account type, region, signature and a courier flag. Equality and hashing
 * use only uname, so instances with different profile data but the same uname count as one user in
 * sets and maps.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 用户资料
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uname;	// 用户名（手机号）
	private String pwd;	// 密码
	private String nick;	// 昵称
	private int sex;	// 性别：0 女，1 男
	private String birthday;	// 生日
	private String email;	// 邮箱
	private String mobile;	// 手机
	private String avatar;	// 头像缩略图相对路径
	private String hdAvatar;	// 头像大图相对路径
	private int utype;	// 类型：-1 系统用户，0 用户，1 群
	private String province;	// 省份
	private String city;	// 城市
	private String signature;	// 个性签名
	private boolean courier;	// 是否已认证快递员

	public User() {
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHdAvatar() {
		return hdAvatar;
	}

	public void setHdAvatar(String hdAvatar) {
		this.hdAvatar = hdAvatar;
	}

	public int getUtype() {
		return utype;
	}

	public void setUtype(int utype) {
		this.utype = utype;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isCourier() {
		return courier;
	}

	public void setCourier(boolean courier) {
		this.courier = courier;
	}

	@Override
	public int hashCode() {
		// A null uname hashes to 0, which keeps hashCode consistent with equals, where two null
		// unames are equal.
		return uname == null ? 0 : uname.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof rejects null and accepts subclasses of User, so equals(null) returns false.
		if (!(o instanceof User)) {
			return false;
		}
		String other = ((User) o).uname;
		// Only uname is compared: two objects with the same uname but a different nick or avatar
		// are equal, and a HashSet keeps just the first one added.
		return uname == null ? other == null : uname.equals(other);
	}

}
