package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the map vendor's SDK: location updates. The location device is not rebuilt: a fix is
 * the point of the system property comehere.location ("lat,lng", default 39.908823,116.397470), read
 * at each fix, and its city is that of the nearest place of the stand-in's place data. A request
 * delivers a fix at once and then one every minTime milliseconds when the point has moved at least
 * minDistance metres, to the listener on the main thread, until removeUpdates or destory.
 */
public class LocationManagerProxy {

	private static final String LOCATION_PROPERTY = "comehere.location";
	private static final String DEFAULT_LOCATION = "39.908823,116.397470";

	private final Handler main = new Handler(Looper.getMainLooper());

	private final Map<AMapLocationListener, Runnable> requests = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/** The current fix. */
	private static AMapLocation currentFix(String provider) {
		String[] latLng = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION).split(",");
		AMapLocation fix = new AMapLocation(provider);
		fix.setLatitude(Double.parseDouble(latLng[0].trim()));
		fix.setLongitude(Double.parseDouble(latLng[1].trim()));
		// Every fix claims an accuracy of 30 metres, unlike the SDK, which reports the accuracy of
		// each real fix.
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		PoiItem nearest = PlaceData.nearest(fix.getLatitude(), fix.getLongitude());
		fix.setCity(nearest == null ? "" : nearest.getCityName());
		return fix;
	}

	public void requestLocationUpdates(final String provider, final long minTime, final float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable updates = new Runnable() {
			private AMapLocation last;

			@Override
			public void run() {
				if (requests.get(listener) != this)
					return;
				AMapLocation fix = currentFix(provider);
				if (last == null || last.distanceTo(fix) >= minDistance) {
					last = fix;
					listener.onLocationChanged(fix);
				}
				if (requests.get(listener) == this)
					main.postDelayed(this, Math.max(minTime, 1000));
			}
		};
		requests.put(listener, updates);
		main.post(updates);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable updates = requests.remove(listener);
		if (updates != null)
			main.removeCallbacks(updates);
	}

	public void destory() {
		for (Runnable updates : requests.values())
			main.removeCallbacks(updates);
		requests.clear();
	}
}
