package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the map vendor's SDK: a location fix, with the city it lies in.
 */
public class AMapLocation extends Location {

	private String city;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
