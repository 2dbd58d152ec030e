package com.amap.api.location;

/**
 * Stand-in for the map vendor's SDK: location provider names.
 */
public final class LocationProviderProxy {

	public static final String AMapNetwork = "lbs";
}
