package com.jalveza.map;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import ch.ellevio.lib.UnitConverter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalveza.webservice.DFHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the driving route between two points on a map. The route is asked from the Google
 * Directions web service off the UI thread; its overview polyline is decoded and added to the map.
 * One drawer keeps one line at a time.
 */
public class RouteDrawer {

	public static final String LANGUAGE_FRENCH = "fr";

	private static final String LOG_TAG = "RouteDrawer";
	private static final String DIRECTIONS_URL = "http://maps.googleapis.com/maps/api/directions/json";

	private Polyline line;
	private RouteTask task;

	/**
	 * Removes the line drawn last, and drops a route still being asked so it is not drawn.
	 */
	public void clearLine() {
		if (task != null) {
			task.cancel(false);
			task = null;
		}
		if (line != null) {
			line.remove();
			line = null;
		}
	}

	public void drawRoute(GoogleMap map, Context context, LatLng from, LatLng to, String language) {
		String url = DIRECTIONS_URL + "?origin=" + from.latitude + "," + from.longitude
				+ "&destination=" + to.latitude + "," + to.longitude
				+ "&sensor=false&units=metric&mode=driving&language=" + language;
		task = new RouteTask(map, UnitConverter.convertToDPPixel(4, context));
		task.execute(url);
	}

	private class RouteTask extends AsyncTask<String, Void, List<LatLng>> {

		private GoogleMap map;
		private int width;

		RouteTask(GoogleMap map, int width) {
			this.map = map;
			this.width = width;
		}

		@Override
		protected List<LatLng> doInBackground(String... urls) {
			// A failed request leaves no "Result": "null" is no JSON object either.
			Object body = new DFHttpClient().getResponse(urls[0]).get("Result");
			try {
				JSONObject response = new JSONObject(String.valueOf(body));
				String points = response.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
				return decodePolyline(points);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "No route in the answer", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<LatLng> points) {
			if (task == this) {
				task = null;
			}
			if (points != null) {
				line = map.addPolyline(new PolylineOptions().addAll(points).width(width).color(Color.BLUE));
			}
		}
	}

	/**
	 * Decodes Google's encoded polyline: each coordinate is the difference from the previous one,
	 * in 1e-5 degrees, zig-zag signed and written as 5-bit chunks (low chunk first, 0x20 set on
	 * every chunk but the last) each added to 63 to make a printable character.
	 */
	private static List<LatLng> decodePolyline(String encoded) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int result = 0;
				int shift = 0;
				int chunk;
				do {
					chunk = encoded.charAt(index++) - 63;
					result |= (chunk & 0x1f) << shift;
					shift += 5;
				} while (chunk >= 0x20);
				delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
