package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the map vendor's SDK: a marker icon. The stand-in's map draws markers as dots, so the
 * icon (a bitmap or a drawable resource id) is only kept.
 */
public final class BitmapDescriptor {

	final Bitmap bitmap;
	final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
