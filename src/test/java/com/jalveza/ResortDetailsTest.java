/*
 * Drives ResortDetailsPager, opened over the Resorts list inside DrawerActivity, through the
 * ResortScreens helper. Before each test a fresh ResortScreens loads the data and opens Resorts.
 * Each test then opens the details by tapping a row or through openDetails with flag arguments.
 * Helpers read the title, the arrows' visibility, the shown page's ExpandableListView and its
 * group names. Every interaction is followed by settle, which runs the paused AsyncTasks and the
 * main looper before anything is asserted. The tests cover navigation, footer actions with backend
 * bookmark sync, groups built from edited stored JSON, offline failure alerts, and a page left
 * while loading.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.ellevio.notification.gcm.GCMRegister;

import com.jalveza.webservice.DbHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A resort's details pager opened from the Resorts list, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class ResortDetailsTest {

	/**
	 * screens owns the application, the DrawerActivity and the paused executor; resorts is the
	 * list fragment and list is its ListView.
	 */
	private ResortScreens screens;
	private Resorts resorts;
	private ListView list;

	@Before
	public void openResorts() throws Exception {
		screens = new ResortScreens();
		resorts = screens.openResorts();
		list = (ListView) resorts.getView().findViewById(R.id.resorts_list_view);
	}

	/** Opens a resort's details pager over the Resorts list, each flag argument set to true. */
	private void openDetails(int resortId, String... flags) {
		// Does not settle: callers settle or idle themselves, which lets a test change the
		// executor in between.
		Bundle bundle = new Bundle();
		bundle.putInt("resort_id", resortId);
		for (String flag : flags)
			bundle.putBoolean(flag, true);
		ResortDetailsPager detail = new ResortDetailsPager();
		detail.setArguments(bundle);
		screens.drawer.nextFragment(resorts, detail);
	}

	private void offline() {
		// With no active network info the app sees no connection, so it must use what is already
		// stored.
		shadowOf((ConnectivityManager) screens.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private ResortDetailsPager pager() {
		// The cast fails if anything other than the pager is in the content container.
		return (ResortDetailsPager) screens.drawer.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
	}

	private String title() {
		return ((TextView) pager().getView().findViewById(R.id.resort_name)).getText().toString();
	}

	private String arrows() {
		View view = pager().getView();
		// Two characters: "<" or ">" for a visible arrow, "-" for one that is hidden or gone, so
		// "<>" means both arrows, "->" only next, "<-" only previous and "--" none.
		return (view.findViewById(R.id.btn_previous).getVisibility() == View.VISIBLE ? "<" : "-")
				+ (view.findViewById(R.id.btn_next).getVisibility() == View.VISIBLE ? ">" : "-");
	}

	/** The page the pager shows. */
	private ExpandableListView page() {
		// The pages are child fragments; the user-visible hint marks the shown page among its
		// loaded neighbours.
		for (Fragment page : pager().getChildFragmentManager().getFragments())
			if (page.getUserVisibleHint())
				return (ExpandableListView) page.getView().findViewById(R.id.resort_details_list);
		throw new AssertionError("no page shown");
	}

	private String groups(ExpandableListView page) {
		StringBuilder names = new StringBuilder();
		ExpandableListAdapter adapter = page.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			names.append(g == 0 ? "" : "|").append(((Map<?, ?>) adapter.getGroup(g)).get("name"));
		return names.toString();
	}

	private int group(ExpandableListView page, int name) {
		ExpandableListAdapter adapter = page.getExpandableListAdapter();
		int g = 0;
		// The loop has no bound, so the named group must exist on the page.
		while (!screens.app.getString(name).equals(((Map<?, ?>) adapter.getGroup(g)).get("name")))
			g++;
		return g;
	}

	private void swipeLeft() {
		View view = pager().getView().findViewById(R.id.resorts_pager);
		// A horizontal drag at mid-height from 90% to 10% of the width; at a width of 1000 it goes
		// from 900 to 100 in ten moves of 80 px each.
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
		for (int i = 0; i < 50; i++) { // the pager's scroll ends in draw passes
			// Each step advances the clock by one 16 ms frame and lets the scroller move; 50 steps
			// give 800 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.computeScroll();
		}
		// Loads the page that the swipe made current.
		screens.settle();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** What setFavoris.php on app-backend.example holds for this device. */
	private String backendBookmarks() throws Exception {
		try (InputStream in = new URL("http://app-backend.example/lib/notifications/setFavoris.php").openStream()) {
			// optString gives "" when the backend holds no entry for this device's id.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.optString(GCMRegister.getRegistationID());
		}
	}

	private void awaitBackendBookmarks(String expected) throws Exception {
		// Polls up to 100 times, 50 ms apart, then asserts, so a timeout reports the last value
		// seen.
		for (int i = 0; i < 100 && !expected.equals(backendBookmarks()); i++)
			Thread.sleep(50);
		assertEquals(expected, backendBookmarks());
	}

	@Test
	public void tappingAResortOpensItsPagerInTheListOrderWithArrowsSwipeAndPage() throws Exception {
		screens.click(screens.drawer.findViewById(R.id.header_filter));
		// In this order Val Brisa is the middle row, so its pager shows both arrows.
		screens.click(resorts.getView().findViewById(R.id.menu_km)); // Alpe Corvo, Val Brisa, Montagnon
		screens.clickRow(list, 1);
		assertEquals("Val Brisa", title());
		assertEquals("<>", arrows());

		ExpandableListView page = page();
		// Val Brisa's page has fourteen groups, in this order.
		assertEquals("Weather|Skiing|Snowpark|Cross-country skiing|Tobogganing|Hiking trails|Webcams|Map|Activities"
				+ "|Offers|Highlights|Events|Operation|Information", groups(page));
		assertEquals("Fresh snow : 25 cm", text(page, R.id.snow_fall_title));
		assertEquals("15.12.2026", text(page, R.id.snow_level));
		assertEquals("22/30", text(page, R.id.facilities));
		assertEquals("17.12.2026 07:30", text(page, R.id.updated));
		ImageView header_image = (ImageView) page.findViewById(R.id.resort_header_image);
		// The header image arrives later, so the test polls, settling between tries so that looper
		// work can deliver it.
		for (int i = 0; i < 100 && header_image.getDrawable() == null; i++) {
			Thread.sleep(50);
			screens.settle();
		}
		assertNotNull(header_image.getDrawable());

		// The pager follows the list order, so previous reaches the first resort and its previous
		// arrow is hidden.
		screens.click(pager().getView().findViewById(R.id.btn_previous));
		assertEquals("Alpe Corvo", title());
		assertEquals("->", arrows());
		screens.click(pager().getView().findViewById(R.id.btn_next));
		assertEquals("Val Brisa", title());
		// Swiping left moves on to the last resort, which hides the next arrow; page() now returns
		// Montagnon's page.
		swipeLeft();
		assertEquals("Montagnon", title());
		assertEquals("<-", arrows());
		assertEquals("Fresh snow : 0 cm", text(page(), R.id.snow_fall_title));
	}

	@Test
	public void shareBookmarkCallMapAndWebcamActOnTheShownResort() throws Exception {
		// In the default order row 2 is Val Brisa, as the share subject confirms.
		screens.clickRow(list, 2);
		View footer = pager().getView();

		screens.click(footer.findViewById(R.id.share_btn));
		// getNextStartedActivity takes the intent out of the queue, so each later call sees only
		// newer starts.
		Intent share = shadowOf(screens.drawer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Val Brisa", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.appmaker.example/resorts/val-brisa"));

		View bookmark = footer.findViewById(R.id.bookmarks_btn);
		// The first tap stores Val Brisa, id 101 in "en", as a bookmark, marks the button as
		// selected, shows the add toast and reaches the backend as ["101"]; the second tap
		// reverses each of these and leaves [].
		screens.click(bookmark);
		DbHelper db = new DbHelper(screens.app);
		assertTrue(db.isResortABookmark("en", 101));
		assertTrue(bookmark.isSelected());
		assertEquals(screens.app.getString(R.string.bookmark_add), ShadowToast.getTextOfLatestToast());
		awaitBackendBookmarks("[\"101\"]");
		screens.click(bookmark);
		assertEquals(false, db.isResortABookmark("en", 101));
		assertEquals(false, bookmark.isSelected());
		assertEquals(screens.app.getString(R.string.bookmark_del), ShadowToast.getTextOfLatestToast());
		awaitBackendBookmarks("[]");
		db.close();

		screens.click(footer.findViewById(R.id.call_btn));
		// The call button first asks for confirmation; only the positive button starts the call.
		screens.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Intent call = shadowOf(screens.drawer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+41 27 123 45 67", call.getDataString());

		ExpandableListView page = page();
		// getFlatListPosition turns a packed group position into a row index; tapping the Map
		// group opens its image page.
		screens.clickRow(page, page.getFlatListPosition(
				ExpandableListView.getPackedPositionForGroup(group(page, R.string.grp_map))));
		assertEquals("http://app-backend.example/images/map101.png", screens.openedWebPage(screens.drawer));
		int webcams = group(page, R.string.grp_webcam);
		// The first tap expands Webcams, so its child 1 gets a row, and tapping that row opens the
		// second webcam image.
		screens.clickRow(page, page.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(webcams)));
		screens.clickRow(page, page.getFlatListPosition(ExpandableListView.getPackedPositionForChild(webcams, 1)));
		assertEquals("http://app-backend.example/images/webcam101-2.png", screens.openedWebPage(screens.drawer));
	}

	@Test
	public void weatherIconOpensFirstGroupAndEachGroupKeepsItsOwnChildren() {
		// Child 5 of a resort row is the weather icon; in the default order row 1 is Montagnon,
		// which opens with its first group expanded.
		screens.click(((ViewGroup) list.getChildAt(1)).getChildAt(5));
		assertEquals("Montagnon", title());
		ExpandableListView page = page();
		assertTrue(page.isGroupExpanded(0));
		assertEquals("Weather|Skiing|Tobogganing|Activities|Offers|Highlights|Events|Information", groups(page));
		ExpandableListAdapter adapter = page.getExpandableListAdapter();
		StringBuilder first_children = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Activities start with an info row; the offer's child carries its text as offer_info
			Map<?, ?> child = (Map<?, ?>) adapter.getChild(g, g == 3 ? 1 : 0);
			// Each entry is prefixed with "|"; the empty segment is Highlights' first child, whose
			// name is empty.
			first_children.append("|").append(g == 4 ? child.get("offer_info") : child.get("name"));
		}
		assertEquals("|Weather|Lifts open|Toboggan runs|Ice skating|Free parking for families every weekend.||Snowshoe night walk"
				+ "|Tourist office", first_children.toString());
	}

	@Test
	public void openedWithoutSlidingItHidesBothArrowsAndIgnoresSwipes() {
		// The no_slide flag hides both arrows, and the later swipe leaves the resort unchanged.
		openDetails(102, "no_slide"); // as the map's station button opens it
		screens.settle();
		assertEquals("Alpe Corvo", title());
		assertEquals("--", arrows());
		swipeLeft();
		assertEquals("Alpe Corvo", title());
	}

	@Test
	public void missingOrHiddenAttributesAndEventsOfAnyDateLeaveEachGroupWithItsOwnRows() throws Exception {
		DbHelper db = new DbHelper(screens.app);
		// Edits Alpe Corvo's stored details (102, "en") and writes them back; the test then goes
		// offline, so the pager has to build its groups from this edited copy.
		JSONObject details = new JSONObject(db.getData(Jalveza.RESORT_DETAILS_DATA, "en", 102).get("json"));
		JSONObject categories = details.getJSONObject("Data").getJSONObject("Categories");
		// Without these two attributes the page shows "Fresh snow : 0 cm" and an empty snow level.
		categories.getJSONObject("WEATHER").getJSONObject("Attributes").remove("WTDailyNewFallenSnowHeightArenaHigh");
		categories.getJSONObject("WEATHER").getJSONObject("Attributes").remove("WTDailyDateLastSnowfallResort");
		JSONObject ski = categories.getJSONObject("SKI").getJSONObject("Attributes");
		// With status "-1" these attributes are left out, which leaves Skiing with a single child.
		ski.getJSONObject("SKLiftsOpen").put("status", "-1");
		ski.getJSONObject("SKSlopesKm").put("status", "-1");
		db.updateData(Jalveza.RESORT_DETAILS_DATA, "en", details.toString(), 102);
		// Same day format as the stored event dates.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		// Each row holds resortId, title, dateFrom and dateTo. The expected order puts today's
		// events first, then the later one, then the undated one. The 103 event belongs to
		// Montagnon and is long past.
		String[][] rows = { { "102", "Late", "31.12.2099", "" }, { "102", "Undated", "", "" },
				{ "102", "Today A", today, today }, { "102", "Today B", today, today }, { "103", "Past", "1.12.2020", "2.12.2020" } };
		JSONObject events = new JSONObject();
		for (String[] row : rows)
			events.put("e" + events.length(), new JSONObject().put("resortId", row[0]).put("title", row[1])
					.put("dateFrom", row[2]).put("dateTo", row[3]).put("description", ""));
		// Replaces the whole events table, with no resort id, so every resort reads these five
		// events.
		db.updateData(Jalveza.EVENTS_DATA, "en", new JSONObject().put("Data", events).toString());
		db.close();
		offline();
		openDetails(102);
		screens.settle();

		ExpandableListView page = page();
		assertEquals("Fresh snow : 0 cm", text(page, R.id.snow_fall_title));
		assertEquals("", text(page, R.id.snow_level));
		assertEquals("Weather|Skiing|Cross-country skiing|Hiking trails|Webcams|Map|Activities|Highlights|Events|Information",
				groups(page));
		ExpandableListAdapter adapter = page.getExpandableListAdapter();
		assertEquals(1, adapter.getChildrenCount(group(page, R.string.grp_ski)));
		StringBuilder names = new StringBuilder();
		for (int c = 0, g = group(page, R.string.menu_events); c < adapter.getChildrenCount(g); c++)
			names.append("|").append(((Map<?, ?>) adapter.getChild(g, c)).get("name"));
		assertEquals("|Today A|Today B|Late|Undated", names.toString());

		// Montagnon (103) now has only a past event and shows no Events group, which leaves
		// Information at index 6.
		screens.click(pager().getView().findViewById(R.id.btn_next));
		assertEquals("Montagnon", title());
		page = page();
		assertEquals("Weather|Skiing|Tobogganing|Activities|Offers|Highlights|Information", groups(page));
		assertEquals("Tourist office", ((Map<?, ?>) page.getExpandableListAdapter().getChild(6, 0)).get("name"));
	}

	@Test
	public void anAttributeWithoutItsUnitShowsTheFailureInsteadOfPartOfTheGroups() throws Exception {
		DbHelper db = new DbHelper(screens.app);
		JSONObject details = new JSONObject(db.getData(Jalveza.RESORT_DETAILS_DATA, "en", 102).get("json"));
		// Dropping one attribute's "unity" makes the whole load fail: the page shows the
		// no-connection alert and gets no adapter, rather than a partial list of groups.
		details.getJSONObject("Data").getJSONObject("Categories").getJSONObject("HIKING").getJSONObject("Attributes")
				.getJSONObject("HKTrails").remove("unity");
		db.updateData(Jalveza.RESORT_DETAILS_DATA, "en", details.toString(), 102);
		db.close();
		offline();
		openDetails(102);
		screens.settle();

		assertEquals(screens.app.getString(R.string.STATION_NO_CONN),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(page().getExpandableListAdapter());
	}

	@Test
	public void afterAFailedLoadTheArrowsFooterAndDrawerCloseDoNothing() {
		Locale.setDefault(Locale.FRENCH); // offline, with nothing stored in French
		offline();
		openDetails(102);
		screens.settle();
		assertEquals(screens.app.getString(R.string.STATION_NO_CONN),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// After the failed load, every arrow and footer button is tapped and the drawer close is
		// called; none of them may show a toast or change the empty title.
		for (int id : new int[] { R.id.btn_next, R.id.btn_previous, R.id.share_btn, R.id.call_btn, R.id.bookmarks_btn })
			screens.click(pager().getView().findViewById(id));
		pager().onDrawerClose();
		assertEquals("", title());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmarkModeWithoutBookmarksOpensNoPage() {
		// This test stores no bookmarks, so show_bookmark leaves the pager with no page fragments
		// and an empty title.
		openDetails(101, "show_bookmark");
		screens.settle();
		assertEquals("", title());
		assertEquals(0, pager().getChildFragmentManager().getFragments().size());
	}

	@Test
	public void aPageLeftWhileItLoadsRaisesNoFailureAlert() {
		openDetails(101);
		// Idling only the looper lets the pager start while its tasks stay on the first executor.
		shadowOf(Looper.getMainLooper()).idle();
		PausedExecutorService pages = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(pages); // the pager loads, its pages wait
		// settle runs only the first executor, so the pager finishes loading while page tasks
		// queued after the override stay waiting.
		screens.settle();
		((ViewPager) pager().getView().findViewById(R.id.resorts_pager)).setCurrentItem(2, false);
		pages.runAll(); // Val Brisa's page, already gone, reads its data
		screens.settle();
		// The latest dialog is still the progress dialog, so the dropped page raised no failure
		// alert.
		assertEquals(ProgressDialog.class, ShadowAlertDialog.getLatestAlertDialog().getClass()); // no failure alert
		// The jump lands on Montagnon, whose page still loads normally once its task runs.
		assertEquals("Montagnon", title());
		assertEquals("Weather|Skiing|Tobogganing|Activities|Offers|Highlights|Events|Information", groups(page()));
	}
}
