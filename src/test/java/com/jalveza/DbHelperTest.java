package com.jalveza;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jalveza.webservice.DbHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Resorts list rests on: how DbHelper reads a resort from the feed, and its name search. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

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
		stations.getJSONObject(0).getJSONArray("DataNew").getJSONObject(0).put("value", "151");
		stations.getJSONObject(2).getJSONArray("Data").remove(6);
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

		assertEquals(1, db.addResorts("xx", feed.toString()));
		assertEquals("Val Brisa, Snow : 151 cm, Open lifts : 22/30, http://app-backend.example/images/webcam101-1.png\n"
				+ "Alpe Corvo, Snow : 95 cm, Open lifts : 9/14, http://app-backend.example/images/webcam102-1.png\n"
				+ "Montagnon, Snow : 40 cm, Open lifts : /11, \n",
				rows(db.getResorts("xx", Jalveza.SORT_SNOW, ""), "name", "snow_level", "facilities", "webcam"));
		db.close();
	}

	@Test
	public void searchMatchesPartOfTheNameInAnyCaseAndNoMatchIsAnEmptyList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppData.load(context);
		DbHelper db = new DbHelper(context);
		assertEquals("Montagnon\n", rows(db.getResorts("en", Jalveza.SORT_ALPHA, "ON"), "name"));
		assertEquals("Alpe Corvo\nVal Brisa\n", rows(db.getResorts("en", Jalveza.SORT_ALPHA, "al"), "name"));
		assertEquals(0, db.getResorts("en", Jalveza.SORT_ALPHA, "zzz").size());
		db.close();
	}
}
