/*
 * Runs the Loader launcher activity with its AsyncTasks held on a PausedExecutorService, so the
 * test decides when the background load runs. One test checks that a completed load starts Home,
 * marks events as loaded, finishes the loader and leaves three resorts, each with details, and six
 * events in DbHelper. The other removes the active network and expects the no-connection dialog
 * and no next activity.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The launcher loads every feed from the backend replacement, opens Home, then the details. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	@Before
	public void setUp() {
		AppData.reset();
	}

	/** Starts Loader and runs its load to the end. */
	private static Loader start() {
		// The executor must be installed before the activity is built, or tasks started while it
		// is set up would not queue here.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<Loader> controller = Robolectric.buildActivity(Loader.class).setup();
		// runAll drains the queued tasks, then idling the main looper delivers their results to
		// the activity.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void loaderFillsTheDatabaseOpensHomeThenLoadsEachResortAndFinishes() throws Exception {
		Loader loader = start();

		Intent next = shadowOf(loader).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertTrue(Jalveza.EVENTS_IS_DATA_LOADED);

		// Waits at most 200 × 50 ms, ten seconds in all, for the loader to finish by itself; the
		// assertion below fails if it has not.
		for (int i = 0; i < 200 && !loader.isFinishing(); i++)
			Thread.sleep(50);
		assertTrue(loader.isFinishing());

		DbHelper db = new DbHelper(loader);
		ArrayList<HashMap<String, String>> resorts = db.getResorts("en", Jalveza.SORT_ALPHA, "");
		assertEquals(3, resorts.size());
		assertEquals("Alpe Corvo", resorts.get(0).get("name"));
		// Every resort's resort_id must key a stored RESORT_DETAILS_DATA entry, which shows the
		// per-resort loads ran after Home was started.
		for (HashMap<String, String> resort : resorts)
			assertNotNull(db.getData(Jalveza.RESORT_DETAILS_DATA, "en", Integer.parseInt(resort.get("resort_id"))));
		assertEquals(6, db.getEvents("en", "", "", "").size());
		// The helper opened in this test is closed before the test ends.
		db.close();
	}

	@Test
	public void firstStartWithoutConnectionShowsTheNoConnectionDialogAndStays() {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline before the loader is built.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Loader loader = start();

		assertNull(shadowOf(loader).getNextStartedActivity());
		assertEquals(context.getString(R.string.STATION_NO_CONN),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
