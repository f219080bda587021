// Stand-in for Google Maps Android API v2 (needs Google Play services; not served by any
// registry): maps points to the map view's pixels for the camera at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double worldSize;
	private final double centreX;
	private final double centreY;
	private final int width;
	private final int height;

	/**
	 * Web Mercator: the whole world is 256 dp wide at zoom 0 and doubles with each zoom level.
	 */
	Projection(LatLng target, float zoom, float density, int width, int height) {
		this.worldSize = 256 * density * Math.pow(2, zoom);
		this.centreX = worldX(target);
		this.centreY = worldY(target);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location) - centreX + width / 2.0),
				(int) Math.round(worldY(location) - centreY + height / 2.0));
	}

	private double worldX(LatLng location) {
		return (location.longitude / 360 + 0.5) * worldSize;
	}

	private double worldY(LatLng location) {
		double sin = Math.sin(Math.toRadians(location.latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
