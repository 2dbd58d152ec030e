package com.amap.api.services.poisearch;

/**
 * Stand-in for the map vendor's SDK: the deep information of a restaurant (the stand-in's data knows its kind of food only).
 */
public class Dining {

	private final String tag;
	private final String recommend;
	private final String deepsrc;

	Dining(String tag, String recommend, String deepsrc) {
		this.tag = tag;
		this.recommend = recommend;
		this.deepsrc = deepsrc;
	}

	public String getTag() {
		return tag;
	}

	public String getRecommend() {
		return recommend;
	}

	public String getDeepsrc() {
		return deepsrc;
	}
}
