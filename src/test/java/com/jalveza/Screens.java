package com.jalveza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.jalveza.webservice.DbHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: Home started as a new user starts it, its buttons, the drawer, and the backend's stored bookmarks. */
final class Screens {

	static final String BACKEND_FAVOURITES = "http://app-backend.example/lib/notifications/setFavoris.php";
	static final String PUSH_FAVOURITES = "http://www.push-service.example/iphone/jalvezaHiver/notifications/setFavoris.php";

	private static PausedExecutorService executor;

	private Screens() {}

	/** The data loaded, these resorts bookmarked, Home started and its GCM registration run. */
	static Home home(int... bookmarks) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		AppData.load(app);
		DbHelper db = new DbHelper(app);
		for (int id : bookmarks)
			db.addResortToBookmarks("en", id);
		db.close();
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		runTasks();
		return home;
	}

	/** Runs the AsyncTasks started so far, then their results on the main thread. */
	static void runTasks() {
		executor.runAll();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a Home button and starts the activity it asks for. */
	static DrawerActivity open(Home home, int buttonId) {
		home.findViewById(buttonId).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
		idle();
		return drawer;
	}

	/** Taps btn_drawer and lets the drawer slide to its end. */
	static void toggleDrawer(DrawerActivity drawer) {
		drawer.findViewById(R.id.btn_drawer).performClick();
		settle(drawer);
	}

	static void settle(DrawerActivity drawer) {
		DrawerLayout layout = (DrawerLayout) drawer.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			layout.computeScroll();
		}
		idle();
	}

	static boolean drawerOpen(DrawerActivity drawer) {
		return ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer.findViewById(R.id.left_drawer));
	}

	static void tap(ListView list, int position) {
		int shown = position - list.getFirstVisiblePosition();
		list.performItemClick(shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown)
				: list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The bookmarks this host's setFavoris.php recorded for the device, null when none. */
	static String stored(String url, String deviceToken) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			JSONObject map = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return map.has(deviceToken) ? map.getString(deviceToken) : null;
		}
	}

	/** Waits up to 5 s for a post sent from a thread of its own. */
	static String awaitStored(String url, String deviceToken, String expected) throws Exception {
		String value = null;
		for (int i = 0; i < 100 && !expected.equals(value = stored(url, deviceToken)); i++)
			Thread.sleep(50);
		return value;
	}
}
