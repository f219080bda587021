/*
 * Checks that starting Home registers the device for push messages and then sends the stored
 * bookmarks to the notification backend. The test stores bookmark 101 and an ANDROID_ID, then
 * pauses AsyncTasks so registration cannot run during activity setup. It then runs the queued
 * tasks and the main looper and reads the registration id from GCMRegister. It compares that id
 * with GCMRegistrar's copy, checks the backend's register record keyed by the id, and polls the
 * favourites endpoint until the bookmark list for the id appears.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import ch.ellevio.notification.gcm.GCMRegister;

import com.google.android.gcm.GCMRegistrar;
import com.jalveza.webservice.DbHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Home's start registers the device for push messages, then sends the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	/**
	 * Base of the notification endpoints; register.php and setFavoris.php under it each answer a
	 * JSON object keyed by registration id.
	 */
	private static final String NOTIFICATIONS = "http://app-backend.example/lib/notifications/";

	@Before
	public void setUp() {
		// GCMRegister's id and the IDsLoader instance are static, so they are cleared here; a
		// value left from an earlier test would otherwise break the null check after setup.
		AppData.reset();
		ReflectionHelpers.setStaticField(ch.ellevio.notification.gcm.IDsLoader.class, "instance", null);
		ReflectionHelpers.setStaticField(GCMRegister.class, "registrationID", null);
	}

	@Test
	public void homeRegistersTheDeviceOnTheServerThenPostsTheBookmarks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppData.load(app);
		DbHelper db = new DbHelper(app);
		db.addResortToBookmarks("en", 101);
		db.close();
		// Read back below as the record's deviceuid.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		// From here AsyncTasks wait on this paused executor and run only when runAll is called.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);

		Robolectric.buildActivity(Home.class).setup();
		// A null id proves the registration is still waiting in the queued task.
		assertNull(GCMRegister.getRegistationID()); // not on the UI thread
		// runAll does the background work first; idling the main looper afterwards delivers the
		// results it posted, so swapping the two steps would leave nothing to deliver.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		String regId = GCMRegister.getRegistationID();
		assertFalse(regId.isEmpty());
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
		// getJSONObject throws if the backend has no record under this device's id.
		JSONObject device = new JSONObject(get(NOTIFICATIONS + "register.php")).getJSONObject(regId);
		assertEquals("Jalveza", device.getString("appname"));
		assertEquals("1.0", device.getString("appversion"));
		assertEquals("device-42", device.getString("deviceuid"));
		assertEquals("en", device.getString("lang"));
		// The default of false makes a missing "onServer" flag fail the check.
		assertTrue(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", false));

		JSONObject favourites = new JSONObject();
		// The bookmark post is not awaited by the steps above, so the test polls up to 100 times,
		// 50 ms apart, which is about 5 s.
		for (int i = 0; i < 100 && !favourites.has(regId); i++) {
			Thread.sleep(50);
			favourites = new JSONObject(get(NOTIFICATIONS + "setFavoris.php"));
		}
		// A JSON array of resort ids as strings; 101 is the bookmark stored at the start.
		assertEquals("[\"101\"]", favourites.getString(regId));
	}

	/**
	 * Reads the whole response body as UTF-8; try-with-resources closes the stream.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
