/*
 * Drives the bookmarks screen through Robolectric: each test starts at the home screen with the
 * given resort ids, opens the bookmarks entry and runs the queued tasks. It then checks the list
 * rows, the JSON stored under the registration token, and the details pager that a tap opens.
 * Screens.runTasks follows each screen change before anything is read, so the assertions see the
 * state after the queued work has run.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.jalveza.webservice.DbHelper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bookmarks screen lists, posts and opens the bookmarked resorts. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from the same AppData state whatever
		// bookmarks the previous one left.
		AppData.reset();
	}

	@Test
	public void bookmarksAreListedPostedAndOpenDetailsOverTheBookmarksOnly() throws Exception {
		Home home = Screens.home(101, 103);
		DrawerActivity drawer = Screens.open(home, R.id.home_favoris);
		Screens.runTasks();

		ListView list = (ListView) drawer.findViewById(R.id.resorts_list_view);
		// Two rows for the two ids given to Screens.home: the list holds only the bookmarks, not
		// every resort.
		assertEquals(2, list.getAdapter().getCount());
		ViewGroup montagnon = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("Montagnon", ((TextView) montagnon.findViewById(R.id.name)).getText().toString());
		assertEquals("Snow : 40 cm", ((TextView) montagnon.findViewById(R.id.snow_level)).getText().toString());
		assertEquals("Open lifts : 5/11", ((TextView) montagnon.findViewById(R.id.facilities)).getText().toString());
		// Children 5 and 4 of a row are told apart by the resource their background was created
		// from. Montagnon has a sunny weather icon and a transparent webcam slot; Val Brisa has a
		// webcam icon.
		assertEquals(R.drawable.resorts_weather_sunny, resId(montagnon.getChildAt(5)));
		assertEquals(android.R.color.transparent, resId(montagnon.getChildAt(4)));
		ViewGroup valBrisa = (ViewGroup) list.getAdapter().getView(1, null, list);
		// The expected weather icon is looked up through Jalveza.weather_mapping under the code
		// "604" rather than named directly.
		assertEquals((int) Jalveza.weather_mapping.get("604"), resId(valBrisa.getChildAt(5)));
		assertEquals(R.drawable.resorts_webcam, resId(valBrisa.getChildAt(4)));

		String token = GCMRegistrar.getRegistrationId(drawer);
		// The stored array keeps the rows' order, Montagnon (103) then Val Brisa (101), and is
		// read back under PUSH_FAVOURITES keyed by the registration id.
		assertEquals("[\"103\",\"101\"]", Screens.stored(Screens.PUSH_FAVOURITES, token));

		// Tapping row 1 opens a pager over the two bookmarks only, positioned on the tapped one:
		// count 2, current item 1.
		Screens.tap(list, 1);
		Screens.runTasks();
		Fragment details = drawer.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
		ViewPager pager = (ViewPager) details.getView().findViewById(R.id.resorts_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void withoutBookmarksTheListIsEmptyAndNothingIsPosted() throws Exception {
		Home home = Screens.home();
		DrawerActivity drawer = Screens.open(home, R.id.home_favoris);
		Screens.runTasks();

		assertEquals(0, ((ListView) drawer.findViewById(R.id.resorts_list_view)).getAdapter().getCount());
		// With no bookmarks nothing at all is stored under the token, not even an empty array.
		assertNull(Screens.stored(Screens.PUSH_FAVOURITES, GCMRegistrar.getRegistrationId(drawer)));
	}

	/** A bookmark removed while a resort is open: back on the list, the rows drawn during the reload are the old ones. */
	@Test
	public void aBookmarkRemovedElsewhereGoesWhenTheListReloads() throws Exception {
		Home home = Screens.home(101, 103);
		DrawerActivity drawer = Screens.open(home, R.id.home_favoris);
		Screens.runTasks();
		ListView list = (ListView) drawer.findViewById(R.id.resorts_list_view);
		Screens.tap(list, 1);
		Screens.runTasks();
		DbHelper db = new DbHelper(drawer);
		db.removeResortFromBookmarks("en", 101);
		db.close();

		// Screens.idle runs the looper but not the queued tasks, so the list's reload is still
		// pending when row 1 is drawn below.
		drawer.onBackPressed();
		Screens.idle();
		// Draws row 1 while the adapter still holds the old two rows; the test only needs this
		// call to complete.
		list.getAdapter().getView(1, null, list);
		Screens.runTasks();
		assertEquals(1, list.getAdapter().getCount());
		// Only Montagnon remains once 101 is removed; adapter items are maps read by their "name"
		// key.
		assertEquals("Montagnon", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
	}

	/**
	 * Compares icons by the resource id the background drawable was created from, read through the
	 * Robolectric shadow.
	 */
	private static int resId(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}
}
