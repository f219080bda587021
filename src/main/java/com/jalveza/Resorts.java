/*
 * Lists resort rows read from the local database through DbHelper, sortable by five criteria and
 * filterable by a search keyword. Sort icons, the search field and button, and the header buttons
 * each update sorting_criteria or search_keyword, then start a DataLoading task. The first run
 * shows a spinner and builds a DataManager in the background. Every run then queries DbHelper on
 * the UI thread and binds a SimpleAdapter whose getView adds the weather icon, webcam link and
 * distance text. Tapping a row or its weather icon opens ResortDetailsPager through
 * DrawerActivity.nextFragment.
 */
package com.jalveza;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.ListMapKMComparator;
import com.jalveza.utils.LocationListener;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Resorts extends JalvezaFragment implements OnClickListener {

	/**
	 * Built once, on the background thread of the first DataLoading run.
	 */
	DataManager data_manager;
	DbHelper db_helper;
	/**
	 * One map per row, keyed by column name. It is set to null at the start of the first load and
	 * replaced after each successful query. The adapter and both click listeners index into it by
	 * list position.
	 */
	ArrayList<HashMap<String, String>> resorts_list;

	String language_code = "";
	/**
	 * Only ever assigned the Jalveza.SORT_* constants themselves, which the reference comparison
	 * against SORT_KM in getView depends on. The value is passed to DbHelper.getResorts and
	 * forwarded to the detail screen.
	 */
	String sorting_criteria = Jalveza.SORT_ALPHA;

	// API PARAMETERS
	boolean sort_box_on = false;
	/**
	 * Passed to DbHelper.getResorts on every reload. It is set by search and cleared by the filter
	 * header button.
	 */
	String search_keyword = "";
	boolean search_box_on = false;

	static final String LOG_TAG = "Resorts";
	private View containerFrag;
	private ImageView searchBtn, filterBtn;
	private LinearLayout menuFilterContainer, menuSearchContainer;
	private RelativeLayout headerFragment;
	/**
	 * False from the first onPreExecute until onPostExecute. getView adds icons and listeners only
	 * while it is true.
	 */
	boolean data_reloaded = true;

	private EditText search_edit_text;

	private static int downloadCount = 0;
	/**
	 * Set in doInBackground of the first run. Afterwards onStart no longer starts a load, and
	 * onPreExecute skips its dialog and resets.
	 */
	private boolean isAlredyLoaded = false;

	Tracker tracker;
	ProgressDialog progress_dialog;

	/**
	 * Each sort icon changes only the criteria and reloads. search_keyword is left untouched, so
	 * the new order applies within the current search.
	 */
	private OnClickListener menuClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_alpha:
				sorting_criteria = Jalveza.SORT_ALPHA;
				new DataLoading().execute();
				break;

			case R.id.menu_km:
				sorting_criteria = Jalveza.SORT_KM;
				new DataLoading().execute();
				break;

			case R.id.menu_snow:
				sorting_criteria = Jalveza.SORT_SNOW;
				new DataLoading().execute();
				break;

			case R.id.menu_meteo:
				sorting_criteria = Jalveza.SORT_WEATHER;
				new DataLoading().execute();
				break;

			case R.id.menu_chf:
				sorting_criteria = Jalveza.SORT_PRICE;
				new DataLoading().execute();
				break;

			default:
				break;
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		containerFrag = inflater.inflate(R.layout.resorts, container, false);

		menuFilterContainer = (LinearLayout) containerFrag
				.findViewById(R.id.menuFilterContainer);
		menuSearchContainer = (LinearLayout) containerFrag
				.findViewById(R.id.menuSearchContainer);
		headerFragment = (RelativeLayout) containerFrag
				.findViewById(R.id.header_fragment);

		// ///
		// SORT MENU
		// ///

		((ImageView) containerFrag.findViewById(R.id.menu_alpha))
				.setOnClickListener(menuClickListener);
		((ImageView) containerFrag.findViewById(R.id.menu_km))
				.setOnClickListener(menuClickListener);
		((ImageView) containerFrag.findViewById(R.id.menu_snow))
				.setOnClickListener(menuClickListener);
		((ImageView) containerFrag.findViewById(R.id.menu_meteo))
				.setOnClickListener(menuClickListener);
		((ImageView) containerFrag.findViewById(R.id.menu_chf))
				.setOnClickListener(menuClickListener);

		// Started on the application context before any data is loaded.
		LocationListener.getInstance(getActivity().getApplicationContext())
				.start();

		// A screen view is sent each time the view is created, not only on the first load.
		tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(
				Jalveza.GA_UA_NUMBER);
		tracker.set(Fields.SCREEN_NAME, getString(R.string.menu_resorts));
		tracker.send(MapBuilder.createAppView().build());

		// TITLE
		TextView header_tile = (TextView) containerFrag
				.findViewById(R.id.fragment_title);
		header_tile.setText(getString(R.string.menu_resorts));

		// ////
		// SEARCH
		// ////

		// EDIT TEXT
		search_edit_text = (EditText) containerFrag
				.findViewById(R.id.editSearch);
		search_edit_text
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the keyboard's search action runs a search. Returning false for
						// other actions leaves them to the default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							executeSearch();
							handled = true;
						}
						return handled;
					}
				});

		// BTN
		Button launch_search_btn = (Button) containerFrag
				.findViewById(R.id.launch_search_btn);
		launch_search_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				executeSearch();
			}
		});

		// / RETURN CONTAINER
		return containerFrag;

	}

	@Override
	public void onStart() {
		super.onStart();

		// Triggers the first load. Once isAlredyLoaded is true, returning to this fragment does
		// not reload.
		if (!isAlredyLoaded) {
			new DataLoading().execute();
		}
	};

	@Override
	protected void onCreateHeaderMenu(LayoutInflater inflater,
			ViewGroup container) {
		// Attaches header_resorts to the shared container on every call, including each re-show.
		// The listeners are then bound to the first header_search and header_filter views found
		// there.
		inflater.inflate(R.layout.header_resorts, container, true);
		if (container != null) {
			searchBtn = (ImageView) container.findViewById(R.id.header_search);
			filterBtn = (ImageView) container.findViewById(R.id.header_filter);
			searchBtn.setOnClickListener(this);
			filterBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissed here so the spinner is not left showing after the view is destroyed.
		if (progress_dialog != null)
			progress_dialog.dismiss();
	}

	/**
	 * Three phases. onPreExecute prepares the first run only. doInBackground builds DataManager
	 * once. onPostExecute runs the database query and binds the list on the UI thread on every
	 * run.
	 */
	private class DataLoading extends AsyncTask<String, Float, Integer> {

		@Override
		protected void onPreExecute() {
			// After the first load this whole block is skipped, so language_code keeps the value
			// read on that first run.
			if (!isAlredyLoaded) {
				Log.i(LOG_TAG, "START HTTP CLIENT");

				// INIT PROGRESS
				progress_dialog = new ProgressDialog(getActivity());
				progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress_dialog.setMessage(getString(R.string.dialog_loading));
				progress_dialog.setCancelable(false);
				progress_dialog.show();

				data_reloaded = false;
				language_code = Language.get2LetterCode();

				// INIT DATA
				resorts_list = null;
			}
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// The result value is not read by onPostExecute.
			if (!isAlredyLoaded) {
				data_manager = new DataManager(getActivity());
				isAlredyLoaded = true;
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// ///////
			// FINISH
			// //////
			progress_dialog.dismiss();
			// Set before the adapter is built so getView decorates every row it creates.
			data_reloaded = true;

			// ///////
			// DATA
			// ///////
			db_helper = new DbHelper(getActivity());

			Log.i("Ressorts", "Do In Background ... ");

			// A null list is treated as no network and shows the alert. The previous adapter stays
			// on the list, with the previous list.
			ArrayList<HashMap<String, String>> new_list = db_helper.getResorts(language_code,
					sorting_criteria, search_keyword);

			// The database is closed right after the query; the returned list is used from here
			// on.
			db_helper.close();

			// CHECK
			if (new_list == null) {
				// NETWORK NOT AVAILABLE
				AppStatus.getInstance(getActivity()).showAlertDialog();

			} else {
				// /////////////////
				// RETURN DATA OK
				// ////////////////
				Log.i(LOG_TAG, "RESPONSE IS OK");
				resorts_list = new_list;

				// The column set depends on the sort. Price and distance add a fourth value bound
				// to additional_info, while the other three sorts bind three columns.
				String[] vars_array = null;
				int[] resources_array = null;

				if (sorting_criteria.equals(Jalveza.SORT_PRICE)) {

					vars_array = new String[] { "name", "snow_level",
							"facilities", "price" };
					resources_array = new int[] { R.id.name, R.id.snow_level,
							R.id.facilities, R.id.additional_info };

				} else if (sorting_criteria.equals(Jalveza.SORT_KM)) {

					// SORT LIST
					Collections.sort(resorts_list,
							new ListMapKMComparator());

					// With SORT_KM the database orders by the longitude clause. The rows are then
					// re-sorted in memory by ListMapKMComparator before the distance column is
					// bound.
					vars_array = new String[] { "name", "snow_level",
							"facilities", "distance" };
					resources_array = new int[] { R.id.name, R.id.snow_level,
							R.id.facilities, R.id.additional_info };

				} else {
					vars_array = new String[] { "name", "snow_level",
							"facilities" };
					resources_array = new int[] { R.id.name, R.id.snow_level,
							R.id.facilities };
				}

				// DISPLAY
				if (vars_array != null && resources_array != null) {

					// CREATE ADAPTER
					SimpleAdapter list_adapter = null;
					// If construction throws NullPointerException, list_adapter stays null and the
					// list view keeps its previous adapter and data.
					try {
						list_adapter = new SimpleAdapter(getActivity(),
								resorts_list, R.layout.resorts_row, vars_array,
								resources_array) {

							@Override
							public View getView(final int position,
									View convertView, ViewGroup parent) {

								// super.getView binds the text columns; the icons, listeners and
								// distance label are added only when data_reloaded is true.
								View v = super.getView(position, convertView,
										parent);

								if (data_reloaded) {

									// SET IMAGEVIEWS
									ImageView webcam_image_view = (ImageView) ((ViewGroup) v)
											.getChildAt(4);
									// The webcam and weather icons are fetched by child index, so
									// resorts_row must keep them at positions 4 and 5.
									ImageView weather_image_view = (ImageView) ((ViewGroup) v)
											.getChildAt(5);

									// WEATHER
									String weather_code = resorts_list.get(
											position).get("weather_code");
									// A code missing from Jalveza.weather_mapping, or a null code,
									// leaves the icon transparent. For example, "609" shows the
									// rain drawable.
									boolean is_weather_code_ok = Jalveza.weather_mapping
											.containsKey(weather_code);

									if (is_weather_code_ok) {
										weather_image_view
												.setBackgroundResource(Jalveza.weather_mapping
														.get(weather_code));
									} else {
										weather_image_view
												.setBackgroundResource(android.R.color.transparent);
									}

									// GET RESORT ID
									final int resort_id = Integer
											.parseInt(resorts_list
													.get(position)
													.get("resort_id"));

									// ////////////////////////
									// CLICK ON METEO BUTTON
									// ////////////////////////
									weather_image_view
											.setOnClickListener(new OnClickListener() {
												// The same bundle as a row tap, plus openMeteo set
												// to true.
												public void onClick(View v) {

													Log.i("Resort",
															"Click on meteo ... ");

													// BUNDLE
													Bundle bundle = new Bundle();
													bundle.putString(
															"sorting_criteria",
															sorting_criteria);
													bundle.putInt("resort_id",
															resort_id);
													bundle.putBoolean(
															"openMeteo", true);

													// CREATE FRAGMENT
													ResortDetailsPager detail = new ResortDetailsPager();
													detail.setArguments(bundle);
													((DrawerActivity) getActivity())
															.nextFragment(
																	Resorts.this,
																	detail);

												}
											});

									// ////////////
									// WEBCAM
									// ////////////
									final String webcam = resorts_list.get(
											position).get("webcam");

									// An empty webcam string gives a transparent, non-clickable
									// icon. Any other value is opened as the page address in
									// WebPageActivity.
									if (webcam.matches("") == false) {
										webcam_image_view
												.setBackgroundResource(R.drawable.resorts_webcam);

										webcam_image_view
												.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {

														String webcam_name = "Webcam";
														String webcam_url = webcam;

														Intent intent = new Intent(
																getActivity(),
																WebPageActivity.class);
														intent.putExtra(
																"title-web",
																webcam_name);
														intent.putExtra(
																"url-web",
																webcam_url);
														startActivity(intent);

													}
												});
									} else {
										webcam_image_view
												.setBackgroundResource(android.R.color.transparent);
										// Rows can be recycled through convertView, so a listener
										// left over from a row with a webcam is cleared here.
										webcam_image_view.setOnClickListener(null);
										webcam_image_view.setClickable(false);
									}

									// DISTANCE
									if (sorting_criteria == Jalveza.SORT_KM) {
										// Overwrites the raw distance that SimpleAdapter already
										// bound with a labelled text, such as the label followed
										// by " : " and the value.
										TextView distanceTxt = (TextView) v
												.findViewById(R.id.additional_info);
										distanceTxt
												.setText(getString(R.string.cell_sort_distance)
														+ " : "
														+ resorts_list.get(
																position).get(
																"distance"));
									}
								}

								return v;
							}

						};

					} catch (NullPointerException e) {
						e.printStackTrace();
					}

					// LIST VIEW
					if (list_adapter != null) {
						ListView list_view = (ListView) containerFrag
								.findViewById(R.id.resorts_list_view);

						list_view.setAdapter(list_adapter);
						// The tapped index is used directly into resorts_list; the row id argument
						// is ignored.
						list_view.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View v, int index, final long id) {

								// resort_id must hold a decimal integer string, otherwise parseInt
								// throws.
								final int resort_id = Integer
										.parseInt(resorts_list.get(index).get(
												"resort_id"));

								// BUNDLE
								Bundle bundle = new Bundle();
								bundle.putString("sorting_criteria",
										sorting_criteria);
								bundle.putInt("resort_id", resort_id);

								// CREATE FRAGMENT
								ResortDetailsPager detail = new ResortDetailsPager();
								detail.setArguments(bundle);
								((DrawerActivity) getActivity()).nextFragment(
										Resorts.this, detail);
							}
						});

					}

				}
			}
		}
	}

	/**
	 * A search always resets the order to alphabetical, then reloads and hides the keyboard.
	 */
	private void executeSearch() {
		sorting_criteria = Jalveza.SORT_ALPHA;
		search_keyword = search_edit_text.getText().toString();
		Log.i(LOG_TAG, "execute Serach ... " + search_keyword);
		new DataLoading().execute();
		// HIDE KEYBOARD
		enableKeyboard(false, search_edit_text);
		search_edit_text.clearFocus();
	}

	// ////
	// FORMS CONTROL
	// ////

	@Override
	public void onClick(View v) {
		// The search button toggles the search panel and the filter button toggles the sort panel.
		// Every click reaches the reload at the end, including the default case.
		switch (v.getId()) {

		case R.id.header_search:

			// The keyword is read before the toggle, so both opening and closing the search panel
			// reload with whatever text is in the box.
			search_keyword = search_edit_text.getText().toString();

			if (menuSearchContainer.getVisibility() != View.VISIBLE) {

				menuSearchContainer.setVisibility(View.VISIBLE);
				menuFilterContainer.setVisibility(View.GONE);
				headerFragment.setVisibility(View.GONE);

				search_edit_text.requestFocus();
				enableKeyboard(true, search_edit_text);
			} else {
				menuSearchContainer.setVisibility(View.GONE);
				enableKeyboard(false, search_edit_text);
				headerFragment.setVisibility(View.VISIBLE);
			}

			break;

		case R.id.header_filter:

			// Opening or closing the sort panel drops the keyword, so the reload lists every
			// resort.
			search_keyword = "";

			if (menuFilterContainer.getVisibility() != View.VISIBLE) {
				menuFilterContainer.setVisibility(View.VISIBLE);
				menuSearchContainer.setVisibility(View.GONE);
				headerFragment.setVisibility(View.GONE);
				enableKeyboard(false, search_edit_text);
			} else {
				menuFilterContainer.setVisibility(View.GONE);
				headerFragment.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
		// RELOAD DATA
		new DataLoading().execute();
	}

	/**
	 * Shows the keyboard for v with SHOW_IMPLICIT, or hides it using v's window token.
	 */
	private void enableKeyboard(boolean setEnable, View v) {
		if (setEnable) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * The keyboard is hidden whenever the drawer opens.
	 */
	@Override
	public void onDrawerOpen() {
		super.onDrawerOpen();
		// HIDE KEYBOARD
		enableKeyboard(false, search_edit_text);
	}
}
