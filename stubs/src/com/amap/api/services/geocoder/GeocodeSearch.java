package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

/**
 * Stand-in for the map vendor's SDK: reverse geocoding. The vendor's service is not rebuilt: a point's
 * address is that of the nearest place of the stand-in's place data ("city + address", followed by
 * the place's name when it lies within the query's radius), its city that place's city; a point far
 * from every place has an empty address and city. The answer reaches the listener later, on the main
 * thread.
 */
public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		double lat = query.point.getLatitude(), lng = query.point.getLongitude();
		PoiItem place = PlaceData.nearest(lat, lng);
		RegeocodeAddress address;
		if (place == null) {
			address = new RegeocodeAddress("", "");
		} else {
			String text = place.getCityName() + place.getSnippet();
			if (PlaceData.distance(lat, lng, place.getLatLonPoint().getLatitude(),
					place.getLatLonPoint().getLongitude()) <= query.radius)
				text += place.getTitle();
			address = new RegeocodeAddress(text, place.getCityName());
		}
		final RegeocodeResult result = new RegeocodeResult(address);
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRegeocodeSearched(result, 0);
			}
		});
	}
}
