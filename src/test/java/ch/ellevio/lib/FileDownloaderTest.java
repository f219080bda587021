/*
 * The test runs FileDownloader on three urls: two are served and one names an unknown host. It
 * waits for the task and parses the two saved files. It then checks that the map passed in was
 * changed in place, keeping only the url that failed.
 */
package ch.ellevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileDownloader stores each url of its map in its file and takes the downloaded ones out. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@SuppressWarnings("unchecked")
	@Test
	public void eachUrlIsStoredInItsFileAndOnlyFailuresStayInTheMap() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
		URL news = new URL("http://app-backend.example/lib/content/news.json");
		URL tweets = new URL("http://feed.example/twitter/timeline.php?limit=3");
		URL unknown = new URL("http://unknown-host.example/feed.json");
		HashMap<URL, File> files = new HashMap<URL, File>();
		files.put(news, new File(folder, "news.json"));
		files.put(tweets, new File(folder, "tweets.json"));
		files.put(unknown, new File(folder, "unknown.json"));

		// get blocks until the task ends, and with a timeout a hung download fails the test with a
		// TimeoutException instead of stalling it.
		new FileDownloader().execute(files).get(10, TimeUnit.SECONDS);

		assertEquals("Region news", new JSONObject(IOHelper.openFile(new File(folder, "news.json"))).getString("title"));
		assertEquals(3, new JSONArray(IOHelper.openFile(new File(folder, "tweets.json"))).length());
		// The downloader shrinks the caller's own map, so its size after the run counts the failed
		// urls.
		assertEquals(1, files.size());
		assertTrue(files.containsKey(unknown));
	}
}
