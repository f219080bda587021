/*
 * Checks the Resorts list as a user reaches it from Home. Before each test, ResortScreens resets
 * the app, loads the data, places the user at a fixed point and taps Home's Resorts button, and
 * the list is taken from the fragment it shows. Rows are read with ResortScreens.texts, which
 * joins one view id's text over the shown rows with "|", so each expected string lists the rows
 * top to bottom. Taps go through screens.click or settle, so queued AsyncTasks and the main looper
 * have run before the list is read.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Resorts list opened from Home, its sort icons and its search. */
@RunWith(RobolectricTestRunner.class)
public class ResortsTest {

	private ResortScreens screens;
	private Resorts resorts;
	private ListView list;

	@Before
	public void openResorts() throws Exception {
		screens = new ResortScreens();
		resorts = screens.openResorts();
		list = (ListView) resorts.getView().findViewById(R.id.resorts_list_view);
	}

	/**
	 * Returns the resource id that the background of a row's child was made from, as Robolectric's
	 * shadow records it, so icons are compared by id and not by bitmap.
	 */
	private int backgroundRes(View row, int child) {
		View image = ((ViewGroup) row).getChildAt(child);
		return shadowOf(image.getBackground()).getCreatedFromResId();
	}

	@Test
	public void listShowsEveryResortWithSnowFacilitiesWeatherAndWebcamIcons() {
		assertEquals("Alpe Corvo|Montagnon|Val Brisa", ResortScreens.texts(list, R.id.name));
		assertEquals("Snow : 95 cm|Snow : 40 cm|Snow : 150 cm", ResortScreens.texts(list, R.id.snow_level));
		assertEquals("Open lifts : 9/14|Open lifts : 5/11|Open lifts : 22/30", ResortScreens.texts(list, R.id.facilities));

		View corvo = list.getChildAt(0), montagnon = list.getChildAt(1), brisa = list.getChildAt(2);
		// Child 5 of a row is its weather icon and child 4 its webcam icon; Montagnon's webcam
		// slot has a transparent background instead.
		assertEquals(R.drawable.resorts_weather_snowing, backgroundRes(corvo, 5));
		assertEquals(R.drawable.resorts_weather_sunny, backgroundRes(montagnon, 5));
		assertEquals(R.drawable.resorts_weather_overcast, backgroundRes(brisa, 5));
		assertEquals(R.drawable.resorts_webcam, backgroundRes(brisa, 4));
		assertEquals(android.R.color.transparent, backgroundRes(montagnon, 4));

		((ViewGroup) brisa).getChildAt(4).performClick();
		// The tap on Val Brisa's webcam icon starts WebPageActivity, and openedWebPage returns the
		// url its WebView loaded.
		assertEquals("http://app-backend.example/images/webcam101-1.png", screens.openedWebPage(screens.drawer));
	}

	@Test
	public void sortIconsRequeryInTheirOrderAndSearchFiltersByName() {
		View search_panel = resorts.getView().findViewById(R.id.menuSearchContainer);
		View filter_panel = resorts.getView().findViewById(R.id.menuFilterContainer);
		// The header's filter button shows the sort panel, and each of its icons then requeries
		// the list in its own order.
		screens.click(screens.drawer.findViewById(R.id.header_filter));
		assertEquals(View.VISIBLE, filter_panel.getVisibility());

		screens.click(filter_panel.findViewById(R.id.menu_km));
		assertEquals("Alpe Corvo|Val Brisa|Montagnon", ResortScreens.texts(list, R.id.name));
		// Nearest first from the user's point (8.0, then 20.0, then 25.2 km), and the distance is
		// shown in each row's additional info.
		assertEquals("Distance : 8.0 km|Distance : 20.0 km|Distance : 25.2 km",
				ResortScreens.texts(list, R.id.additional_info));
		screens.click(filter_panel.findViewById(R.id.menu_snow));
		assertEquals("Val Brisa|Alpe Corvo|Montagnon", ResortScreens.texts(list, R.id.name));
		screens.click(filter_panel.findViewById(R.id.menu_meteo));
		assertEquals("Montagnon|Val Brisa|Alpe Corvo", ResortScreens.texts(list, R.id.name));
		screens.click(filter_panel.findViewById(R.id.menu_chf));
		assertEquals("Montagnon|Alpe Corvo|Val Brisa", ResortScreens.texts(list, R.id.name));
		assertEquals("Day pass : 39 CHF|Day pass : 48 CHF|Day pass : 62 CHF",
				ResortScreens.texts(list, R.id.additional_info));
		screens.click(filter_panel.findViewById(R.id.menu_alpha));
		assertEquals("Alpe Corvo|Montagnon|Val Brisa", ResortScreens.texts(list, R.id.name));

		screens.click(screens.drawer.findViewById(R.id.header_search));
		assertEquals(View.VISIBLE, search_panel.getVisibility());
		assertEquals(View.GONE, filter_panel.getVisibility());
		EditText search = (EditText) search_panel.findViewById(R.id.editSearch);
		search.setText("brisa");
		screens.click(search_panel.findViewById(R.id.launch_search_btn));
		assertEquals("Val Brisa", ResortScreens.texts(list, R.id.name));
		search.setText("corvo");
		// The keyboard's search action runs the same search as the button, but it needs its own
		// settle because it does not go through click.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		screens.settle();
		assertEquals("Alpe Corvo", ResortScreens.texts(list, R.id.name));
		search.setText("");
		// An empty search shows all three resorts again, alphabetically.
		screens.click(search_panel.findViewById(R.id.launch_search_btn));
		assertEquals("Alpe Corvo|Montagnon|Val Brisa", ResortScreens.texts(list, R.id.name));
	}
}
