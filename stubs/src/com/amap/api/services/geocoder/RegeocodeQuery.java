package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the map vendor's SDK: a coordinate-to-address question: the point, the radius (metres) within which a place counts as
 * the point's own, and the kind of coordinates.
 */
public class RegeocodeQuery {

	final LatLonPoint point;
	final float radius;
	final String latLonType;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
		this.latLonType = latLonType;
	}
}
