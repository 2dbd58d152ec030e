package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the map vendor's SDK: a camera move (new centre, and a new zoom level or the same).
 */
public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
