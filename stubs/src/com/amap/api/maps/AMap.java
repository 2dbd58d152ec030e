package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: the map controller of a MapView. The renderer is not rebuilt:
 * markers, lines, the camera and the settings are kept as state, and the MapView draws them plainly
 * (markers as dots) and shows a marker's info window as a view. Taps and long presses on the view reach
 * the listeners with the map coordinate under the finger.
 */
public class AMap implements Marker.Host, Polyline.Host {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private LatLng target = new LatLng(39.908823, 116.397470);
	private float zoom = 10;
	private int mapType = MAP_TYPE_NORMAL;
	private int myLocationType = LOCATION_TYPE_LOCATE;
	private boolean myLocationEnabled;
	private MyLocationStyle myLocationStyle;
	private Marker infoWindowMarker;
	OnMapClickListener mapClickListener;
	OnMapLongClickListener mapLongClickListener;
	OnMarkerClickListener markerClickListener;
	OnInfoWindowClickListener infoWindowClickListener;
	InfoWindowAdapter infoWindowAdapter;

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		this.mapType = type;
	}

	public void setMyLocationType(int type) {
		this.myLocationType = type;
	}

	/**
	 * The flag and the style and type setters are only kept: unlike the SDK, nothing here draws
	 * the user's location.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		this.myLocationStyle = style;
	}

	/** Moves the camera at once (the stand-in does not animate). */
	public void animateCamera(CameraUpdate update) {
		if (update.target != null)
			target = update.target;
		if (update.zoom != null)
			zoom = Math.max(3, Math.min(20, update.zoom));
		view.mapChanged();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.mapChanged();
		return marker;
	}

	/** The markers on the map that are shown. */
	public List<Marker> getMapScreenMarkers() {
		// Visible markers outside the view count too, unlike the SDK, which gives only the markers
		// within the screen.
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker m : markers)
			if (m.isVisible())
				shown.add(m);
		return shown;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(this, options);
		polylines.add(line);
		view.mapChanged();
		return line;
	}

	List<Polyline> getPolylines() {
		return polylines;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		this.mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	@Override
	public void onMarkerChanged(Marker marker) {
		view.mapChanged();
	}

	/** Shows the marker's info window (one at a time), as the adapter makes it. */
	@Override
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker) || !marker.isVisible())
			return;
		infoWindowMarker = view.showInfoWindow(marker) ? marker : null;
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			view.showInfoWindow(null);
		}
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return infoWindowMarker == marker;
	}

	@Override
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		markers.remove(marker);
		view.mapChanged();
	}

	@Override
	public void removePolyline(Polyline polyline) {
		polylines.remove(polyline);
		view.mapChanged();
	}

	/** The top marker shown within the given distance (pixels) of a view point, or null. */
	Marker markerAt(float x, float y, float slop) {
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			if (!m.isVisible() || m.getPosition() == null)
				continue;
			float[] p = toScreen(m.getPosition());
			if (Math.abs(p[0] - x) <= slop && Math.abs(p[1] - y) <= slop)
				return m;
		}
		return null;
	}

	/** Metres per pixel at the camera's zoom level (web map scale). */
	private double metresPerPixel() {
		return 156543.034 * Math.cos(Math.toRadians(target.latitude)) / Math.pow(2, zoom);
	}

	/** The view point of a coordinate, the camera target being the view's centre. */
	float[] toScreen(LatLng p) {
		double m = metresPerPixel();
		double dx = (p.longitude - target.longitude) * 111320 * Math.cos(Math.toRadians(target.latitude)) / m;
		double dy = (p.latitude - target.latitude) * 110574 / m;
		return new float[] { (float) (view.getWidth() / 2.0 + dx), (float) (view.getHeight() / 2.0 - dy) };
	}

	/** The coordinate under a view point. */
	LatLng fromScreen(float x, float y) {
		double m = metresPerPixel();
		double lng = target.longitude + (x - view.getWidth() / 2.0) * m
				/ (111320 * Math.cos(Math.toRadians(target.latitude)));
		double lat = target.latitude - (y - view.getHeight() / 2.0) * m / 110574;
		return new LatLng(lat, lng);
	}
}
