package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

/**
 * Stand-in for the map vendor's SDK: draws a walk route (the line of its steps).
 */
public class WalkRouteOverlay extends RouteOverlay {

	public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint end) {
		super(context);
		set(amap, start, end);
		for (WalkStep step : path.getSteps())
			addLine(step.getPolyline());
	}
}
