package com.amap.api.services.poisearch;

/**
 * Stand-in for the map vendor's SDK: a groupbuy offer of a place (the stand-in's place data has none).
 */
public class Groupbuy {

	private final String detail;

	Groupbuy(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
