// Stand-in for Google Maps Android API v2 (needs Google Play services; not served by any
// registry): a marker kept by the stand-in GoogleMap; its info window is a view the map shows
// through its InfoWindowAdapter.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Asks the map's InfoWindowAdapter for the window and shows it above the marker. */
	public void showInfoWindow() {
		map.setInfoWindowMarker(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			map.setInfoWindowMarker(null);
		}
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}
}
