/*
 * Holds app-wide constants and mutable static state that the screens read directly. This includes
 * string keys, sort clauses made of a column name and a direction, and analytics identifiers and
 * event labels. It also provides a map from weather code strings to drawable resources, which the
 * resort list uses to choose a row's weather icon.
 */
package com.jalveza;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class Jalveza extends Application {

	public static final String EVENTS = "events";
	public static final String RESORTS = "resorts";
	public static final String BOOKMARKS = "bookmarks";
	public static final String OFFERS_DATA = "offers_data";
	public static final String RESORTS_DATA = "resorts_data";
	public static final String EVENTS_DATA = "events_data";
	public static final String HIGHLIGHTS_DATA = "highlights_data";
	public static final String ACTIVITIES_DATA = "activities_data";
	public static final String RESORT_DETAILS_DATA = "resort_details_data";

	public static final String WIDGET_PREFERENCES = "widget_preferences";
	
	/**
	 * Each sort value is passed as-is to DbHelper.getResorts. Resorts also compares its
	 * sorting_criteria field against SORT_KM with ==, so callers must assign these constant
	 * instances rather than equal strings built elsewhere.
	 */
	public static final String SORT_ALPHA = "name asc";
	public static final String SORT_KM = "longitude asc";
	public static final String SORT_PRICE = "price asc";
	public static final String SORT_WEATHER = "weather_code asc";
	public static final String SORT_SNOW = "snow_level desc";

	/**
	 * Public mutable statics visible to any code in the process; nothing in this class resets
	 * them.
	 */
	public static boolean RESORTS_IS_DATA_LOADED = false;
	public static boolean ACTIVITIES_IS_DATA_LOADED = false;
	public static boolean HIGHLIGHTS_IS_DATA_LOADED = false;
	public static boolean OFFERS_IS_DATA_LOADED = false;
	public static boolean EVENTS_IS_DATA_LOADED = false;
	public static int RESORTS_NUMBER = 0;

	/**
	 * Resorts and SocialMedia pass this value to GoogleAnalytics.getTracker to obtain their
	 * tracker.
	 */
	public static final String GA_UA_NUMBER = "UA-XXXXXXXX-X";

	//TAG
	public static final String GA_TAG 		 	= "JalvezaHiver-android";
	public static final String GA_TAG_ROUTE 	= "Itinerary";
	public static final String GA_TAG_CALL 		= "Callo";
	public static final String GA_TAG_ADD_FAV 	= "Set favoris";
	public static final String GA_TAG_REMOVE_FAVE 	= "Remove favoris";
	public static final String GA_TAG_RESORT 	= "Station";
	public static final String GA_TAG_SHARE 	= "Share";
	public static final String GA_TAG_CALENDAR 	= "Calendar";

	//Facebook
	public static final String FB_APP_ID = "YOUR_FB_APP_ID";
	public static final String FB_POST_PICTURE_URL = "http://www.appmaker.example/iphone/winterapp/icone-512.png";

	//Map of meteo vs drawable.
	static Map<String, Integer> weather_mapping = new HashMap<String, Integer>() {

		// Needed because the anonymous HashMap subclass below inherits Serializable.
		private static final long serialVersionUID = -6862556837101437028L;
		{
			// The instance initializer fills the map when the class loads. Keys are strings, so
			// lookups must use the code's text: "605" maps to the foggy icon. Resorts checks
			// containsKey first and falls back to a transparent background for any other code,
			// including null.
			put("601", R.drawable.resorts_weather_sunny);
			put("602", R.drawable.resorts_weather_partly_cloudy);
			put("603", R.drawable.resorts_weather_cloudy);
			put("604", R.drawable.resorts_weather_overcast);
			put("605", R.drawable.resorts_weather_foggy);
			put("606", R.drawable.resorts_weather_snowing);
			put("607", R.drawable.resorts_weather_snow_storm);
			put("608", R.drawable.resorts_weather_rain_snow);
			put("609", R.drawable.resorts_weather_rain);
			put("610", R.drawable.resorts_weather_thunderstorm);
		}
	};
}
