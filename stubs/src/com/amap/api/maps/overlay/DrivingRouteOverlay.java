package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

/**
 * Stand-in for the map vendor's SDK: draws a drive route (the line of its steps).
 */
public class DrivingRouteOverlay extends RouteOverlay {

	public DrivingRouteOverlay(Context context, AMap amap, DrivePath path, LatLonPoint start, LatLonPoint end) {
		super(context);
		set(amap, start, end);
		for (DriveStep step : path.getSteps())
			addLine(step.getPolyline());
	}
}
