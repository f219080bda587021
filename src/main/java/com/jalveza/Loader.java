/*
 * Runs the start-up screen: it starts crash reporting, the location listener and the image loader.
 * DataLoading then downloads resorts, activities, offers, highlights and events in that order,
 * each only when the previous one returned data, and records every success in a Jalveza flag. When
 * at least the resorts arrived, it opens Home and, on a separate thread, fetches each resort's
 * details before finishing itself. Otherwise it shows the connection alert. data_manager,
 * resorts_list and language_code are shared by the task and that thread.
 */
package com.jalveza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.LocationListener;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Loader extends Activity
{
	private static final int LOCATION_REQUEST = 600;
	private static final String[] LOCATION_PERMS = { android.Manifest.permission.ACCESS_FINE_LOCATION };

	// Data
	DataManager data_manager;
	DbHelper db_helper;
	ArrayList<HashMap<String, String>> resorts_list;
	/**
	 * Set only when the resorts dataset arrives, so a failure in a later dataset still leads on to
	 * Home.
	 */
	boolean is_data_loaded = false;
	String language_code = "";
	/**
	 * Ordering passed to every getResorts call.
	 */
	String sorting_criteria = "name asc";
	
	ProgressDialog progress_dialog;


	public static void configureImageLoader(Context context)
	{
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

		DisplayImageOptions.Builder builder_display = new DisplayImageOptions.Builder();
		builder_display.resetViewBeforeLoading(true);
		builder_display.cacheInMemory(true);
		builder_display.cacheOnDisc(true);
		builder.defaultDisplayImageOptions(builder_display.build());
		ImageLoaderConfiguration config = builder.build();
		ImageLoader.getInstance().init(config);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{	 
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.loader);

		LocationListener.getInstance(getApplicationContext()).start();
		configureImageLoader(getApplicationContext());
		
		new DataLoading().execute();
	}
   
	@Override 
	protected void onDestroy()
	{
		super.onDestroy();
		progress_dialog.dismiss();
	}
	private class DataLoading extends AsyncTask<String, Float, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			Log.i("Loader", "START HTTP CLIENT");
			progress_dialog = new ProgressDialog(Loader.this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage(getString(R.string.dialog_loading));
			progress_dialog.setCancelable(false);
			progress_dialog.show();

			is_data_loaded = false;	
			language_code = Language.get2LetterCode();
			// Created on the UI thread and reused by doInBackground and by the detail thread.
			data_manager = new DataManager(Loader.this);
		}

		@Override
		protected Integer doInBackground(String... urls)
		{
			try
			{
				// The second argument is the dataset's current loaded flag. The last argument is
				// -1 here, while the detail fetch below passes a resort id in that place.
				JSONObject resorts_json = data_manager.getJSONData("resorts_data", Jalveza.RESORTS_IS_DATA_LOADED, language_code, -1);
				if (resorts_json != null)
				{
					Log.i("Loader", "Resorts data loaded");
					Jalveza.RESORTS_IS_DATA_LOADED = true;
					is_data_loaded = true;
					db_helper = new DbHelper(Loader.this);
					resorts_list = db_helper.getResorts(language_code, sorting_criteria, "");
					db_helper.close();
					
					if (resorts_list != null)
					{
						// Nested checks: a null result stops every dataset after it, and a
						// JSONException anywhere ends the chain with whatever flags are already
						// set.
						Jalveza.RESORTS_NUMBER = resorts_list.size();
						
						JSONObject activities_json = data_manager.getJSONData("activities_data", Jalveza.ACTIVITIES_IS_DATA_LOADED, language_code, -1);
						if (activities_json != null)
						{
							Log.i("Loader", "Activities data loaded");
							Jalveza.ACTIVITIES_IS_DATA_LOADED = true;
							
							JSONObject offers_json = data_manager.getJSONData("offers_data", Jalveza.OFFERS_IS_DATA_LOADED, language_code, -1);
							if (offers_json != null)
							{
								Log.i("Loader", "Offers data loaded");
								Jalveza.OFFERS_IS_DATA_LOADED = true;
								
								JSONObject highlights_json = data_manager.getJSONData("highlights_data", Jalveza.HIGHLIGHTS_IS_DATA_LOADED, language_code, -1);
								if (highlights_json != null)
								{
									Log.i("Loader", "Highlights data loaded");
									Jalveza.HIGHLIGHTS_IS_DATA_LOADED = true;
									
									JSONObject events_json = data_manager.getJSONData("events_data", Jalveza.EVENTS_IS_DATA_LOADED, language_code, -1);
									if (events_json != null)
									{
										Log.i("Loader", "Events data loaded");
										Jalveza.EVENTS_IS_DATA_LOADED = true;								
									}																		
								}
							}
						}						
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			progress_dialog.dismiss();

			if (!is_data_loaded)
				AppStatus.getInstance(Loader.this).showAlertDialog();
			else
			{
				Log.i("Loader", "RESPONSE IS OK");
				
				// Load all resorts details here
				new Thread(new Runnable() {
					   public void run() {
						  // Reload the resorts list if needed
							if (resorts_list == null || resorts_list.size() == 0)
							{
								db_helper = new DbHelper(Loader.this);
								resorts_list = db_helper.getResorts(language_code, sorting_criteria, "");
								db_helper.close();
							}
								
							for (int i = 0; i < resorts_list.size(); i++)
							{		
								int resort_id = Integer.parseInt(resorts_list.get(i).get("resort_id"));
								
								// LOAD DETAILS
								try
								{
									// Each resort is fetched with false as the loaded flag. A
									// JSONException for one resort is logged, and the loop goes on
									// to the next.
									JSONObject resort_details_json = data_manager.getJSONData("resort_details_data", false, language_code, resort_id);
									if (resort_details_json != null)
									{
										Log.i("Loader", "RESORT ID " + resort_id + " HAS BEEN LOADED");
									}
									else
										Log.i("Resorts", "RESORT ID " + resort_id + " HAS NOT BEEN LOADED");	
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								
							}

						   // end of load detail
						   Loader.this.finish();
					   }
					 }).start();
			   
				Intent intent = new Intent(Loader.this, Home.class);
				startActivity(intent);
			}
		}
	}
}
