package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

/**
 * Stand-in for the map vendor's SDK: the map view. The renderer is not rebuilt: it draws a plain
 * background, the map's lines and its markers as dots, and shows the open info window above its
 * marker. A tap on a marker goes to the marker listener (by default it shows the info window), a tap
 * elsewhere to the map click listener, and a long press to the long-click listener.
 */
public class MapView extends FrameLayout {

	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;
	private View infoWindow;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Marker marker = map.markerAt(e.getX(), e.getY(), 24 * getResources().getDisplayMetrics().density);
				if (marker != null) {
					if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker))
						marker.showInfoWindow();
				} else if (map.mapClickListener != null) {
					map.mapClickListener.onMapClick(map.fromScreen(e.getX(), e.getY()));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (map.mapLongClickListener != null)
					map.mapLongClickListener.onMapLongClick(map.fromScreen(e.getX(), e.getY()));
			}
		});
	}

	public AMap getMap() {
		return map;
	}

	// The renderer has no state of its own: the lifecycle calls have nothing to do.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	void mapChanged() {
		invalidate();
		if (infoWindow != null)
			requestLayout();
	}

	/**
	 * Shows the info window of the marker, as the map's adapter makes it (by default its title and
	 * snippet), or none for null; false when there is nothing to show.
	 */
	boolean showInfoWindow(Marker marker) {
		if (infoWindow != null)
			removeView(infoWindow);
		infoWindow = null;
		if (marker == null || map.infoWindowAdapter == null && marker.getTitle() == null)
			return false;
		View window = null;
		if (map.infoWindowAdapter != null)
			window = map.infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			View contents = map.infoWindowAdapter == null ? null : map.infoWindowAdapter.getInfoContents(marker);
			if (contents == null) {
				TextView text = new TextView(getContext());
				text.setTextColor(Color.BLACK);
				text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n"
						+ marker.getSnippet());
				contents = text;
			}
			FrameLayout frame = new FrameLayout(getContext());
			frame.setBackgroundColor(Color.WHITE);
			int pad = (int) (8 * getResources().getDisplayMetrics().density);
			frame.setPadding(pad, pad, pad, pad);
			frame.addView(contents);
			window = frame;
		}
		final Marker shown = marker;
		window.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.infoWindowClickListener != null)
					map.infoWindowClickListener.onInfoWindowClick(shown);
			}
		});
		infoWindow = window;
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Marker marker = map.getInfoWindowMarker();
		if (infoWindow != null && marker != null && marker.getPosition() != null) {
			float[] p = map.toScreen(marker.getPosition());
			int x = (int) p[0] - infoWindow.getMeasuredWidth() / 2;
			int y = (int) p[1] - infoWindow.getMeasuredHeight() - (int) (12 * getResources().getDisplayMetrics().density);
			infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps and long presses act: unlike the SDK's map view, dragging and pinching never
		// move the camera.
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(4 * density);
		paint.setColor(Color.rgb(0x2E, 0x7D, 0xD7));
		for (Polyline line : map.getPolylines()) {
			float[] last = null;
			for (LatLng p : line.getPoints()) {
				float[] s = map.toScreen(p);
				if (last != null)
					canvas.drawLine(last[0], last[1], s[0], s[1], paint);
				last = s;
			}
		}
		for (Marker m : map.getMapScreenMarkers()) {
			if (m.getPosition() == null)
				continue;
			float[] s = map.toScreen(m.getPosition());
			paint.setColor(Color.WHITE);
			canvas.drawCircle(s[0], s[1], 8 * density, paint);
			paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
			canvas.drawCircle(s[0], s[1], 6 * density, paint);
		}
	}
}
