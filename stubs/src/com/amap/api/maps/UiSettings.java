package com.amap.api.maps;

/**
 * Stand-in for the map vendor's SDK: the map's controls. The stand-in's map draws no controls, so the
 * settings are only kept.
 */
public final class UiSettings {

	private int logoPosition = AMapOptions.LOGO_POSITION_BOTTOM_LEFT;
	private boolean zoomControlsEnabled = true;

	public void setLogoPosition(int position) {
		this.logoPosition = position;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}
}
