/*
 * Builds backend URLs from a data set name, or from a resort id, plus a language code. Each is
 * fetched through DFHttpClient. In debug mode the body is returned as plain text; otherwise it is
 * Base64-decoded and then gunzipped. The hash calls fetch a non-debug JSON file and return only
 * its "Hash" field. A status other than 200 makes the body null, and a missing hash also gives
 * null.
 */
package com.jalveza.webservice;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebService {
	
	private final String URL_WEBSERVICE = "http://app-backend.example/gen/generate_2015/";
	private final String URL_WEBSERVICE_HASH = URL_WEBSERVICE + "Hash";
	
	public String getData(String data_name, String language_code, boolean debug_mode) {
		String url = URL_WEBSERVICE + (debug_mode ? "Debug" : "") + convertDataName(data_name) + "@" + language_code + ".json";
		Log.i("GetData URL", "URL : " + url);
		return getStringResponse(url, debug_mode);
	}
	
	public String getData(String data_name, String language_code, boolean debug_mode, int resort_id) {
		String url = URL_WEBSERVICE + (debug_mode ? "Debug" : "") + resort_id + "@" + language_code + ".json";
		return getStringResponse(url, debug_mode);
	}
	
	public String getHash(String data_name, String language_code) {
		String url = URL_WEBSERVICE_HASH + convertDataName(data_name) + "@" + language_code + ".json";
		String response = getStringResponse(url, false);
		String hash = getHashFromStringResponse(response);
		return hash;
	}
	
	public String getHash(String data_name, String language_code, int resort_id) {
		String url = URL_WEBSERVICE_HASH + resort_id + "@" + language_code + ".json";
		String response = getStringResponse(url, false);
		String hash = getHashFromStringResponse(response);
		return hash;
	}
	
	/**
	 * Maps the app's data set names to remote file stems; an unknown name returns null. The map is
	 * rebuilt on every call.
	 */
	public static String convertDataName(String data_name) {
        Map<String,String> data_name_map = new HashMap<String,String>();
        data_name_map.put("resorts_data", "stations");
        data_name_map.put("activities_data", "activity");
        data_name_map.put("offers_data", "offres");
        data_name_map.put("highlights_data", "incont");
        data_name_map.put("events_data", "events");
        String local_data_name = data_name_map.get(data_name);
        return local_data_name;
    }
	
	
	private String getStringResponse(String url, boolean debug_mode) {
		Log.d("Jalveza hiver : ", url);

		String result = null;
		DFHttpClient http_client = null;
		HashMap<String,Object> response_encoded = null;
		
	    http_client = new DFHttpClient();
	    response_encoded = http_client.getResponse(url);
	    // Web Service response
	    Integer webservice_response = (Integer)response_encoded.get("StatusCode");

	    // The null check comes first because unboxing a null Integer would throw. Any status other
	    // than 200 leaves result null.
	    if (webservice_response != null && webservice_response == 200) {
	        if (debug_mode) {
	            result = response_encoded.get("Result").toString();
	        } else {
	            // A non-debug payload is Base64 text of gzip data, so it is decoded to bytes
	            // before it is unzipped to a string.
	            byte[] response_decoded = Base64Coder.decode((String)response_encoded.get("Result"));
	            result = GZip.unzipData(response_decoded);
	        }
	    }
		
		return result;
	}

	private static String getHashFromStringResponse(String string_response) {
	    // Convert String to JSONObject
	    JSONObject json_object;
	    String hash;
	    // A response that is not valid JSON or has no "Hash" key ends in the catch and returns
	    // null. Callers treat that the same as no hash.
	    try {
	        json_object = new JSONObject(string_response);
	        hash = json_object.get("Hash").toString();
	    } catch (Exception e) {
	        e.printStackTrace();
	        hash = null;
	    }
	    return hash;
	}

}
