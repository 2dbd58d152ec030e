package com.amap.api.services.poisearch;

/**
 * Stand-in for the map vendor's SDK: the deep information of a hotel (the stand-in's data has none beyond the place).
 */
public class Hotel {

	private final String lowestPrice;
	private final String healthRating;
	private final String deepsrc;

	Hotel(String lowestPrice, String healthRating, String deepsrc) {
		this.lowestPrice = lowestPrice;
		this.healthRating = healthRating;
		this.deepsrc = deepsrc;
	}

	public String getLowestPrice() {
		return lowestPrice;
	}

	public String getHealthRating() {
		return healthRating;
	}

	public String getDeepsrc() {
		return deepsrc;
	}
}
