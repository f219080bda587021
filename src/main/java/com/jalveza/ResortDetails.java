/*
 * Shows one resort's details as an expandable list under a header of snow and opening figures.
 * onStart runs the DataLoading task, which on a background thread fetches the resort feed and four
 * shared feeds (activities, offers, highlights, events) and reads the resort row from the parent
 * pager's database helper. It turns all of this into two parallel lists, group maps and child-row
 * lists, sorted by a two-digit order string. onPostExecute passes those lists to initViewWithData,
 * which builds the adapter, header and click handlers on the UI thread. The static group_mapping
 * and group_order tables, filled in onActivityCreated, must be ready before the task parses
 * categories.
 */
package com.jalveza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.CustomExpandableListAdapter;
import com.jalveza.utils.DateHelper;
import com.jalveza.webservice.DataManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows one resort, picked by resort_id. It depends on the ResortDetailsPager handed
 * to newInstance for its database helper.
 */
public class ResortDetails extends JalvezaFragment {

	// Debugging
	static final String LOG_TAG = "ResortDetails";
	static final String GA_LOCAL_TAG = "Station";

	// fragment
	private View fragment_view;

	// expandablelist
	ExpandableListView expand_list_view;
	/**
	 * Rebuilt on each initViewWithData run. Its group and child views read the same lists that the
	 * click listeners index into.
	 */
	CustomExpandableListAdapter exand_list_adapter;

	// Resort Details
	private Activity fragment_activity;
	DataManager data_manager;
	/**
	 * Raw resort feed, cleared in onPreExecute. Parsing needs a "Data" object that holds both
	 * "Station" and "Categories"; without them the load fails.
	 */
	JSONObject resort_details_json;

	/**
	 * Only onStop reads it, and only when it and updateView are both set.
	 */
	private Handler handle;

	private ProgressBar progressBar;
	/**
	 * expandableListView and expand_list_view both look up R.id.resort_details_list. This one only
	 * has its visibility switched; expand_list_view gets the adapter, header and listeners.
	 */
	private ExpandableListView expandableListView;

	/**
	 * Set only by newInstance as a plain field, not through the arguments Bundle. Both
	 * doInBackground and updateView call getDbHelper on it.
	 */
	private ResortDetailsPager parentFragment;
	/**
	 * Holds -1 when the fragment has no arguments. The shared feeds are matched by comparing
	 * Integer.toString(resort_id) with their string ids, so 40 matches "40" but not "040".
	 */
	int resort_id;

	/**
	 * These feeds cover every resort; the task keeps only the entries for resort_id. onPreExecute
	 * resets all four to null, so a failed load never reuses the previous run's data.
	 */
	JSONObject activities_json;
	JSONObject offers_json;
	JSONObject highlights_json;
	JSONObject events_json;

	/**
	 * Created in onPreExecute and dismissed in onPostExecute, or in onDestroy if the fragment goes
	 * away first.
	 */
	ProgressDialog progress_dialog;
	Tracker tracker;

	/**
	 * Keys for the groups the task builds itself rather than taking from the feed's categories.
	 * getChildView, onChildClick and getPictoFromKey branch on them.
	 */
	public static final String KEY_WEBCAM = "WEBCAM";
	public static final String KEY_ACTIVITIES = "ACTIVITIES";
	public static final String KEY_OFFERS = "OFFERS";
	public static final String KEY_HIGHLIGHTS = "HIGHLIGHTS";
	public static final String KEY_EVENTS = "EVENTS";

	/**** Strings ****/
	String string_cell_open = "";
	/**
	 * Localized labels are copied into these in onActivityCreated, so the background task can
	 * build row names without calling getString.
	 */
	String string_cell_snow = "";
	String string_cell_snow_fall = "";
	String string_last_modif = "";
	String string_grp_webcam = "";
	String string_grp_map = "";
	String string_menu_activities = "";
	String string_menu_offers = "";
	String string_menu_highlights = "";
	String string_menu_events = "";

	/**
	 * Written by the background task; onPostExecute reads it to choose between the alert dialog
	 * and building the view.
	 */
	boolean is_data_loaded = false;
	/**
	 * Set in onPreExecute, then used for every feed request, the resort row lookup and the
	 * bookmark check.
	 */
	String language_code = "";

	/**
	 * Set to true in updateView when the database lists this resort as a bookmark. updateView
	 * never sets it back to false; only setIs_bookmarked can.
	 */
	boolean is_bookmarked = false;
	String phone_number = "";
	String resort_name = "";
	/**
	 * Becomes true only once the list has been filled and the database helper was open at that
	 * moment.
	 */
	private boolean finishLoading = false;

	/**
	 * Set in onCreate and cleared at the end of onPostExecute, whether the load worked or not. A
	 * later onStart, for example after returning from WebPageActivity, therefore does not fetch
	 * again.
	 */
	private boolean loadData;

	/**
	 * Static, so every instance shares it and writes to it. Maps a feed category key to its
	 * localized title; a category with no entry here gets a null group name.
	 */
	static Map<String, String> group_mapping = new HashMap<String, String>();
	/**
	 * Also static. The values are two-digit strings so that String.compareTo sorts them in numeric
	 * order: "09" comes before "10", whereas unpadded "9" would sort after "10".
	 */
	static Map<String, String> group_order = new HashMap<String, String>();

	/**
	 * The Runnable that fills the list. It is kept as a field so onStop can remove it from handle.
	 */
	private Runnable updateView;
	private String resortUrl;
	/**
	 * Read from the "meteoOpen" argument. If true, onPostExecute expands group 0 once the list has
	 * been built.
	 */
	private boolean isMeteoOpenOnStart = false;

	/**
	 * Puts the id and the meteo flag into the arguments Bundle, which onCreate reads. The pager is
	 * stored directly on the new instance.
	 */
	static ResortDetails newInstance(int resort_id_instance, boolean OpenDefautMeteo,
			ResortDetailsPager parentFragment) {
		ResortDetails fragment = new ResortDetails();
		Bundle args = new Bundle();

		args.putInt("resort_id", resort_id_instance);
		args.putBoolean("meteoOpen", OpenDefautMeteo);
		fragment.setArguments(args);
		fragment.parentFragment = parentFragment;

		return fragment;
	}

