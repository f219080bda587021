package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: a user standing at 46.220702, 7.503662 with the data loaded, who opens Resorts from Home. */
final class ResortScreens {

	final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService executor = new PausedExecutorService();
	DrawerActivity drawer;

	/** Location allowed and known before LocationListener is first made; data loaded as Loader does. */
	ResortScreens() throws Exception {
		AppData.reset();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.220702);
		here.setLongitude(7.503662);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		LocationManager location_manager = app.getSystemService(LocationManager.class);
		shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location_manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "resorts-test");
		AppData.load(app);
		Jalveza.RESORTS_NUMBER = 3; // Loader sets it at every start of the app
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Home's Resorts button, then the DrawerActivity it starts. */
	Resorts openResorts() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		home.findViewById(R.id.home_resorts).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DrawerActivity.class.getName(), intent.getComponent().getClassName());
		drawer = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
		settle();
		return (Resorts) drawer.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
	}

	/** Runs the pending AsyncTasks and the main looper (with frames) until nothing is left. */
	void settle() {
		do {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		} while (executor.hasQueuedTasks());
	}

	void click(View view) {
		view.performClick();
		settle();
	}

	/** Scrolls the row into view and taps it. */
	void clickRow(AbsListView list, int position) {
		list.setSelection(position);
		settle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getAdapter().getItemId(position));
		settle();
	}

	/** The texts of a view id in each shown row, top to bottom. */
	static String texts(AbsListView list, int id) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(id);
			if (text != null)
				texts.append(texts.length() == 0 ? "" : "|").append(text.getText());
		}
		return texts.toString();
	}

	/** The WebPageActivity the last tap started, opened: the url its WebView loads. */
	String openedWebPage(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
	}
}
