/*
 * Collects the ids of the bookmarked resorts from the local database into a JSON array string and
 * posts it to the backend as form fields. The registration id comes from GCMRegister. Both values
 * are read on the calling thread, and only the HTTP request runs on a new thread.
 */
package com.jalveza.webservice;

import android.content.Context;
import android.util.Log;

import ch.ellevio.notification.gcm.GCMRegister;

import com.jalveza.Language;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class BookmarkUtils {

	private Context context;

	public BookmarkUtils(Context context) {
		this.context = context;
	}

	public void sendBookmarkChange() {
		final String bookmark = buildJSONBookmark();
		final String deviceToken = GCMRegister.getRegistationID();

		// The caller returns at once and gets no result; any send failure is only printed by the
		// worker thread.
		new Thread() {
			public void run() {
				sendBokmark(deviceToken, bookmark);
			};
		}.start();

		// The log line can run before the request has been sent or has failed.
		Log.d("dev", bookmark);
	}

	private void sendBokmark(String deviceToken, String jsonBookmark) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://app-backend.example/lib/notifications/setFavoris.php");

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("stationsID", jsonBookmark));
			// Sends as a form body such as deviceToken=<id>&stationsID=["12","34"], where
			// stationsID is the URL-encoded JSON array.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// The response body is read in full but only logged.
			Log.d("dev", EntityUtils.toString(response.getEntity()).toString());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the current two-letter language code for the query and keeps only the "resort_id" value
	 * of each row; with no bookmarks the result is "[]".
	 */
	private String buildJSONBookmark() {
		DbHelper helper = new DbHelper(context);
		ArrayList<HashMap<String, String>> bookmarkedStation = helper
				.getBookmarkedResorts(Language.get2LetterCode());

		JSONArray jsonArray = new JSONArray();

		for (HashMap<String, String> stationsMap : bookmarkedStation) {
			jsonArray.put(stationsMap.get("resort_id"));
		}

		return jsonArray.toString();
	}
}
