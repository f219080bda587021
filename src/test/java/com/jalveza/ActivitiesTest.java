/*
 * After setUp loads every feed, the first test opens the activities section. It checks the groups
 * come in name order, expands the third group to see its two resorts, and taps one to open its
 * details. The second test overwrites the activities feed in the database with one whose second
 * entry has a resort id that is not a number. It then checks which groups and children the screen
 * still builds.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalveza.webservice.DbHelper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Activities lists each activity with the resorts offering it; a resort opens its details. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Before
	public void setUp() throws Exception {
		AppData.load(RuntimeEnvironment.getApplication());
	}

	@Test
	public void activitiesGroupTheResortsByNameAndAResortOpensItsDetails() throws Exception {
		DrawerActivity activity = ExpandableSections.open(3);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.activities_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		assertEquals(3, adapter.getGroupCount());
		String[] activities = { "Ice skating", "Paragliding", "Snowshoeing" };
		for (int g = 0; g < 3; g++)
			assertEquals(activities[g], ((Map<?, ?>) adapter.getGroup(g)).get("name"));

		// Taps count flat rows: with all groups closed, groups 0 to 2 fill rows 0 to 2, so the
		// expanded third group's children take rows 3 and 4.
		ExpandableSections.tap(list, 2);
		assertTrue(list.isGroupExpanded(2));
		assertEquals(2, adapter.getChildrenCount(2));
		assertEquals("Montagnon", ((TextView) list.getChildAt(3).findViewById(R.id.resort_name)).getText().toString());
		assertEquals("Val Brisa", ((TextView) list.getChildAt(4).findViewById(R.id.resort_name)).getText().toString());

		// Row 4 is Val Brisa, the group's second child, and the details pager gets its resort id
		// 101 in the arguments.
		ExpandableSections.tap(list, 4);
		ResortDetailsPager details = (ResortDetailsPager) ExpandableSections.shown(activity);
		assertEquals(101, details.getArguments().getInt("resort_id"));
	}

	/** A resort id that is not a number: the activities read before it stay, each with its resorts. */
	@Test
	public void aResortIdThatIsNotANumberKeepsTheActivitiesReadBeforeIt() throws Exception {
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		// This replaces the activities feed loaded in setUp, pointing Paragliding at resort "x".
		db.updateData(Jalveza.ACTIVITIES_DATA, "en", "{\"status\":{\"message\":\"ok\",\"hash\":\"x\"},\"datas\":{"
				+ "\"Ice skating\":{\"0\":\"101\"},\"Paragliding\":{\"0\":\"x\"},\"Snowshoeing\":{\"0\":\"103\"}}}");
		db.close();
		Jalveza.ACTIVITIES_IS_DATA_LOADED = true;

		ExpandableListAdapter adapter = ((ExpandableListView) ExpandableSections.open(3).findViewById(R.id.activities_list)).getExpandableListAdapter();
		// Reading stops at the bad id: only Ice skating, read before it, stays; Paragliding and
		// Snowshoeing after it are gone.
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Ice skating", ((Map<?, ?>) adapter.getGroup(0)).get("name"));
		// Resort 101 is Val Brisa, as the first test's details check also shows.
		assertEquals("Val Brisa", ((Map<?, ?>) adapter.getChild(0, 0)).get("name"));
	}
}
