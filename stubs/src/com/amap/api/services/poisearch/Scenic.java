package com.amap.api.services.poisearch;

/**
 * Stand-in for the map vendor's SDK: the deep information of a sight (the stand-in's data has none beyond the place).
 */
public class Scenic {

	private final String price;
	private final String recommend;
	private final String deepsrc;

	Scenic(String price, String recommend, String deepsrc) {
		this.price = price;
		this.recommend = recommend;
		this.deepsrc = deepsrc;
	}

	public String getPrice() {
		return price;
	}

	public String getRecommend() {
		return recommend;
	}

	public String getDeepsrc() {
		return deepsrc;
	}
}
