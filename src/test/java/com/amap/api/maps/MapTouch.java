/*
 * Sends synthetic touch sequences to a map view in Robolectric tests, after first turning the map
 * point into view coordinates.
 */
package com.amap.api.maps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.LatLng;

import java.time.Duration;

/** Touches on a map view at a map point (tests; the map's own projection finds the view point). */
public final class MapTouch {
	private MapTouch() {
	}

	public static void tap(MapView view, LatLng at) {
		float[] p = view.getMap().toScreen(at);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// The up comes 50 ms after the down, well under the long-press timeout, so it counts as a
		// tap; idling the main looper then runs what the tap posted.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void longPress(MapView view, LatLng at) {
		float[] p = view.getMap().toScreen(at);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// Main-looper time is moved past the long-press timeout before the up, so the long-press
		// callback fires first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
	}
}
