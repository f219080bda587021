/*
 * The test checks a real activity is online, downloads a JSON text and parses it. It saves the
 * text twice, by name in the app's private files and as a File in the cache folder, and reads each
 * copy back with openFile to compare with the download. Last, it removes the network to see
 * isOnline turn false.
 */
package ch.ellevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IOHelper downloads text (gzip-encoded by the server), saves it and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class IOHelperTest {

	@Test
	public void textIsDownloadedSavedAndReadBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(IOHelper.isOnline(activity));

		String news = IOHelper.downloadString("http://app-backend.example/lib/content/news.json");
		assertEquals("Region news", new JSONObject(news).getString("title"));

		IOHelper.saveString(news, "news.json", activity);
		assertEquals(news, IOHelper.openFile(activity.openFileInput("news.json")));
		File file = new File(activity.getCacheDir(), "news.json");
		IOHelper.saveString(news, file);
		assertEquals(news, IOHelper.openFile(file));

		// Clearing the active network info through the Robolectric shadow is what makes isOnline
		// report offline here.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(IOHelper.isOnline(activity));
	}
}
