package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.WalkStep;

import java.util.Arrays;

/**
 * Stand-in for the map vendor's SDK: draws a bus route (boarding stations and walks, to the end).
 */
public class BusRouteOverlay extends RouteOverlay {

	public BusRouteOverlay(Context context, AMap amap, BusPath path, LatLonPoint start, LatLonPoint end) {
		super(context);
		set(amap, start, end);
		addLine(Arrays.asList(start));
		for (BusStep step : path.getSteps()) {
			// Adds only the departure station; the SDK draws each bus line's own path.
			if (step.getBusLine() != null)
				addLine(Arrays.asList(step.getBusLine().getDepartureBusStation().getLatLonPoint()));
			if (step.getWalk() != null)
				for (WalkStep walk : step.getWalk().getSteps())
					addLine(walk.getPolyline());
		}
		addLine(Arrays.asList(end));
	}
}
