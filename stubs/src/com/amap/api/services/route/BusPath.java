package com.amap.api.services.route;

import java.util.List;

/**
 * Stand-in for the map vendor's SDK: a bus route and its steps (rides and walks).
 */
public class BusPath extends Path {

	private final List<BusStep> steps;

	BusPath(float distance, long duration, List<BusStep> steps) {
		super(distance, duration);
		this.steps = steps;
	}

	public List<BusStep> getSteps() {
		return steps;
	}
}
