/*
 * Exercises ResortWidget as a widget host would: it creates the widget through Robolectric's
 * AppWidgetManager shadow, starts the configure activity named in the provider XML and sends the
 * update broadcast. AsyncTasks queue on a paused executor, so configure runs them and idles the
 * looper before it returns. One test sees the offline configure cancel, then picks a resort
 * online, which is stored in "widget_preferences" under "resort_id_" plus the widget id and is
 * shown in the widget. The other stores a pick and checks that an update shows it and writes its
 * details to the database.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;

/** The widget host adds ResortWidget, its configure screen stores the pick; updates refresh it. */
@RunWith(RobolectricTestRunner.class)
public class ResortWidgetTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
	/**
	 * Installed in setUp, so every AsyncTask in these tests waits here until runAll is called.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void setUp() {
		AppData.reset();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** What the host starts for a new widget: the activity the provider xml (named in the manifest) declares. */
	private Activity configure(int widgetId) throws Exception {
		// The provider XML's resource id, taken from the receiver's meta-data.
		int xml = context.getPackageManager().getReceiverInfo(new ComponentName(context, ResortWidget.class),
				PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		XmlResourceParser parser = context.getResources().getXml(xml);
		// Skips to the first start tag, the provider's root element, which carries the configure
		// attribute.
		while (parser.next() != XmlPullParser.START_TAG)
			;
		String activity = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(context.getPackageName(), activity))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Class.forName needs the attribute to hold a fully qualified class name.
		Activity configure = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent)
				.setup().get();
		// Runs the activity's queued loading, then delivers its results on the main looper.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return configure;
	}

	private void assertWidget(int widgetId, String name, String snow, String facilities, int weather) {
		// The view the shadow inflated from the widget's current remote views; the weather icon is
		// compared by the drawable resource it was created from.
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals(name, ((TextView) widget.findViewById(R.id.name)).getText().toString());
		assertEquals(snow, ((TextView) widget.findViewById(R.id.snow_level)).getText().toString());
		assertEquals(facilities, ((TextView) widget.findViewById(R.id.facilities)).getText().toString());
		assertEquals(weather, shadowOf(((ImageView) widget.findViewById(R.id.weather)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void configureListsTheResortsAndStoresThePickForTheWidget() throws Exception {
		int widgetId = shadowOf(manager).createWidget(ResortWidget.class, R.layout.widget);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the connection can be restored after the offline run.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// no data yet and offline: the no-connection dialog, the host is told to drop the widget
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity offline = configure(widgetId);
		assertEquals(context.getString(R.string.STATION_NO_CONN),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A cancelled result together with finishing tells the host to drop the widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
		assertTrue(offline.isFinishing());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		Activity activity = configure(widgetId);
		ListView list = (ListView) activity.findViewById(R.id.resorts_list_view);
		String[] names = { "Alpe Corvo", "Montagnon", "Val Brisa" };
		// Three resorts, in the order given in names.
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());

		shadowOf(list).performItemClick(1);
		// Row 1, Montagnon, is stored as 103; the default 0 would mean that no pick was stored.
		assertEquals(103, context.getSharedPreferences("widget_preferences", 0).getInt("resort_id_" + widgetId, 0));
		assertWidget(widgetId, "Montagnon", "Snow : 40 cm", "Open lifts : 5/11", R.drawable.resorts_weather_sunny);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent carries the widget id back; the default of -1 would show it missing.
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateLoadsTheDetailsAndRefreshesTheWidgetFromTheDatabase() throws Exception {
		// Makes sure the resorts data exists in "en" before the update runs.
		assertNotNull(new DataManager(context).getJSONData(Jalveza.RESORTS_DATA, false, "en", -1));
		int widgetId = shadowOf(manager).createWidget(ResortWidget.class, R.layout.widget);
		// commit writes synchronously, so the receiver reads 102 at once.
		context.getSharedPreferences("widget_preferences", 0).edit().putInt("resort_id_" + widgetId, 102).commit();

		// the host's periodic update
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, ResortWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		// The broadcast is delivered on the main looper, so idling runs the update.
		shadowOf(Looper.getMainLooper()).idle();

		// Resort 102 is Alpe Corvo; here the snow and facilities texts have no labels, unlike the
		// configure path.
		assertWidget(widgetId, "Alpe Corvo", "95 cm", "9/14", R.drawable.resorts_weather_snowing);
		DbHelper db = new DbHelper(context);
		// The update has stored resort 102's details in the database.
		assertNotNull(db.getData(Jalveza.RESORT_DETAILS_DATA, "en", 102));
		db.close();
	}
}
