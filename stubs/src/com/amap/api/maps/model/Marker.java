package com.amap.api.maps.model;

/**
 * Stand-in for the map vendor's SDK: a marker on the map. Its state (position, title, snippet,
 * visibility, info window) is kept; the map draws it as a dot and shows its info window as a view.
 */
public final class Marker {

	/** The map that holds a marker: told when a marker changes, shows and removes it. */
	public interface Host {
		void onMarkerChanged(Marker marker);

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);

		void removeMarker(Marker marker);
	}

	private final Host host;
	private LatLng position;
	private String title;
	private String snippet;
	private boolean visible = true;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		host.onMarkerChanged(this);
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		host.onMarkerChanged(this);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			host.hideInfoWindow(this);
		host.onMarkerChanged(this);
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}

	public void remove() {
		host.removeMarker(this);
	}
}
