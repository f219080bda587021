/*
 * Static helpers for text I/O on Android: writing a string to an app-private file or to a given
 * file, fetching a URL's body as text with optional gzip decoding, reading a file or stream fully
 * into a string, building a timestamped name, and checking connectivity. I/O failures are printed
 * rather than thrown, so callers see a null result, an empty string or a skipped write instead of
 * an exception.
 */
package ch.ellevio.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class IOHelper {

	/**
	 * Save the text in an file (private one)
	 * 
	 * @param content
	 * @param fileName
	 */
	public static void saveString(String content, String fileName, Activity activity) {
		// openFileOutput in MODE_PRIVATE replaces any earlier content of the named file in the
		// app's files folder; the finally also hands the writer to StreamHelper when writing
		// throws.
		OutputStreamWriter osw = null;

		try {
			osw = new OutputStreamWriter(activity.openFileOutput(fileName, Context.MODE_PRIVATE));

			osw.write(content);
			osw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamHelper.close(osw);
		}
	}

	// Save the text in the given file
	public static void saveString(String content, File file) {
		FileWriter out = null;
		try {
			out = new FileWriter(file);
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamHelper.close(out);
		}
	}

	/**
	 * Download text from an given URL
	 * 
	 * @param url
	 * @return String
	 * @throws URISyntaxException
	 */
	public static String downloadString(String url) throws URISyntaxException {
		InputStream instream = null;
		ByteArrayOutputStream bout = null;

		// new URI throws URISyntaxException for a malformed address before any request is sent;
		// this is the only failure that reaches the caller.
		HttpGet getReq = new HttpGet(new URI(url));
		DefaultHttpClient http = new DefaultHttpClient();
		String source = null;

		// Asking for gzip means the body may arrive compressed; it is unwrapped below only when
		// the response's Content-Encoding says gzip.
		getReq.addHeader("Accept-Encoding", "gzip");

		try {
			HttpResponse response = http.execute(getReq);

			instream = response.getEntity().getContent();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}

			bout = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;

			while ((len = instream.read(buf)) > 0) {
				bout.write(buf, 0, len);
			}

			// Decoded with the platform default charset; source stays null when the request or the
			// read fails, so a null return signals failure.
			source = bout.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// close streams
			StreamHelper.close(instream);
			StreamHelper.close(bout);
		}

		// returning normal String or String in error (url problem for example)
		return source;
	}

	public static String openFile(File file) {
		BufferedInputStream bis = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;

		try {
			// If the file is missing or unreadable, the exception is only printed and the method
			// returns an empty string, not null.
			bis = new BufferedInputStream(new FileInputStream(file));
			while ((len = bis.read(buf)) > 0) {
				bout.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// close streams
			StreamHelper.flush(bout);
			StreamHelper.close(bis);
			StreamHelper.close(bout);
		}

		return bout.toString();
	}

	public static String openFile(InputStream is) {
		BufferedInputStream bis = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;

		try {
			try {
				bis = new BufferedInputStream(is);
				while ((len = bis.read(buf)) > 0) {
					bout.write(buf, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			// The caller's stream is closed here as well, so it can't be read again after this
			// call.
			StreamHelper.close(is);

			StreamHelper.flush(bout);
			StreamHelper.close(bis);
			StreamHelper.close(bout);
		}

		return bout.toString();
	}

	public static String createValideName(String prefix, String sufix) {
		// Calendar months start at 0, hence the +1; Locale.US keeps the digits ASCII whatever the
		// device locale.
		Calendar now = Calendar.getInstance();
		// Fields are zero-padded to a fixed width, so times that differ, to the millisecond, give
		// different names.
		return prefix + String.format(Locale.US, "%d%02d%02d_%02d%02d%02d%03d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND)) + sufix;
	}

	/**
	 * Test if Wifi or 3G is activated on the device
	 * 
	 * @param activity
	 * @return boolean
	 */
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which yields false; a network
		// that is still connecting already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

}
