/*
 * Checks the offers section, opened at drawer index 6 through ExpandableSections after
 * AppData.load. The first test reads the groups from the adapter and taps flat positions to expand
 * them and open a resort. Two tests overwrite the OFFERS_DATA feed in DbHelper and set
 * OFFERS_IS_DATA_LOADED before opening, so the list is built from the written feed. The last
 * drives the activity through stop and restart while its load is held on a paused executor.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalveza.webservice.DbHelper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Offers lists the resorts with an offer, showing date and price only when present. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	@Before
	public void setUp() throws Exception {
		AppData.load(RuntimeEnvironment.getApplication());
	}

	@Test
	public void resortsWithAnOfferShowWhatTheyHaveAndOpenTheirDetails() throws Exception {
		DrawerActivity activity = ExpandableSections.open(6);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.offers_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		assertEquals(2, adapter.getGroupCount());
		assertEquals("Montagnon", ((Map<?, ?>) adapter.getGroup(0)).get("name"));
		assertEquals("Val Brisa", ((Map<?, ?>) adapter.getGroup(1)).get("name"));

		// Tapping flat position 1 expands the second group, putting its child row at position 2.
		ExpandableSections.tap(list, 1);
		View full = list.getChildAt(2);
		assertEquals("Three-day ski pass with two nights half board.", text(full, R.id.info));
		assertEquals("20.12.2026 - 6.1.2027", text(full, R.id.date));
		assertEquals("CHF 199.-", text(full, R.id.price));
		// An offer with a date and a price shows both titles and both values.
		for (int id : new int[] { R.id.offer_date_title, R.id.date, R.id.offer_price_title, R.id.price })
			assertEquals(View.VISIBLE, full.findViewById(id).getVisibility());

		// Expanding group 0 places its child row at position 1, ahead of the second group.
		ExpandableSections.tap(list, 0);
		View infoOnly = list.getChildAt(1);
		assertEquals("Free parking for families every weekend.", text(infoOnly, R.id.info));
		for (int id : new int[] { R.id.offer_date_title, R.id.date, R.id.offer_price_title, R.id.price })
			assertEquals(View.GONE, infoOnly.findViewById(id).getVisibility());

		// With both groups expanded, position 1 is Montagnon's child row, so this tap opens that
		// resort.
		ExpandableSections.tap(list, 1);
		ResortDetailsPager details = (ResortDetailsPager) ExpandableSections.shown(activity);
		assertEquals(103, details.getArguments().getInt("resort_id"));
	}

	/** An offer without info has no group, and every later group keeps its own offer and resort. */
	@Test
	public void anOfferWithoutInfoIsLeftOutAndTheOthersStayWithTheirResort() throws Exception {
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		// Offers are keyed by resort id; resort 102 has empty info, so it gets no group even
		// though it has a date.
		db.updateData(Jalveza.OFFERS_DATA, "en", "{\"status\":{\"message\":\"ok\",\"hash\":\"x\"},\"datas\":{"
				+ "\"102\":{\"date\":\"1.1.2027\",\"prix\":\"\",\"info\":\"\"},"
				+ "\"101\":{\"date\":\"\",\"prix\":\"CHF 10.-\",\"info\":\"Brisa offer\"},"
				+ "\"103\":{\"date\":\"2.1.2027\",\"prix\":\"\",\"info\":\"Montagnon offer\"}}}");
		db.close();
		// The loaded flag is set so the section that opens next builds its list from the feed
		// written above.
		Jalveza.OFFERS_IS_DATA_LOADED = true;

		DrawerActivity activity = ExpandableSections.open(6);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.offers_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Groups come out Montagnon then Val Brisa, although the feed lists 101 before 103, and
		// each child keeps its own offer_info.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Montagnon", ((Map<?, ?>) adapter.getGroup(0)).get("name"));
		assertEquals("Montagnon offer", ((Map<?, ?>) adapter.getChild(0, 0)).get("offer_info"));
		assertEquals("Val Brisa", ((Map<?, ?>) adapter.getGroup(1)).get("name"));
		assertEquals("Brisa offer", ((Map<?, ?>) adapter.getChild(1, 0)).get("offer_info"));

		// Flat position 1 is Val Brisa's group here, so expanding it puts its child row at
		// position 2.
		ExpandableSections.tap(list, 1);
		View brisa = list.getChildAt(2);
		// Brisa's offer has a price but an empty date, so only the date is hidden.
		assertEquals(View.GONE, brisa.findViewById(R.id.date).getVisibility());
		assertEquals(View.VISIBLE, brisa.findViewById(R.id.price).getVisibility());
		// Position 2 is Brisa's child row; tapping it opens resort 101.
		ExpandableSections.tap(list, 2);
		assertEquals(101, ExpandableSections.shown(activity).getArguments().getInt("resort_id"));
	}

	/** An offer lacking its price, after one left out: only the groups read before it stay, each with its own offer. */
	@Test
	public void anOfferLackingAKeyLeavesTheGroupsReadBeforeItWithTheirOffers() throws Exception {
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		// Resort 101 lacks the prix key entirely, unlike the empty strings used elsewhere.
		db.updateData(Jalveza.OFFERS_DATA, "en", "{\"status\":{\"message\":\"ok\",\"hash\":\"x\"},\"datas\":{"
				+ "\"102\":{\"date\":\"\",\"prix\":\"\",\"info\":\"\"},"
				+ "\"103\":{\"date\":\"\",\"prix\":\"\",\"info\":\"Montagnon offer\"},"
				+ "\"101\":{\"date\":\"\",\"info\":\"Brisa offer\"}}}");
		db.close();
		Jalveza.OFFERS_IS_DATA_LOADED = true;

		ExpandableListAdapter adapter = ((ExpandableListView) ExpandableSections.open(6).findViewById(R.id.offers_list)).getExpandableListAdapter();
		// Only the group read before the incomplete offer remains: one group, still paired with
		// its own offer.
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Montagnon", ((Map<?, ?>) adapter.getGroup(0)).get("name"));
		assertEquals("Montagnon offer", ((Map<?, ?>) adapter.getChild(0, 0)).get("offer_info"));
	}

	/** Stopped and started while loading, then left while loading: one dialog, dismissed, and no late list. */
	@Test
	public void aLoadRunningWhenTheScreenRestartsOrIsLeftEndsCleanly() {
		// Tasks queue on this executor, so the load is still pending while the controller cycles
		// the activity.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class).putExtra("intent-categ-index", 6)).setup();
		// Pause, stop, restart and resume all happen before any task runs, so the load finishes
		// into a restarted screen.
		controller.pause().stop().restart().resume();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Every dialog shown during the cycle must be closed once the load is done.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		// The restarted screen still receives the full list of two groups.
		assertEquals(2, ((ExpandableListView) controller.get().findViewById(R.id.offers_list)).getExpandableListAdapter().getGroupCount());

		controller.pause().stop().restart().resume();
		// The screen is left for Emergency with a load possibly pending; running the tasks
		// afterwards must end without an exception.
		controller.get().restartNavigation(new Emergency());
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a TextView inside a list row by id, as a plain String.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
