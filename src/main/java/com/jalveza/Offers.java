/*
 * Lists resorts that have an offer in an expandable list, one group per resort with a single child
 * row holding the offer's date, price and text. onCreateView locks portrait and records an
 * analytics screen view. Each onStart launches DataLoading unless one is running: it shows a
 * spinner, fetches the offers JSON in the background, then on the UI thread names each resort from
 * the local database, sorts by name, drops resorts with empty info and builds the adapter. Group i
 * and child list i must stay aligned by index on both the success and error paths, and tapping a
 * child opens that resort's details.
 */
package com.jalveza;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.CustomExpandableListAdapter;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Offers extends JalvezaFragment {

	JSONObject data_json;
	DataManager data_manager;
	CustomExpandableListAdapter expand_list_adapter;
	DbHelper db_helper;
	ExpandableListView expand_list_view;
	Tracker tracker;
	ProgressDialog progress_dialog;
	DataLoading data_loading;
	/**
	 * Captured in onPreExecute and used to look up resort names in onPostExecute.
	 */
	String language_code = "";
	static final String GA_LOCAL_TAG = "Offres";

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View v = inflater.inflate(R.layout.offers, container, false);
		((TextView) v.findViewById(R.id.fragment_title)).setText( getString(R.string.menu_offers) );
		
		tracker =  GoogleAnalytics.getInstance(getActivity()).getTracker("UA-XXXXXXXX-X");
        // The screen name is set to the menu title before the view hit is sent.
        tracker.set("&cd",  getString(R.string.menu_offers));
        tracker.send(MapBuilder.createAppView().build());
        
		return v;
	}
	
   @Override
	protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {}
	

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the list is rebuilt each time the fragment becomes visible. A load
		// still running from an earlier start rebuilds it instead of a second one.
		if (data_loading == null || data_loading.getStatus() == AsyncTask.Status.FINISHED)
			data_loading = (DataLoading) new DataLoading().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the spinner if the load is still running and cancels the task without
		// interrupting it.
		progress_dialog.dismiss();
		data_loading.cancel(false);
	}
	
	// Custom Comparator
	class ListMapComparator implements Comparator {
		/**
		 * Orders group maps by name with String.compareTo, so case matters; names are never null
		 * because only resorts with a name become groups.
		 */
		public int compare(Object obj1, Object obj2) {
			Map<String, String> map1 = (Map<String, String>) obj1;
			Map<String, String> map2 = (Map<String, String>) obj2;
			return map1.get("name").compareTo(map2.get("name"));
		}
	}

	private class DataLoading extends AsyncTask<String, Float, Integer> {

		/**
		 * The spinner can't be cancelled by the user; onPostExecute or onDestroy dismisses it.
		 */
		protected void onPreExecute() {
			Log.i("Offers", "START HTTP CLIENT");

			progress_dialog = new ProgressDialog(getActivity());
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage( getString(R.string.dialog_loading) );
			progress_dialog.setCancelable(false);
			progress_dialog.show();

			language_code = Language.get2LetterCode();
			// Reset so a failed fetch reaches onPostExecute as null and shows the connection
			// alert.
			data_json = null;
		}

		@Override
		protected Integer doInBackground(String... params) { 
			try {
				data_manager = new DataManager(getActivity());
				// Takes the language code again here; a JSON error leaves data_json null.
				data_json = data_manager.getJSONData("offers_data",Jalveza.OFFERS_IS_DATA_LOADED,Language.get2LetterCode(),-1);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return 1;
		}

		protected void onProgressUpdate(Float... valores) { }

		protected void onPostExecute(Integer bytes) {
			progress_dialog.dismiss();

			if (data_json == null) {
				AppStatus.getInstance(getActivity()).showAlertDialog();
			} else {
				Log.i("Offers", "RESPONSE IS OK");
				db_helper = new DbHelper(getActivity());
				final List<Map<String, String>> groups_data = new ArrayList<Map<String, String>>();
				final List<List<Map<String, String>>> children_data = new ArrayList<List<Map<String, String>>>();
				// Deleting offers whose info field is empty
				ArrayList<Map<String, String>> itemToDelete = new ArrayList<Map<String, String>>();

				try {
					String resort_id, resort_name;
					
					// datas maps each resort id, as a string key, to that resort's offer object.
					JSONObject data_json_object = data_json.getJSONObject("datas");
					Iterator<?> data_json_iterator = data_json_object.keys();

					while (data_json_iterator.hasNext()) {
						resort_id = (String) data_json_iterator.next();
						// Resorts the local database can't name in this language get no group; a
						// non-numeric key throws into the catch, where with no children collected
						// every group is cleared.
						resort_name = db_helper.getResortName(language_code,Integer.parseInt(resort_id));

						if (resort_name != null) {
							Map<String, String> group_map = new HashMap<String, String>();
							group_map.put("id", resort_id);
							group_map.put("name", resort_name);
							groups_data.add(group_map);
						}
					} 

					// Sorting by name
					Collections.sort(groups_data, new ListMapComparator());
					
					// Walks the sorted groups so children_data is built in the same order; only
					// groups with non-empty info add a child list. Example: groups A, B, C with
					// B's info empty give children [A, C], and removing B leaves groups [A, C].
					for (int i = 0; i < groups_data.size(); i++) {
						resort_id = groups_data.get(i).get("id");
						
						// Any missing key or JSON error ends in the catch below, and the adapter
						// is then built from the groups whose offers were collected.
						JSONObject child_json_object = data_json_object.getJSONObject(resort_id);
						
						// A missing info key throws instead of reaching isEmpty, and the catch
						// handles that group.
						if (child_json_object.getString("info").isEmpty()) {
							itemToDelete.add(groups_data.get(i));
						} else {
						
							Map<String, String> child_map = new HashMap<String, String>();
							child_map.put("offer_date", child_json_object.getString("date"));
							child_map.put("offer_price", child_json_object.getString("prix"));
							child_map.put("offer_info", child_json_object.getString("info"));
							
							List<Map<String, String>> children = new ArrayList<Map<String, String>>();
							children.add(child_map);
							children_data.add(children);
						}
					} 
					
					groups_data.removeAll(itemToDelete);

				} catch (Exception e) {
					e.printStackTrace();
					// Groups the error left without an offer go, so group i still matches child list i.
					groups_data.removeAll(itemToDelete);
					// Example: groups A, B, C, D with B's info empty and C lacking date give
					// children [A] and a delete list of [B], so groups become [A, C, D] and then
					// [A].
					groups_data.subList(children_data.size(), groups_data.size()).clear();
				}
				
	
				// Group rows show the name; each child row binds date, price and info to the three
				// view ids in that order.
				expand_list_adapter = new CustomExpandableListAdapter(getActivity(),
						groups_data, R.layout.list_group_row,
						new String[] { "name" }, new int[] { R.id.row_name },
						children_data, R.layout.list_child_row_offers,
						new String[] { "offer_date","offer_price","offer_info" },
						new int[] { R.id.date, R.id.price, R.id.info }){
				
					@Override
					public View getChildView(int groupPosition,
							int childPosition, boolean isLastChild,
							View convertView, ViewGroup parent) {

						View v = super.getChildView(groupPosition, childPosition,
								isLastChild, convertView, parent);

						Log.i("Offers", "Display detail offers .. ");

						// The labels and values are found by position, children 2 to 5 of the
						// row's first ViewGroup, so the row layout must keep that order.
						TextView date_title = (TextView) ((ViewGroup) ((ViewGroup) v)
									.getChildAt(0)).getChildAt(2);
						TextView date = (TextView) ((ViewGroup) ((ViewGroup) v).getChildAt(0))
									.getChildAt(3);

						String offer_date = children_data
								.get(groupPosition).get(childPosition)
								.get("offer_date");

						TextView price_title = (TextView) ((ViewGroup) ((ViewGroup) v)
								.getChildAt(0)).getChildAt(4);
						TextView price = (TextView) ((ViewGroup) ((ViewGroup) v).getChildAt(0))
								.getChildAt(5);

						String offer_price = children_data
								.get(groupPosition).get(childPosition).get("offer_price");
						
						// --------------------------------------------
						// Setting offer date
						// -------------------------------------------

						if (offer_date.trim().length() > 0 && !offer_date.equals(" ")
								&& !offer_date.equals("") && !offer_date.startsWith("null")) {
							
							// A date that is blank after trimming or begins with "null" hides both
							// its label and its value; "null" or "  " hide them, any other text
							// shows them.
							date_title.setVisibility(View.VISIBLE);
							date.setVisibility(View.VISIBLE);
						} else {
							date_title.setVisibility(View.GONE);
							date.setVisibility(View.GONE);
						}
						
						
						if (offer_price.trim().length() > 0 && !offer_price.equals("")
								&& !offer_price.equals(" ") && !offer_price.startsWith("null") ) {
							
							// The price uses the same rule as the date for its label and value.
							price_title.setVisibility(View.VISIBLE);
							price.setVisibility(View.VISIBLE);
							
						} else {
							price_title.setVisibility(View.GONE);
							price.setVisibility(View.GONE);
						}

						return v;
					}

				};
				
				// Looks up the list in the fragment's root view from onCreateView, so that view
				// must exist when the load finishes.
				expand_list_view = (ExpandableListView) getView().findViewById(R.id.offers_list);
				expand_list_view.setAdapter(expand_list_adapter);
				expand_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
						
						// groups_data is the list the adapter shows, so groupPosition indexes it
						// directly.
						int resort_id = Integer.parseInt( groups_data.get(groupPosition).get("id") );
						
 						Bundle bundle = new Bundle();
 						bundle.putString("sorting_criteria", "name asc");
 						bundle.putInt("resort_id", resort_id);
 						bundle.putString("ga_tag", GA_LOCAL_TAG);
 						
 						ResortDetailsPager detail = new ResortDetailsPager();
 						detail.setArguments(bundle);
 						((DrawerActivity) getActivity()).nextFragment(Offers.this, detail);
 						
						// Returning true marks the click as handled.
						return true;
					}
				});
			}
		}
	}

}
