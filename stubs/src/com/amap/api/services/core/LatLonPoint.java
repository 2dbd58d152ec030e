package com.amap.api.services.core;

/**
 * Stand-in for the map vendor's SDK: a point (latitude, longitude) as the vendor's services take and
 * return it.
 */
public class LatLonPoint {

	private double latitude;
	private double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
