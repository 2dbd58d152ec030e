package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: puts the places of a search on the map, one marker each (title
 * and address), and tells which place a marker stands for.
 */
public class PoiOverlay {

	private final AMap mAMap;
	private final List<PoiItem> pois;
	private final List<Marker> markers = new ArrayList<Marker>();

	public PoiOverlay(AMap amap, List<PoiItem> pois) {
		this.mAMap = amap;
		this.pois = pois;
	}

	public void addToMap() {
		for (PoiItem poi : pois) {
			markers.add(mAMap.addMarker(new MarkerOptions()
					.position(new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude()))
					.title(poi.getTitle()).snippet(poi.getSnippet())));
		}
	}

	public void removeFromMap() {
		for (Marker m : markers)
			m.remove();
		markers.clear();
	}

	/** The index in the list of the place the marker stands for, -1 for another marker. */
	public int getPoiIndex(Marker marker) {
		return markers.indexOf(marker);
	}
}
