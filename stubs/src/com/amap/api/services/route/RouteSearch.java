package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: route planning. The vendor's routing service is not rebuilt: a
 * route is the straight line from start to end with its real (great-circle) length, and its time comes
 * from a plain speed per way of travel. Drive and walk routes have two steps (go, arrive); a bus route
 * rides a line from start to end and then arrives, or is a walk when the way is shorter than
 * BUS_MIN_METRES. Answers reach the listener later, on the main thread.
 */
public class RouteSearch {

	public static final int BusDefault = 0;
	public static final int DrivingDefault = 0;
	public static final int WalkDefault = 0;

	/** Metres per second. */
	private static final double DRIVE_SPEED = 40 / 3.6, BUS_SPEED = 20 / 3.6, WALK_SPEED = 5 / 3.6;
	private static final double BUS_MIN_METRES = 1000;
	/** The vendor's code for a request with invalid parameters. */
	private static final int INVALID_PARAMS = 24;

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class BusRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;
		final String city;
		final int nightFlag;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.city = city;
			this.nightFlag = nightFlag;
		}
	}

	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;
		final List<LatLonPoint> passedByPoints;
		final List<List<LatLonPoint>> avoidPolygons;
		final String avoidRoad;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.passedByPoints = passedByPoints;
			this.avoidPolygons = avoidPolygons;
			this.avoidRoad = avoidRoad;
		}
	}

	public static class WalkRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
		}
	}

	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	private static boolean valid(FromAndTo ft) {
		return ft != null && ft.from != null && ft.to != null;
	}

	private static double length(FromAndTo ft) {
		return PlaceData.distance(ft.from.getLatitude(), ft.from.getLongitude(), ft.to.getLatitude(),
				ft.to.getLongitude());
	}

	/** "向东北行驶1.2公里" and the like: the way from start to end told for one way of travel. */
	private static String go(FromAndTo ft, String verb) {
		return "向" + PlaceData.direction(ft.from.getLatitude(), ft.from.getLongitude(), ft.to.getLatitude(),
				ft.to.getLongitude()) + verb + PlaceData.distanceText(length(ft));
	}

	private static List<WalkStep> walkSteps(FromAndTo ft) {
		return Arrays.asList(new WalkStep(go(ft, "步行"), Arrays.asList(ft.from, ft.to)),
				new WalkStep("到达终点", Arrays.asList(ft.to)));
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		final FromAndTo ft = query.fromAndTo;
		DriveRouteResult result = null;
		if (valid(ft)) {
			double metres = length(ft);
			List<DriveStep> steps = Arrays.asList(new DriveStep(go(ft, "行驶"), Arrays.asList(ft.from, ft.to)),
					new DriveStep("到达终点", Arrays.asList(ft.to)));
			List<DrivePath> paths = new ArrayList<DrivePath>();
			paths.add(new DrivePath((float) metres, Math.round(metres / DRIVE_SPEED), steps));
			result = new DriveRouteResult(ft.from, ft.to, paths);
		}
		final DriveRouteResult answer = result;
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onDriveRouteSearched(answer, answer == null ? INVALID_PARAMS : 0);
			}
		});
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		final FromAndTo ft = query.fromAndTo;
		WalkRouteResult result = null;
		if (valid(ft)) {
			double metres = length(ft);
			List<WalkPath> paths = new ArrayList<WalkPath>();
			paths.add(new WalkPath((float) metres, Math.round(metres / WALK_SPEED), walkSteps(ft)));
			result = new WalkRouteResult(ft.from, ft.to, paths);
		}
		final WalkRouteResult answer = result;
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onWalkRouteSearched(answer, answer == null ? INVALID_PARAMS : 0);
			}
		});
	}

	public void calculateBusRouteAsyn(BusRouteQuery query) {
		final FromAndTo ft = query.fromAndTo;
		BusRouteResult result = null;
		if (valid(ft)) {
			double metres = length(ft);
			List<BusStep> steps = new ArrayList<BusStep>();
			long duration;
			if (metres < BUS_MIN_METRES) {
				duration = Math.round(metres / WALK_SPEED);
				steps.add(new BusStep(null, new RouteBusWalkItem((float) metres, duration, walkSteps(ft), ft.from)));
			} else {
				duration = Math.round(metres / BUS_SPEED);
				steps.add(new BusStep(new RouteBusLineItem("公交" + go(ft, ""), new BusStationItem(ft.from)), null));
				steps.add(new BusStep(null, new RouteBusWalkItem(0, 0,
						Arrays.asList(new WalkStep("到达终点", Arrays.asList(ft.to))), ft.to)));
			}
			List<BusPath> paths = new ArrayList<BusPath>();
			paths.add(new BusPath((float) metres, duration, steps));
			result = new BusRouteResult(ft.from, ft.to, paths);
		}
		final BusRouteResult answer = result;
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onBusRouteSearched(answer, answer == null ? INVALID_PARAMS : 0);
			}
		});
	}
}
