package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: draws a route on the map: its line, a start marker and an end
 * marker with the icons the subclass gives.
 */
public class RouteOverlay {

	protected AMap mAMap;
	protected LatLng startPoint;
	protected LatLng endPoint;
	/** The route's line, in order. */
	protected final List<LatLng> points = new ArrayList<LatLng>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private Polyline polyline;

	public RouteOverlay(Context context) {
	}

	void set(AMap amap, LatLonPoint start, LatLonPoint end) {
		mAMap = amap;
		startPoint = new LatLng(start.getLatitude(), start.getLongitude());
		endPoint = new LatLng(end.getLatitude(), end.getLongitude());
	}

	void addLine(List<LatLonPoint> line) {
		for (LatLonPoint p : line) {
			LatLng point = new LatLng(p.getLatitude(), p.getLongitude());
			if (points.isEmpty() || !sameAs(points.get(points.size() - 1), point))
				points.add(point);
		}
	}

	private static boolean sameAs(LatLng a, LatLng b) {
		return a.latitude == b.latitude && a.longitude == b.longitude;
	}

	/** The start icon; the default is none (the map's plain dot). */
	public BitmapDescriptor getStartBitmapDescriptor() {
		return null;
	}

	/** The end icon; the default is none (the map's plain dot). */
	public BitmapDescriptor getEndBitmapDescriptor() {
		return null;
	}

	public void addToMap() {
		polyline = mAMap.addPolyline(new PolylineOptions().addAll(points));
		markers.add(mAMap.addMarker(new MarkerOptions().position(startPoint).title("起点")
				.icon(getStartBitmapDescriptor())));
		markers.add(mAMap.addMarker(new MarkerOptions().position(endPoint).title("终点")
				.icon(getEndBitmapDescriptor())));
	}

	public void removeFromMap() {
		for (Marker m : markers)
			m.remove();
		markers.clear();
		if (polyline != null)
			polyline.remove();
		polyline = null;
	}

	/** Moves the camera so the whole route is in view (about 400 pixels across). */
	public void zoomToSpan() {
		double south = Math.min(startPoint.latitude, endPoint.latitude), north = Math.max(startPoint.latitude,
				endPoint.latitude);
		double west = Math.min(startPoint.longitude, endPoint.longitude), east = Math.max(startPoint.longitude,
				endPoint.longitude);
		for (LatLng p : points) {
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			west = Math.min(west, p.longitude);
			east = Math.max(east, p.longitude);
		}
		double span = Math.max(PlaceData.distance(south, west, north, west), PlaceData.distance(south, west,
				south, east));
		double centreLat = (south + north) / 2;
		float zoom = (float) (Math.log(156543.034 * Math.cos(Math.toRadians(centreLat)) * 400 / Math.max(span, 50))
				/ Math.log(2));
		mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centreLat, (west + east) / 2), zoom));
	}
}