	/**** Methods ****/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing Bundle gives -1 here. The next line reads getArguments() again without a null
		// check.
		resort_id = getArguments() != null ? getArguments().getInt("resort_id") : -1;
		if (getArguments().containsKey("meteoOpen"))
			isMeteoOpenOnStart = getArguments().getBoolean("meteoOpen");

		// The first onStart after creation loads the data.
		loadData = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for the task, which needs a Context for DataManager, the dialog and getString calls
		// made off the fragment's lifecycle methods.
		fragment_activity = getActivity();

		// fragment_view was inflated in onCreateView, which runs before onActivityCreated, so
		// these lookups find the layout's views.
		progressBar = (ProgressBar) fragment_view.findViewById(R.id.progressBar);
		expandableListView = (ExpandableListView) fragment_view.findViewById(R.id.resort_details_list);

		string_cell_open = getString(R.string.cell_open);
		string_cell_snow = getString(R.string.cell_snow);
		string_cell_snow_fall = getString(R.string.cell_snow_fall);
		string_last_modif = getString(R.string.last_modif);
		string_grp_map = getString(R.string.grp_map);
		string_grp_webcam = getString(R.string.grp_webcam);
		string_menu_activities = getString(R.string.menu_activities);
		string_menu_offers = getString(R.string.menu_offers);
		string_menu_highlights = getString(R.string.menu_highlights);
		string_menu_events = getString(R.string.menu_events);

		// Rewritten by every instance from the current resources. Note that the SNOWBOARD key
		// takes the funpark title and HIKING the trail title.
		group_mapping.put("WEATHER", getString(R.string.grp_weather));
		group_mapping.put("SKI", getString(R.string.grp_ski));
		group_mapping.put("SNOWBOARD", getString(R.string.grp_funpark));
		group_mapping.put("CROSS_COUNTRY", getString(R.string.grp_cross));
		group_mapping.put("TOBOGGANING", getString(R.string.grp_sledge));
		group_mapping.put("HIKING", getString(R.string.grp_trail));
		group_mapping.put("GENERAL", getString(R.string.grp_infos));
		group_mapping.put("FUNCTION", getString(R.string.grp_function));

		// Assign group order
		group_order.put("WELCOME", "01");
		// The task also reads the WEBCAM, MAP, ACTIVITY, OFFERS, HIGHLIGHTS and EVENTS orders for
		// the groups it builds itself. This is how the final list interleaves feed categories with
		// those groups.
		group_order.put("INFO", "02");
		group_order.put("WEATHER", "03");
		group_order.put("SKI", "04");
		group_order.put("SNOWBOARD", "05");
		group_order.put("CROSS_COUNTRY", "06");
		group_order.put("TOBOGGANING", "07");
		group_order.put("HIKING", "08");
		group_order.put("WEBCAM", "09");
		group_order.put("MAP", "10");
		group_order.put("ACTIVITY", "11");
		group_order.put("OFFERS", "12");
		group_order.put("HIGHLIGHTS", "13");
		group_order.put("EVENTS", "14");
		group_order.put("FUNCTION", "15");
		group_order.put("GENERAL", "16");

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Locks the host activity to portrait every time this view is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		fragment_view = inflater.inflate(R.layout.resort_details, container, false);

