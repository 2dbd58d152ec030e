package com.amap.api.maps.model;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: a line on the map (a route), kept as its points.
 */
public final class Polyline {

	/** The map that holds a line. */
	public interface Host {
		void removePolyline(Polyline polyline);
	}

	private final Host host;
	private final List<LatLng> points;

	public Polyline(Host host, PolylineOptions options) {
		this.host = host;
		this.points = Collections.unmodifiableList(options.points);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		host.removePolyline(this);
	}
}
