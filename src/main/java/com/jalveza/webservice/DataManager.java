package com.jalveza.webservice;

import android.content.Context;
import android.util.Log;

import com.jalveza.utils.AppStatus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	
	// Web Service parameters
	private WebService web_service;
	
	// Database parameters
	private DbHelper db_helper;
	
	// Debug mode
	private boolean debug_mode = false;
	
	// Log
	String LOG_TAG = "DataManager";
	
	private Context context;
	
	public DataManager(Context context) {
		this.context = context; 
	}
	
	/*
	 * Returns the data as JSON, from the database or from the web service
	 * (null if no valid data is available).
	 */

	public JSONObject getJSONData(String data_name, boolean is_data_loaded, String language_code, int resort_id) throws JSONException{

		JSONObject data_json;
		
		// Instantiate Database
		db_helper = new DbHelper(context);
		
		// Instantiate Web Service
		web_service = new WebService();
		
		// Check if Internet connection is on
		boolean is_internet_on = AppStatus.getInstance(this.context).isOnline(this.context);

		// Variable for Data from Database convert in JSON
		data_json = new JSONObject();
		
		if (!is_data_loaded && is_internet_on) {
			Log.i(LOG_TAG, "INTERNET CONNECTION ON");
			Log.i(LOG_TAG, "DATA HAS NEVER BEEN LOADED BEFORE");
			// Get data from Database
			HashMap<String,String> data_DB = new HashMap<String,String>();
			if (resort_id == -1) {
				data_DB = db_helper.getData(data_name, language_code);
			} else {
				data_DB = db_helper.getData(data_name, language_code, resort_id);
			}
			// data_DB == null: No data found
			if (data_DB == null) {
				Log.i(LOG_TAG, "DATABASE IS EMPTY");
				// Try to get Data from Web Service (Convert to JSON object if succes)
				String data_WS;
				if (resort_id == -1) {
					data_WS = web_service.getData(data_name, language_code, debug_mode);
				} else {
					data_WS = web_service.getData(data_name, language_code, debug_mode, resort_id);
				}
				if (data_WS == null) {
					Log.i(LOG_TAG, "No Data");
					data_json = null;
				} else {
					// Add Data to Database
					long add_data_result;
					if (resort_id == -1) {
						add_data_result = db_helper.addData(data_name, language_code, data_WS);
					} else {
						add_data_result = db_helper.addData(data_name, language_code, data_WS, resort_id);
					}
					if (add_data_result == -1) {
						Log.i(LOG_TAG, "Problem when saving Data to DB");
						data_json = null;
					} else {
						Log.i(LOG_TAG, "Data saved to DB");
						
						if (data_name == "resorts_data") {									
							// Add Resorts to specific Database Table
							long add_resorts_result = db_helper.addResorts(language_code, data_WS);
							if (add_resorts_result == -1) {
								Log.i(LOG_TAG, "Problem when adding Resorts to DB");
								data_json = null;
							} else {
								Log.i(LOG_TAG, "Resorts saved to DB");
								
								// Get data
								data_json = convertDataToJSON(data_WS);
							}
						} 
						
						
						else if (data_name == "events_data") {
							// Add Events to specific Database Table
							long add_events_result = db_helper.addEvents(language_code, data_WS);
							if (add_events_result == -1) {
								Log.i(LOG_TAG, "Problem when adding Events to DB");
								data_json = null;
							} else {
								Log.i(LOG_TAG, "Events saved to DB");
								
								// Get data
								data_json = convertDataToJSON(data_WS);
							}	
						} else {
							data_json = convertDataToJSON(data_WS);
						}								
					}								
				}
			} else {
				Log.i(LOG_TAG, "DATABASE IS NOT EMPTY");
				// Get data for Language
				data_json = new JSONObject(data_DB.get("json"));
				// JSON - Status - Hash
				String hash_DB = (String)data_json.getJSONObject("status").get("hash");
				// Get Hash from Web Service
				String hash_WS;
				if (resort_id == -1) {
					hash_WS = web_service.getHash(data_name, language_code);
				} else {
					hash_WS = web_service.getHash(data_name, language_code, resort_id);
				}
				Log.i(LOG_TAG, "HASH DB " + hash_DB + " // HASH WS " + hash_WS);
				// No hash from the Web Service: keep the data from the Database
				if(hash_WS == null || hash_WS.equals(hash_DB)) {
					// Get data from Database
					Log.i(LOG_TAG, "Hash has NOT changed");
				} else {
					Log.i(LOG_TAG, "Hash has changed");
					// Get data from Web Service
					String data_WS;
					if (resort_id == -1) {
						data_WS = web_service.getData(data_name, language_code, debug_mode);
					} else {
						data_WS = web_service.getData(data_name, language_code, debug_mode, resort_id);
					}
					if (data_WS == null) {
						Log.i(LOG_TAG, "No Data");
						data_json = null;
					} else {
						// Update Data in Database
						long update_data_result;
						if (resort_id == -1) {
							update_data_result = db_helper.updateData(data_name, language_code, data_WS);
						} else {
							update_data_result = db_helper.updateData(data_name, language_code, data_WS, resort_id);
						}
						if (update_data_result == -1) {
							Log.i(LOG_TAG, "Problem when updating Data to DB");
							data_json = null;
						} else {
							Log.i(LOG_TAG, "Data updated on DB");
															
							if (data_name == "resorts_data") {									
								// Update Resorts in specific Database Table
								long update_resorts_result = db_helper.updateResorts(language_code, data_WS);
								if (update_resorts_result == -1) {
									Log.i(LOG_TAG, "Problem when updating Resorts to DB");
									data_json = null;
								} else {
									Log.i(LOG_TAG, "Resorts updated on DB");
									
									// Get data
									data_json = convertDataToJSON(data_WS);
								}
							} 
							
							
							else if (data_name == "events_data") {
								// Update Events in specific Database Table
								long update_events_result = db_helper.updateEvents(language_code, data_WS);
								if (update_events_result == -1) {
									Log.i(LOG_TAG, "Problem when updating Events to DB");
									data_json = null;
								} else {
									Log.i(LOG_TAG, "Events updated on DB");
									
									// Get data
									data_json = convertDataToJSON(data_WS);
								}	
							} else {
								data_json = convertDataToJSON(data_WS);
							}
							
							
						}								
					}								
				}
			}
		} else {
			if (is_data_loaded) {
				Log.i(LOG_TAG, "DATA HAS ALREADY BEEN LOADED");
			}
			if (!is_internet_on) {
				Log.i(LOG_TAG, "INTERNET CONNECTION OFF");
			}
			// Get data from Database
			HashMap<String,String> data_DB = new HashMap<String,String>();
			if (resort_id == -1) {
				data_DB = db_helper.getData(data_name, language_code);
			} else {
				data_DB = db_helper.getData(data_name, language_code, resort_id);
			}
			// data_DB == null: No data found
			if (data_DB == null) {
				Log.i(LOG_TAG, "DATABASE IS EMPTY");
				data_json = null;
			} else {
				Log.i(LOG_TAG, "DATABASE IS NOT EMPTY");
				// Get data for Language
				data_json = new JSONObject(data_DB.get("json"));					
			}				
		}
		// Close database.
		db_helper.close();
		
		return data_json;
	}
	
	
	private static JSONObject convertDataToJSON(String response) {
	    JSONObject response_json;
	    if (response == null) {
	        response_json = null;
	    } else {
	        try {
	            response_json = new JSONObject(response);	 
	            String response_status = response_json.getJSONObject("status").getString("message");
	            if (!response_status.equals("ok")) {
	            	response_json = null;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            response_json = null;
	        }
	    }
	    return response_json;
	}
	
	
	
}
