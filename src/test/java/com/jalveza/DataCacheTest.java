/*
 * Checks where DataManager.getJSONData takes its data from and how SQLite follows it. Setting the
 * system property backend.data to a directory changes what the call returns, so one test rewrites
 * a copy of the stub files, then points at an empty directory and finally goes offline. After each
 * step it checks both the returned JSON and the rows DbHelper reads. The other test starts
 * DrawerActivity offline with nothing loaded and expects the no-connection dialog. tearDown clears
 * the property so one test's directory never reaches the next.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache follows the backend's hash, and falls back to SQLite offline or when the backend has nothing. */
@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

	private Context context;

	@Before
	public void setUp() {
		AppData.reset();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("backend.data");
	}

	@Test
	public void newHashRefetchesAndUpdatesRowsElseSqliteIsKept() throws Exception {
		// Loads the original data first, so SQLite holds three resorts and six events before the
		// files change.
		AppData.load(context);

		// The backend's data changes: resort 101 renamed, resort 103 and its events gone.
		Path changed = copyOfBackendData();
		Path stations_file = changed.resolve("stations@en.json");
		JSONObject stations = new JSONObject(new String(Files.readAllBytes(stations_file), StandardCharsets.UTF_8));
		JSONArray kept = new JSONArray();
		// Keeps every station but 103 and renames 101, so the new feed lists two resorts: Alpe
		// Corvo and Val Brisa Nord.
		for (int i = 0; i < stations.getJSONArray("Station").length(); i++) {
			JSONObject station = stations.getJSONArray("Station").getJSONObject(i);
			if (station.getString("id").equals("101"))
				station.put("name", "Val Brisa Nord");
			if (!station.getString("id").equals("103"))
				kept.put(station);
		}
		stations.put("Station", kept);
		Files.write(stations_file, stations.toString().getBytes(StandardCharsets.UTF_8));
		Path events_file = changed.resolve("events@en.json");
		JSONObject events = new JSONObject(new String(Files.readAllBytes(events_file), StandardCharsets.UTF_8));
		// Two event entries are removed by key; the six stored events minus these two give the
		// four checked below.
		events.getJSONObject("Data").remove("1005");
		events.getJSONObject("Data").remove("1006");
		Files.write(events_file, events.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("backend.data", changed.toString());

		DataManager data_manager = new DataManager(context);
		// With the changed files the call returns two stations, and the SQLite rows follow: Val
		// Brisa Nord replaces Val Brisa, and Montagnon is gone.
		assertEquals(2, data_manager.getJSONData(Jalveza.RESORTS_DATA, false, "en", -1).getJSONArray("Station").length());
		assertNotNull(data_manager.getJSONData(Jalveza.EVENTS_DATA, false, "en", -1));
		assertResortNames("Alpe Corvo", "Val Brisa Nord");
		DbHelper db = new DbHelper(context);
		assertEquals(4, db.getEvents("en", "", "", "").size());
		db.close();

		// The backend answers no hash: the stored data is kept.
		System.setProperty("backend.data", Files.createTempDirectory("empty").toString());
		assertEquals(2, data_manager.getJSONData(Jalveza.RESORTS_DATA, false, "en", -1).getJSONArray("Station").length());

		// Offline: SQLite only.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The property is cleared as well, so with no network the two rows can only come from
		// SQLite.
		System.clearProperty("backend.data");
		assertEquals(2, data_manager.getJSONData(Jalveza.RESORTS_DATA, false, "en", -1).getJSONArray("Station").length());
		assertResortNames("Alpe Corvo", "Val Brisa Nord");
	}

	@Test
	public void offlineWithNoDataShowsTheNoConnectionDialog() throws Exception {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The paused executor holds AsyncTask work until runAll, so the tasks run after setup has
		// finished; the looper is then idled so the dialog is shown.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);

		// Index 3 is passed under Home.INTENT_CATEG_INDEX; with no network and nothing loaded, the
		// latest dialog must carry STATION_NO_CONN.
		Intent intent = new Intent(context, DrawerActivity.class).putExtra(Home.INTENT_CATEG_INDEX, 3);
		Robolectric.buildActivity(DrawerActivity.class, intent).setup();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(context.getString(R.string.STATION_NO_CONN),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	/**
	 * Checks the count and the names in SORT_ALPHA order, opening and closing its own DbHelper.
	 */
	private void assertResortNames(String... names) {
		DbHelper db = new DbHelper(context);
		ArrayList<HashMap<String, String>> resorts = db.getResorts("en", Jalveza.SORT_ALPHA, "");
		db.close();
		assertEquals(names.length, resorts.size());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], resorts.get(i).get("name"));
	}

	/**
	 * Copies the plain files of stubs/backend/data into a fresh temporary directory so the test
	 * can edit them; subdirectories are skipped, and the stub files stay untouched.
	 */
	private static Path copyOfBackendData() throws Exception {
		Path source = Paths.get("stubs/backend/data");
		Path copy = Files.createTempDirectory("backend-data");
		try (Stream<Path> files = Files.list(source)) {
			// The cast lets a for-each walk the stream, and the try block closes the directory
			// listing.
			for (Path file : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(file))
					Files.copy(file, copy.resolve(file.getFileName()));
		}
		return copy;
	}
}
