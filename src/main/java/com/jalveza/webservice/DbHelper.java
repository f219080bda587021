/*
 * Caches web-service data per language code in an SQLite database. The constructor opens one
 * writable handle through the nested open helper, which builds the schema and rebuilds it on a
 * schema version change. Raw JSON payloads go into the "_data" tables through addData, updateData
 * and getData, with a resort-keyed variant for per-resort details. addResorts, updateResorts,
 * addEvents and updateEvents parse service JSON into rows of the resorts and events tables, then
 * drop rows the payload no longer lists. The list queries return maps of display-ready strings,
 * and bookmarks are matched against resort rows in memory.
 */
package com.jalveza.webservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalveza.R;
import com.jalveza.utils.DateHelper;
import com.jalveza.utils.LocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbHelper {

	/**
	 * Tag used by the log calls in updateResorts, updateEvents and getEvents.
	 */
	private String LOG_TAG = "DbHelper";

	/**
	 * Raising this makes onUpgrade drop and recreate every table, so all cached data and bookmarks
	 * are lost.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Base name only; getDataBaseName appends the app versionCode and the device language to build
	 * the file name.
	 */
	private static final String DATABASE_NAME = "jalveza_winter";

	private Context context;
	/**
	 * The single handle that every method below uses; it is opened in the constructor and cannot
	 * be used after close().
	 */
	private SQLiteDatabase db;

	public DbHelper(Context context) {
		this.context = context;
		// getWritableDatabase opens or creates the file and runs onCreate or onUpgrade when
		// needed, so constructing this class does disk I/O.
		CustomSQLiteOpenHelper open_helper = new CustomSQLiteOpenHelper(
				this.context);
		if (open_helper != null)
			this.db = open_helper.getWritableDatabase();
	}

	/********************************************
	 * Database Helper
	 ********************************************/
	public void close() {
		// Closes the shared handle; a new DbHelper is needed to access the database again.
		this.db.close();
	}

	public boolean isOpen() {
		return this.db.isOpen();
	}

	/**
	 * Callers use the Android order: beginTransaction, the writes, setTransactionSuccessful, then
	 * endTransaction. If setTransactionSuccessful is skipped, endTransaction rolls the writes
	 * back.
	 */
	public void beginTransaction() {
		this.db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		this.db.setTransactionSuccessful();
	}

	public void endTransaction() {
		this.db.endTransaction();
	}

	/**
	 * Owns the schema; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
	 * stored version is lower than DATABASE_VERSION.
	 */
	private static class CustomSQLiteOpenHelper extends SQLiteOpenHelper {
		CustomSQLiteOpenHelper(Context context) {
			// The file name comes from getDataBaseName, so each app version and device language
			// gets its own database file; no cursor factory is used.
			super(context, getDataBaseName(context), null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No table has a unique constraint on language_code or resort_id, so calling the add
			// methods twice stores duplicates, and the single-row readers return only the first
			// match.
			db.execSQL("CREATE TABLE resorts_data (id INTEGER PRIMARY KEY, language_code TEXT, json TEXT)");
			db.execSQL("CREATE TABLE resorts (id INTEGER PRIMARY KEY, resort_id INTEGER, language_code TEXT, name TEXT, latitude REAL, longitude REAL, altitude INTEGER, altitude_unit TEXT, snow_level INTEGER, snow_level_unit TEXT, snow_fall INTEGER, facilities_open INTEGER, facilities_total INTEGER, price REAL, price_unit TEXT, weather_code INTEGER, webcam TEXT, updated TEXT, infoLink TEXT)");
			db.execSQL("CREATE TABLE resort_details_data (id INTEGER PRIMARY KEY, resort_id INTEGER, language_code TEXT, json TEXT)");
			db.execSQL("CREATE TABLE activities_data (id INTEGER PRIMARY KEY, language_code TEXT, json TEXT)");
			db.execSQL("CREATE TABLE highlights_data (id INTEGER PRIMARY KEY, language_code TEXT, json TEXT)");
			db.execSQL("CREATE TABLE offers_data (id INTEGER PRIMARY KEY, language_code TEXT, json TEXT)");
			db.execSQL("CREATE TABLE events_data (id INTEGER PRIMARY KEY, language_code TEXT, json TEXT)");
			db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, event_id INTEGER, language_code TEXT, resort_id INTEGER, name TEXT, description TEXT, date_start TEXT, date_end TEXT)");
			db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, resort_id INTEGER, language_code TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is no migration: each table is dropped, including the user's bookmarks, before
			// onCreate rebuilds the schema.
			db.execSQL("DROP TABLE IF EXISTS resorts_data");
			db.execSQL("DROP TABLE IF EXISTS resorts");
			db.execSQL("DROP TABLE IF EXISTS resort_details_data");
			db.execSQL("DROP TABLE IF EXISTS activities_data");
			db.execSQL("DROP TABLE IF EXISTS highlights_data");
			db.execSQL("DROP TABLE IF EXISTS offers_data");
			db.execSQL("DROP TABLE IF EXISTS events_data");
			db.execSQL("DROP TABLE IF EXISTS events");
			db.execSQL("DROP TABLE IF EXISTS bookmarks");
			onCreate(db);
		}
	}

	/********************************************
	 * Database Helper specific functions
	 ********************************************/
	public long addData(String table_name, String language_code, String json) {
		// Always inserts a new row without checking for an existing one, so callers check getData
		// and use updateData when a row exists. Returns the new row id, or -1 on failure.
		ContentValues content_values = new ContentValues();
		content_values.put("language_code", language_code);
		content_values.put("json", json);
		long result = db.insert(table_name, null, content_values);
		return result;
	}

	/**
	 * Replaces the json of every row with this language and returns the number of rows changed,
	 * which is 0 when none exists yet.
	 */
	public long updateData(String table_name, String language_code, String json) {
		ContentValues content_values = new ContentValues();
		content_values.put("json", json);
		String where = "language_code=?";
		long result = db.update(table_name, content_values, where, new String[] { language_code });
		return result;
	}

	/**
	 * Returns a map with the single key "json" for the first row of the language, or null when
	 * there is none, so callers can tell missing data from stored data.
	 */
	public HashMap<String, String> getData(String table_name, String language_code) {
		String where = "language_code=?";
		Cursor cursor = db.query(table_name,
				new String[] { "json" }, where, new String[] { language_code }, null, null, null);
		HashMap<String, String> result = null;
		if (cursor.moveToFirst()) {
			result = new HashMap<String, String>();
			result.put("json", cursor.getString(0));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	/********************************************
	 * Resort specific functions
	 ********************************************/
	public long addData(String table_name, String language_code, String json, int resort_id) {
		// Same as the two-argument addData, but also stores resort_id so one table can hold a
		// payload per resort and language.
		ContentValues content_values = new ContentValues();
		content_values.put("resort_id", resort_id);
		content_values.put("language_code", language_code);
		content_values.put("json", json);
		long result = db.insert(table_name, null, content_values);
		return result;
	}

	public long updateData(String table_name, String language_code, String json, int resort_id) {
		ContentValues content_values = new ContentValues();
		content_values.put("json", json);
		String where = "language_code=? AND resort_id=?";
		// resort_id is passed as text because selection arguments are strings; SQLite's numeric
		// affinity on the INTEGER column still makes the comparison match.
		long result = db.update(table_name, content_values, where, new String[] { language_code, String.valueOf(resort_id) });
		return result;
	}

	/**
	 * Per-resort reader: returns null when there is no row for this language and resort pair,
	 * otherwise a map holding only "json".
	 */
	public HashMap<String, String> getData(String table_name, String language_code, int resort_id) {
		String where = "language_code=? AND resort_id=?";
		Cursor cursor = db.query(table_name,
				new String[] { "json" }, where, new String[] { language_code, String.valueOf(resort_id) }, null, null, null);
		HashMap<String, String> result = null;
		if (cursor.moveToFirst()) {
			result = new HashMap<String, String>();
			result.put("json", cursor.getString(0));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	/********************************************
	 * Resorts specific functions
	 ********************************************/
	public long addResorts(String language_code, String data_json) {
		// Stays -1 unless the row for the last array element is inserted. With three stations,
		// only a successful insert at i == 2 sets it to 1. An empty Station array also returns -1.
		long resorts_added = -1;
		try {
			JSONObject resorts_json = new JSONObject(data_json);
			JSONArray resorts_json_array = resorts_json
					.getJSONArray("Station");
			for (int i = 0; i < resorts_json_array.length(); ++i) {
				// Each element is read as a string and parsed again into its own JSONObject.
				JSONObject resort_json = new JSONObject(
						resorts_json_array.getString(i));

				ContentValues content_values = new ContentValues();

				// Get content_values from resort_json
				content_values = getResortValuesFromJSON(language_code,
						resort_json);
				// A station that fails conversion stops the whole import. Rows inserted before it
				// stay in the table unless the caller rolls back a transaction.
				if (content_values == null)
					return resorts_added;
				long inserted = db.insert("resorts", null, content_values);
				if (inserted == -1)
					return resorts_added;
				else if (i == (resorts_json_array.length() - 1))
					resorts_added = 1;
			}
		} catch (Exception e) {
			// A missing Station key or malformed JSON lands here, and the method returns the
			// current result, -1.
			e.printStackTrace();
		}
		return resorts_added;
	}

	public long updateResorts(String language_code, String data_json) {
		long resorts_updated = -1;
		try {
			// Get List of resort IDs in the DB
			Cursor cursor = db.query("resorts",
					new String[] { "resort_id" }, "language_code=?",
					new String[] { language_code }, null, null, null);

			// The existing ids are read before any write, so the deletion pass compares the table
			// as it was against the new payload.
			List<Integer> db_resort_ids = new ArrayList<Integer>();
			if (cursor.moveToFirst()) {
				do {
					db_resort_ids.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// Get JSON objects and write any modification to the DB
			List<Integer> json_resort_ids = new ArrayList<Integer>();
			JSONObject resorts_json = new JSONObject(data_json);
			JSONArray resorts_json_array = resorts_json
					.getJSONArray("Station");
			for (int i = 0; i < resorts_json_array.length(); ++i) {
				JSONObject resort_json = new JSONObject(
						resorts_json_array.getString(i));

				ContentValues content_values = new ContentValues();

				// Get content_values from resort_json
				content_values = getResortValuesFromJSON(language_code,
						resort_json);
				// On break, this resort's id and the ids of all later elements are not recorded,
				// so the deletion pass below deletes nothing. An exception skips the deletion pass
				// entirely.
				if (content_values == null)
					break;
				// Each id is recorded before its insert or update, so the deletion pass keeps the
				// stations that were processed.
				int resort_id = resort_json.getInt("id");
				json_resort_ids.add(resort_id);

				// A station counts as stored when getResortName finds a row with a name. Otherwise
				// it is inserted; if found, its row is updated in place.
				if (getResortName(language_code, resort_id) == null) {
					long inserted = db.insert("resorts", null,
							content_values);
					if (inserted == -1)
						break;
				} else {
					String where = "language_code=? AND resort_id=?";
					long updated = db.update("resorts",
							content_values, where, new String[] { language_code, String.valueOf(resort_id) });
					if (updated == -1)
						break;
				}

				// Set to 1 only when processing reaches the last array element without breaking.
				if (i == (resorts_json_array.length() - 1))
					resorts_updated = 1;
			}

			// Delete any resort IDs in the DB but not in the JSON
			for (int db_resort_id : db_resort_ids) {
				boolean db_id_is_in_json = false;
				for (int json_resort_id : json_resort_ids) {
					if (db_resort_id == json_resort_id) {
						db_id_is_in_json = true;
						break;
					}
				}
				// Rows are deleted only when an id was recorded for every array element. For
				// example, with five stations and a stop after two ids were recorded, 2 != 5, so
				// no row is deleted.
				if (!db_id_is_in_json && json_resort_ids.size() == resorts_json_array.length()) {
					Log.i(LOG_TAG, "Resort ID " + db_resort_id + " IS BEING REMOVED FROM THE DB");
					String where = "language_code=? AND resort_id=?";
					db.delete("resorts", where, new String[] { language_code, String.valueOf(db_resort_id) });
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resorts_updated;
	}

	/**
	 * sorting_criteria is passed as the ORDER BY clause, and null leaves the order unspecified.
	 * The keyword is wrapped in % for a substring LIKE, so an empty keyword matches every resort
	 * of the language, and % or _ in the keyword act as wildcards.
	 */
	public ArrayList<HashMap<String, String>> getResorts(String language_code, String sorting_criteria, String search_keyword) {

		ArrayList<HashMap<String, String>> resorts_list = new ArrayList<HashMap<String, String>>();
		String where = "language_code=? AND name like ?";
		String[] where_args = new String[] { language_code, "%" + search_keyword + "%" };
		Log.i("Station Filtre","Name : " + where);
		Cursor cursor = db.query("resorts",
				new String[] {
			"resort_id", "name", "latitude", "longitude",
			"altitude", "altitude_unit", "snow_level", "snow_level_unit",
			"facilities_open", "facilities_total", "price", "price_unit",
			"weather_code", "webcam"
		}, where, where_args, null, null, sorting_criteria);

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("resort_id", cursor.getString(0));
				temp.put("name", cursor.getString(1));
				temp.put("latitude", cursor.getString(2));
				temp.put("longitude", cursor.getString(3));
				// Altitude, snow level, facilities and price are built as display text (value plus
				// unit, or open/total) with localized labels, not as numbers.
				temp.put("altitude", cursor.getString(4) + " " + cursor.getString(5));
				temp.put("snow_level", context.getString(R.string.cell_snow_list) + " : " + cursor.getString(6) + " " + cursor.getString(7));
				temp.put("facilities", context.getString(R.string.cell_open)+ " : "+  cursor.getString(8) + "/" + cursor.getString(9));
				temp.put("price", context.getString(R.string.cell_price)+ " : "+  cursor.getString(10) + " " + cursor.getString(11));
				temp.put("weather_code", cursor.getString(12));
			temp.put("webcam", cursor.getString(13));
			// "dist" holds the raw distanceToActualPosition value divided by 1000, while
			// "distance" is formatted by getDistance. Both parse the latitude and longitude
			// columns, so each row needs numeric coordinates.
			temp.put("dist",String.valueOf((LocationListener.getInstance(context).distanceToActualPosition(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3))))/1000));
			temp.put("distance", getDistance(Double.parseDouble(cursor.getString(2)),  Double.parseDouble(cursor.getString(3))));
			resorts_list.add(temp);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return resorts_list;
	}
	
	// Distance in km, rounded down to one decimal
	private String getDistance(Double lat, Double lon){
		
		// Worked example: a distance of 12345 divided by 100 is 123.45, which the int cast
		// truncates to 123. Dividing by 10.0f gives 12.3, returned as "12.3 km".
		int distanceInt =(int) ((LocationListener.getInstance(context).distanceToActualPosition(lat, lon))/100);
		float distance = distanceInt/10.0f;
		return String.valueOf(distance) + " km";
	}

	/**
	 * Returns the name of the first matching resort, or null when none exists; updateResorts uses
	 * this as its existence test.
	 */
	public String getResortName(String language_code, int resort_id) {
		String where = "language_code=? AND resort_id=?";
		Cursor cursor = db.query("resorts",
				new String[] { "name" }, where, new String[] { language_code, String.valueOf(resort_id) }, null, null, null);
		String result = null;
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Unlike getData, this returns an empty map rather than null when the resort is not found, so
	 * callers must check for keys.
	 */
	public HashMap<String, String> getResortInfo(String language_code, int resort_id) {
		String where = "language_code=? AND resort_id=?";
		Cursor cursor = db.query("resorts",
				new String[] { "name", "snow_level", "snow_level_unit", "snow_fall", "facilities_open", "facilities_total", "weather_code", "updated", "infoLink" }, where, new String[] { language_code, String.valueOf(resort_id) }, null, null, null);
		HashMap<String, String> result = new HashMap<String, String>();
		if (cursor.moveToFirst()) {
			result.put("name", cursor.getString(0));
			result.put("snow_level", cursor.getString(1) + " " + cursor.getString(2));
			result.put("snow_fall", cursor.getString(3));
			result.put("facilities", cursor.getString(4) + "/" + cursor.getString(5));
			result.put("weather_code", cursor.getString(6));
			result.put("updated", cursor.getString(7));
			result.put("infoLink", cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Data is read by position. Index 0 is the webcam, 1 the total facilities, 2 the price, 3 the
	 * altitude, 4 the weather code, 5 the snow level and 6 the open facilities. Reordering the
	 * array on the service side breaks this mapping. Any missing key or index, other than the
	 * DataNew array, makes the method return null.
	 */
	private ContentValues getResortValuesFromJSON(String language_code,
			JSONObject resort_json) {
		try {
			// Values are stored as strings; SQLite's INTEGER and REAL affinity converts numeric
			// text into numbers in the typed columns.
			ContentValues content_values = new ContentValues();

			// Get the details from FIXED JSON fields
			content_values.put("language_code", language_code);
			// Any missing fixed key makes getString throw, which ends in the catch and a null
			// result.
			content_values.put("resort_id", resort_json.getString("id"));
			content_values.put("name", resort_json.getString("name"));
			content_values.put("longitude", resort_json.getString("long"));
			content_values.put("latitude", resort_json.getString("lat"));
			content_values.put("infoLink", resort_json.getString("infoLink"));
			content_values.put("updated", resort_json.getString("updated"));

			// Get the details from Data
			JSONArray resort_data_array = resort_json.getJSONArray("Data");

			JSONObject webcam_json = new JSONObject(
					resort_data_array.getString(0));
			content_values.put("webcam", webcam_json.getString("value"));

			JSONObject facilities_total_json = new JSONObject(
					resort_data_array.getString(1));
			content_values.put("facilities_total",
					facilities_total_json.getString("value"));

			JSONObject price_json = new JSONObject(
					resort_data_array.getString(2));
			content_values.put("price", price_json.getString("value"));
			content_values.put("price_unit", price_json.getString("unity"));

			JSONObject altitude_json = new JSONObject(
					resort_data_array.getString(3));
			content_values.put("altitude", altitude_json.getString("value"));
			content_values.put("altitude_unit",
					altitude_json.getString("unity"));

			JSONObject weather_code_json = new JSONObject(
					resort_data_array.getString(4));
			content_values.put("weather_code",
					weather_code_json.getString("code"));

			// Get the details from DataNew
			JSONArray resort_dataNew_array = resort_json
					.optJSONArray("DataNew");
			// DataNew's first element takes precedence for the snow level; only when DataNew is
			// absent is the snow level read from Data index 5.
			if (resort_dataNew_array != null) {
				JSONObject snowLevel_json = new JSONObject(
						resort_dataNew_array.getString(0));
				content_values.put("snow_level",
						snowLevel_json.getString("value"));
				content_values.put("snow_level_unit",
						snowLevel_json.getString("unity"));
			} else {
				JSONObject snow_level_json = new JSONObject(
						resort_data_array.getString(5));
				content_values.put("snow_level",
						snow_level_json.getString("value"));
				content_values.put("snow_level_unit",
						snow_level_json.getString("unity"));
			}

			// The open-facilities count is read only when Data has exactly seven elements. For
			// example, a six-element Data array stores an empty string instead.
			if (resort_data_array.length() == 7) {
				JSONObject facilities_open_json = new JSONObject(
						resort_data_array.getString(6));
				content_values.put("facilities_open",
						facilities_open_json.getString("value"));
			} else
				content_values.put("facilities_open", "");

			return content_values;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/********************************************
	 * Events specific functions
	 ********************************************/
	public long addEvents(String language_code, String data_json) {
		// Starts at 1 and becomes -1 on any failed conversion or insert, but unlike addResorts, it
		// keeps processing the remaining events. An empty Data object returns 1.
		long events_added = 1;
		try {
			JSONObject events_json = new JSONObject(data_json);
			JSONObject events_json_object = events_json.getJSONObject("Data");
			// Each key of the Data object is an event id mapping to that event's object; key
			// iteration order is not specified.
			Iterator<String> events_json_iterator = events_json_object.keys();
			while (events_json_iterator.hasNext()) {
				String event_id = events_json_iterator.next();
				JSONObject event_json_object = events_json_object
						.getJSONObject(event_id);

				ContentValues content_values = new ContentValues();

				// Get content_values from event_json_object
				content_values = getEventValuesFromJSON(event_id,
						language_code, event_json_object);
				if (content_values == null) {
					events_added = -1;
					continue;
				}

				if (db.insert("events", null, content_values) == -1)
					events_added = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return events_added;
	}

	public long updateEvents(String language_code, String data_json) {
		// Follows the same 1-until-failure rule as addEvents.
		long events_updated = 1;
		try {
			// Get List of event IDs in the DB
			Cursor cursor = db.query("events",
					new String[] { "event_id" }, "language_code=?",
					new String[] { language_code }, null, null, null);

			// The existing event ids are captured before writing, so the deletion pass compares
			// against the table as it was.
			List<Integer> db_event_ids = new ArrayList<Integer>();
			if (cursor.moveToFirst()) {
				do {
					db_event_ids.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// Get JSON objects and write any modification to the DB
			List<Integer> json_event_ids = new ArrayList<Integer>();
			JSONObject events_json = new JSONObject(data_json);
			JSONObject events_json_object = events_json.getJSONObject("Data");
			Iterator<String> events_json_iterator = events_json_object.keys();
			while (events_json_iterator.hasNext()) {
				String event_id = events_json_iterator.next();
				// The id is recorded before conversion, so an event whose conversion fails keeps
				// its old row instead of being deleted. A non-numeric key throws here, and the
				// catch then skips all remaining events and the deletion pass.
				json_event_ids.add(Integer.parseInt(event_id));
				JSONObject event_json_object = events_json_object
						.getJSONObject(event_id);

				ContentValues content_values = new ContentValues();

				// Get content_values from event_json_object
				content_values = getEventValuesFromJSON(event_id,
						language_code, event_json_object);
				if (content_values == null) {
					events_updated = -1;
					continue;
				}

				// An event with an existing row for this language is updated in place; otherwise
				// it is inserted.
				if (!eventExists(language_code, event_id)) {
					if (db.insert("events", null, content_values) == -1)
						events_updated = -1;
				} else {
					String where = "language_code=? AND event_id=?";
					long updated = db.update("events",
							content_values, where, new String[] { language_code, event_id });
					if (updated == -1)
						events_updated = -1;
				}
			}

			// Delete any event IDs in the DB but not in the JSON
			for (int db_event_id : db_event_ids) {
				boolean db_id_is_in_json = false;
				for (int json_event_id : json_event_ids) {
					if (db_event_id == json_event_id) {
						db_id_is_in_json = true;
						break;
					}
				}
				if (!db_id_is_in_json) {
					Log.i(LOG_TAG, "Resort ID " + db_event_id + " IS BEING REMOVED FROM THE DB");
					String where = "language_code=? AND event_id=?";
					db.delete("events", where, new String[] { language_code, String.valueOf(db_event_id) });
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return events_updated;
	}

	/**
	 * An empty date_start or date_end leaves out that bound. For example, date_start "" and a
	 * non-empty date_end give "language_code=? AND date_end <= ? AND name like ?". The dates are
	 * compared as text, which orders correctly because they are stored as yyyy-MM-dd.
	 */
	public ArrayList<HashMap<String, String>> getEvents(String language_code, String search_keyword, String date_start, String date_end) {
		ArrayList<HashMap<String, String>> events_list = new ArrayList<HashMap<String, String>>();
		String where = "language_code=? "
		+ (date_start.equals("") ? "" : "AND date_start >= ? ")
				+ (date_end.equals("") ? "" : "AND date_end <= ? ")
				+ "AND name like ?";
		// The arguments are appended in the same order as the placeholders above, so both
		// conditionals must stay in step.
		List<String> where_args = new ArrayList<String>();
		where_args.add(language_code);
		if (!date_start.equals(""))
			where_args.add(date_start);
		if (!date_end.equals(""))
			where_args.add(date_end);
		where_args.add("%" + search_keyword + "%");
		Log.i(LOG_TAG, "WHERE " + where);
		// No ORDER BY is given, so the order of the returned events is unspecified.
		Cursor cursor = db.query("events",
				new String[] { 
				"resort_id", "name", "description", "date_start", "date_end" 
		}, where, where_args.toArray(new String[where_args.size()]), null, null, null);
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("resort_id", cursor.getString(0));
				temp.put("name", cursor.getString(1));
				temp.put("description", cursor.getString(2));
				temp.put("date_start", cursor.getString(3));
				temp.put("date_end", cursor.getString(4));
				events_list.add(temp);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return events_list;
	}

	private ContentValues getEventValuesFromJSON(String event_id,
			String language_code, JSONObject event_json) {
		try {
			ContentValues content_values = new ContentValues();

			// Get the details from FIXED JSON fields
			content_values.put("event_id", event_id);
			content_values.put("language_code", language_code);
			content_values.put("resort_id", event_json.getString("resortId"));
			content_values.put("name", event_json.getString("title"));
			content_values.put("description",
					event_json.getString("description"));
			// changeDateFormat is called with source pattern "dd.M.yyyy" and target pattern
			// "yyyy-MM-dd", the form that getEvents compares as text.
			content_values.put(
					"date_start",
					DateHelper.changeDateFormat(event_json.getString("dateFrom"),
							"dd.M.yyyy", "yyyy-MM-dd"));
			// An empty dateTo falls back to dateFrom, so a one-day event gets date_end equal to
			// date_start and still passes a date_end bound.
			content_values
			.put("date_end",
					DateHelper.changeDateFormat((event_json.getString("dateTo").equals("") ? event_json
							.getString("dateFrom") : event_json
							.getString("dateTo")), "dd.M.yyyy",
							"yyyy-MM-dd"));

			return content_values;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks up the primary key of any row with this language and event id; the id is passed as
	 * text like the other selection arguments.
	 */
	public boolean eventExists(String language_code, String event_id) {
		String where = "language_code=? AND event_id=?";
		Cursor cursor = db.query("events",
				new String[] { "id" }, where, new String[] { language_code, event_id }, null, null, null);
		String result = null;
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// The primary key is never null, so any non-null result means the event row exists.
		return result != null;
	}

	/********************************************
	 * Bookmarks specific functions
	 ********************************************/
	public long addResortToBookmarks(String language_code, int resort_id) {
		// Does not check for an existing bookmark, so calling it twice stores two rows. Callers
		// check isResortABookmark first; removeResortFromBookmarks deletes every matching row
		// anyway.
		ContentValues content_values = new ContentValues();
		content_values.put("language_code", language_code);
		content_values.put("resort_id", resort_id);
		long result = db.insert("bookmarks", null, content_values);
		return result;
	}

	public long removeResortFromBookmarks(String language_code, int resort_id) {
		String where = "language_code=? AND resort_id=?";
		// Returns the number of rows deleted, which is 0 when the resort was not bookmarked.
		long result = db.delete("bookmarks", where, new String[] { language_code, String.valueOf(resort_id) });
		return result;
	}

	public boolean isResortABookmark(String language_code, int resort_id) {
		String where = "language_code=? AND resort_id=?";
		// A bookmark exists when at least one row matches both the language and the resort id.
		Cursor cursor = db.query("bookmarks",
				new String[] { "resort_id" }, where, new String[] { language_code, String.valueOf(resort_id) }, null, null, null);
		String result = null;
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result != null;
	}

	// Return the bookmarked resorts, sorted by name
	public ArrayList<HashMap<String, String>> getBookmarkedResorts(String language_code) {
		ArrayList<HashMap<String, String>> resorts_list = new ArrayList<HashMap<String, String>>();

		// Used as a set: each bookmarked resort_id is both key and value, so duplicate bookmark
		// rows collapse into one entry.
		HashMap<String, String> bookmarks_indexes_list = new HashMap<String, String>();
		String where = "language_code=?";
		Cursor cursor = db.query("bookmarks",
				new String[] { "resort_id" }, where, new String[] { language_code }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				bookmarks_indexes_list.put(cursor.getString(0),
						cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (bookmarks_indexes_list != null) {
			where = "language_code=?";
			// All resorts of the language are fetched in name order and filtered in memory. The
			// output is therefore sorted by name, and bookmarks with no resort row are left out.
			cursor = db.query("resorts", new String[] { "resort_id", "name",
					"latitude", "longitude", "altitude", "altitude_unit",
					"snow_level", "snow_level_unit", "facilities_open",
					"facilities_total", "price", "price_unit", "weather_code",
					"webcam" }, where, new String[] { language_code }, null, null, "name asc");
			if (cursor.moveToFirst()) {
				do {
					String resort_id = cursor.getString(0);
					// Both queries read resort_id with getString, so the keys are the same decimal
					// text and the lookup matches.
					if (bookmarks_indexes_list.containsKey(resort_id)) {
						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("resort_id", resort_id);
						temp.put("name", cursor.getString(1));
						temp.put("latitude", cursor.getString(2));
						temp.put("longitude", cursor.getString(3));
						temp.put("altitude",
								cursor.getString(4) + " " + cursor.getString(5));
						temp.put("snow_level", 
								context.getString(R.string.cell_snow_list) + " : " +  cursor.getString(6) + " "  + cursor.getString(7));
						
						temp.put("facilities", 
								context.getString(R.string.cell_open)+ " : " + cursor.getString(8) + "/" + cursor.getString(9));
						// Unlike getResorts, price carries no localized label here, and the maps
						// contain no distance keys.
						temp.put("price", cursor.getString(10) + " " + cursor.getString(11));
						temp.put("weather_code", cursor.getString(12));
						temp.put("webcam", cursor.getString(13));
						resorts_list.add(temp);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return resorts_list;
	}

	/********************************************
	 * Shared Functions
	 ********************************************/
	private static String getDataBaseName(Context context) {
		// The file name adds the app versionCode and the device language. For example, versionCode
		// 12 and language "fr" give "jalveza_winter12fr". Each install version and each system
		// language therefore opens a separate database, with its own cache and bookmarks. If the
		// package lookup fails, the bare name is used.
		String DBVersion = DATABASE_NAME;
		try {
			// Only versionCode is used from the package info; a lookup failure leaves DBVersion at
			// the base name.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			DBVersion = DATABASE_NAME+String.valueOf(pInfo.versionCode)+Locale.getDefault().getLanguage();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("DataBaseName : ", DBVersion);

		return DBVersion;
	}
}
