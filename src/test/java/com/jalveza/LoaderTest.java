package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 1: the launcher loads every feed from the backend replacement, opens Home, then the details. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	@Test
	public void loaderFillsTheDatabaseOpensHomeThenLoadsEachResortAndFinishes() throws Exception {
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<Loader> controller = Robolectric.buildActivity(Loader.class).setup();
		Loader loader = controller.get();

		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(loader).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertTrue(Jalveza.EVENTS_IS_DATA_LOADED);

		for (int i = 0; i < 200 && !loader.isFinishing(); i++)
			Thread.sleep(50);
		assertTrue(loader.isFinishing());

		DbHelper db = new DbHelper(loader);
		ArrayList<HashMap<String, String>> resorts = db.getResorts("en", Jalveza.SORT_ALPHA, "");
		assertEquals(3, resorts.size());
		assertEquals("Alpe Corvo", resorts.get(0).get("name"));
		for (HashMap<String, String> resort : resorts)
			assertNotNull(db.getData(Jalveza.RESORT_DETAILS_DATA, "en", Integer.parseInt(resort.get("resort_id"))));
		assertEquals(6, db.getEvents("en", "", "", "").size());
		db.close();
	}
}
