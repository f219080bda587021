package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: Activities lists each activity with the resorts offering it; a resort opens its details. */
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

		ExpandableSections.tap(list, 2);
		assertTrue(list.isGroupExpanded(2));
		assertEquals(2, adapter.getChildrenCount(2));
		assertEquals("Montagnon", ((TextView) list.getChildAt(3).findViewById(R.id.resort_name)).getText().toString());
		assertEquals("Val Brisa", ((TextView) list.getChildAt(4).findViewById(R.id.resort_name)).getText().toString());

		ExpandableSections.tap(list, 4);
		ResortDetailsPager details = (ResortDetailsPager) ExpandableSections.shown(activity);
		assertEquals(101, details.getArguments().getInt("resort_id"));
	}
}
