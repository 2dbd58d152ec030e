package com.amap.api.services.route;

/**
 * Stand-in for the map vendor's SDK: one step of a bus route: a ride on a line, or a walk.
 */
public class BusStep {

	private final RouteBusLineItem busLine;
	private final RouteBusWalkItem walk;

	BusStep(RouteBusLineItem busLine, RouteBusWalkItem walk) {
		this.busLine = busLine;
		this.walk = walk;
	}

	public RouteBusLineItem getBusLine() {
		return busLine;
	}

	public RouteBusWalkItem getWalk() {
		return walk;
	}
}
