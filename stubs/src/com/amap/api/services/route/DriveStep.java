package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Stand-in for the map vendor's SDK: one step of a drive route: what to do, and the points it runs along.
 */
public class DriveStep {

	private final String instruction;
	private final List<LatLonPoint> polyline;

	DriveStep(String instruction, List<LatLonPoint> polyline) {
		this.instruction = instruction;
		this.polyline = polyline;
	}

	public String getInstruction() {
		return instruction;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}
}
