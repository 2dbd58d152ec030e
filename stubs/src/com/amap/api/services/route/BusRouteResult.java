package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Stand-in for the map vendor's SDK: the bus routes found from start to end.
 */
public class BusRouteResult extends RouteResult {

	private final List<BusPath> paths;

	BusRouteResult(LatLonPoint startPos, LatLonPoint targetPos, List<BusPath> paths) {
		super(startPos, targetPos);
		this.paths = paths;
	}

	public List<BusPath> getPaths() {
		return paths;
	}
}
