package com.amap.api.maps;

/**
 * Stand-in for the map vendor's SDK: map option constants.
 */
public final class AMapOptions {

	public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
	public static final int LOGO_POSITION_BOTTOM_CENTER = 1;
}
