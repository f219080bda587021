/*
 * Loads JSON documents either from app assets or from a server, keeping server copies in the app
 * cache folder. For remote content, getContents first fetches a hash list from the same folder and
 * compares the file's entry with the value stored in SharedPreferences. If they match and a cached
 * file exists, it parses the cache; otherwise it downloads, parses and then records the new hash.
 * Cache files are named by the Java hashCode of the full URL string, the naming that both
 * downloadFile and getFileInputStream follow. feedType, read once in the constructor, picks the
 * address form of the hash list.
 */
package ch.ellevio.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ch.ellevio.lib.utils.IDsLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Starts true, but the constructor always overwrites it; getContents passes it to
	 * readHashValue, where it selects the debug hash list.
	 */
	private boolean DEBUG = true;
	private static final String DEBUG_TAG = "JSONParser";
	private int feedType;
	public Integer listId;
	public String listTitle;
	private Context context;
	private SharedPreferences sharedPreferences;
	private IDsLoader iDsLoader;
	private int cacheMode = 10;
	

	public JSONParser(Context applicationContext, boolean iDEBUG) {

		this.context = applicationContext;
		this.DEBUG = iDEBUG;

		iDsLoader = IDsLoader.getInstance(this.context);

		this.sharedPreferences = applicationContext.getSharedPreferences(this.iDsLoader.getPrefNameFile(), Context.MODE_PRIVATE);

		String strCache = this.iDsLoader.getPlistParserCacheMode();

		// cacheMode keeps its default of 10 unless the IDsLoader setting is non-empty; a
		// non-numeric setting makes the constructor throw NumberFormatException.
		if (!strCache.matches("")) {
			cacheMode = Integer.parseInt(strCache);
		}

		if (DEBUG)
			Log.d(DEBUG_TAG, "# CacheMode:" + cacheMode);

		// Read from the same preferences file as above under the key isFromSymfonyAndroid, default
		// 0; only the values 0 and 1 build a hash address in readHashValue.
		this.feedType = applicationContext.getSharedPreferences(IDsLoader.getInstance(applicationContext).getPrefNameFile(), Context.MODE_PRIVATE).getInt("isFromSymfonyAndroid", 0);

	}

	// Getting the contents
	public JSONObject getContents(String contentPathFolder, String contentName) throws IOException, JSONException {
		Log.i("JSonPArser", contentPathFolder + contentName);
		boolean error = false;
		JSONObject contents = null;

		if (contentPathFolder.startsWith("file")) {
			// We're in assets
			String folder = contentPathFolder.substring(7);
			InputStream fileInputStream = this.context.getAssets().open(folder + contentName);
			if (fileInputStream != null) {
				contents = parseFile(fileInputStream);
				fileInputStream.close();
			} else {
				throw new IOException(this.context.getString(R.string.error_loading_content));
			}
		} else {

			// The preference key for the last known hash uses only the content name, while the
			// cache file name below hashes folder plus name.
			String pathHash = String.valueOf(contentName.hashCode());
			String oldHashValue = sharedPreferences.getString(pathHash, "0");

			String hashValue = "0";

			try {
				hashValue = this.readHashValue(contentPathFolder, contentName, DEBUG);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				error = true;
			} catch (JSONException jsone) {
				jsone.printStackTrace();
				error = true;
			}

			

			String filePathHash = String.valueOf((contentPathFolder + contentName).hashCode());
			// Same name that downloadFile writes and getFileInputStream reads, so its existence
			// means a download of this address was at least started earlier.
			File tempFile = new File(this.context.getCacheDir(), filePathHash + ".dat");
			Log.i("Save File", this.context.getCacheDir() + filePathHash + ".dat");

			// An unseen name reads as "0"; because the error branch is checked first, a failed
			// hash fetch never counts as a match.
			if (error) {
				if (DEBUG)
					Log.e(DEBUG_TAG, "Unable to load the file " + contentPathFolder + contentName + ".");
				throw new IOException(this.context.getString(R.string.error_loading_content));
			} else if (hashValue.equals(oldHashValue) && tempFile.exists()) {
				// The cached file is up to date, we're now reading the data
				if (DEBUG)
					Log.d(DEBUG_TAG, "# No file update.");
				contents = getLocalContents(contentPathFolder, contentName);
			} else {
				// We download and save the current file
				InputStream fisTmp = null;
				try {
					this.downloadFile(contentPathFolder + contentName);
					if (DEBUG)
						Log.d(DEBUG_TAG, "# New file " + contentPathFolder + contentName + " downloaded !");
					// Gives null if the cache file is missing after the download.
					fisTmp = this.getFileInputStream(contentPathFolder + contentName);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					throw new IOException(this.context.getString(R.string.error_loading_content));
				}
				try {
					contents = parseFile(fisTmp);
				} finally {
					fisTmp.close();
				}

				// Stored only after parsing succeeds: if the download or the parse throws, the old
				// hash stays, so the next call sees a mismatch and downloads again, replacing any
				// partial cache file.
				setPreference(pathHash, hashValue);

			}

		}
		return contents;
	}

	// Returning local contents
	public JSONObject getLocalContents(String contentPathFolder, String contentName) throws JSONException, IOException {
		JSONObject contents = null;
		InputStream fisTmp = this.getFileInputStream(contentPathFolder + contentName);
		// Null when no cache file exists for this address; the method then returns null instead of
		// throwing.
		if (fisTmp != null) {
			contents = parseFile(fisTmp);
			fisTmp.close();
		}

		return contents;
	}

	/**
	 * Reads to the end of the stream and decodes with the platform default charset; the stream is
	 * left open for the caller to close, and malformed text throws JSONException.
	 */
	private JSONObject parseFile(InputStream is) throws JSONException, IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			bout.write(buf, 0, len);
		}
		return new JSONObject(bout.toString());
	}

	private void setPreference(String key, String value) {
		// Storing a preference entry in the application preferences
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the hash is saved before getContents returns.
		editor.commit();
	}

	private void downloadFile(String fileURL) throws IOException {
		HttpGet getReq = new HttpGet(fileURL);
		DefaultHttpClient http = new DefaultHttpClient();
		getReq.addHeader("Accept-Encoding", "gzip");

		File cacheDir = this.context.getCacheDir();
		String directoryHash = String.valueOf(fileURL.hashCode());
		File file = new File(cacheDir, directoryHash + ".dat");
		// Opening the output first creates or truncates the cache file even when the request then
		// fails.
		FileOutputStream fileOutput = new FileOutputStream(file);
		Log.i("Save File", cacheDir + directoryHash + ".dat");

		InputStream instream = null;
		try {
			HttpResponse response = http.execute(getReq);
			instream = response.getEntity().getContent();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			byte[] buf = new byte[1024];
			int len;

			while ((len = instream.read(buf)) > 0) {
				fileOutput.write(buf, 0, len);
			}

			// Releases the rest of the entity content before the streams are closed.
			response.getEntity().consumeContent();
			
			instream.close();
			fileOutput.flush();
			fileOutput.close();
		} finally {
			// After a failure the streams are closed quietly; the failure itself is thrown.
			StreamHelper.close(instream);
			StreamHelper.close(fileOutput);
		}

		if (DEBUG)
			Log.d(DEBUG_TAG, "# File " + fileURL + " (" + directoryHash + ") downloaded");
	}

	/**
	 * To read the json file containing the file names and their hash
	 * 
	 * @param contentPathFolder
	 * @param contentName
	 * @param DEBUG
	 * @return the hash of the given file
	 * @throws IOException
	 * @throws JSONException
	 */
	public String readHashValue(String contentPathFolder, String contentName, boolean DEBUG) throws IOException, JSONException {

		String request = "";
		// feedType 0 gives folder + "hash.json", or "hash.debug.json" when DEBUG is true; feedType
		// 1 gives folder + "hash". E.g. folder "a/" with DEBUG false requests "a/hash.json".
		if (this.feedType == 0) {
			request = contentPathFolder + "hash" + ((DEBUG) ? ".debug" : "") + ".json";
		}	else if (this.feedType == 1) {
			request = contentPathFolder + "hash";
		}
		
		Log.i("JSonParser ", "REQUEST ->" + request);
		
		HttpGet getReq = new HttpGet(request);
		DefaultHttpClient http = new DefaultHttpClient();
		getReq.addHeader("Accept-Encoding", "gzip");

		HttpResponse response = http.execute(getReq);
		InputStream instream;

		instream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = instream.read(buf)) > 0) {
			bout.write(buf, 0, len);
		}
		String source = bout.toString();
		instream.close();
		bout.flush();
		bout.close();
		Log.i("JSonParser", "Value : " + source);

		JSONObject hashFile = new JSONObject(source);

		String jsonKey = "";
		// Strips ".debug" so that a debug variant shares the key of its normal file, e.g.
		// "news.debug.json" is looked up as "news.json".
		if (contentName.contains(".debug")) {
			jsonKey = contentName.replace(".debug", "");
		} else {
			jsonKey = contentName;
		}
		
		// getString throws JSONException when the key is absent, which getContents turns into an
		// IOException.
		return hashFile.getString(jsonKey);
	}

	private FileInputStream getFileInputStream(String urlStr) {
		File cacheDir = this.context.getCacheDir();
		String pathHash = String.valueOf(urlStr.hashCode());
		FileInputStream fis = null;
		try {
			File filetest = new File(cacheDir, pathHash + ".dat");
			Log.i("fileTest", cacheDir + pathHash + ".dat");
			// Returns null rather than throwing when the cache file is absent or can't be opened;
			// getLocalContents checks for that null.
			if (filetest.exists()) {
				fis = new FileInputStream(filetest);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (DEBUG)
				Log.d(DEBUG_TAG, "# File not Found !");
		}

		return fis;
	}

}