		return fragment_view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Starts a new AsyncTask; an AsyncTask instance can run only once, so each load needs a
		// new one.
		if (loadData) {
			DataLoading connect_webservice = new DataLoading();
			connect_webservice.execute();
		}
	}

	@Override
	protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {
	}

	@Override
	public void onStop() {
		super.onStop();

		// Drops a pending updateView post, if any, so it cannot run against a stopped fragment.
		if (handle != null && updateView != null)
			handle.removeCallbacks(updateView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses the dialog in case the task has not reached onPostExecute yet.
		if (progress_dialog != null) {
			progress_dialog.dismiss();
		}
	}

	/**
	 * These accessors return values the task fills in. Before it finishes they hold their initial
	 * values, for example an empty name and a null resortUrl.
	 */
	public int getResort_id() {
		return resort_id;
	}

	public String getResort_name() {
		return resort_name;
	}

	public String getResortUrl() {
		return resortUrl;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public boolean getIsBookmarked() {
		return is_bookmarked;
	}

	/**
	 * Lets callers check whether the list has been shown with the database open; the bookmark
	 * state is current only after this becomes true.
	 */
	public boolean isFinishLoading() {
		return finishLoading;
	}

	public void setIs_bookmarked(boolean is_bookmarked) {
		this.is_bookmarked = is_bookmarked;
	}

	/**
	 * Receives the lists built by DataLoading. Index i of groups_data must belong to index i of
	 * children_data, since the adapter and both click listeners look up children by group
	 * position.
	 */
	private void initViewWithData(final List<Map<String, String>> groups_data,
			final List<List<Map<String, String>>> children_data, final HashMap<String, String> resort_info,
			final String header_image_url, final String station_id, final String snow_fall_date,
			final String resort_url) {

		// resort_info is null when the task returned early because the parent fragment or its
		// database was missing. In that case nothing is built and the progress bar stays.
		if (resort_info != null) {

			resortUrl = resort_url;

			// All view work sits in this Runnable so it runs on the UI thread. It is also stored
			// in updateView so onStop can cancel it.
			updateView = new Runnable() {
				public void run() {
					// Set up our adapter
					exand_list_adapter = new CustomExpandableListAdapter(fragment_activity, groups_data,
							R.layout.list_group_row, new String[] { "name" }, new int[] { R.id.row_name },
							children_data, R.layout.list_child_row_resort_details, new String[] { "name",
									"value" }, new int[] { R.id.data_name, R.id.data_value }) {

						// Lets the base adapter bind the "name" text, then sets the group's icon
						// from its "key". The map group has no key and gets icon_plan.
						@Override
						public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
								ViewGroup parent) {

							// Actual implementation
							View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);

							// Custom Handling
							int id = getPictoFromKey(groups_data.get(groupPosition));
							((ImageView) v.findViewById(R.id.logo)).setImageResource(id);

							return v;
						}

						// Every child row inflates five sections. For each row exactly one is made
						// visible, chosen by the group's key, and the others are set to GONE so
						// that recycled views do not keep an earlier row's layout.
						@Override
						public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
								View convertView, ViewGroup parent) {

							// Actual implementation
							View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

							// The five sections are picked by child index 0 to 4, so these casts
							// depend on the order of children in list_child_row_resort_details.
							LinearLayout activity_layout = (LinearLayout) ((ViewGroup) v).getChildAt(0);
							RelativeLayout offers_layout = (RelativeLayout) ((ViewGroup) v).getChildAt(1);
							LinearLayout highlights_layout = (LinearLayout) ((ViewGroup) v).getChildAt(2);
							RelativeLayout events_layout = (RelativeLayout) ((ViewGroup) v).getChildAt(3);
							LinearLayout webcam_layout = (LinearLayout) ((ViewGroup) v).getChildAt(4);

							// Custom Handling
							String group_key = groups_data.get(groupPosition).get("key");

							// An offers group has a single child, built from the resort's offer
							// entry, carrying offer_info, offer_date and offer_price.
							if (group_key.equals(KEY_OFFERS)) {
								activity_layout.setVisibility(View.GONE);
								offers_layout.setVisibility(View.VISIBLE);
								highlights_layout.setVisibility(View.GONE);
								events_layout.setVisibility(View.GONE);
								webcam_layout.setVisibility(View.GONE);

								TextView info = (TextView) offers_layout.getChildAt(1);
								String offer_info = children_data.get(groupPosition).get(childPosition)
										.get("offer_info");
								info.setText(offer_info);

								TextView date_title = (TextView) offers_layout.getChildAt(2);
								TextView date = (TextView) offers_layout.getChildAt(3);
								String offer_date = children_data.get(groupPosition).get(childPosition)
										.get("offer_date");
								// The date and its title appear only when offer_date has
								// non-whitespace text other than the literal "null". For example,
								// "  " and "null" both hide the pair.
								if (offer_date.trim().length() > 0 && !offer_date.equals(" ")
										&& !offer_date.equals("") && !offer_date.equals("null")) {
									date_title.setVisibility(View.VISIBLE);
									date.setVisibility(View.VISIBLE);
									date.setText(offer_date);
								} else {
									date_title.setVisibility(View.GONE);
									date.setVisibility(View.GONE);
								}

								TextView price_title = (TextView) offers_layout.getChildAt(4);
								TextView price = (TextView) offers_layout.getChildAt(5);
								String offer_price = children_data.get(groupPosition).get(childPosition)
										.get("offer_price");
								// Same rule as the date: a blank price or the string "null" hides
								// both the price and its title.
								if (offer_price.trim().length() > 0 && !offer_price.equals(" ")
										&& !offer_price.equals("") && !offer_price.equals("null")) {
									price_title.setVisibility(View.VISIBLE);
									price.setVisibility(View.VISIBLE);
									price.setText(offer_price);
								} else {
									price_title.setVisibility(View.GONE);
									price.setVisibility(View.GONE);
								}
							} else if (group_key.equals(KEY_HIGHLIGHTS)) {
								activity_layout.setVisibility(View.GONE);
								offers_layout.setVisibility(View.GONE);
								highlights_layout.setVisibility(View.VISIBLE);
								events_layout.setVisibility(View.GONE);
								webcam_layout.setVisibility(View.GONE);

								// The highlights text is carried in the child's "name", copied
								// from the feed's "values" field.
								TextView info = (TextView) highlights_layout.getChildAt(0);
								String highlights_info = children_data.get(groupPosition).get(childPosition)
										.get("name");
								info.setText(highlights_info);
							} else if (group_key.equals(KEY_EVENTS)) {
								activity_layout.setVisibility(View.GONE);
								offers_layout.setVisibility(View.GONE);
								highlights_layout.setVisibility(View.GONE);
								events_layout.setVisibility(View.VISIBLE);
								webcam_layout.setVisibility(View.GONE);

								// "date" was pre-joined by the task as "dateFrom - dateTo", or
								// dateFrom alone when dateTo is empty.
								TextView name = (TextView) events_layout.getChildAt(0);
								name.setText(children_data.get(groupPosition).get(childPosition).get("name"));

								TextView date = (TextView) events_layout.getChildAt(1);
								date.setText(children_data.get(groupPosition).get(childPosition).get("date"));

								TextView info = (TextView) events_layout.getChildAt(2);
								info.setText(children_data.get(groupPosition).get(childPosition).get("info"));
							} else if (group_key.equals(KEY_WEBCAM)) {
								// Webcam rows show only their own section; tapping one is handled
								// in onChildClick.
								activity_layout.setVisibility(View.GONE);
								offers_layout.setVisibility(View.GONE);
								highlights_layout.setVisibility(View.GONE);
								events_layout.setVisibility(View.GONE);
								webcam_layout.setVisibility(View.VISIBLE);
							} else {
								// Every other key falls here, including feed category keys and
								// ACTIVITIES, and shows the first section.
								activity_layout.setVisibility(View.VISIBLE);
								offers_layout.setVisibility(View.GONE);
								highlights_layout.setVisibility(View.GONE);
								events_layout.setVisibility(View.GONE);
								webcam_layout.setVisibility(View.GONE);
							}

							return v;
						}
					};

					expand_list_view = (ExpandableListView) fragment_view.findViewById(R.id.resort_details_list);
					// Only webcam children react: they open WebPageActivity with the row's name as
					// title and its stored URL.
					expand_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
								int childPosition, long id) {

							String group_key = groups_data.get(groupPosition).get("key");
							Log.i("ResortDetail", "GroupeKey : " + group_key);
							if (group_key.equals(KEY_WEBCAM)) {
								String webcam_name = children_data.get(groupPosition).get(childPosition).get("name");
								String webcam_url = children_data.get(groupPosition).get(childPosition).get("url");
								Intent intent = new Intent(getActivity(), WebPageActivity.class);
								intent.putExtra("title-web", webcam_name);
								intent.putExtra("url-web", webcam_url);
								startActivity(intent);
							}

							// Returning true marks every child click as handled, including the
							// ones that do nothing.
							return true;
						}
					});

					// Adding Header viewList header for resort infos
					LayoutInflater inflater = fragment_activity.getLayoutInflater();
					// Inflated with the list as parent so it gets matching layout params;
					// attachToRoot is false because addHeaderView attaches it.
					RelativeLayout resort_list_header = (RelativeLayout) inflater.inflate(
							R.layout.resort_details_list_header, expand_list_view, false);
					// The header is added before setAdapter below, which older ListView versions
					// require.
					expand_list_view.addHeaderView(resort_list_header);

					// Set header image
					Log.i(LOG_TAG, "Load header image : " + header_image_url);
					// The header image is taken as child 0 of the header layout; ImageLoader fills
					// it asynchronously from header_image_url.
					ImageView resort_header_image = (ImageView) resort_list_header.getChildAt(0);
					ImageLoader.getInstance().displayImage(header_image_url, resort_header_image);

					// Set snow_level
					RelativeLayout resort_header_info = (RelativeLayout) resort_list_header
							.findViewById(R.id.resort_header_info);
					RelativeLayout resort_snow_fall_info = (RelativeLayout) resort_header_info
							.findViewById(R.id.snow_fall_info);
					TextView resort_header_snow_fall = (TextView) resort_snow_fall_info
							.findViewById(R.id.snow_fall_title);
					// Shows the snow_level from resort_info with " cm" appended. For example, "25"
					// gives "<snow label> : 25 cm"; with no fresh-snow attribute in the feed the
					// task stored "0".
					resort_header_snow_fall.setText(string_cell_snow + " : " + resort_info.get("snow_level")
							+ " cm");

					// Set snow_fall_date
					RelativeLayout resort_snow_level_info = (RelativeLayout) resort_header_info
							.findViewById(R.id.snow_level_info);
					TextView resort_header_snow_level_title = (TextView) resort_snow_level_info
							.findViewById(R.id.snow_level_title);
					resort_header_snow_level_title.setText(string_cell_snow_fall + " : ");

					TextView resort_header_snow_level = (TextView) resort_snow_level_info.findViewById(R.id.snow_level);
					// snow_fall_date is the raw feed value, or "" when the weather category has no
					// last-snowfall attribute.
					resort_header_snow_level.setText(snow_fall_date);

					// Set facilities
					RelativeLayout resort_facilities_info = (RelativeLayout) resort_header_info
							.findViewById(R.id.facilities_info);
					TextView resort_header_facilities_title = (TextView) resort_facilities_info
							.findViewById(R.id.facilities_title);
					resort_header_facilities_title.setText(string_cell_open + " : ");

					TextView resort_header_facilities = (TextView) resort_facilities_info
							.findViewById(R.id.facilities);
					// "facilities" and "updated" come straight from the database row that
					// getResortInfo returned.
					resort_header_facilities.setText(resort_info.get("facilities"));

					// Set updated
					RelativeLayout resort_updated_info = (RelativeLayout) resort_header_info
							.findViewById(R.id.updated_info);
					TextView resort_header_updated_title = (TextView) resort_updated_info
							.findViewById(R.id.updated_title);
					resort_header_updated_title.setText(string_last_modif + " : ");

					TextView resort_header_updated = (TextView) resort_updated_info.findViewById(R.id.updated);
					resort_header_updated.setText(resort_info.get("updated"));

					expand_list_view.setAdapter(exand_list_adapter);
					// Only the map group has a non-empty "url". Clicking it opens the map page and
					// returns true, so the group never expands and its placeholder child is never
					// shown.
					expand_list_view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							final String group_url = groups_data.get(groupPosition).get("url");
							String group_name = groups_data.get(groupPosition).get("name");
							boolean handled = false;
							if (!group_url.equals("")) {
								Intent intent = new Intent(getActivity(), WebPageActivity.class);
								intent.putExtra("title-web", group_name);
								intent.putExtra("url-web", group_url);

								startActivity(intent);
								handled = true;
							}

							// false lets ExpandableListView expand or collapse the group as usual.
							return handled;

						}
					});

					// With the database closed, the list is filled but stays hidden behind the
					// progress bar, and finishLoading stays false.
					if (parentFragment.getDbHelper().isOpen()) {
						// Check if bookmarked
						if (parentFragment.getDbHelper().isResortABookmark(language_code, resort_id)) {
							is_bookmarked = true;
						}

						// Set only after the bookmark check, so a caller that sees true also sees
						// the current bookmark state.
						finishLoading = true;

						expandableListView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			};

			// runOnUiThread runs the update at once when called from the UI thread, as it is from
			// onPostExecute. A page with no parent fragment left is skipped.
			if (getParentFragment() != null && getParentFragment().getActivity() != null) {
				getParentFragment().getActivity().runOnUiThread(updateView);
			}
		}
	}

	/**
	 * Holds its results in its own fields between doInBackground and onPostExecute. Resort name,
	 * phone number and the load flag it writes to the fragment directly.
	 */
	@SuppressLint("NewApi")
	private class DataLoading extends AsyncTask<String, Float, Integer> {

		/**
		 * Parallel lists: groups_data[i] is a group map, and children_data[i] is the list of child
		 * maps shown under it.
		 */
		private List<Map<String, String>> groups_data;
		private List<List<Map<String, String>>> children_data;
		private HashMap<String, String> resort_info;
		private String header_image_url, snow_fall_date, resort_url, station_id;

		@Override
		protected void onPreExecute() {

			Log.i(LOG_TAG, "START HTTP CLIENT");
			// Created with fragment_activity, so that field must be set by onActivityCreated
			// before onStart runs the task.
			progress_dialog = new ProgressDialog(fragment_activity);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage(getString(R.string.dialog_loading));
			progress_dialog.setCancelable(false);

			// Resets the load flag and feeds so that only this run's results count.
			is_data_loaded = false;
			language_code = Language.get2LetterCode();
			resort_details_json = null;
			activities_json = null;
			offers_json = null;
			highlights_json = null;
			events_json = null;

		}

		/**
		 * Returns 0 or 1, but onPostExecute ignores the value and decides from is_data_loaded
		 * alone.
		 */
		protected Integer doInBackground(String... urls) {

			try {

				// A new DataManager is built for every run, using the activity as its Context.
				data_manager = new DataManager(fragment_activity);
				resort_details_json = data_manager.getJSONData("resort_details_data", false, language_code, resort_id);

				// The feeds load in a chain: each is fetched only after the previous one returned
				// non-null. is_data_loaded becomes true only when all five arrived. The four
				// shared feeds are requested with -1 as resort id and their own Jalveza flag.
				if (resort_details_json != null) {

					Log.i(LOG_TAG, "Resorts data loaded");

					// Load activities
					activities_json = data_manager.getJSONData("activities_data", Jalveza.ACTIVITIES_IS_DATA_LOADED,
							language_code, -1);

					if (activities_json != null) {

						Log.i(LOG_TAG, "Activities data loaded");

						// Load offers
						offers_json = data_manager.getJSONData("offers_data", Jalveza.OFFERS_IS_DATA_LOADED,
								language_code, -1);

						if (offers_json != null) {

							Log.i(LOG_TAG, "Offers data loaded");

							// Load highlights
							highlights_json = data_manager.getJSONData("highlights_data",
									Jalveza.HIGHLIGHTS_IS_DATA_LOADED, language_code, -1);

							if (highlights_json != null) {

								Log.i(LOG_TAG, "Highlights data loaded");

								// Load events
								events_json = data_manager.getJSONData("events_data", Jalveza.EVENTS_IS_DATA_LOADED,
										language_code, -1);

								if (events_json != null) {

									Log.i(LOG_TAG, "Events data loaded");

									// is_data_loaded turns true only here, when the resort feed
									// and all four shared feeds are non-null.
									is_data_loaded = true;
								}
							}
						}
					}
				}

			} catch (JSONException e1) {
				// A JSONException stops the chain wherever it happens, leaving is_data_loaded
				// false.
				e1.printStackTrace();
			}

			if (is_data_loaded) {

				// Returning here leaves is_data_loaded true and resort_info null, so onPostExecute
				// calls initViewWithData, which then does nothing.
				if (parentFragment == null)
					return 0;

				if (!parentFragment.getDbHelper().isOpen())
					return 0;

				// Reads the resort's row from the database. "name" and "infoLink" are copied out,
				// and "snow_level" is added to it further down.
				resort_info = parentFragment.getDbHelper().getResortInfo(language_code, resort_id);

				resort_name = resort_info.get("name");
				resort_url = resort_info.get("infoLink");
				// Blank defaults, so that a station object without these fields is still caught by
				// the outer catch rather than leaving nulls behind.
				snow_fall_date = "";
				header_image_url = "";
				station_id = "";

				// Both lists are appended in step: each group is added together with its children
				// at the matching index.
				groups_data = new ArrayList<Map<String, String>>();
				children_data = new ArrayList<List<Map<String, String>>>();
				// Webcam rows are collected while the GENERAL category is parsed and turned into
				// their own group near the end.
				List<Map<String, String>> webcams_children = new ArrayList<Map<String, String>>();

				try {

					JSONObject data_json_object = resort_details_json.getJSONObject("Data");

					// station info
					JSONObject resort_json_object = data_json_object.getJSONObject("Station");

					// getString throws if "header", "id" or "map" is missing, and the catch below
					// then counts the whole load as failed.
					header_image_url = resort_json_object.getString("header");
					station_id = resort_json_object.getString("id");
					String resort_map_url = resort_json_object.getString("map");

					// categories
					JSONObject categories_json_object = data_json_object.getJSONObject("Categories");

					// snow_fall_date; null when the attribute is missing
					JSONObject snow_fall_json_object = categories_json_object.getJSONObject("WEATHER")
							.getJSONObject("Attributes").optJSONObject("WTDailyDateLastSnowfallResort");

					// snow_frech_fall; null when the attribute is missing
					JSONObject snow_frech_fall_json_object = categories_json_object.getJSONObject("WEATHER")
							.getJSONObject("Attributes").optJSONObject("WTDailyNewFallenSnowHeightArenaHigh");
					// Defaults to "0" and is replaced only by a non-empty fresh-snow value; an
					// empty value keeps "0".
					resort_info.put("snow_level", "0");
					if (snow_frech_fall_json_object != null) {
						if (!snow_frech_fall_json_object.getString("value").isEmpty()) {
							resort_info.put("snow_level", snow_frech_fall_json_object.getString("value"));
						}
					}

					if (snow_fall_json_object != null) {
						snow_fall_date = snow_fall_json_object.getString("value");
					}

					boolean resort_has_webcam = false;

					// The order in which keys come out does not matter, because both lists are
					// sorted by "order" at the end.
					Iterator<String> data_json_iterator = categories_json_object.keys();
					while (data_json_iterator.hasNext()) {

						String activity_key = data_json_iterator.next();

						// "LINKS" never becomes a group, nor does a key without a group_order
						// entry, which could not be sorted. Category keys without a group_mapping
						// entry get a null name.
						if (!activity_key.equals("LINKS") && group_order.containsKey(activity_key)) {

							Map<String, String> group_map = new HashMap<String, String>();
							group_map.put("key", activity_key);
							group_map.put("name", group_mapping.get(activity_key));
							group_map.put("order", group_order.get(activity_key));
							group_map.put("url", "");

							groups_data.add(group_map);
						}
					}

					// Walks groups_data in index order, so children_data.add below keeps index i
					// of each list together.
					for (int i = 0; i < groups_data.size(); i++) {

						String category_key = groups_data.get(i).get("key");
						JSONObject category_json_object = categories_json_object.getJSONObject(category_key);

						List<Map<String, String>> children = new ArrayList<Map<String, String>>();

						JSONObject child_json_object = category_json_object.getJSONObject("Attributes");

						// Extract webcam data from the general group
						if (category_key.equals("GENERAL")) {
							// Counts only webcams with a non-empty URL, so rows are numbered 1, 2,
							// … in key order with no gaps.
							int webcam_index = 0;
							Iterator<String> general_json_iterator = child_json_object.keys();
							while (general_json_iterator.hasNext()) {
								String general_key = general_json_iterator.next();
								// Any GENERAL attribute whose key contains this text counts as a
								// webcam; its "value" is used as the URL.
								if (general_key.contains("IWBasisLiveCam")) {
									JSONObject webcam_json_object = child_json_object.getJSONObject(general_key);
									if (webcam_json_object != null) {
										String webcam_url = webcam_json_object.getString("value");
										if (!webcam_url.equals("")) {
											resort_has_webcam = true;
											++webcam_index;
											Map<String, String> child_map = new HashMap<String, String>();
											child_map.put("name", string_grp_webcam + " " + webcam_index);
											child_map.put("url", webcam_url);
											child_map.put("order", group_order.get(KEY_WEBCAM));
											webcams_children.add(child_map);
										}
									}
								} else if (general_key.equals("IWBasisVVTel")) {
									// The phone number is read from this attribute's "value";
									// without the attribute it keeps its earlier value.
									JSONObject phone_json_object = child_json_object.getJSONObject("IWBasisVVTel");
									if (phone_json_object != null) {
										phone_number = phone_json_object.getString("value");
									}
								}
							}
						}

						// Second pass over the same attributes, GENERAL included, to build the
						// rows shown under this category.
						Iterator<String> child_json_iterator = child_json_object.keys();
						while (child_json_iterator.hasNext()) {

							String child_key = child_json_iterator.next();
							// Each attribute must hold "status", "name", "value", "unity" and
							// "regroupe"; one missing field fails the whole load.
							JSONObject activity_data_json_object = child_json_object.getJSONObject(child_key);

							String activity_data_status = activity_data_json_object.getString("status");
							String activity_data_name = activity_data_json_object.getString("name");
							String activity_data_value = activity_data_json_object.getString("value");
							String activity_data_unit = activity_data_json_object.getString("unity");
							String activity_data_grouped = activity_data_json_object.getString("regroupe");

							// Rows with status "-1" are hidden, as are rows whose name contains
							// "webcam" in any case, since webcams get their own group.
							if (!activity_data_status.equals("-1") && activity_data_name.toLowerCase().indexOf("webcam") == -1) {
								Map<String, String> child_map = new HashMap<String, String>();
								child_map.put("name", activity_data_name);
								child_map.put("status", activity_data_status);
								// "value" is the regroupe text unless it is "not", followed by "
								// unit" unless the unit is "notDefine". For example, value "12",
								// regroupe "not", unity "km" gives "12 km"; regroupe "Open" with
								// unity "notDefine" gives "Open".
								child_map.put(
										"value",
										(activity_data_grouped.equals("not") ? activity_data_value
												: activity_data_grouped)
												+ (activity_data_unit.equals("notDefine") ? "" : " "
														+ activity_data_unit));
								// Every row carries its category's order, which
								// ListMapChildsComparator reads from the list's first row.
								child_map.put("order", group_order.get(category_key));
								children.add(child_map);
							}
						}

						// Status strings are compared as text, so "0" sorts before "1" and "10"
						// sorts before "2".
						Collections.sort(children, new ListMapAttributesComparator());
						// This empty name/value row ends every category list. It carries the
						// category's "order" too, since ListMapChildsComparator reads "order" from
						// the first entry, which it is when every attribute is hidden.
						Map<String, String> dummy_child_map = new HashMap<String, String>();
						dummy_child_map.put("name", "");
						dummy_child_map.put("value", "");
						dummy_child_map.put("order", group_order.get(category_key));
						children.add(dummy_child_map);

						children_data.add(children);
					}

					// "datas" maps each activity name to an object whose values are resort ids as
					// strings.
					JSONObject activities_json_object = activities_json.getJSONObject("datas");

					Iterator<String> activities_json_iterator = activities_json_object.keys();
					List<Map<String, String>> activities_children = new ArrayList<Map<String, String>>();

					boolean resort_has_activity = false;

					while (activities_json_iterator.hasNext()) {

						String activity_name = activities_json_iterator.next();

						JSONObject child_json_object = activities_json_object.getJSONObject(activity_name);
						Iterator<String> child_json_iterator = child_json_object.keys();
						while (child_json_iterator.hasNext()) {

							String child_key = child_json_iterator.next();
							// getString returns each value as text, so numeric ids are matched by
							// their decimal string form.
							String resort_id_str = child_json_object.getString(child_key);

							// For example, {"Skating": {"a":"12","b":"40"}} with resort_id 40 adds
							// one "Skating" row.
							if (resort_id_str.equals(Integer.toString(resort_id))) {

								Map<String, String> child_map = new HashMap<String, String>();
								child_map.put("name", activity_name);
								child_map.put("order", group_order.get("ACTIVITY"));
								child_map.put("value", "");

								activities_children.add(child_map);
								resort_has_activity = true;

								// Stops after the first match, so each activity appears at most
								// once for this resort.
								break;
							}

						}
					}

					// The activities group is added only when at least one activity names this
					// resort.
					if (resort_has_activity) {

						Map<String, String> group_map = new HashMap<String, String>();
						group_map.put("key", KEY_ACTIVITIES);
						group_map.put("name", string_menu_activities);
						group_map.put("order", group_order.get("ACTIVITY"));
						group_map.put("url", "");
						groups_data.add(group_map);

						// Names are sorted with String.compareTo, so uppercase letters sort before
						// lowercase ones.
						Collections.sort(activities_children, new ListMapActivitesComparator());
						Map<String, String> dummy_child_map = new HashMap<String, String>();
						dummy_child_map.put("name", "");
						dummy_child_map.put("value", "");
						// This closing empty row has no "order". That is harmless because the info
						// row below, which does have one, ends up first.
						activities_children.add(dummy_child_map);

						// info text top
						Map<String, String> InfoActivity_map = new HashMap<String, String>();
						InfoActivity_map.put("name", fragment_activity.getString(R.string.activity_info));
						InfoActivity_map.put("order", group_order.get("ACTIVITY"));
						InfoActivity_map.put("value", " ");
						// Inserted at index 0 after sorting, so the info text stays at the top.
						// Its first-row "order" is what ListMapChildsComparator reads for this
						// list.
						activities_children.add(0, InfoActivity_map);

						children_data.add(activities_children);
					}

					// Offers are keyed directly by resort id under "datas"; each entry holds
					// "date", "prix" and "info".
					JSONObject offers_json_object = offers_json.getJSONObject("datas");

					Iterator<String> offers_json_iterator = offers_json_object.keys();
					while (offers_json_iterator.hasNext()) {

						String resort_id_str = offers_json_iterator.next();

						// The first key equal to the resort id builds the offers group with one
						// child; the break ends the search.
						if (resort_id_str.equals(Integer.toString(resort_id))) {
							Map<String, String> group_map = new HashMap<String, String>();
							group_map.put("key", KEY_OFFERS);
							group_map.put("name", string_menu_offers);
							group_map.put("order", group_order.get("OFFERS"));
							group_map.put("url", "");
							groups_data.add(group_map);

							JSONObject child_json_object = offers_json_object.getJSONObject(resort_id_str);

							Map<String, String> child_map = new HashMap<String, String>();
							child_map.put("name", "");
							child_map.put("value", "");
							// Raw strings are stored, and getChildView later hides empty values or
							// the literal "null".
							child_map.put("offer_date", child_json_object.getString("date"));
							child_map.put("offer_price", child_json_object.getString("prix"));
							child_map.put("offer_info", child_json_object.getString("info"));
							child_map.put("order", group_order.get("OFFERS"));

							List<Map<String, String>> children = new ArrayList<Map<String, String>>();
							children.add(child_map);
							children_data.add(children);

							break;
						}
					}

					// Highlights use the same layout as offers: keyed by resort id under "datas",
					// with the text in "values".
					JSONObject higlights_json_object = highlights_json.getJSONObject("datas");

					Iterator<String> highlights_json_iterator = higlights_json_object.keys();
					while (highlights_json_iterator.hasNext()) {

						String resort_id_str = highlights_json_iterator.next();

						if (resort_id_str.equals(Integer.toString(resort_id))) {
							Map<String, String> group_map = new HashMap<String, String>();
							group_map.put("key", KEY_HIGHLIGHTS);
							group_map.put("name", string_menu_highlights);
							group_map.put("order", group_order.get("HIGHLIGHTS"));
							group_map.put("url", "");
							groups_data.add(group_map);

							JSONObject child_json_object = higlights_json_object.getJSONObject(resort_id_str);

							Map<String, String> child_map = new HashMap<String, String>();
							child_map.put("name", child_json_object.getString("values"));
							child_map.put("value", "");
							child_map.put("order", group_order.get("HIGHLIGHTS"));

							List<Map<String, String>> children = new ArrayList<Map<String, String>>();
							children.add(child_map);
							children_data.add(children);
							break;
						}
					}

					// Unlike the other shared feeds, events sit under "Data" and give the resort
					// in each entry's "resortId".
					JSONObject events_json_object = events_json.getJSONObject("Data");
					List<Map<String, String>> events_children = new ArrayList<Map<String, String>>();
					boolean resort_has_event = false;
					Iterator<String> events_json_iterator = events_json_object.keys();
					while (events_json_iterator.hasNext()) {

						String resort_key = events_json_iterator.next();
						JSONObject child_json_object = events_json_object.getJSONObject(resort_key);
						String child_resort_id = child_json_object.getString("resortId");

						if (child_resort_id.equals(Integer.toString(resort_id))) {
							// The group is added once, on the first matching event; later matches
							// only add child rows.
							if (!resort_has_event) {
								Map<String, String> group_map = new HashMap<String, String>();
								group_map.put("key", KEY_EVENTS);
								group_map.put("name", string_menu_events);
								group_map.put("order", group_order.get("EVENTS"));
								group_map.put("url", "");
								groups_data.add(group_map);
							}
							resort_has_event = true;

							Map<String, String> child_map = new HashMap<String, String>();
							child_map.put("name", child_json_object.getString("title"));
							child_map.put("date_start", child_json_object.getString("dateFrom"));
							child_map.put("date_end", child_json_object.getString("dateTo"));
							// For example, dateFrom "A" with dateTo "B" gives "A - B", while an
							// empty dateTo gives just "A".
							child_map.put(
									"date",
									child_json_object.getString("dateFrom")
											+ (child_json_object.getString("dateTo").equals("") ? "" : " - "
													+ child_json_object.getString("dateTo")));
							child_map.put("info", child_json_object.getString("description"));
							child_map.put("order", group_order.get("EVENTS"));

							events_children.add(child_map);
						}
					}
					if (resort_has_event) {
						Collections.sort(events_children, new ListEventComparator());
						// Past events are removed by their dates read as "dd.MM.yyyy". The sort
						// runs first, so the remaining list stays in date order.
						DateHelper.deletePastEvent(events_children, "dd.MM.yyyy");
						// With every event past, the events group, the last group added, is taken
						// out again, so that no group is left without children.
						if (events_children.isEmpty()) {
							groups_data.remove(groups_data.size() - 1);
						} else {
							children_data.add(events_children);
						}
					}

					Log.i("RessortDetails Map 22 ", resort_map_url);
					// matches("") is true only for the empty string, so any non-empty map URL adds
					// the map group.
					if (!resort_map_url.matches("")) {

						// The map group has "url" but no "key". Its null key gives the icon_plan
						// icon, and its click opens the URL instead of expanding.
						Map<String, String> resort_map_map = new HashMap<String, String>();
						resort_map_map.put("name", string_grp_map);
						resort_map_map.put("order", group_order.get("MAP"));
						resort_map_map.put("url", resort_map_url);
						groups_data.add(resort_map_map);

						List<Map<String, String>> resort_map_children_map = new ArrayList<Map<String, String>>();

						// A placeholder child carrying only "order", so that
						// ListMapChildsComparator can sort this list next to its group.
						Map<String, String> child_map = new HashMap<String, String>();
						child_map.put("order", group_order.get("MAP"));

						resort_map_children_map.add(child_map);
						children_data.add(resort_map_children_map);
					}

					// The webcam group reuses the rows gathered from GENERAL; it exists only when
					// at least one had a non-empty URL.
					if (resort_has_webcam) {
						Map<String, String> group_map = new HashMap<String, String>();
						group_map.put("key", KEY_WEBCAM);
						group_map.put("name", string_grp_webcam);
						group_map.put("order", group_order.get(KEY_WEBCAM));
						group_map.put("url", "");
						groups_data.add(group_map);

						children_data.add(webcams_children);
					}

					// Both sorts use the same order values, group order against each list's
					// first-row order. Collections.sort is stable and both lists were appended in
					// step, so the sorted lists still line up index for index.
					Collections.sort(groups_data, new ListMapGroupsComparator());
					Collections.sort(children_data, new ListMapChildsComparator());

				} catch (Exception e) {
					// A failure here leaves partly built, unsorted groups and children, so the
					// load counts as failed and onPostExecute shows the alert instead.
					e.printStackTrace();
					is_data_loaded = false;
				}

			}

			// Reached on success and after a caught parse failure alike; is_data_loaded tells them
			// apart.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer bytes) {

			// Dismissed first, whether or not the load worked.
			progress_dialog.dismiss();

			if (!is_data_loaded) {
				// Shown both for a failed fetch and for a parse failure in doInBackground.
				AppStatus.getInstance(fragment_activity).showAlertDialog();
			} else {
				Log.d("sam", String.valueOf(isDetached()));
				initViewWithData(groups_data, children_data, resort_info, header_image_url, station_id, snow_fall_date,
						resort_url);

			}

			// runOnUiThread ran updateView immediately, so expand_list_view is already set after a
			// successful load. Group 0 is the one with the lowest order, for example WEATHER
			// ("03") when the feed has no WELCOME or INFO category.
			if (isMeteoOpenOnStart && expand_list_view != null) {
				expand_list_view.expandGroup(0, true);
			}

			loadData = false;
		}
	}

	/**
	 * Maps a group's "key" to an icon. A null key, which only the map group has, gives icon_plan;
	 * keys not listed here, such as FUNCTION, WELCOME or INFO, give 0.
	 */
	private int getPictoFromKey(Map<String, String> list) {

		String key = list.get("key");
		int id = 0;

		if (key == null) {
			id = R.drawable.icon_plan;
		} else {
			if (key.equals("WEATHER")) {
				id = R.drawable.icon_meteo;
			} else if (key.equals("SKI")) {
				id = R.drawable.icon_ski;
			} else if (key.equals("SNOWBOARD")) {
				id = R.drawable.icon_funpark;
			} else if (key.equals("CROSS_COUNTRY")) {
				id = R.drawable.icon_skifond;
			} else if (key.equals("TOBOGGANING")) {
				id = R.drawable.icon_luge;
			} else if (key.equals("HIKING")) {
				id = R.drawable.icon_rando;
			} else if (key.equals(KEY_WEBCAM)) {
				id = R.drawable.icon_webcam;
			} else if (key.equals(KEY_ACTIVITIES)) {
				id = R.drawable.icon_activity;
			} else if (key.equals(KEY_OFFERS)) {
				id = R.drawable.icon_offre;
			} else if (key.equals(KEY_HIGHLIGHTS)) {
				id = R.drawable.icon_incont;
			} else if (key.equals("GENERAL")) {
				id = R.drawable.icon_info;
			} else if (key.equals(KEY_EVENTS)) {
				id = R.drawable.icon_event;
			}
		}

		return id;
	}

	/**
	 * Sorts group maps by their two-digit "order" strings. Every group the task builds sets
	 * "order", so get never returns null here.
	 */
	class ListMapGroupsComparator implements Comparator {

		public int compare(Object myobject1, Object myobject2) {

			HashMap<String, String> myMap1 = (HashMap<String, String>) myobject1;
			HashMap<String, String> myMap2 = (HashMap<String, String>) myobject2;

			return myMap1.get("order").compareTo(myMap2.get("order"));
		}
	}

	/**
	 * Sorts child lists by the "order" of their first row, so that they follow the same sequence
	 * as their groups.
	 */
	class ListMapChildsComparator implements Comparator {

		public int compare(Object myobject1, Object myobject2) {

			int comp = 0;
			List<HashMap<String, String>> mylist1 = (List<HashMap<String, String>>) myobject1;
			List<HashMap<String, String>> mylist2 = (List<HashMap<String, String>>) myobject2;

			// A pair that includes an empty list compares as equal and keeps its relative position
			// under the stable sort.
			if (mylist1.size() != 0 && mylist2.size() != 0) {
				HashMap<String, String> myMap1 = mylist1.get(0);
				HashMap<String, String> myMap2 = mylist2.get(0);

				comp = myMap1.get("order").compareTo(myMap2.get("order"));
			}

			return comp;
		}
	}

	/**
	 * Sorts a category's rows by their "status" text; rows with equal status keep their feed
	 * order.
	 */
	class ListMapAttributesComparator implements Comparator {
		public int compare(Object myobject1, Object myobject2) {

			HashMap<String, String> myMap1 = (HashMap<String, String>) myobject1;
			HashMap<String, String> myMap2 = (HashMap<String, String>) myobject2;

			return myMap1.get("status").compareTo(myMap2.get("status"));
		}
	}

	/**
	 * Sorts activity rows by name with String.compareTo.
	 */
	class ListMapActivitesComparator implements Comparator {
		public int compare(Object myobject1, Object myobject2) {

			HashMap<String, String> myMap1 = (HashMap<String, String>) myobject1;
			HashMap<String, String> myMap2 = (HashMap<String, String>) myobject2;

			return myMap1.get("name").compareTo(myMap2.get("name"));
		}
	}

	/**
	 * Orders events by "date_start" read as "dd.MM.yyyy". A new SimpleDateFormat is made on each
	 * call, and parse with a ParsePosition returns null instead of throwing.
	 */
	class ListEventComparator implements Comparator<Map<String, String>> {

		public int compare(Map<String, String> lhs, Map<String, String> rhs) {

			String date1Text = lhs.get("date_start");
			String date2Text = rhs.get("date_start");

			// Both start dates are read as "dd.MM.yyyy".
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

			// parse gives null for an empty or otherwise unparseable date. Such events sort after
			// all dated ones, and events on the same day keep their order.
			Date date1 = sdf.parse(date1Text, new ParsePosition(0));
			Date date2 = sdf.parse(date2Text, new ParsePosition(0));
			if (date1 == null || date2 == null) {
				// For example, date1 null and date2 set gives 1 - 0 = 1, so lhs sorts later; with
				// both null it gives 0.
				return (date1 == null ? 1 : 0) - (date2 == null ? 1 : 0);
			}

			return date1.compareTo(date2);

		}
	}

}
