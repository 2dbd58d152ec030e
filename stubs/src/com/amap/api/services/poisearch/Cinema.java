package com.amap.api.services.poisearch;

/**
 * Stand-in for the map vendor's SDK: the deep information of a cinema (the stand-in's data has none beyond the place).
 */
public class Cinema {

	private final String parking;
	private final String intro;
	private final String deepsrc;

	Cinema(String parking, String intro, String deepsrc) {
		this.parking = parking;
		this.intro = intro;
		this.deepsrc = deepsrc;
	}

	public String getParking() {
		return parking;
	}

	public String getIntro() {
		return intro;
	}

	public String getDeepsrc() {
		return deepsrc;
	}
}
