/*
 * Serializable record of the details a user supplies to be certified as a courier: account user
 * name, real name, identity card number, delivery company and staff number. Every field is a
 * free-form String with no validation here, so any format checks happen wherever the record is
 * built or sent.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 快递员认证信息
 */
public class CourierInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;	// 用户名
	private String realName;	// 真实姓名
	private String idCardNo;	// 身份证号
	private String company;	// 快递公司
	private String staffNo;	// 工号

	public CourierInfo() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdCardNo() {
		return idCardNo;
	}

	public void setIdCardNo(String idCardNo) {
		this.idCardNo = idCardNo;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getStaffNo() {
		return staffNo;
	}

	public void setStaffNo(String staffNo) {
		this.staffNo = staffNo;
	}

}
