package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the map vendor's SDK: a bus station.
 */
public class BusStationItem {

	private final LatLonPoint latLonPoint;

	BusStationItem(LatLonPoint latLonPoint) {
		this.latLonPoint = latLonPoint;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}
}
