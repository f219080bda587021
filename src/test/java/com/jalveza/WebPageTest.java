package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** WebPageActivity (intent extras) and the WebPage fragment show the title and load the url. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppData.reset();
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
	}

	private WebPageActivity openActivity(String title, String url) {
		Intent intent = new Intent(context, WebPageActivity.class).putExtra("title-web", title).putExtra("url-web", url);
		WebPageActivity activity = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, ((TextView) activity.findViewById(R.id.fragment_title)).getText().toString());
		return activity;
	}

	private static String loadedUrl(WebPageActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void webPageActivityShowsTheTitleAndLoadsTheUrl() {
		WebPageActivity activity = openActivity("Val Brisa", "www.appmaker.example/resorts/val-brisa");
		assertEquals("http://www.appmaker.example/resorts/val-brisa", loadedUrl(activity));
	}

	@Test
	public void convertToURLAddsHttpOnlyWhenMissing() {
		WebPageActivity activity = new WebPageActivity();
		assertEquals("http://app-backend.example/images/map101.png",
				activity.convertToURL("http://app-backend.example/images/map101.png"));
		assertEquals("", activity.convertToURL(null));
		assertEquals("", activity.convertToURL(""));
		WebPage page = new WebPage();
		assertEquals("http://twitter.com/exampleregion", page.convertToURL("twitter.com/exampleregion"));
	}

	@Test
	public void offlineBothShowTheNoConnectionDialogAndLoadNothing() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String noConnection = context.getString(R.string.STATION_NO_CONN);

		WebPageActivity activity = openActivity("Val Brisa", "www.appmaker.example/resorts/val-brisa");
		assertEquals(noConnection, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(loadedUrl(activity));
		ShadowAlertDialog.reset();

		DrawerActivity social = SocialMediaTest.openSocial();
		shadowOf((ListView) social.findViewById(R.id.social_list)).performItemClick(0);
		SocialMediaTest.assertPage(social, "Facebook", null);
		assertEquals(noConnection, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
