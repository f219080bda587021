/*
 * Checks the highlights section, opened at drawer index 4 through ExpandableSections after setUp
 * has run AppData.load. The test first reads the groups straight from the adapter, then taps flat
 * list positions to expand groups and read their child rows, and finally taps a child row to open
 * the resort's details pager.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Highlights lists the resorts with highlight text; the text opens the resort's details. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {

	@Before
	public void setUp() throws Exception {
		AppData.load(RuntimeEnvironment.getApplication());
	}

	@Test
	public void resortsWithHighlightTextAreListedByNameAndOpenTheirDetails() throws Exception {
		DrawerActivity activity = ExpandableSections.open(4);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.highlights_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Montagnon's text is empty: it has no group.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Alpe Corvo", ((Map<?, ?>) adapter.getGroup(0)).get("name"));
		assertEquals("Val Brisa", ((Map<?, ?>) adapter.getGroup(1)).get("name"));

		// While every group is collapsed, flat position 1 is the second group; expanding it puts
		// its child row at position 2, which is read below.
		ExpandableSections.tap(list, 1);
		assertEquals("Free ski pass for children under 9 on weekends.",
				((TextView) list.getChildAt(2).findViewById(R.id.highlight_info)).getText().toString());
		// Expanding group 0 puts its child row at position 1, pushing the second group and its
		// child down to positions 2 and 3.
		ExpandableSections.tap(list, 0);
		assertEquals("Night skiing every Friday until 22:00.",
				((TextView) list.getChildAt(1).findViewById(R.id.highlight_info)).getText().toString());

		// With both groups open, flat position 1 is now group 0's child row rather than a group,
		// so this tap opens that resort's details.
		ExpandableSections.tap(list, 1);
		ResortDetailsPager details = (ResortDetailsPager) ExpandableSections.shown(activity);
		assertEquals(102, details.getArguments().getInt("resort_id"));
	}
}
