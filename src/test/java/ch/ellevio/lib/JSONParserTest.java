/*
 * The tests cover JSONParser.getContents on four paths: an asset folder, a remote folder whose
 * per-file hash decides between the cache and a new download, a folder whose hash file can't be
 * read, and a download cut short. Each failure must surface as one IOException with the same
 * message. A fresh IDsLoader and application are set up before each test.
 */
package ch.ellevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import ch.ellevio.lib.utils.IDsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** JSONParser reads JSON from the app's assets or from a remote folder cached by hash. */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	private static final String FOLDER = "http://app-backend.example/lib/content/";
	private Application app;

	@Before
	public void setUp() {
		// IDsLoader keeps the settings read with the first context it is given, so the static is
		// cleared for this test's new application to supply them.
		ReflectionHelpers.setStaticField(IDsLoader.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void assetFolderIsParsed() throws Exception {
		File apk = new File(app.getCacheDir(), "test-assets.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/content/news.json"));
			zip.write("{\"title\":\"Asset news\"}".getBytes("UTF-8"));
		}
		// addAssetPath is a hidden AssetManager method, called by reflection so the zip's assets/
		// entries become readable as app assets.
		ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));

		assertEquals("Asset news", new JSONParser(app, false).getContents("file://content/", "news.json").getString("title"));
	}

	@Test
	public void remoteFileIsDownloadedWhenItsHashChangesElseReadFromTheCache() throws Exception {
		JSONParser parser = new JSONParser(app, false);
		assertEquals("Region news", parser.getContents(FOLDER, "news.json").getString("title"));

		// The cache file is named by the hash code of the full url. Overwriting it and then
		// getting its text back shows that an unchanged hash reads the cache without downloading.
		File cached = new File(app.getCacheDir(), (FOLDER + "news.json").hashCode() + ".dat");
		IOHelper.saveString("{\"title\":\"Cached news\"}", cached);
		assertEquals("Cached news", parser.getContents(FOLDER, "news.json").getString("title"));

		// A file's stored hash sits under the hash code of its name. An older value no longer
		// matches the server's, so the third call downloads again and returns the served title.
		app.getSharedPreferences("jalveza_preferences", 0).edit()
				.putString(String.valueOf("news.json".hashCode()), "an older hash").commit();
		assertEquals("Region news", parser.getContents(FOLDER, "news.json").getString("title"));
	}

	@Test
	public void unreadableHashThrowsTheLoadingError() throws Exception {
		try {
			// Nothing is served under missing/, so the hash file can't be read and getContents
			// throws.
			new JSONParser(app, false).getContents("http://app-backend.example/lib/missing/", "news.json");
			fail();
		} catch (IOException e) {
			assertEquals("Unable to load the content.", e.getMessage());
		}
	}

	@Test
	public void droppedDownloadThrowsTheLoadingError() throws Exception {
		// Serves the hash file whole, then drops the connection after the first bytes of news.json.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] hash = "{\"news.json\":\"1\"}".getBytes("UTF-8");
			// Only hash.json gets a matching length. For news.json, 1000 bytes are announced but
			// just the 17 hash bytes are sent before the close, so the body arrives truncated.
			exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().endsWith("hash.json") ? hash.length : 1000);
			exchange.getResponseBody().write(hash);
			exchange.close();
		});
		server.start();
		try {
			// Port 0 let the system pick a free port, read back here to build the folder url.
			new JSONParser(app, false).getContents("http://127.0.0.1:" + server.getAddress().getPort() + "/", "news.json");
			fail();
		} catch (IOException e) {
			assertEquals("Unable to load the content.", e.getMessage());
		} finally {
			// The server is stopped in finally so it is shut down even when fail or an assertion
			// throws.
			server.stop(0);
		}
	}
}
