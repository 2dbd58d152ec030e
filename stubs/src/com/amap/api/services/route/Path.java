package com.amap.api.services.route;

/**
 * Stand-in for the map vendor's SDK: a way from start to end, with its length (metres) and time (seconds).
 */
public class Path {

	private final float distance;
	private final long duration;

	Path(float distance, long duration) {
		this.distance = distance;
		this.duration = duration;
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}
}
