package com.jalveza;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.jalveza.utils.LocationListener;
import com.jalveza.webservice.DataManager;

import org.json.JSONException;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the app's process-wide state reset for a new test, and the data loaded as Loader loads it. */
public final class AppData {

	private AppData() {}

	/** Each test gets a new application and database: the app's singletons and load flags start again. */
	public static void reset() {
		ReflectionHelpers.setStaticField(LocationListener.class, "instance", null);
		Jalveza.RESORTS_IS_DATA_LOADED = false;
		Jalveza.ACTIVITIES_IS_DATA_LOADED = false;
		Jalveza.OFFERS_IS_DATA_LOADED = false;
		Jalveza.HIGHLIGHTS_IS_DATA_LOADED = false;
		Jalveza.EVENTS_IS_DATA_LOADED = false;
	}

	/** Every feed and each resort's details, fetched through DataManager from the backend replacement. */
	public static void load(Context context) throws JSONException {
		reset();
		DataManager data_manager = new DataManager(context);
		String[] feeds = { Jalveza.RESORTS_DATA, Jalveza.ACTIVITIES_DATA, Jalveza.OFFERS_DATA,
				Jalveza.HIGHLIGHTS_DATA, Jalveza.EVENTS_DATA };
		for (String feed : feeds)
			assertNotNull(feed, data_manager.getJSONData(feed, false, "en", -1));
		for (int resort_id : new int[] { 101, 102, 103 })
			assertNotNull(data_manager.getJSONData(Jalveza.RESORT_DETAILS_DATA, false, "en", resort_id));
	}
}
