/*
 * Tests the map section of DrawerActivity, opened at drawer index 1, by reading the GoogleMap's
 * private markers, polylines, zoom, target, map type and infoWindow fields through reflection.
 * setUp grants fine location, keeps the location manager shadow and installs a paused executor
 * before AppData.load; openMap then sets the providers, builds the activity and calls runTasks to
 * drain background tasks and the main looper. Taps are sent through the decor view in window
 * coordinates, so they reach the map as a finger's would. Further tests cover MapWrapperLayout on
 * its own, the map language helper and RouteDrawer's polyline decoding.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.jalveza.map.MapWrapperLayout;
import com.jalveza.map.RouteDrawer;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The map opened from the drawer, its markers, info window, route and station buttons. */
@RunWith(RobolectricTestRunner.class)
public class MapJalvezaTest {

	/**
	 * One executor per test instance; once setUp hands it to ShadowPausedAsyncTask, AsyncTasks
	 * wait on it until runTasks runs them.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private Application app;
	private ShadowLocationManager locations;
	private DrawerActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		AppData.reset();
		app = RuntimeEnvironment.getApplication();
		// Granted before any activity exists, so permission checks made while the map starts
		// already see it held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
		// Installed before AppData.load, so any AsyncTask that load starts also queues on the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		AppData.load(app);
	}

	private void openMap(boolean providerOn) {
		// Only GPS is varied and the network provider is always off, so with providerOn false no
		// provider is enabled at all.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, providerOn);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		activity = Robolectric.buildActivity(DrawerActivity.class,
				new Intent(app, DrawerActivity.class).putExtra("intent-categ-index", 1)).setup().get();
		// Drains the loading tasks started while the activity was set up, so the resort markers
		// exist before the map is read.
		runTasks();
		map = ((MapView) activity.findViewById(R.id.map)).getMap();
	}

	private void runTasks() {
		// Idle first so tasks posted from main-looper callbacks reach the executor, run them, then
		// idle again to deliver their results.
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A finger tap at a point of the map view, sent through the activity's window. */
	private void tapMap(float x, float y) {
		// x and y are relative to the map view; adding the map's offset in the window turns them
		// into the coordinates the decor view dispatches in.
		int[] at = new int[2];
		activity.findViewById(R.id.map).getLocationInWindow(at);
		View decor = activity.getWindow().getDecorView();
		long time = SystemClock.uptimeMillis();
		// DOWN and UP share one timestamp, so the pair reads as an instant tap rather than a long
		// press.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0);
			decor.dispatchTouchEvent(event);
			// Each obtained event is recycled after dispatch, returning it to the MotionEvent
			// pool.
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Marker marker(String title) {
		// Walks the map's private markers list by reflection; marker titles are resort names, and
		// a missing one fails the test with that name.
		for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers"))
			if (marker.getTitle().equals(title))
				return marker;
		throw new AssertionError("no marker " + title);
	}

	/** Taps the marker, then returns the info window the map shows for it. */
	private View tapMarker(String title) {
		// The projection turns the marker's position into map-view pixels, which tapMap then
		// offsets into window coordinates.
		Point point = map.getProjection().toScreenLocation(marker(title).getPosition());
		tapMap(point.x, point.y);
		assertTrue(marker(title).isInfoWindowShown());
		// The map's private infoWindow field holds the view built for the marker that was just
		// tapped.
		return ReflectionHelpers.getField(map, "infoWindow");
	}

	/** Taps the centre of a view of the shown info window, where the user sees it on the map. */
	private void tapInWindow(View window, int id) {
		View button = window.findViewById(id);
		int[] at = new int[2], origin = new int[2];
		button.getLocationInWindow(at);
		activity.findViewById(R.id.map).getLocationInWindow(origin);
		// Subtracting the map's origin turns the button's window position into map-view
		// coordinates for tapMap; adding half the width and height aims at its centre.
		tapMap(at[0] - origin[0] + button.getWidth() / 2f, at[1] - origin[1] + button.getHeight() / 2f);
	}

	private List<Polyline> routes() {
		return ReflectionHelpers.getField(map, "polylines");
	}

	@Test
	public void mapFromTheDrawerShowsResortsDrawsARouteAndOpensAResort() {
		// A last known location set before opening becomes the camera's starting target, whose
		// latitude is checked below.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.220702, 7.503662));
		openMap(true);

		List<Marker> markers = ReflectionHelpers.getField(map, "markers");
		assertEquals(3, markers.size());
		assertEquals(46.26, marker("Val Brisa").getPosition().latitude, 1e-9);
		assertEquals(7.25, marker("Val Brisa").getPosition().longitude, 1e-9);
		assertEquals(8f, (float) ReflectionHelpers.getField(map, "zoom"), 0f);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) ReflectionHelpers.getField(map, "mapType"));
		assertEquals(46.220702, ((LatLng) ReflectionHelpers.getField(map, "target")).latitude, 1e-9);

