package com.jalveza.webservice;

import android.util.Log;

import ch.ellevio.lib.IOHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Plain HTTP GET. The map holds "StatusCode" (Integer) once the server answered, and "Result"
 * (the body as a String) when the body could be read. It is never null.
 */
public class DFHttpClient {

	private static final int TIMEOUT_MS = 10000;

	public HashMap<String,Object> getResponse(String url) {
		HashMap<String,Object> response = new HashMap<String,Object>();
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("GET");

			int status = connection.getResponseCode();
			response.put("StatusCode", status);

			response.put("Result", IOHelper.openFile(connection.getInputStream()));
		} catch (IOException e) {
			Log.e("DFHttpClient", url + " : " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

}
