package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalveza.webservice.DbHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the lists rest on: how DbHelper reads resorts and events from the feeds, and its name search. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	/**
	 * Prints the values of the given keys joined by ", ", with a newline after the last one; a
	 * missing key prints null. The last key is found by reference, which holds because the loop
	 * variable comes from keys itself.
	 */
	private static String rows(ArrayList<HashMap<String, String>> resorts, String... keys) {
		StringBuilder rows = new StringBuilder();
		for (HashMap<String, String> resort : resorts)
			for (String key : keys)
				rows.append(resort.get(key)).append(key == keys[keys.length - 1] ? "\n" : ", ");
		return rows.toString();
	}

	@Test
	public void snowComesFromDataNewAndOpenFacilitiesOnlyFromASeventhDataEntry() throws Exception {
		AppData.reset();
		JSONObject feed = new JSONObject(new String(Files.readAllBytes(
				Paths.get("stubs/backend/data/stations@en.json")), "UTF-8"));
		JSONArray stations = feed.getJSONArray("Station");
		// The first station's first DataNew value becomes 151, and the third station loses its
		// seventh Data entry. As a result Val Brisa reads 151 cm, and Montagnon's open lifts and
		// webcam come out empty, giving "/11".
		stations.getJSONObject(0).getJSONArray("DataNew").getJSONObject(0).put("value", "151");
		stations.getJSONObject(2).getJSONArray("Data").remove(6);
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

		// addResorts returns 1, and SORT_SNOW orders the rows by snow: 151, 95, 40.
		assertEquals(1, db.addResorts("xx", feed.toString()));
		assertEquals("Val Brisa, Snow : 151 cm, Open lifts : 22/30, http://app-backend.example/images/webcam101-1.png\n"
				+ "Alpe Corvo, Snow : 95 cm, Open lifts : 9/14, http://app-backend.example/images/webcam102-1.png\n"
				+ "Montagnon, Snow : 40 cm, Open lifts : /11, \n",
				rows(db.getResorts("xx", Jalveza.SORT_SNOW, ""), "name", "snow_level", "facilities", "webcam"));
		db.close();
	}

	@Test
	public void withoutDataNewSnowComesFromTheSixthDataEntryAndABadResortDeletesNoneOnUpdate() throws Exception {
		AppData.reset();
		JSONObject feed = new JSONObject(new String(Files.readAllBytes(
				Paths.get("stubs/backend/data/stations@en.json")), "UTF-8"));
		JSONObject station = feed.getJSONArray("Station").getJSONObject(1);
		// Alpe Corvo loses DataNew, so its snow is read from Data index 5, set here to 96.
		station.remove("DataNew");
		station.getJSONArray("Data").getJSONObject(5).put("value", "96");
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

		assertEquals(1, db.addResorts("xx", feed.toString()));
		assertEquals("Val Brisa, Snow : 150 cm\nAlpe Corvo, Snow : 96 cm\nMontagnon, Snow : 40 cm\n",
				rows(db.getResorts("xx", Jalveza.SORT_SNOW, ""), "name", "snow_level"));

		// The first resort can no longer be read: the update fails, and the later resorts stay.
		feed.getJSONArray("Station").getJSONObject(0).remove("name");
		// -1 marks the failed update; the alphabetical list still shows all three names stored
		// before it.
		assertEquals(-1, db.updateResorts("xx", feed.toString()));
		assertEquals("Alpe Corvo\nMontagnon\nVal Brisa\n", rows(db.getResorts("xx", Jalveza.SORT_ALPHA, ""), "name"));
		db.close();
	}

	@Test
	public void anExistingDatabaseOfAnOlderVersionIsRebuilt() {
		DbHelper old = new DbHelper(RuntimeEnvironment.getApplication());
		((SQLiteDatabase) ReflectionHelpers.getField(old, "db")).setVersion(2);
		old.close();
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		assertTrue(db.isOpen());
		db.close();
	}

	@Test
	public void searchMatchesPartOfTheNameInAnyCaseAndNoMatchIsAnEmptyList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppData.load(context);
		DbHelper db = new DbHelper(context);
		// "ON" finds Montagnon only, and "al" finds Alpe Corvo and Val Brisa, so the match ignores
		// case and may fall anywhere in the name.
		assertEquals("Montagnon\n", rows(db.getResorts("en", Jalveza.SORT_ALPHA, "ON"), "name"));
		assertEquals("Alpe Corvo\nVal Brisa\n", rows(db.getResorts("en", Jalveza.SORT_ALPHA, "al"), "name"));
		assertEquals(0, db.getResorts("en", Jalveza.SORT_ALPHA, "zzz").size());
		db.close();
	}

	@Test
	public void eventsAreStoredWithTheirResortAndSortableDaysAnEmptyEndBeingTheStart() throws Exception {
		AppData.load(RuntimeEnvironment.getApplication());
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		TreeMap<String, String> rows = new TreeMap<String, String>();
		// Empty filters return all six "en" events; keying by name in a TreeMap makes the
		// comparison independent of order.
		for (HashMap<String, String> event : db.getEvents("en", "", "", ""))
			rows.put(event.get("name"), event.get("resort_id") + " " + event.get("date_start") + " " + event.get("date_end"));
		db.close();

		TreeMap<String, String> expected = new TreeMap<String, String>();
		// Days are stored as yyyy-MM-dd, so they sort as text; a one-day event such as this one
		// carries the same day in both columns.
		expected.put("Torchlight descent", "101 2026-12-24 2026-12-24");
		expected.put("Freeride contest", "101 2027-01-09 2027-01-10");
		expected.put("Christmas market", "102 2026-12-19 2026-12-19");
		expected.put("Ski school open day", "102 2026-12-28 2026-12-30");
		expected.put("Season opening", "103 2026-12-05 2026-12-06");
		expected.put("Snowshoe night walk", "103 2027-01-16 2027-01-16");
		assertEquals(expected, rows);
	}
}
