/*
 * Drives DrawerActivity's side drawer through Robolectric. The drawer list has a header row, one
 * row per bookmark, a home row and eight menu rows, so a menu row's position shifts with the
 * number of bookmarks. Tests open the drawer with Screens.toggleDrawer, tap rows, and call
 * Screens.settle before reading the fragment in contentContainer. Other tests cover rotation with
 * a back stack, the mapping of menu rows to screens, and edit mode, where the tapped bookmarks are
 * deleted, animated out, and the remaining ids stored.
 */
package com.jalveza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.ellevio.notification.gcm.GCMRegister;

import com.jalveza.webservice.DbHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's rows, its navigation, and deleting bookmarks from it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

	@Before
	public void setUp() {
		AppData.reset();
	}

	@Test
	public void drawerListsBookmarksAndMenuAndNavigates() throws Exception {
		// Three bookmarks; the drawer lists them as Alpe Corvo, Montagnon, Val Brisa in rows 1 to
		// 3.
		Home home = Screens.home(101, 102, 103);
		DrawerActivity drawer = Screens.open(home, R.id.home_favoris);
		Screens.runTasks();
		Screens.tap((ListView) drawer.findViewById(R.id.resorts_list_view), 0);
		Screens.runTasks();
		// Opening a resort from the list pushes one back stack entry.
		assertEquals(1, drawer.getSupportFragmentManager().getBackStackEntryCount());

		Screens.toggleDrawer(drawer);
		assertTrue(Screens.drawerOpen(drawer));
		ListView list = (ListView) drawer.findViewById(R.id.list_drawer);
		String[] titles = drawer.getResources().getStringArray(R.array.drawer_list_title);
		TypedArray icons = drawer.getResources().obtainTypedArray(R.array.drawer_list_logo);
		// 1 header + 3 bookmarks + 1 home row + 8 menu rows = 13.
		assertEquals(1 + 3 + 1 + 8, list.getAdapter().getCount());
		assertEquals("Bookmarks", text(list, 0));
		assertEquals("Alpe Corvo", text(list, 1));
		assertEquals("Val Brisa", text(list, 3));
		assertEquals(drawer.getString(R.string.menu_home), text(list, 4));
		// With three bookmarks the menu rows start at 5; row 5 + i has the title and icon at index
		// i of drawer_list_title and drawer_list_logo.
		for (int i = 0; i < 8; i++) {
			assertEquals(titles[i], text(list, 5 + i));
			ImageView icon = (ImageView) row(list, 5 + i).findViewById(R.id.social_logo);
			assertEquals(icons.getResourceId(i, 0), shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		Screens.toggleDrawer(drawer);
		assertFalse(Screens.drawerOpen(drawer));

		// A bookmark removed elsewhere is gone when the drawer opens again.
		DbHelper db = new DbHelper(drawer);
		db.removeResortFromBookmarks("en", 103);
		db.close();
		Screens.toggleDrawer(drawer);
		// Reopening the drawer rereads the bookmarks: 1 + 2 + 1 + 8 = 12 rows, and Val Brisa moves
		// from row 3 to row 2.
		assertEquals(1 + 2 + 1 + 8, list.getAdapter().getCount());
		assertEquals("Val Brisa", text(list, 2));

		// Events: the screen changes only once the drawer has closed, as the new root.
		Screens.tap(list, 4 + 4);
		// Right after the tap the details screen is still shown; Events appears only after
		// Screens.settle.
		assertEquals(ResortDetailsPager.class, shown(drawer).getClass());
		Screens.settle(drawer);
		assertFalse(Screens.drawerOpen(drawer));
		assertEquals(Events.class, shown(drawer).getClass());
		// No back stack entries: Events replaced the stack, so Back would not lead back to the
		// details.
		assertEquals(0, drawer.getSupportFragmentManager().getBackStackEntryCount());
		Screens.runTasks();

		// A bookmark row opens its resort, paging over the two bookmarks.
		Screens.toggleDrawer(drawer);
		// Row 2 is Val Brisa (101); the pager covers the two bookmarks and sits at item 1, its
		// place among them.
		Screens.tap(list, 2);
		Screens.settle(drawer);
		Screens.runTasks();
		Fragment details = shown(drawer);
		assertEquals(101, details.getArguments().getInt("resort_id"));
		ViewPager pager = (ViewPager) details.getView().findViewById(R.id.resorts_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// Clicking header_logo finishes the activity.
		drawer.findViewById(R.id.header_logo).performClick();
		assertTrue(drawer.isFinishing());
	}

	/** A rotation keeps the resort opened from the list, and Back still returns to the list. */
	@Test
	public void rotationKeepsTheOpenedScreenAndItsBackStack() throws Exception {
		Home home = Screens.home();
		home.findViewById(R.id.home_resorts).performClick();
		ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		Screens.runTasks();
		Screens.tap((ListView) controller.get().findViewById(R.id.resorts_list_view), 0);
		Screens.runTasks();

		// recreate rebuilds the activity as a rotation would; the test reads the returned
		// instance, whose fragment and back stack entry must have been restored.
		DrawerActivity drawer = controller.recreate().get();
		Screens.runTasks();
		assertEquals(ResortDetailsPager.class, shown(drawer).getClass());
		assertEquals(1, drawer.getSupportFragmentManager().getBackStackEntryCount());
		// Popping the stack at once must bring Resorts back.
		drawer.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(Resorts.class, shown(drawer).getClass());
	}

	@Test
	public void menuRowsMapToTheirScreensWithNoneOrSeveralBookmarks() throws Exception {
		Class<?>[] screens = { Resorts.class, MapJalveza.class, Activities.class, Highlights.class, Events.class,
				Offers.class, Emergency.class, SocialMedia.class };
		Home home = Screens.home();
		// Runs twice, with 0 and then 2 bookmarks (the step is 2), so the menu rows start at row 2
		// and then at row 4.
		for (int bookmarks = 0; bookmarks <= 2; bookmarks += 2) {
			if (bookmarks > 0) {
				DbHelper db = new DbHelper(home);
				db.addResortToBookmarks("en", 101);
				db.addResortToBookmarks("en", 103);
				db.close();
			}
			DrawerActivity drawer = Screens.open(home, R.id.home_emergency);
			ListView list = (ListView) drawer.findViewById(R.id.list_drawer);
			for (int i = 0; i < screens.length; i++) {
				Screens.toggleDrawer(drawer);
				// The position skips the header, the bookmarks and the home row; with 2 bookmarks
				// Resorts is row 4 and SocialMedia row 11.
				Screens.tap(list, bookmarks + 2 + i);
				Screens.settle(drawer);
				// The message names the bookmark count and the row, so a failure shows which pass
				// broke.
				assertEquals(bookmarks + " bookmarks, row " + i, screens[i], shown(drawer).getClass());
			}
		}
	}

	@Test
	public void deleteRemovesSelectedBookmarksAnimatesThemOutAndPostsTheRest() throws Exception {
		Home home = Screens.home(101, 102, 103);
		String token = GCMRegister.getRegistationID();
		// awaitStored is given the expected array, and the assertion then checks that this value
		// was reached.
		assertEquals("[\"102\",\"103\",\"101\"]", Screens.awaitStored(Screens.BACKEND_FAVOURITES, token, "[\"102\",\"103\",\"101\"]"));
		DrawerActivity drawer = Screens.open(home, R.id.home_resorts);
		Screens.toggleDrawer(drawer);
		ListView list = (ListView) drawer.findViewById(R.id.list_drawer);

		// The first click on editButton switches to multiple choice. Rows 1 and 3 (Alpe Corvo 102
		// and Val Brisa 101) are then checked, and the second click deletes them.
		drawer.findViewById(R.id.editButton).performClick();
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
		Screens.tap(list, 1);
		Screens.tap(list, 3);
		drawer.findViewById(R.id.editButton).performClick();

		// The database already holds only 103; the list rows change only after the two-second idle
		// lets the removal finish.
		assertEquals(ids("103"), bookmarked(drawer));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1 + 1 + 1 + 8, list.getAdapter().getCount());
		assertEquals("Montagnon", text(list, 1));
		// After the delete the list leaves multiple choice and no row stays checked.
		assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
		assertEquals(0, list.getCheckedItemCount());
		assertEquals("[\"103\"]", Screens.awaitStored(Screens.BACKEND_FAVOURITES, token, "[\"103\"]"));
	}

	@Test
	public void aRowTappedTwiceInEditModeIsKeptAndAnEmptyDeleteKeepsAll() throws Exception {
		Home home = Screens.home(101, 102, 103);
		DrawerActivity drawer = Screens.open(home, R.id.home_resorts);
		Screens.toggleDrawer(drawer);
		ListView list = (ListView) drawer.findViewById(R.id.list_drawer);
		View edit = drawer.findViewById(R.id.editButton);

		// Edit pressed twice with nothing checked deletes nothing, so all three bookmarks stay.
		edit.performClick();
		edit.performClick();
		assertEquals(ids("102", "103", "101"), bookmarked(drawer));

		edit.performClick();
		// Row 1 tapped twice is unchecked again, so only row 2 (Montagnon, 103) is deleted,
		// leaving 102 and 101.
		Screens.tap(list, 1);
		Screens.tap(list, 1);
		Screens.tap(list, 2);
		edit.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ids("102", "101"), bookmarked(drawer));
		assertEquals("Alpe Corvo", text(list, 1));
		assertEquals("Val Brisa", text(list, 2));
	}

	private static Fragment shown(DrawerActivity drawer) {
		return drawer.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
	}

	private static View row(ListView list, int position) {
		Adapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	/**
	 * Reads R.id.title, or R.id.social_title when the row has no title view.
	 */
	private static String text(ListView list, int position) {
		View row = row(list, position);
		TextView title = (TextView) row.findViewById(R.id.title);
		return (title != null ? title : (TextView) row.findViewById(R.id.social_title)).getText().toString();
	}

	/**
	 * Reads the bookmarked ids from DbHelper in the order getBookmarkedResorts returns them.
	 */
	private static String[] bookmarked(DrawerActivity drawer) {
		DbHelper db = new DbHelper(drawer);
		ArrayList<HashMap<String, String>> resorts = db.getBookmarkedResorts("en");
		db.close();
		String[] ids = new String[resorts.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = resorts.get(i).get("resort_id");
		return ids;
	}

	/**
	 * Varargs shorthand for a String array; assertEquals on two arrays compares them element by
	 * element.
	 */
	private static String[] ids(String... ids) {
		return ids;
	}
}
