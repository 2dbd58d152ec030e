/*
 * Serializable position of one user: latitude and longitude in degrees as doubles, tagged with the
 * user name they belong to, and set and read through plain accessors.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 我的坐标
 */
public class MyCoordinate implements Serializable {

	private static final long serialVersionUID = 1L;

	private double lat;	// 纬度
	private double lng;	// 经度
	private String uname;	// 用户名

	public MyCoordinate() {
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

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

}
