package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: navigation. The navigation engine is not rebuilt: a route is the
 * straight line from start through the way points to the end. Calculating reports success (or, for a
 * point off the globe, failure) to the listeners, later, on the main thread. Navigation (emulated)
 * walks the route, one report a second: it starts, tells the guidance for each leg, moves the location
 * along the leg in LEG_TICKS moves, reports each way point reached and then the arrival.
 */
public class AMapNavi {

	public static final int DrivingDefault = 0;
	public static final int EmulatorNaviMode = 2;

	/** Guidance type of onGetNavigationText: navigation guidance. */
	private static final int GUIDANCE = 1;
	/** The stand-in's error code for a point off the globe. */
	private static final int INVALID_POINT = 3;
	private static final int LEG_TICKS = 4;
	private static final long TICK_MS = 1000;

	private static AMapNavi instance;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
	private final List<NaviLatLng> route = new ArrayList<NaviLatLng>();
	private String verb;
	private Runnable walker;

	private AMapNavi() {
	}

	/**
	 * The context is ignored in this stub, unlike the SDK, whose navigator is set up with it.
	 */
	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null)
			instance = new AMapNavi();
		return instance;
	}

	/** Adds a listener (each once). */
	public void setAMapNaviListener(AMapNaviListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The strategy is ignored in this stub, unlike the SDK, which plans the route by it.
	 */
	public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
			int strategy) {
		if (from == null || from.isEmpty() || to == null || to.isEmpty())
			return false;
		List<NaviLatLng> points = new ArrayList<NaviLatLng>();
		points.add(from.get(0));
		if (wayPoints != null)
			points.addAll(wayPoints);
		points.add(to.get(0));
		return calculate(points, "行驶");
	}

	public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
		if (from == null || to == null)
			return false;
		List<NaviLatLng> points = new ArrayList<NaviLatLng>();
		points.add(from);
		points.add(to);
		return calculate(points, "步行");
	}

	private boolean calculate(List<NaviLatLng> points, String verb) {
		stopNavi();
		route.clear();
		boolean valid = true;
		for (NaviLatLng p : points)
			valid &= p != null && Math.abs(p.getLatitude()) <= 90 && Math.abs(p.getLongitude()) <= 180;
		if (valid) {
			route.addAll(points);
			this.verb = verb;
		}
		final boolean success = valid;
		main.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					if (success)
						l.onCalculateRouteSuccess();
					else
						l.onCalculateRouteFailure(INVALID_POINT);
				}
			}
		});
		return true;
	}

	/** The calculated route's points (start, way points, end), empty before one. */
	List<NaviLatLng> getRoute() {
		return route;
	}

	/** Walks the calculated route; false without one. */
	public boolean startNavi(final int mode) {
		if (route.size() < 2)
			return false;
		stopNavi();
		final List<NaviLatLng> points = new ArrayList<NaviLatLng>(route);
		walker = new Runnable() {
			private int tick;

			@Override
			public void run() {
				if (walker != this)
					return;
				List<AMapNaviListener> ls = new ArrayList<AMapNaviListener>(listeners);
				int leg = tick / LEG_TICKS, step = tick % LEG_TICKS;
				if (leg == points.size() - 1) {
					for (AMapNaviListener l : ls) {
						l.onGetNavigationText(GUIDANCE, "到达目的地，本次导航结束");
						l.onArriveDestination();
						if (mode == EmulatorNaviMode)
							l.onEndEmulatorNavi();
					}
					walker = null;
					return;
				}
				NaviLatLng a = points.get(leg), b = points.get(leg + 1);
				NaviLatLng at = new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * step / LEG_TICKS,
						a.getLongitude() + (b.getLongitude() - a.getLongitude()) * step / LEG_TICKS);
				for (AMapNaviListener l : ls) {
					if (tick == 0)
						l.onStartNavi(mode);
					else if (step == 0)
						l.onArrivedWayPoint(leg - 1);
					if (step == 0)
						l.onGetNavigationText(GUIDANCE, (tick == 0 ? "开始导航，" : "")
								+ "向" + PlaceData.direction(a.getLatitude(), a.getLongitude(), b.getLatitude(),
										b.getLongitude()) + verb + PlaceData.distanceText(PlaceData.distance(
										a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude())));
					l.onLocationChange(new AMapNaviLocation(at));
				}
				tick++;
				main.postDelayed(this, TICK_MS);
			}
		};
		main.post(walker);
		return true;
	}

	public void stopNavi() {
		if (walker != null)
			main.removeCallbacks(walker);
		walker = null;
	}

	/** Stops navigation and forgets the route and the listeners; the instance stays in use. */
	public void destroy() {
		stopNavi();
		route.clear();
		listeners.clear();
	}
}
