package com.amap.api.maps.model;

/**
 * Stand-in for the map vendor's SDK: a map coordinate.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
