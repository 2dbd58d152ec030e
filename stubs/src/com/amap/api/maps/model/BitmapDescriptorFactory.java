package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the map vendor's SDK: makes marker icons.
 */
public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return image == null ? null : new BitmapDescriptor(image, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
