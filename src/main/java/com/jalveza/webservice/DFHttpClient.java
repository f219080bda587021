package com.jalveza.webservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Plain HTTP GET. The map holds "StatusCode" (Integer) once the server answered, and "Result"
 * (the body as a String) when the body could be read. It is never null; after an I/O failure it
 * holds no 200 status.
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

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bout.write(buf, 0, len);
			}
			in.close();
			response.put("Result", bout.toString("UTF-8"));
		} catch (IOException e) {
			Log.e("DFHttpClient", url + " : " + e);
			// A body that could not be read in full is no answer.
			if (Integer.valueOf(200).equals(response.get("StatusCode"))) {
				response.remove("StatusCode");
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

}
