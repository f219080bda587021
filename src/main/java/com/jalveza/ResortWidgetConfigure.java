/*
 * Lets the user pick the resort shown by a home-screen widget. onCreate reads the widget id and
 * starts DataLoading, which loads the resort list sorted by name. If no list can be loaded, it
 * shows the no-data alert and finishes with RESULT_CANCELED. A tap on a row stores the resort id
 * under "resort_id_" plus the widget id in "widget_preferences", draws the widget at once from
 * that row and finishes with RESULT_OK. ResortWidget reads the same key on later refreshes.
 */
package com.jalveza;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalveza.utils.AppStatus;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResortWidgetConfigure extends Activity {
	static final String LOG_TAG = "ResortWidgetConfigure";
		
	/**
	 * INVALID_APPWIDGET_ID when the intent has extras but no widget id; stays 0 when there are no
	 * extras at all.
	 */
	int app_widget_id;
	/**
	 * Static, so it is shared by all instances of this activity; onPreExecute resets it before
	 * each load.
	 */
	static ArrayList<HashMap<String, String>> resorts_list;
	DbHelper db_helper;
	DataManager data_manager;
	String language_code = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_resorts);

    	((TextView) findViewById(R.id.header_title)).setText(R.string.widget_choose_resort);
		
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	app_widget_id = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        new DataLoading().execute();
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();   	
    }
    
    private class DataLoading extends AsyncTask<String, Float, Integer> {
        protected void onPreExecute() {
        	Log.i(LOG_TAG, "START HTTP CLIENT");
        	language_code = Language.get2LetterCode();
        	
        	// Reset so that a null fetch result or a JSONException reaches onPostExecute as a null
        	// list.
        	resorts_list = null;
        }
        
        protected Integer doInBackground(String... urls) {
			JSONObject data_json;
			
			try {
				data_manager = new DataManager(ResortWidgetConfigure.this);
				
				// Get the JSON data
				data_json = data_manager.getJSONData("resorts_data", Jalveza.RESORTS_IS_DATA_LOADED, language_code, -1);
				if (data_json != null) {
					// Read the resorts from the local DB
					db_helper = new DbHelper(ResortWidgetConfigure.this);

					// Sorted by name in the DB query, and the helper is closed as soon as the list
					// is read.
					resorts_list = db_helper.getResorts(language_code, "name asc", "");
					db_helper.close();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 1;
        }
        
        protected void onPostExecute(Integer bytes) {   	
            if (resorts_list == null) {
            	 // No resort data available
            	 AppStatus.getInstance(ResortWidgetConfigure.this).showAlertDialog();
            	 
            	 // The result carries the widget id; a canceled result tells the widget host not
            	 // to keep the widget.
            	 Intent resultValue = new Intent();
				 resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, app_widget_id);
				 setResult(RESULT_CANCELED, resultValue);
				 finish();
            } else {
            	Log.i(LOG_TAG, "RESPONSE IS OK");
            	
            	// Adapter showing the resort names
            	SimpleAdapter list_adapter = new SimpleAdapter(ResortWidgetConfigure.this, resorts_list, R.layout.widget_resorts_row, new String[] {"name"}, new int[] {R.id.name}) {
					@Override
            		public View getView(int position, View convertView, ViewGroup parent) {
						return super.getView(position, convertView, parent);
					}
            	};
            	
            	ListView list_view = (ListView) findViewById(R.id.resorts_list_view);
            	list_view.setAdapter(list_adapter);
            	list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int index, long id) {			
						// The adapter wraps resorts_list itself, so the row index is also the list
						// index.
						int resort_id =  Integer.parseInt(resorts_list.get(index).get("resort_id"));
						
						SharedPreferences settings = getSharedPreferences("widget_preferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();

			        	// Store the resort chosen for this widget
						editor.putInt("resort_id_"+ Integer.toString(app_widget_id), resort_id);
						// commit writes synchronously, so the choice is stored before the activity
						// finishes and before any later ResortWidget.onUpdate reads it.
						editor.commit();
			        	
			            AppWidgetManager app_widget_manager = AppWidgetManager.getInstance(getBaseContext());
			            RemoteViews remote_views = new RemoteViews(getPackageName(), R.layout.widget);
			            					
						// Drawn straight from the row data with no fetch, using the same four
						// views that ResortWidget fills.
						remote_views.setTextViewText(R.id.name, resorts_list.get(index).get("name"));
						remote_views.setTextViewText(R.id.snow_level, resorts_list.get(index).get("snow_level"));
						remote_views.setTextViewText(R.id.facilities, resorts_list.get(index).get("facilities"));
						
						String weather_code = resorts_list.get(index).get("weather_code");
                        
                        // Check if we have an image associated with the resort weather code
                        boolean is_weather_code_ok = Jalveza.weather_mapping.containsKey(weather_code);
                        if (is_weather_code_ok) {
                        	remote_views.setImageViewResource(R.id.weather, Jalveza.weather_mapping.get(weather_code));
                        } else {
                        	remote_views.setImageViewResource(R.id.weather, android.R.color.transparent);
                        }
						
						app_widget_manager.updateAppWidget(app_widget_id, remote_views);

						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, app_widget_id);
						// RESULT_OK with the widget id tells the host that configuration is done
						// and the widget can be placed.
						setResult(RESULT_OK, resultValue);
						finish();
					}
            	});
            }
        }
    }
    
    /**
     * Orders maps by their "name" values with String.compareTo, which is case-sensitive, so "Beta"
     * sorts before "alpha".
     */
    class ListMapComparator implements Comparator {
    	public int compare(Object o1, Object o2) {
    		@SuppressWarnings("unchecked")
			Map<String, String> map1 = (Map<String, String>) o1;
    		@SuppressWarnings("unchecked")
			Map<String, String> map2 = (Map<String, String>) o2;
    		
    		return map1.get("name").compareTo(map2.get("name"));
    	}
    }
}
