/*
 * Serializable description of a parcel recipient to be found: phone, name, province, city, a
 * reason, the tracking number and a latitude/longitude pair. All fields are set one by one through
 * setters, and nothing is validated or derived.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 找收件人信息
 */
public class ExpressInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String phone;	// 收件人手机
	private String name;	// 收件人姓名
	private String province;	// 省份
	private String city;	// 城市
	private String reason;	// 原因
	private String orderid;	// 快递单号
	/**
	 * Both coordinates default to 0.0 when never set, and 0.0, 0.0 is itself a valid point, so the
	 * value alone cannot show whether a position was set.
	 */
	private double lat;	// 纬度
	private double lng;	// 经度

	public ExpressInfo() {
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

}
