package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Stand-in for the map vendor's SDK: the walk of a bus step, from its origin.
 */
public class RouteBusWalkItem extends WalkPath {

	private final LatLonPoint origin;

	RouteBusWalkItem(float distance, long duration, List<WalkStep> steps, LatLonPoint origin) {
		super(distance, duration, steps);
		this.origin = origin;
	}

	public LatLonPoint getOrigin() {
		return origin;
	}
}
