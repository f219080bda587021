// Stand-in for Google Maps Android API v2 (needs Google Play services; not served by any
// registry): keeps its markers, polylines, camera, map type and info-window adapter and has its
// MapView draw them; shows a marker's info window (from the adapter) inside the MapView; reports
// "my location" from the LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		/** The whole window, or null to use getInfoContents. */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final MapView view;

	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	LatLng target = new LatLng(0, 0);
	float zoom = 2;
	int mapType = MAP_TYPE_NORMAL;
	/** The shown info window (a child of the MapView), or null. */
	View infoWindow;

	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private boolean myLocationEnabled;
	private OnMyLocationChangeListener myLocationChangeListener;

	/** Hands every fix of the location providers to the my-location listener. */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		// The info window follows its marker.
		view.requestLayout();
		view.invalidate();
	}

	/** No animation: the camera jumps. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	/** While enabled, the GPS and network providers' fixes reach the my-location listener. */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager manager = getLocationManager();
		if (enabled && !myLocationEnabled) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		} else if (!enabled && myLocationEnabled) {
			manager.removeUpdates(locationListener);
		}
		myLocationEnabled = enabled;
	}

	/** The last known GPS fix, else the last known network fix; null while my location is off. */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager manager = getLocationManager();
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	public Projection getProjection() {
		return new Projection(target, zoom, view.getResources().getDisplayMetrics().density,
				view.getWidth(), view.getHeight());
	}

	/**
	 * Not in the real API: how Marker (another package) shows its window. Removes the shown
	 * window; then, for a marker, asks the adapter for its window (getInfoWindow, else
	 * getInfoContents, on a plain white frame) and adds it to the MapView. Null only hides.
	 */
	public void setInfoWindowMarker(Marker marker) {
		if (infoWindow != null) {
			view.removeView(infoWindow);
			infoWindow = null;
		}
		infoWindowMarker = null;
		if (marker != null && infoWindowAdapter != null) {
			View window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
				if (window != null) {
					window.setBackgroundColor(Color.WHITE);
				}
			}
			if (window != null) {
				infoWindowMarker = marker;
				infoWindow = window;
				view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/** Not in the real API: the marker whose window is shown, or null (for Marker). */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Not in the real API: how Polyline (another package) removes itself. */
	public void removePolyline(Polyline polyline) {
		polylines.remove(polyline);
		view.invalidate();
	}

	private LocationManager getLocationManager() {
		return (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
