package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The social links open in-app pages; the twitter panel shows the backend's feed. */
@RunWith(RobolectricTestRunner.class)
public class SocialMediaTest {

	static final String FEED = "@exampleregion 20 cm of fresh snow at Val Brisa this morning! - "
			+ "@exampleregion Night skiing at Alpe Corvo every Friday until 22:00. - "
			+ "@valbrisa Torchlight descent on Christmas Eve, see you at the top station. - ";

	private final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void setUp() {
		AppData.reset();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	static DrawerActivity openSocial() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
				.putExtra("intent-categ-index", 8);
		DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The feed is parsed on a thread of its own, which posts the text to the panel. */
	private static String twitterText(DrawerActivity activity, String awaited) throws InterruptedException {
		TextView text = (TextView) activity.findViewById(R.id.twitter_text);
		for (int i = 0; i < 50 && !text.getText().toString().equals(awaited); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text.getText().toString();
	}

	/** The page on top: the WebPage fragment's title and the url its WebView loaded. */
	static void assertPage(DrawerActivity activity, String title, String url) {
		shadowOf(Looper.getMainLooper()).idle();
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer).getView();
		assertEquals(title, ((TextView) page.findViewById(R.id.fragment_title)).getText().toString());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void listsTheLinksShowsTheFeedAndOpensEachPage() throws Exception {
		DrawerActivity activity = openSocial();
		executor.runAll();
		assertEquals(FEED, twitterText(activity, FEED));

		String[] titles = { "Facebook", "Youtube", "Google+", "Flickr", "Jalveza Terroir" };
		String[] urls = { "http://www.facebook.com/exampleregion", "http://www.youtube.com/exampleregion",
				"http://plus.google.com/EXAMPLE_PROFILE_ID/posts", "http://m.flickr.com/#/photos/exampleregion/",
				"http://regional-products.example/" };
		int[] icons = { R.drawable.icon_facebook, R.drawable.icon_youtube, R.drawable.icon_google,
				R.drawable.icon_flickr, R.drawable.icon_terroir };
		for (int i = 0; i < 5; i++) {
			ListView list = (ListView) activity.findViewById(R.id.social_list);
			View row = list.getChildAt(i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.social_title)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.social_logo)).getDrawable())
					.getCreatedFromResId());
			shadowOf(list).performItemClick(i);
			assertPage(activity, titles[i], urls[i]);
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(activity.findViewById(R.id.twitter_container).performClick());
		assertPage(activity, "Twitter", "http://twitter.com/exampleregion");
	}

	@Test
	public void theNextOpenShowsTheCachedFeedAndTheDownloadReplacesIt() throws Exception {
		openSocial();
		executor.runAll(); // the first open's download fills the cache file
		DrawerActivity next = openSocial();
		assertEquals(FEED, twitterText(next, FEED)); // the cache, before the next download runs
		executor.runAll();
		assertEquals(FEED, twitterText(next, "")); // after the download's own parse
	}
}
