package com.amap.api.services.poisearch;

/**
 * Stand-in for the map vendor's SDK: a discount offer of a place (the stand-in's place data has none).
 */
public class Discount {

	private final String detail;

	Discount(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
