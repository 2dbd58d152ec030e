package com.amap.api.services.geocoder;

/**
 * Stand-in for the map vendor's SDK: the answer of a coordinate-to-address search.
 */
public class RegeocodeResult {

	private final RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
