package com.amap.api.maps.model;

/**
 * Stand-in for the map vendor's SDK: the look of the "my location" layer, kept by the map.
 */
public final class MyLocationStyle {

	float anchorU = 0.5f;
	float anchorV = 0.5f;
	BitmapDescriptor icon;

	public MyLocationStyle anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
