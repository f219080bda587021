package ch.ellevio.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Process-wide singleton that downloads images synchronously, so it must not be called on the
 * UI thread.
 */
public class ImageLoader {

	private static final int TIMEOUT_MS = 10000;
	private static ImageLoader instance;

	private ImageLoader() {
	}

	public static ImageLoader getInstance(Context context) {
		if (instance == null) instance = new ImageLoader();
		return instance;
	}

	/**
	 * Downloads and decodes the image at the url with the given options (null for the defaults).
	 * Returns null when the download fails or the data is no image.
	 */
	public Bitmap getBitmap(String url, BitmapFactory.Options options) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Log.e("ImageLoader", url + " : " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
