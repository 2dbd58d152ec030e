package com.amap.api.maps.model;

/**
 * Stand-in for the map vendor's SDK: where the map looks (centre and zoom level).
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
