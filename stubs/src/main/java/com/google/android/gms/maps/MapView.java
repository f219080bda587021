// Stand-in for Google Maps Android API v2 (needs Google Play services; not served by any
// registry): a plain view drawing its GoogleMap's markers and polylines on a flat background;
// a tap on a marker shows that marker's info window as a child view, a tap elsewhere hides it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Radius of a drawn marker. */
	private final float markerRadius;
	/** How far from a marker's point a tap still hits it. */
	private final float touchRadius;
	/**
	 * From a marker's point up to the bottom of its info window: the real default marker's height
	 * (39 dp) plus the window's tail (20 dp).
	 */
	private final int infoWindowOffset;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
		float density = getResources().getDisplayMetrics().density;
		markerRadius = 8 * density;
		touchRadius = 24 * density;
		infoWindowOffset = (int) ((39 + 20) * density + 0.5f);
		setWillNotDraw(false);
	}

	/** The stand-in keeps nothing across instances: the callers set the map up on every resume. */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.setMyLocationEnabled(false);
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public GoogleMap getMap() {
		return map;
	}

	/** The info window sits centred above its marker, its bottom infoWindowOffset above the point. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (map.infoWindow != null) {
			Point point = map.getProjection().toScreenLocation(map.getInfoWindowMarker().getPosition());
			int width = map.infoWindow.getMeasuredWidth();
			int height = map.infoWindow.getMeasuredHeight();
			int windowLeft = point.x - width / 2;
			int windowBottom = point.y - infoWindowOffset;
			map.infoWindow.layout(windowLeft, windowBottom - height, windowLeft + width, windowBottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_HYBRID ? 0xFF4A5D3F : 0xFFEDE8DD);
		Projection projection = map.getProjection();

		paint.setStyle(Paint.Style.STROKE);
		for (Polyline polyline : map.polylines) {
			List<LatLng> points = polyline.getPoints();
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				Point point = projection.toScreenLocation(points.get(i));
				if (i == 0) {
					path.moveTo(point.x, point.y);
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			paint.setColor(polyline.getColor());
			paint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		for (Marker marker : map.markers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			canvas.drawCircle(point.x, point.y, markerRadius, paint);
		}
	}

	/**
	 * Touches that no view of the info window took: a tap on a marker shows its window, a tap
	 * elsewhere outside the window hides it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View window = map.infoWindow;
		boolean onWindow = window != null && event.getX() >= window.getLeft() && event.getX() < window.getRight()
				&& event.getY() >= window.getTop() && event.getY() < window.getBottom();
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !onWindow) {
			map.setInfoWindowMarker(markerAt(event.getX(), event.getY()));
		}
		return true;
	}

	/** The topmost (last added) marker within touchRadius of the point, or null. */
	private Marker markerAt(float x, float y) {
		Projection projection = map.getProjection();
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(point.x - x, point.y - y) <= touchRadius) {
				return marker;
			}
		}
		return null;
	}
}
