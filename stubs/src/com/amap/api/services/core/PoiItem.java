package com.amap.api.services.core;

/**
 * Stand-in for the map vendor's SDK: one place (POI) of a search result, taken from the stand-in's
 * place data (see PlaceData).
 */
public class PoiItem {

	private final String poiId;
	private final LatLonPoint point;
	private final String title;
	private final String snippet;
	private final String typeDes;
	private final String cityName;
	private final String tel;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet, String typeDes,
			String cityName, String tel) {
		this.poiId = poiId;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
		this.typeDes = typeDes;
		this.cityName = cityName;
		this.tel = tel;
	}

	public String getPoiId() {
		return poiId;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	/** The address. */
	public String getSnippet() {
		return snippet;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public String getCityName() {
		return cityName;
	}

	public String getTel() {
		return tel;
	}
}
