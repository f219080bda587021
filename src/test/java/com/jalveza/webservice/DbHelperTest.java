package com.jalveza.webservice;

import static org.junit.Assert.assertEquals;

import com.jalveza.AppData;

import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The events feed's rows as DataManager stores them: dd.M.yyyy days rewritten as yyyy-MM-dd text. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	@Test
	public void eventsAreStoredWithTheirResortAndSortableDaysAnEmptyEndBeingTheStart() throws Exception {
		AppData.load(RuntimeEnvironment.getApplication());
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		TreeMap<String, String> rows = new TreeMap<String, String>();
		for (HashMap<String, String> event : db.getEvents("en", "", "", ""))
			rows.put(event.get("name"), event.get("resort_id") + " " + event.get("date_start") + " " + event.get("date_end"));
		db.close();

		TreeMap<String, String> expected = new TreeMap<String, String>();
		expected.put("Torchlight descent", "101 2026-12-24 2026-12-24");
		expected.put("Freeride contest", "101 2027-01-09 2027-01-10");
		expected.put("Christmas market", "102 2026-12-19 2026-12-19");
		expected.put("Ski school open day", "102 2026-12-28 2026-12-30");
		expected.put("Season opening", "103 2026-12-05 2026-12-06");
		expected.put("Snowshoe night walk", "103 2027-01-16 2027-01-16");
		assertEquals(expected, rows);
	}
}
