package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for the map vendor's SDK: receives the vendor's location fixes.
 */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
