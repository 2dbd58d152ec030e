package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the map vendor's SDK: a route search's answer: its start and end.
 */
public class RouteResult {

	private final LatLonPoint startPos;
	private final LatLonPoint targetPos;

	RouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
		this.startPos = startPos;
		this.targetPos = targetPos;
	}

	public LatLonPoint getStartPos() {
		return startPos;
	}

	public LatLonPoint getTargetPos() {
		return targetPos;
	}
}