		// The window's title, snow text and weather picture must all come from the tapped resort.
		View window = tapMarker("Val Brisa");
		assertEquals("Val Brisa", ((TextView) window.findViewById(R.id.stationTitle)).getText().toString());
		assertEquals("Snow : 150 cm", ((TextView) window.findViewById(R.id.stationSnowLevel)).getText().toString());
		assertEquals(R.drawable.resorts_weather_overcast,
				shadowOf(((ImageView) window.findViewById(R.id.meteoPic)).getDrawable()).getCreatedFromResId());

		// The route button is tapped twice, with tasks run each time; exactly one polyline must
		// remain, so a repeated request must not add a second line.
		for (int i = 0; i < 2; i++) {
			tapInWindow(window, R.id.btnMap);
			runTasks();
		}
		assertEquals(1, routes().size());
		List<LatLng> route = routes().get(0).getPoints();
		// The route has three points, starting near the device's location and ending at the
		// resort's longitude.
		assertEquals(3, route.size());
		assertEquals(46.2207, route.get(0).latitude, 1e-9);
		assertEquals(7.25, route.get(2).longitude, 1e-9);

		// The station button replaces the map with the resort's details pager in the content
		// container.
		tapInWindow(window, R.id.btnStation);
		runTasks();
		ResortDetailsPager pager = (ResortDetailsPager) activity.getSupportFragmentManager()
				.findFragmentById(R.id.contentContainer);
		assertEquals("Val Brisa", ((TextView) pager.getView().findViewById(R.id.resort_name)).getText().toString());
		// Opened from the map, the pager shows a single resort: previous and next are hidden, and
		// the pager does not consume a touch, so no swipe can reach another resort.
		assertEquals(View.INVISIBLE, pager.getView().findViewById(R.id.btn_previous).getVisibility());
		assertEquals(View.INVISIBLE, pager.getView().findViewById(R.id.btn_next).getVisibility());
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		assertFalse(pager.getView().findViewById(R.id.resorts_pager).onTouchEvent(down));
	}

	@Test
	public void routeWithoutAFixWaitsForTheFirstOneOrAsksToTurnOnLocation() {
		// With GPS and network both off, opening the map shows the alert asking to turn location
		// on.
		openMap(false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.map_active_gps), shadowOf(alert).getMessage().toString());
		alert.dismiss();
		// A route request with no provider shows a new alert rather than reusing the one dismissed
		// above.
		tapInWindow(tapMarker("Montagnon"), R.id.btnMap);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != alert && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		activity.finish();
		// This second map opens with GPS on but no last known location, so no position is known
		// yet.
		openMap(true);
		// With no position yet, the route request shows a progress dialog and draws nothing.
		tapInWindow(tapMarker("Montagnon"), R.id.btnMap);
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals(0, routes().size());

		// The first simulated location ends the wait: the dialog closes and exactly one polyline
		// is drawn towards Montagnon.
		locations.simulateLocation(fix(46.2, 7.4));
		runTasks();
		assertFalse(waiting.isShowing());
		assertEquals(1, routes().size());
		assertEquals(46.02, routes().get(0).getPoints().get(2).latitude, 1e-9);

		// A later fix leaves the route as it is.
		locations.simulateLocation(fix(46.1, 7.3));
		runTasks();
		// The start point still at 46.2 shows the route was not redrawn from the later 46.1
		// location.
		assertEquals(46.2, routes().get(0).getPoints().get(0).latitude, 1e-9);
	}

	/** Leaving the map from the drawer while its resorts still load: the next screen shows, with no alert. */
	@Test
	public void leavingTheMapWhileItLoadsEndsTheLoadQuietly() {
		// runTasks is not called before leaving, so the map's loading task is still queued on the
		// paused executor when the drawer switches screens.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity = Robolectric.buildActivity(DrawerActivity.class,
				new Intent(app, DrawerActivity.class).putExtra("intent-categ-index", 1)).setup().get();
		Screens.toggleDrawer(activity);
		// The drawer row at flat position 8 is the one the assertion below expects to show
		// Emergency.
		Screens.tap((ListView) activity.findViewById(R.id.list_drawer), 2 + 6);
		Screens.settle(activity);
		// Only now does the stale load run; it must end without an alert because its screen is
		// gone.
		runTasks();
		assertEquals(Emergency.class, activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer).getClass());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheInfoWindowHasNoStationButton() {
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.220702, 7.503662));
		openMap(true);
		View window = tapMarker("Alpe Corvo");
		assertEquals(View.GONE, window.findViewById(R.id.btnStation).getVisibility());
	}

	/**
	 * On the real map the info window is only a picture: its buttons get touches only through
	 * MapWrapperLayout. Here the map (with its window) is invisible behind the wrapper, so a tap
	 * reaches the window's button only if the wrapper moves it into the window's coordinates.
	 */
	@Test
	public void wrapperHandsATapOnTheDrawnWindowToTheButtonUnderIt() {
		// A bare activity with no app data keeps MapWrapperLayout apart from DrawerActivity and
		// MapJalveza.
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		MapView mapView = new MapView(activity, null);
		// The invisible map cannot take the touches itself; only the wrapper, added above it,
		// receives them.
		mapView.setVisibility(View.INVISIBLE);
		MapWrapperLayout wrapper = new MapWrapperLayout(activity);
		root.addView(mapView);
		root.addView(wrapper);
		activity.setContentView(root);
		GoogleMap map = mapView.getMap();
		// Inflated with no parent, and the test never adds it to one, so a click can reach its
		// buttons only through the wrapper.
		final View window = activity.getLayoutInflater().inflate(R.layout.map_overlay, null);
		// clicks[0] counts map-button clicks and clicks[1] station-button clicks; an array lets
		// the lambdas change them.
		final int[] clicks = new int[2];
		window.findViewById(R.id.btnMap).setOnClickListener(v -> clicks[0]++);
		window.findViewById(R.id.btnStation).setOnClickListener(v -> clicks[1]++);
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			public View getInfoWindow(Marker marker) { return window; }
			public View getInfoContents(Marker marker) { return null; }
		});
		map.moveCamera(CameraUpdateFactory.zoomTo(8));
		Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(0.2, 0.3)).title("x"));
		// init gets the map and a pixel value made from 39 + 20 dp by MapJalveza.getPixelsFromDp.
		wrapper.init(map, MapJalveza.getPixelsFromDp(activity, 39 + 20));
		marker.showInfoWindow();
		// The window is shown for the marker first, then the wrapper is told which marker and view
		// it holds, so it can route touches over that window.
		wrapper.setMarkerWithInfoWindow(marker, window);
		shadowOf(Looper.getMainLooper()).idle();

		// The tap point is the station button's centre in map-view coordinates, the same sum
		// tapInWindow uses.
		View button = window.findViewById(R.id.btnStation);
		int[] at = new int[2], origin = new int[2];
		button.getLocationInWindow(at);
		mapView.getLocationInWindow(origin);
		long time = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(time, time, action, at[0] - origin[0] + button.getWidth() / 2f,
					at[1] - origin[1] + button.getHeight() / 2f, 0);
			// Events go to the wrapper directly, never to the window view, so only the wrapper's
			// own dispatch can reach the button.
			wrapper.dispatchTouchEvent(event);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A hit on the station button must not also click the map button next to it.
		assertEquals(0, clicks[0]);
		assertEquals(1, clicks[1]);
	}

	/** The map package's language helper asks for a language the data has: Spanish falls back to English. */
	@Test
	public void mapLanguageHelperGivesTheDataLanguageForTheDevicesOne() {
		// The device locale is saved and restored in finally, because Locale.setDefault changes it
		// for the whole JVM and so for later tests.
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("es"));
			assertEquals("en", com.jalveza.map.Language.get2LetterCode());
			Locale.setDefault(Locale.FRENCH);
			assertEquals("fr", com.jalveza.map.Language.get2LetterCode());
		} finally {
			Locale.setDefault(device);
		}
	}

	/** Google's documented example: three points, negative deltas, several 5-bit chunks each. */
	@Test
	public void routeDrawerDecodesGoogleEncodedPolylines() {
		// decodePolyline is private, so it is called by reflection with its String parameter type
		// given explicitly.
		List<LatLng> points = ReflectionHelpers.callStaticMethod(RouteDrawer.class, "decodePolyline",
				ReflectionHelpers.ClassParameter.from(String.class, "_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
		assertEquals(3, points.size());
		assertEquals(38.5, points.get(0).latitude, 1e-9);
		assertEquals(-120.2, points.get(0).longitude, 1e-9);
		assertEquals(40.7, points.get(1).latitude, 1e-9);
		assertEquals(-120.95, points.get(1).longitude, 1e-9);
		assertEquals(43.252, points.get(2).latitude, 1e-9);
		assertEquals(-126.453, points.get(2).longitude, 1e-9);
	}
}
