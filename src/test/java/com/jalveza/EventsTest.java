/*
 * Opens the events screen over the loaded data and reads its expandable list back as text,
 * "Resort: event, event; Resort: event". It compares that text with what within builds from EVENTS
 * for a range of days. The tests cover each event's calendar, share and open buttons, the name
 * search by button and by keyboard action, the calendar, month, day and list filters, and a
 * one-day event inserted for today. setUp loads the data before ExpandableSections.open(5) builds
 * the activity, so each test starts from the same six events.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalveza.webservice.DbHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Events grouped by resort, searched by name, filtered by dates; each event saved, shared, opened. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/** The backend's events, by resort name then start date: resort, name, first day, last day. */
	private static final String[][] EVENTS = {
			{ "Alpe Corvo", "Christmas market", "2026-12-19", "2026-12-19" },
			{ "Alpe Corvo", "Ski school open day", "2026-12-28", "2026-12-30" },
			{ "Montagnon", "Season opening", "2026-12-05", "2026-12-06" },
			{ "Montagnon", "Snowshoe night walk", "2027-01-16", "2027-01-16" },
			{ "Val Brisa", "Torchlight descent", "2026-12-24", "2026-12-24" },
			{ "Val Brisa", "Freeride contest", "2027-01-09", "2027-01-10" } };

	private DrawerActivity activity;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		AppData.load(RuntimeEnvironment.getApplication());
		activity = ExpandableSections.open(5);
		list = (ExpandableListView) activity.findViewById(R.id.events_list);
	}

	@Test
	public void eventsAreGroupedByResortFoundByNameAndEachCanBeSavedSharedAndOpened() throws Exception {
		// With no filter the list matches within over the widest range, that is every event.
		assertEquals(within("0000-01-01", "9999-12-31"), shown());
		assertEquals(View.GONE, activity.findViewById(R.id.no_events_layout).getVisibility());

		// With only group 2 (Val Brisa) expanded, list children 3 and 4 are its two events; child
		// 4 is Freeride contest.
		ExpandableSections.tap(list, 2);
		ViewGroup freeride = (ViewGroup) list.getChildAt(4);
		assertEquals("Freeride contest", ((TextView) freeride.findViewById(R.id.name)).getText().toString());
		// On screen the days read dd.MM.yyyy, while the share text uses the stored yyyy-MM-dd
		// form.
		assertEquals("09.01.2027 - 10.01.2027", ((TextView) freeride.findViewById(R.id.date)).getText().toString());
		// The fourth child of the row's first child holds the buttons: 0 adds to the calendar, 1
		// shares, and 2 opens the resort.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) freeride.getChildAt(0)).getChildAt(3);

		buttons.getChildAt(0).performClick();
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Freeride contest", calendar.getStringExtra("title"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// beginTime and endTime are compared with local midnight of each day, as SimpleDateFormat
		// parses in the default time zone.
		assertEquals(day.parse("2027-01-09").getTime(), calendar.getLongExtra("beginTime", 0));
		assertEquals(day.parse("2027-01-10").getTime(), calendar.getLongExtra("endTime", 0));

		buttons.getChildAt(1).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Freeride contest", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("2027-01-09 - 2027-01-10"));

		activity.findViewById(R.id.header_search).performClick();
		EditText search = (EditText) activity.findViewById(R.id.editSearch);
		search.setText("contest");
		// launch_search_btn and the keyboard's search action below both run the name search.
		search(R.id.launch_search_btn);
		assertEquals("Val Brisa: Freeride contest", shown());
		search.setText("night");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ExpandableSections.settle();
		assertEquals("Montagnon: Snowshoe night walk", shown());

		// After the "night" search only Montagnon is listed; its event is list child 1, and its
		// third button opens resort 103 in the details pager.
		ExpandableSections.tap(list, 0);
		ViewGroup walk = (ViewGroup) list.getChildAt(1);
		((ViewGroup) ((ViewGroup) walk.getChildAt(0)).getChildAt(3)).getChildAt(2).performClick();
		ExpandableSections.settle();
		assertEquals(103, ((ResortDetailsPager) ExpandableSections.shown(activity)).getArguments().getInt("resort_id"));
	}

	/** A range keeps every event touching one of its days, its first and last included. */
	@Test
	public void calendarMonthAndDayFiltersShowOnlyTheEventsInTheirRange() throws Exception {
		// The filter menu leads to the calendar panel, where the start and end days are picked.
		activity.findViewById(R.id.header_filter).performClick();
		activity.findViewById(R.id.menu_calendrier).performClick();
		pick(R.id.date_start_btn, 2026, Calendar.DECEMBER, 19);
		pick(R.id.date_end_btn, 2026, Calendar.DECEMBER, 28);
		search(R.id.date_search_btn);
		// From 19 to 28 December: the Christmas market on the 19th, Torchlight descent on the
		// 24th, and the ski school day, which starts on the last day, all count.
		assertEquals("Alpe Corvo: Christmas market, Ski school open day; Val Brisa: Torchlight descent", shown());

		// A start after the end moves the end to it: a single day.
		pick(R.id.date_start_btn, 2027, Calendar.JANUARY, 16);
		search(R.id.date_search_btn);
		assertEquals("Montagnon: Snowshoe night walk", shown());

		// 1 February 2027 also moves the end to that day; no event falls on it, so the list is
		// empty and the no-events layout shows.
		pick(R.id.date_start_btn, 2027, Calendar.FEBRUARY, 1);
		search(R.id.date_search_btn);
		assertEquals("", shown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_events_layout).getVisibility());

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Today is read when the test runs, so the expected month and day results follow the run
		// date.
		String today = format.format(Calendar.getInstance().getTime());
		search(R.id.menu_mois);
		// The month range runs from day 01 to day 31 of today's month; as a text range it also
		// covers every day of shorter months.
		assertEquals(within(today.substring(0, 8) + "01", today.substring(0, 8) + "31"), shown());
		search(R.id.menu_jour);
		assertEquals(within(today, today), shown());
		search(R.id.menu_list);
		// The list menu removes the date filter and hides the no-events layout again.
		assertEquals(within("0000-01-01", "9999-12-31"), shown());
		assertEquals(View.GONE, activity.findViewById(R.id.no_events_layout).getVisibility());
	}

	/** The today menu keeps a one-day event held today: its day counts to its end, not to its midnight. */
	@Test
	public void todayMenuShowsAOneDayEventHeldToday() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		DbHelper db = new DbHelper(activity);
		// Inserts a one-day event for today under resort 103 directly into the events table,
		// through the private field db.
		ReflectionHelpers.<SQLiteDatabase>getField(db, "db").execSQL("INSERT INTO events (event_id, language_code,"
				+ " resort_id, name, description, date_start, date_end) VALUES (99, 'en', 103, 'Ice show', '', ?, ?)",
				new Object[] { today, today });
		db.close();
		activity.findViewById(R.id.header_filter).performClick();
		search(R.id.menu_jour);
		// The listed text is the failure message, so a miss shows what was shown.
		assertTrue(shown(), shown().contains("Ice show"));
	}

	/**
	 * Opens the given button's date dialog, sets the date and confirms it; months are zero-based,
	 * as the Calendar constants give.
	 */
	private void pick(int button, int year, int month, int day) {
		activity.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(int button) {
		activity.findViewById(button).performClick();
		ExpandableSections.settle();
	}

	/** The list as "Resort: event, event; Resort: event". */
	private String shown() {
		// Groups and children are maps read by "name"; a group with no children still prints
		// "Resort: ".
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder text = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			text.append(g == 0 ? "" : "; ").append(((Map<?, ?>) adapter.getGroup(g)).get("name")).append(": ");
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				text.append(c == 0 ? "" : ", ").append(((Map<?, ?>) adapter.getChild(g, c)).get("name"));
		}
		return text.toString();
	}

	/** What the list should show for a range of days, in the same form as shown(). */
	private static String within(String first, String last) {
		StringBuilder text = new StringBuilder();
		String resort = null;
		for (String[] event : EVENTS) {
			// An event is kept unless it starts after last or ends before first. Comparing
			// yyyy-MM-dd as text orders the days, e.g. for 2026-12-19 to 2026-12-28, the ski
			// school day (12-28 to 12-30) is kept.
			if (event[2].compareTo(last) > 0 || event[3].compareTo(first) < 0)
				continue;
			// EVENTS is grouped by resort, so a changed name opens a new "; Resort: " section, and
			// a repeated one adds ", event".
			boolean same = event[0].equals(resort);
			text.append(same ? ", " : (resort == null ? "" : "; ") + event[0] + ": ").append(event[1]);
			resort = event[0];
		}
		return text.toString();
	}
}
