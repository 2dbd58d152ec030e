package com.amap.api.navi.model;

/**
 * Stand-in for the map vendor's SDK: where navigation has got to on its route.
 */
public class AMapNaviLocation {

	private final NaviLatLng coord;

	public AMapNaviLocation(NaviLatLng coord) {
		this.coord = coord;
	}

	public NaviLatLng getCoord() {
		return coord;
	}
}
