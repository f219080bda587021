/*
 * Refreshes resort home-screen widgets. For each widget id it reads the resort stored for that
 * widget in the "widget_preferences" store, fetches that resort's details through DataManager,
 * reads name, snow level, facilities and weather code from the local DB and pushes them into the
 * widget layout. A widget whose fetch returns null or throws JSONException is left as it was.
 */
package com.jalveza;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResortWidget extends AppWidgetProvider {
	static final String LOG_TAG = "ResortWidget";
		
	int[] app_widget_ids;
		
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	app_widget_ids = appWidgetIds;
    	// One RemoteViews is reused for all widgets; each update overwrites all four views first,
    	// so no values carry over between widgets.
    	RemoteViews remote_views = new RemoteViews(context.getPackageName(), R.layout.widget);
    	DataManager data_manager = new DataManager(context);
    	String language_code;
    	JSONObject resort_details_json;
    	DbHelper db_helper;
    	HashMap<String, String> resort_info;
    	boolean is_weather_code_ok;
    	
    	SharedPreferences settings = context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE);
    	
		language_code = Language.get2LetterCode();

        // Performing update on all the widgets created
        for (int i = 0; i < appWidgetIds.length; i++) { 
            int app_widget_id = appWidgetIds[i];
            
            // Same key that ResortWidgetConfigure writes; a widget with no stored choice falls
            // back to resort id 0.
            int resort_id =  settings.getInt("resort_id_" + Integer.toString(app_widget_id), 0);
            
			try {
				resort_details_json = data_manager.getJSONData("resort_details_data", false, language_code, resort_id);
			
				if (resort_details_json != null) {
					// Get all the needed informations
					db_helper = new DbHelper(context);
					resort_info = db_helper.getResortInfo(language_code, resort_id);
					db_helper.close();

					remote_views.setTextViewText(R.id.name, resort_info.get("name"));
					remote_views.setTextViewText(R.id.snow_level, resort_info.get("snow_level"));
					remote_views.setTextViewText(R.id.facilities, resort_info.get("facilities"));

					String weather_code = resort_info.get("weather_code");

					// Check if we have an image associated with the resort weather code
					is_weather_code_ok = Jalveza.weather_mapping.containsKey(weather_code);
					if (is_weather_code_ok) {
						remote_views.setImageViewResource(R.id.weather, Jalveza.weather_mapping.get(weather_code));
					} else {
						remote_views.setImageViewResource(R.id.weather, android.R.color.transparent);
					}

					appWidgetManager.updateAppWidget(app_widget_id, remote_views);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }    
}
